/*
 * A YesNoBox whose yes answer runs invite(). The caller opens it with fadeIn(user, revanche),
 * which stores the target, chooses the revenge or normal stake list and sets the start position
 * from the last saved invite stake. Clicks on the stake button move index through that list.
 * invite() saves the position, checks the player's credits against the stake and either sends the
 * challenge or offers free credits or the shop.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.List;

/**
 * Invites a user (or, after a game, the opponent to a revanche) to a game for a stake chosen
 * here; the stake button steps through the stakes, starting at the last one used.
 */
public class InviteBox extends YesNoBox {
    private final SchnopsnTextButton stakeButton;
    private XMPPUser user;
    private boolean revanche;
    /**
     * The position in stakes() and in the matching string list; it is reset on every fadeIn(user,
     * revanche).
     */
    private int index;

    public InviteBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;
        stakeButton = getAssetManager().getSmallTextButton("", "png/ui/button_41_up", "png/ui/button_41_down");
        stakeButton.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + 40, Align.bottom);
        stakeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Wraps around, so with 4 stakes position 3 steps back to 0.
                index = (index + 1) % stakes().size();
                showStake();
            }
        });
        addActor(stakeButton);
        setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                invite();
            }
        });
    }

    /**
     * Depends on revanche, which fadeIn(user, revanche) sets before the list is first used.
     */
    private List<Integer> stakes() {
        return revanche ? SchnopsnSettingsData.getInstance().getStakeRevenge() : SchnopsnSettingsData.getInstance().getStake();
    }

    private void showStake() {
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        stakeButton.setText((revanche ? settings.getStakeStringRevenge() : settings.getStakeString()).get(index));
    }

    public void fadeIn(XMPPUser user, boolean revanche) {
        this.user = user;
        this.revanche = revanche;
        // The saved position is shared by both lists and clamped into the current one, so a saved
        // 6 with 4 stakes gives 3.
        index = Math.max(0, Math.min(SchnopsnSettingsData.getInstance().getLastCreditsInvite(), stakes().size() - 1));
        setBoxText(TranslationManager.translate("inviteTitle"), TranslationManager.translate("inviteText", user.getName()));
        showStake();
        fadeIn();
    }

    /**
     * Without credits for the stake the free credits or the shop are offered instead.
     */
    private void invite() {
        int stake = stakes().get(index);
        // The chosen position is saved even when credits turn out to be too low.
        SchnopsnSettingsData.getInstance().setLastCreditsInvite(index);
        SchnopsnSettingsData.getInstance().savePreferences();
        int credits = (int) MessageReceiver.getInstance().getMyUser().getCredits();
        if (credits < stake) {
            if (!menuScreenDelegate.checkFreeCredits(credits, stake)) menuScreenDelegate.fadeInIAP();
            return;
        }
        // The stake is recorded on the user object before the challenge goes out.
        user.setCreditsStake(stake);
        MessageManager.getInstance().sendMatchChallenge(user, revanche, stake);
        menuScreenDelegate.fadeInLoadingBox();
    }
}
