/*
 * Shows the player's highscore places from SchnopsnSettingsData as a top-left aligned white text
 * block in a 600×400 area. The text stays empty until refresh is called, and each call rebuilds it
 * from the current settings. A tap anywhere on the element asks the MenuScreenDelegate to open the
 * highscores with a null argument.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * The player's best highscore places from the last logon, one line each (places of 0 are not
 * shown); a tap opens the highscores.
 */
public class HiscoreElement extends SchnopsnActor {
    /**
     * Positions match the ranks array in refresh, so KEYS[i] labels ranks[i].
     */
    private static final String[] KEYS = {"txtWorldRank", "hiscoreElo", "hiscoreCredits", "hiscoreDaily", "hiscoreCreditsDaily", "levelsScore", "btTextTournament"};
    private final SchnopsnLabel label;

    public HiscoreElement(GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        setSize(600, 400);
        label = getAssetManager().getSmallLabel(Globals.C_WHITE);
        label.setSize(getWidth(), getHeight());
        label.setAlignment(Align.topLeft);
        addActor(label);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                menuScreenDelegate.fadeInHiscore(null);
            }
        });
    }

    public void refresh() {
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        long[] ranks = {settings.getHiworld(), settings.getHielo(), settings.getHicred(), settings.getHi24elo(), settings.getHi24cred(), settings.getHilevel(), settings.getHitourn()};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ranks.length; i++) {
            // With a world place of 12, Elo place 0 and credits place 3, this builds two lines,
            // "…: 12." and "…: 3.". trim drops the final newline, and when every place is 0 the
            // label is empty.
            if (ranks[i] > 0) text.append(TranslationManager.translate(KEYS[i])).append(": ").append(ranks[i]).append(".\n");
        }
        label.setText(text.toString().trim());
    }
}
