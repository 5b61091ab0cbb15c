package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Button style of a SchnopsnTextButton: dxLabel moves the label right (room for an icon on the
 * image), trimLabel keeps the label inside the rest of the width, wrapped.
 */
public class SchnopsnTextButtonStyle extends Button.ButtonStyle {
    public float dxLabel;
    public boolean trimLabel;

    public SchnopsnTextButtonStyle(Drawable up, Drawable down) {
        super(up, down, null);
    }
}
