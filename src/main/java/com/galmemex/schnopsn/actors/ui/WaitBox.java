package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * "Please wait" box with a spinner and no button; it takes every touch behind it until the code
 * closes it with fadeOut (back does not close it).
 */
public class WaitBox extends SchnopsnActor {
    private static final float SHOW_DELAY = 0.5f;
    private final YesBox.BoxText boxText;

    public WaitBox(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(YesBox.WIDTH, YesBox.HEIGHT);
        addBlackBackground();
        Image box = getAssetManager().getImage("png/ui/box_round");
        box.setSize(getWidth(), getHeight());
        addActor(box);
        boxText = new YesBox.BoxText(gameDelegate, getWidth() - 120);
        addActor(boxText);
        addLoading(getWidthH(), 60, Align.bottom);
        setVisible(false);
    }

    public void fadeIn(String title, String text) {
        clearActions();
        boxText.setText(title, text);
        boxText.setPosition(getWidthH(), getHeight() - 50, Align.top);
        toFront();
        fadeIn();
    }

    /**
     * Shows the box and closes it again after the given seconds.
     */
    public void fadeIn(String title, String text, float seconds) {
        fadeIn(title, text);
        addAction(Actions.sequence(Actions.delay(seconds), Actions.run(this::fadeOut)));
    }

    /**
     * Shows the box only if fadeOut does not come first within half a second (no flicker for
     * quick answers).
     */
    public void fadeInDelay(String title, String text) {
        clearActions();
        addAction(Actions.sequence(Actions.delay(SHOW_DELAY), Actions.run(() -> fadeIn(title, text))));
    }

    @Override
    public void fadeOut() {
        clearActions();
        super.fadeOut();
    }
}
