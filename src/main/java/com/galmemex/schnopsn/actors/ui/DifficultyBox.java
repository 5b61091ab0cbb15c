/*
 * A box with one column per computer opponent and a hint line at the bottom. The constructor walks
 * three parallel arrays by index, so the image, name and level at position i form one column.
 * Clicking a column's image or play button calls onDifficultySelected with that level and then,
 * only while logged on, sends a logon confirmation. showEarnings toggles the hint line.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Choice of the computer opponent for a training game: one column per difficulty (image, name,
 * button). The chosen difficulty goes to onDifficultySelected, which stores it, and then to the
 * server with a new logon confirmation, since the desktop start takes it back from there.
 */
public abstract class DifficultyBox extends Box {
    /**
     * Images by index, matching the names and levels arrays built in the constructor.
     */
    private static final String[] IMAGES = {"png/ui/ai_coco", "png/ui/ai_edmund", "png/ui/ai_albert"};
    private final SchnopsnLabel earnings;

    public DifficultyBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1500, 800, Globals.BOX_ROUND);
        this.menuScreenDelegate = menuScreenDelegate;
        addCancel();
        SchnopsnLabel title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setText(TranslationManager.translate("txtChooseOpponent"));
        title.setAlignment(Align.center);
        title.setSize(getWidth(), 100);
        title.setPosition(getWidthH(), getHeight() - 40, Align.top);
        addActor(title);
        // Names, levels and images must stay in the same order and number, since the loop reads
        // index i from each of them.
        String[] names = {SchnopsnSettingsData.aiEasyName, SchnopsnSettingsData.aiMediumName, SchnopsnSettingsData.aiMediumHard};
        int[] levels = {SchnopsnSettingsData.AI_EASY, SchnopsnSettingsData.AI_MEDIUM, SchnopsnSettingsData.AI_HARD};
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so each column's listener keeps its own level.
            final int level = levels[i];
            // Columns sit at a quarter, half and three quarters of the width: 375, 750 and 1125 in
            // a box 1500 wide.
            float x = getWidth() * (i + 1) / 4f;
            Image image = getAssetManager().getImage(IMAGES[i]);
            image.setSize(250, 250);
            image.setPosition(x, getHeight() - 170, Align.top);
            SchnopsnLabel name = getAssetManager().getMediumLabel(Globals.C_DARK);
            name.setText(names[i]);
            name.setAlignment(Align.center);
            name.setPosition(x, image.getY() - 20, Align.top);
            SchnopsnTextButton play = getAssetManager().getSmallTextButton(TranslationManager.translate("btPlay"), "png/ui/button_31_up", "png/ui/button_31_down");
            play.setPosition(x, 140, Align.bottom);
            // One listener serves both the image and the play button, so either starts the same
            // selection.
            ClickListener select = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onDifficultySelected(level);
                    // Called after onDifficultySelected, so the confirmation carries the level
                    // just stored.
                    if (MessageManager.getInstance().isLoggedOn()) MessageManager.getInstance().confirmLogon();
                }
            };
            image.addListener(select);
            play.addListener(select);
            addActor(image);
            addActor(name);
            addActor(play);
        }
        // The hint spans the box less 120 and sits 40 above the bottom, below the play buttons at
        // 140.
        earnings = getAssetManager().getSmallLabel(Globals.C_DARK);
        earnings.setText(TranslationManager.translate("txtTrainingEarnings"));
        earnings.setAlignment(Align.center);
        earnings.setSize(getWidth() - 120, 80);
        earnings.setPosition(getWidthH(), 40, Align.bottom);
        addActor(earnings);
    }

    /**
     * Whether the hint that training wins earn credits shows (they do only while logged on).
     */
    public void showEarnings(boolean show) {
        // Hides or shows only the hint label; the columns stay as they are.
        earnings.setVisible(show);
    }

    public abstract void onDifficultySelected(int difficulty);
}
