/*
 * A hint panel with a king and a queen from the current deck beside a "= 20 / 40" label. It starts
 * hidden and takes no touches, so the game table under it keeps working. showBonusTutorial brings
 * it to the front and runs fade in, a three-second hold, fade out and hide, which takes about 3.6
 * s. A call made while the hint is still visible does nothing.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * A short hint shown over the table without stopping the game: king and queen of a suit played
 * together count 20 (40 in trumps).
 */
public class TutorialBox extends SchnopsnActor {

    public TutorialBox(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(700, 360);
        setTouchable(Touchable.disabled);
        addActor(gameDelegate.getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_MEDIUM));
        String deck = "card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/";
        String[] cards = {"KH", "QH"};
        // Each card is 140 wide and placed at x 60 and x 160, so the queen covers the right 40
        // units of the king.
        for (int i = 0; i < 2; i++) {
            Image card = gameDelegate.getAssetManager().getImage(deck + cards[i]);
            card.setSize(140, 210);
            card.setPosition(60 + i * 100, getHeightH(), Align.left);
            addActor(card);
        }
        SchnopsnLabel label = gameDelegate.getAssetManager().getAlignLabel("= 20 / 40", Align.center, Globals.F_BIG);
        label.setSize(320, 100);
        label.setPosition(330, getHeightH(), Align.left);
        addActor(label);
        setVisible(false);
    }

    public void showBonusTutorial() {
        if (isVisible()) return;
        toFront();
        setVisible(true);
        // Alpha is reset so fadeIn starts from transparent. The final visible(false) lets the next
        // call pass the isVisible check.
        getColor().a = 0;
        addAction(Actions.sequence(Actions.fadeIn(0.3f), Actions.delay(3f), Actions.fadeOut(0.3f), Actions.visible(false)));
    }
}
