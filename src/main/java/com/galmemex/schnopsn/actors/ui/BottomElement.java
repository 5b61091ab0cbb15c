/*
 * Builds the bar once with fixed positions. The right-side buttons are stacked leftwards from the
 * padded right edge through the running right coordinate, and each click forwards to an abstract
 * method that a subclass implements. A message receiver registered for actions 10 and 190
 * refreshes the bar with the receiver's own user. updateUser sets the credit text and consumes any
 * pending logon or data bonus. It zeroes the bonus on the receiver before calling the subclass, so
 * each pending value is announced once.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Bottom bar of the menu screens after logon: own picture, name and credits on the left, mail,
 * friends, highscores and shop on the right. A logon that brings a daily or data-credits bonus
 * announces it once through dailyCredits or dataCredits.
 */
public abstract class BottomElement extends SchnopsnActor {
    private final ProfileImage profileImage;
    private final SchnopsnLabel credits;
    private float right;

    public BottomElement(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.BOTTOM_BAR_HEIGHT);
        addActor(getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_MEDIUM));

        // A 120-sized picture with the name label above it, its left edge at the exit pad and
        // vertically centred in the bar.
        profileImage = new ProfileImage(gameDelegate, profileImageListener, 120, "BottomElement");
        profileImage.addNameLabel(Align.top, 20, Globals.F_MEDIUM, Globals.C_WHITE);
        profileImage.setPosition(Globals.EXIT_PAD_X, getHeightH(), Align.left);
        addActor(profileImage);
        Image coin = getAssetManager().getImage("png/ui/credit");
        coin.setPosition(Globals.EXIT_PAD_X + 140, 15);
        addActor(coin);
        credits = getAssetManager().getMediumLabel(Globals.C_YELLOW);
        // The label's left edge is 15 right of the coin, and it is vertically centred on the coin.
        credits.setPosition(coin.getRight() + 15, coin.getY(Align.center), Align.left);
        addActor(credits);

        // Start point for addButton. Shop is added first, so it sits at the right edge, and mail
        // ends up leftmost.
        right = getWidth() - Globals.EXIT_PAD_X;
        addButton("png/ui/button_shop", "png/ui/button_shop_pressed").addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedShop();
            }
        });
        addButton("png/ui/tab_ranking_world_up", "png/ui/tab_ranking_world_down").addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedHighscore();
            }
        });
        addButton("png/ui/friend_up", "png/ui/friend_down").addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedFriends();
            }
        });
        addButton("png/ui/mail_up", "png/ui/mail_down").addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedMail();
            }
        });

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{10, 190};
            }

            @Override
            public void actionReceived(int action) {
                updateUser(MessageReceiver.getInstance().getMyUser());
            }

            @Override
            public String getReceiverName() {
                return "BottomElement";
            }
        });
    }

    /**
     * Buttons are placed from the right edge leftwards in the order added.
     */
    private Actor addButton(String up, String down) {
        Actor button = getAssetManager().getButton(up, down);
        button.setPosition(right, getHeightH(), Align.right);
        // The next button's right edge goes 30 left of this button's left edge.
        right = button.getX() - 30;
        addActor(button);
        return button;
    }

    public void updateUser(XMPPUser user) {
        // The picture refreshes even for a null user; only the credits and bonuses need one.
        profileImage.updateMe();
        if (user == null) return;
        credits.setText(suffixText((int) user.getCredits()));
        MessageReceiver receiver = MessageReceiver.getInstance();
        Long bonus = receiver.getUniqueLogonBonus();
        // Null or zero means nothing is pending. Setting the bonus to 0 before the callback keeps
        // a later update from announcing it again.
        if (bonus != null && bonus > 0) {
            receiver.setUniqueLogonBonus(0L);
            dailyCredits(bonus);
        }
        bonus = receiver.getDataCredits();
        if (bonus != null && bonus > 0) {
            receiver.setDataCredits(0L);
            dataCredits(bonus);
        }
    }

    public void updateImage() {
        profileImage.updateMe();
    }

    /**
     * Credits as shown in the bars: over five digits in thousands ("123K").
     */
    public static String suffixText(int credits) {
        return Globals.getSuffixNum(credits, 5);
    }

    public abstract void clickedMail();

    public abstract void clickedFriends();

    public abstract void clickedHighscore();

    public abstract void clickedShop();

    /**
     * Gets the positive bonus amount that updateUser has already taken from the receiver.
     */
    public abstract void dailyCredits(long credits);

    public abstract void dataCredits(long credits);
}
