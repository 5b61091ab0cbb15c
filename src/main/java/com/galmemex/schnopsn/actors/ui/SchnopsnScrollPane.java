/*
 * Wraps a widget in a libGDX ScrollPane that scrolls it and passes the local x and y of each drag
 * to an optional listener. The listener is set with setSchnopsnScrollPaneListener; while it is
 * null, drags only scroll the pane.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;

/**
 * Scroll pane without scroll bars that reports drags to its SchnopsnScrollPaneListener.
 */
public class SchnopsnScrollPane extends ScrollPane {
    /**
     * Null until set; the drag listener reads it on every event, so it can be set or replaced at
     * any time after construction.
     */
    private SchnopsnScrollPaneListener schnopsnScrollPaneListener;

    public SchnopsnScrollPane(Actor widget) {
        super(widget);
        // No overscroll horizontally, overscroll allowed vertically.
        setOverscroll(false, true);
        // x and y reach pan in this pane's own coordinates.
        addListener(new DragListener() {
            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                if (schnopsnScrollPaneListener != null) schnopsnScrollPaneListener.pan(x, y);
            }
        });
    }

    @Override
    public void scrollX(float pixelsX) {
        super.scrollX(pixelsX);
    }

    @Override
    public void scrollY(float pixelsY) {
        super.scrollY(pixelsY);
    }

    public void setSchnopsnScrollPaneListener(SchnopsnScrollPaneListener listener) {
        this.schnopsnScrollPaneListener = listener;
    }
}
