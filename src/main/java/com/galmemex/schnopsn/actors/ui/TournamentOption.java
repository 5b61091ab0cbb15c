/*
 * Shows a caption, a value label and - and + buttons that step through a fixed array of values.
 * Both buttons call select with the index moved by one; select clamps the index to the array and
 * re-renders the label through the translation key. getValue returns the entry at the current
 * index. The static helper turns an end timestamp into an ended text, days and hours, or hours and
 * minutes.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * One setting of a new tournament: a caption and a value picked from fixed steps with - and +.
 * The value is shown through the translation key given (its one argument is the value).
 */
public class TournamentOption extends SchnopsnActor {
    /**
     * Millisecond units: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private final long[] values;
    private final String valueKey;
    private final SchnopsnLabel valueLabel;
    private int index;

    /**
     * values must not be empty, because select would then read index 0 of an empty array and
     * throw. Any start index is clamped, so an index past either end shows the nearest end value.
     */
    public TournamentOption(GameDelegate gameDelegate, String caption, String valueKey, long[] values, int index) {
        super(gameDelegate);
        this.values = values;
        this.valueKey = valueKey;
        setSize(1300, 110);
        SchnopsnLabel captionLabel = getAssetManager().getAlignLabel(caption, Align.left, Globals.F_MEDIUM, Globals.C_BLACK);
        captionLabel.setBounds(0, 0, 650, getHeight());
        valueLabel = getAssetManager().getAlignLabel("", Align.center, Globals.F_MEDIUM, Globals.C_BLACK);
        valueLabel.setBounds(850, 0, 300, getHeight());
        addActor(captionLabel);
        addActor(valueLabel);
        // The minus button is centred at x 750, between the caption (0 to 650) and the value (850
        // to 1150). The plus button is centred at 1300 - 50 = 1250, to the right of the value.
        addStep("-", 750, -1);
        addStep("+", getWidth() - 50, 1);
        select(index);
    }

    private void addStep(String text, float x, final int step) {
        Button button = getAssetManager().getSmallTextButton(text, "png/ui/button_11_up", "png/ui/button_11_down");
        button.setPosition(x, getHeightH(), Align.center);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // There is no bounds check here: select clamps, so pressing - at index 0 stays at
                // 0.
                select(index + step);
            }
        });
        addActor(button);
    }

    public void select(int index) {
        // Example: with 4 values, an index of 5 gives min(3, 5) = 3, and an index of -1 gives
        // max(0, -1) = 0.
        this.index = Math.max(0, Math.min(values.length - 1, index));
        valueLabel.setText(TranslationManager.translate(valueKey, values[this.index]));
    }

    public long getValue() {
        return values[index];
    }

    /**
     * The time left until end (ms since the epoch), e.g. "Ends in 2 d 5 h".
     */
    public static String tournamentDistanceString(long end) {
        long left = end - System.currentTimeMillis();
        // An end that is exactly now already counts as ended.
        if (left <= 0) {
            return TranslationManager.translate("tournamentEnded");
        }
        // Example: 2 d 5 h 30 min left gives left / DAY = 2 and left % DAY / HOUR = 5, and the
        // minutes are dropped. 5 h 30 min left gives 5 and 30 (left % HOUR / 60000).
        if (left >= DAY) {
            return TranslationManager.translate("tournamentEndsInDays", left / DAY, left % DAY / HOUR);
        }
        return TranslationManager.translate("tournamentEndsInHours", left / HOUR, left % HOUR / 60000);
    }
}
