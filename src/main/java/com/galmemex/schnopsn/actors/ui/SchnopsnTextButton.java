/*
 * Builds a libGDX Button whose child is the given label, with the text set and centred. layout
 * reapplies the style's dxLabel and trimLabel on every pass, so a style change takes effect at the
 * next layout.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;

/**
 * Image button with a label centred on it (shifted by the style's dxLabel).
 */
public class SchnopsnTextButton extends Button {
    private final SchnopsnLabel label;

    public SchnopsnTextButton(String text, SchnopsnTextButtonStyle style, SchnopsnLabel label) {
        super(style);
        this.label = label;
        label.setText(text);
        label.setAlignment(Align.center);
        addActor(label);
        // The label is added as a plain child, not a table cell, so the preferred size comes from
        // the style's drawables.
        setSize(getPrefWidth(), getPrefHeight());
    }

    @Override
    public void layout() {
        super.layout();
        SchnopsnTextButtonStyle style = (SchnopsnTextButtonStyle) getStyle();
        // The wrap flag is compared first so the label is changed only when trimLabel differs.
        if (label.getWrap() != style.trimLabel) label.setWrap(style.trimLabel);
        // With width 400 and dxLabel 60, the label covers x 60 to 400 (340 wide) at full height.
        label.setBounds(style.dxLabel, 0, getWidth() - style.dxLabel, getHeight());
    }

    public SchnopsnLabel getLabel() {
        return label;
    }

    public String getText() {
        return label.getText().toString();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
