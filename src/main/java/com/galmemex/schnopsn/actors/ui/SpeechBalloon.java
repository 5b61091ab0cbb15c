/*
 * Shows a 700 by 160 chat bubble with a wrapped, ellipsized label. setText shows it at full
 * opacity and starts a 5 second wait, then a 0.5 second fade-out, then hides it. A click hides it
 * at once and calls clickedSpeechBalloon, which is empty here so an override can react.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * The opponent's chat message as a bubble over the table for a few seconds; a click on it calls
 * clickedSpeechBalloon (the game opens the chat).
 */
public class SpeechBalloon extends SchnopsnActor {

    private final SchnopsnLabel label;

    public SpeechBalloon(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(700, 160);
        // Nine-patch with 40 px borders, stretched to the actor's size.
        addActor(gameDelegate.getAssetManager().getNinePatchImage("png/ui/chatbox_left", getWidth(), getHeight(), 40, 40, 40, 40));
        label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        // The text is inset 40 left and right and 20 top and bottom.
        label.setSize(getWidth() - 80, getHeight() - 40);
        label.setPosition(40, 20);
        label.setWrap(true);
        label.setEllipsis(true);
        label.setAlignment(Align.left);
        addActor(label);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setVisible(false);
                clickedSpeechBalloon();
            }
        });
        setVisible(false);
    }

    public void clickedSpeechBalloon() {
    }

    public void setText(String text) {
        label.setText(text);
        // A fade still running from an earlier message is dropped so the new text gets the full
        // five seconds. Alpha is reset because a cut-off fade may have left it lower.
        clearActions();
        setVisible(true);
        getColor().a = 1;
        addAction(Actions.sequence(Actions.delay(5f), Actions.fadeOut(0.5f), Actions.visible(false)));
    }
}
