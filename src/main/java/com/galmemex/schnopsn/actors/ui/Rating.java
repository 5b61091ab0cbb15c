package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

/**
 * Five stars in half steps: the rating runs from 0 to 10 (server stars times two). The style picks
 * the star pictures (png/ui/star&lt;style&gt;_full, _half, _empty). An editable rating takes a
 * click on a star as that many whole stars and reports it through ratingChanged.
 */
public class Rating extends SchnopsnActor {
    private static final int STARS = 5;

    private final Image[] stars = new Image[STARS];
    private final String style;
    private int numStars;
    private boolean shaking;
    private float homeX, homeY;

    public Rating(GameDelegate gameDelegate, int style, float starSize) {
        super(gameDelegate);
        this.style = "png/ui/star" + style;
        float gap = starSize * 0.1f;
        for (int i = 0; i < STARS; i++) {
            stars[i] = new Image();
            stars[i].setBounds(i * (starSize + gap), 0, starSize, starSize);
            addActor(stars[i]);
        }
        setSize(STARS * (starSize + gap) - gap, starSize);
        updateRating(0);
    }

    public void updateRating(int numStars) {
        this.numStars = Math.max(0, Math.min(2 * STARS, numStars));
        for (int i = 0; i < STARS; i++) {
            String look = this.numStars >= 2 * i + 2 ? "_full" : this.numStars == 2 * i + 1 ? "_half" : "_empty";
            stars[i].setDrawable(getAssetManager().getDrawable(style + look));
        }
    }

    public int getNumStars() {
        return numStars;
    }

    public void setEditable() {
        for (int i = 0; i < STARS; i++) {
            final int value = 2 * i + 2;
            stars[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    disableShaking();
                    updateRating(value);
                    ratingChanged();
                }
            });
        }
    }

    /**
     * Called after a click on an editable rating changed it.
     */
    public void ratingChanged() {
    }

    /**
     * Wobbles now and then to ask for a rating, until disableShaking.
     */
    public void enableShaking() {
        if (!shaking) {
            shaking = true;
            homeX = getX();
            homeY = getY();
            addAction(Actions.forever(Actions.sequence(Actions.delay(1.5f), Actions.moveBy(8, 0, 0.05f), Actions.moveBy(-16, 0, 0.1f),
                    Actions.moveBy(16, 0, 0.1f), Actions.moveBy(-8, 0, 0.05f))));
        }
    }

    public void disableShaking() {
        if (shaking) {
            shaking = false;
            clearActions();
            setPosition(homeX, homeY);
        }
    }
}
