/*
 * Shows a move timer that counts the remaining seconds down from the configured time while it is
 * enabled, then disables itself and calls the subclass's countdownEnd. act subtracts each frame's
 * delta and refreshes the label through show. restartTimer refills the time without enabling the
 * timer, while enableCountdown and disableCountdown start and stop both the ticking and the
 * visibility. rewardTimer only animates the circle's colour.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * The move timer of an online game: it runs while the player may move and shows the seconds
 * (counting down, or up when the settings say so). At zero countdownEnd plays for the player.
 */
public abstract class Countdown extends SchnopsnActor {

    private final Image circle;
    private final SchnopsnLabel label;
    private float remaining;
    private boolean enabled;

    public Countdown(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(140, 140);
        setTouchable(Touchable.disabled);
        circle = gameDelegate.getAssetManager().getImage("png/ui/circle");
        circle.setSize(getWidth(), getHeight());
        circle.setColor(Globals.C_TRANSPARENT_MEDIUM);
        addActor(circle);
        label = gameDelegate.getAssetManager().getBigLabel(Globals.C_WHITE);
        label.setSize(getWidth(), getHeight());
        label.setAlignment(Align.center);
        addActor(label);
        // The constructor fills the time and shows it, then leaves the timer stopped and hidden
        // until enableCountdown.
        restartTimer();
        disableCountdown();
    }

    public abstract void countdownEnd();

    public void enableCountdown() {
        enabled = true;
        setVisible(true);
    }

    public void disableCountdown() {
        enabled = false;
        setVisible(false);
    }

    public void restartTimer() {
        remaining = SchnopsnSettingsData.getInstance().getCountDownTime();
        show();
    }

    /** The move came in time: the timer flashes green. */
    public void rewardTimer() {
        circle.clearActions();
        circle.setColor(Globals.C_GREEN);
        circle.addAction(Actions.color(Globals.C_TRANSPARENT_MEDIUM, 0.6f));
    }

    private void show() {
        // The label shows whole seconds rounded up: with 60 total and 12.3 remaining it reads 13,
        // or 47 when counting up.
        long total = SchnopsnSettingsData.getInstance().getCountDownTime();
        int seconds = (int) Math.ceil(remaining);
        label.setText(String.valueOf(SchnopsnSettingsData.getInstance().isCountDirectionUp() ? total - seconds : seconds));
        // Red below ten seconds of remaining time, measured before rounding.
        label.setColor(remaining < 10 ? Color.RED : Color.WHITE);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (enabled) {
            remaining -= delta;
            show();
            // Disabling before countdownEnd stops act from decrementing and checking again on
            // later frames, so one enabled run ends in one countdownEnd call.
            if (remaining <= 0) {
                disableCountdown();
                countdownEnd();
            }
        }
    }
}
