package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;

/**
 * Group for table cells and text bubbles. Its children keep their own bounds; once width and pad
 * are set, the first child is laid out at the pad with that width, and the container's preferred
 * size is that child plus the pad on each side.
 */
public class SchnopsnContainer extends WidgetGroup {
    private Actor content;
    private float contentWidth = -1;
    private float pad;

    public SchnopsnContainer() {
    }

    public SchnopsnContainer(SchnopsnLabel label) {
        content = label;
        addActor(label);
    }

    public void width(float width) {
        contentWidth = width;
        invalidateHierarchy();
    }

    public void pad(int pad) {
        this.pad = pad;
        invalidateHierarchy();
    }

    private boolean isSized() {
        return content != null && contentWidth >= 0;
    }

    private float contentHeight() {
        return content instanceof Layout ? ((Layout) content).getPrefHeight() : content.getHeight();
    }

    @Override
    public void layout() {
        if (isSized()) {
            content.setBounds(pad, pad, contentWidth, contentHeight());
        }
    }

    @Override
    public float getPrefWidth() {
        return isSized() ? contentWidth + 2 * pad : getWidth();
    }

    @Override
    public float getPrefHeight() {
        return isSized() ? contentHeight() + 2 * pad : getHeight();
    }
}
