package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * Label made by the asset manager. Its font scale is the font key's scale times a ratio.
 */
public class SchnopsnLabel extends Label {

    public SchnopsnLabel(CharSequence text, LabelStyle style) {
        super(text, style);
    }

    public void fontScaleWithRatio(float ratio) {
        setFontScale(getStyle().font.getScaleX() * ratio, getStyle().font.getScaleY() * ratio);
    }

    @Override
    public BitmapFontCache getBitmapFontCache() {
        return super.getBitmapFontCache();
    }

    /**
     * Measures the text again now, so getPrefSize gives the size of the current text.
     */
    public void computePrefSize() {
        invalidate();
        getPrefWidth();
    }

    public Vector2 getPrefSize() {
        return new Vector2(getPrefWidth(), getPrefHeight());
    }
}
