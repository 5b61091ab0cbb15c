/*
 * A yes-box that shows one achievement at a time. fadeIn replaces the big badge and fills the
 * heading and text. It also decides whether the share button shows and moves the OK button beside
 * it or to the middle. Besides direct calls, the constructor registers a receiver for server
 * action 460. That receiver opens the box with the message receiver's last achievement and own
 * user, marked as newly reached. The achievement field is shared between fadeIn and the share
 * listener, so sharing reads whatever fadeIn last stored.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.FacebookDelegate;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Shows one achievement of a user: its badge, title and text. A newly reached one of the own user
 * (action 460 after logon) is shown with a share button where the server enables sharing.
 */
public class AchievementsBox extends YesBox {
    private final SchnopsnTextButton share;
    private Actor badge;
    private XMPPArchievement achievement;

    public AchievementsBox(GameDelegate gameDelegate) {
        super(gameDelegate, WIDTH, 760);
        share = getAssetManager().getBigTextButton(TranslationManager.translate("btnShare"), "png/ui/button_21_up", "png/ui/button_21_down");
        // Its bottom-right corner is 40 left of getWidthH(). When sharing, fadeIn starts the OK
        // button 40 right of the same x, leaving 80 between the two buttons.
        share.setPosition(getWidthH() - 40, 40, Align.bottomRight);
        share.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                FacebookDelegate facebook = gameDelegate.getFacebookDelegate();
                if (facebook != null) {
                    // The image address is built from the server base and the achievement key; the
                    // text falls back to the title, and the title falls back to an empty string.
                    facebook.shareAchievement(MessageManager.getInstance().getMpServer() + "/app/img/achievements/" + achievement.getKey() + ".png",
                            text(achievement), title(achievement));
                }
                // Without a sharing delegate the click only closes the box; with one, it closes
                // right after handing over the share.
                onYes();
            }
        });
        addActor(share);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{460};
            }

            @Override
            public void actionReceived(int action) {
                // Takes whatever achievement and user the message receiver stored last, and always
                // opens the box as newly reached.
                fadeIn(MessageReceiver.getInstance().getLastArchievement(), MessageReceiver.getInstance().getMyUser(), true);
            }

            @Override
            public String getReceiverName() {
                return "AchievementsBox";
            }
        });
    }

    private static String title(XMPPArchievement a) {
        // Null-safe, so the heading and share call get an empty string rather than null.
        return a.getTitle() != null ? a.getTitle() : "";
    }

    private static String text(XMPPArchievement a) {
        // A missing text falls back to the title, which itself falls back to an empty string.
        return a.getText() != null ? a.getText() : title(a);
    }

    /**
     * newlyReached: the own user just reached it (offers sharing).
     */
    public void fadeIn(XMPPArchievement achievement, XMPPUser user, boolean newlyReached) {
        this.achievement = achievement;
        // Removes the previous badge so that repeated fadeIn calls do not stack badges on top of
        // each other.
        if (badge != null) {
            badge.remove();
        }
        badge = new Achievement(gameDelegate, Achievement.BIG, achievement);
        badge.setPosition(getWidthH(), getHeight() - 40, Align.top);
        addActor(badge);
        // Heading: the translated new-achievement title when newly reached, otherwise the user's
        // name, or empty when the user is null.
        setBoxText(newlyReached ? TranslationManager.translate("achievementNewTitle") : user != null ? user.getName() : "",
                text(achievement));
        // The text block's top is 20 below the badge's bottom edge, so a taller badge pushes the
        // text down.
        getBoxText().setPosition(getWidthH(), badge.getY() - 20, Align.top);
        // Sharing needs both conditions: the achievement must be the own user's new one, and the
        // settings must enable sharing.
        boolean canShare = newlyReached && SchnopsnSettingsData.getInstance().checkEnableShare();
        share.setVisible(canShare);
        // With sharing, the OK button's bottom-left corner is 40 right of getWidthH(); without it,
        // OK is anchored there by its bottom centre.
        yesButton.setPosition(canShare ? getWidthH() + 40 : getWidthH(), 40, canShare ? Align.bottomLeft : Align.bottom);
        fadeIn();
    }
}
