/*
 * A coin image with a number label to its right, resized to fit after every change. initLabel sets
 * a number at once and stops any running count; updateNum animates over half a second from the
 * shown number to a new one. The shown value is written back to num on every frame, so a count
 * started mid-animation continues from what is on screen.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * A number of credits: coin and number. From the given limit on (when above 0) the number is
 * shortened ("12K"); updateNum counts to a new number, from Integer.MAX_VALUE (no number yet)
 * straight to it.
 */
public class CreditLabel extends SchnopsnActor {
    private final Image coin;
    private final SchnopsnLabel label;
    /**
     * Integer.MAX_VALUE marks that no number has been shown yet.
     */
    private int num = Integer.MAX_VALUE;
    /**
     * -1 or 0 means the number is never shortened.
     */
    private int limit = -1;

    public CreditLabel(GameDelegate gameDelegate, String font, Color color) {
        super(gameDelegate);
        coin = getAssetManager().getImage("png/ui/credit");
        label = getAssetManager().getLabel(font, color);
        label.setAlignment(Align.left);
        addActor(coin);
        addActor(label);
    }

    public void initLabel(int num, int limit) {
        // Stops a running count, which would otherwise overwrite the new number on its next frame.
        clearActions();
        this.limit = limit;
        show(num);
    }

    public void updateNum(int newNum, int limit) {
        this.limit = limit;
        // The first update has nothing to count from, so it starts at the target and shows it at
        // once.
        final int from = num == Integer.MAX_VALUE ? newNum : num;
        clearActions();
        addAction(new TemporalAction(0.5f) {
            @Override
            protected void update(float percent) {
                // The last frame shows the target exactly instead of a rounded value; counting 100
                // to 200 shows 125 at a quarter of the time.
                show(percent == 1 ? newNum : Math.round(from + (newNum - from) * percent));
            }
        });
    }

    private void show(int value) {
        num = value;
        // The second argument is the digit count of the limit minus one: with limit 10000 it is 4,
        // and 12345 is passed shortened while 9999 stays as it is.
        label.setText(limit > 0 && value >= limit ? Globals.getSuffixNum(value, String.valueOf(limit).length() - 1) : String.valueOf(value));
        label.setSize(label.getPrefWidth(), label.getPrefHeight());
        // Coin and label are both centred vertically on the taller of the two.
        float height = Math.max(coin.getHeight(), label.getHeight());
        coin.setPosition(0, height / 2, Align.left);
        label.setPosition(coin.getWidth() + 10, height / 2, Align.left);
        // The actor's width ends at the label's right edge, so callers can centre it by its size.
        setSize(label.getX() + label.getWidth(), height);
    }

    public int getNum() {
        return num;
    }
}
