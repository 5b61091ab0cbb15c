/*
 * Adds a ButtonBar of five numbered buttons above the yes button and routes yes and no to a
 * RateAppListener through an InfoBoxListener. Auto fade-out is off, so yes without a selection
 * leaves the box open. fadeIn clears the selection each time.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Asks for a rating of the app, one to five stars. Yes with a rating tells the listener the
 * rating and whether to offer the store (four or five stars); no tells it 0.
 */
public class RateAppBox extends YesNoBox {
    private final ButtonBar stars;
    private RateAppListener listener;

    public interface RateAppListener {
        void afterRatingAction(int rating, boolean showRatingStore);
    }

    public RateAppBox(GameDelegate gameDelegate, int width, int height) {
        super(gameDelegate, width, height);
        setBoxText(TranslationManager.translate("txtRateAppTitle"), TranslationManager.translate("txtRateAppText"));
        setAutoFadeOut(false);
        stars = new ButtonBar(gameDelegate);
        for (int i = 1; i <= 5; i++) {
            stars.addButton(String.valueOf(i), "png/ui/button_11_up", "png/ui/button_11_down");
        }
        stars.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + 40, Align.bottom);
        addActor(stars);
        setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                // The rating is the selected index plus one. After fadeIn's select(-1) the rating
                // is 0, so yes does nothing until a button is chosen. Index 3 gives a rating of 4,
                // which sets showRatingStore.
                int rating = stars.getSelectedIndex() + 1;
                if (rating > 0) {
                    fadeOut();
                    listener.afterRatingAction(rating, rating >= 4);
                }
            }

            @Override
            public void no() {
                listener.afterRatingAction(0, false);
            }
        });
    }

    /**
     * Must be set before the box is answered, since both yes and no call the listener directly.
     */
    public void setListener(RateAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void fadeIn() {
        stars.select(-1);
        super.fadeIn();
    }
}
