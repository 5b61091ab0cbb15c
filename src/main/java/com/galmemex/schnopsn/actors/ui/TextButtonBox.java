/*
 * Gives the yes/no box two small text buttons in place of its yes and no buttons, built with empty
 * text and labelled in the constructor.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.GameDelegate;

/**
 * Question box whose two buttons carry the given texts instead of yes and no.
 */
public class TextButtonBox extends YesNoBox {

    public TextButtonBox(GameDelegate gameDelegate, String yesText, String noText) {
        // The casts hold only while yesButton and noButton come from the two factory methods
        // below.
        super(gameDelegate);
        ((SchnopsnTextButton) yesButton).setText(yesText);
        ((SchnopsnTextButton) noButton).setText(noText);
    }

    @Override
    protected Actor createYesButton() {
        // Empty text at creation; the constructor sets the real text.
        return getAssetManager().getSmallTextButton("", "png/ui/button_41_up", "png/ui/button_41_down");
    }

    @Override
    protected Actor createNoButton() {
        return getAssetManager().getSmallTextButton("", "png/ui/button_41_up", "png/ui/button_41_down");
    }
}
