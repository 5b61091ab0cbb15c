/*
 * A button with two overlaid labels, only one visible at a time: a credit amount or a text.
 * update(int) shows an amount and sets CREDITS; update(XMPPUser) reuses it for online users and
 * then switches the mode to PLAY, or shows the invite text and sets INVITE. As a user update
 * receiver it refreshes the stored user on each userUpdated, so the button can switch between play
 * and invite when the user's status changes.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Button with a credit amount (a stake or a price) or a text. For a user it offers a game for
 * the user's stake when the user is online (PLAY) and an invite otherwise (INVITE). A click tells
 * the listener user, mode and stake.
 */
public class CreditButton extends SchnopsnActor implements IUserUpdateReceiver {
    public static final int CREDITS = 0;
    public static final int PLAY = 1;
    public static final int INVITE = 2;

    private final Button button;
    private final CreditLabel creditLabel;
    private final SchnopsnLabel textLabel;
    private XMPPUser user;
    private int mode = CREDITS;
    /**
     * The amount handed to the listener; setText and the invite path leave it at its last value.
     */
    private int stake;

    public CreditButton(GameDelegate gameDelegate, final CreditButtonListener listener) {
        super(gameDelegate);
        button = getAssetManager().getButton("png/ui/button_21_up", "png/ui/button_21_down");
        setSize(button.getWidth(), button.getHeight());
        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_WHITE);
        // Both labels ignore touches so clicks fall through to the button beneath them.
        creditLabel.setTouchable(Touchable.disabled);
        textLabel = getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL);
        textLabel.setSize(getWidth(), getHeight());
        textLabel.setTouchable(Touchable.disabled);
        addActor(button);
        addActor(creditLabel);
        addActor(textLabel);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listener != null) listener.clickedButton(user, mode, stake);
            }
        });
        // Starts out showing 0 credits in CREDITS mode.
        update(0);
    }

    public void update(int credits) {
        // Any call resets the mode, so callers that want PLAY must set it after this.
        mode = CREDITS;
        stake = credits;
        creditLabel.initLabel(credits, -1);
        // Recentred each time, since the label's width changes with the number of digits.
        creditLabel.setPosition(getWidthH(), getHeightH(), Align.center);
        creditLabel.setVisible(true);
        textLabel.setVisible(false);
    }

    public void update(XMPPUser user) {
        this.user = user;
        int status = user.getStatus();
        if (status == XMPPUser.STATUS_ONLINE || status == XMPPUser.STATUS_AVAILABLE || status == XMPPUser.STATUS_CREDITS) {
            // The long stake is cast to int; this call also sets the mode to CREDITS, so PLAY must
            // be set after it.
            update((int) user.getCreditsStake());
            mode = PLAY;
        } else {
            // Offline or other statuses get the invite text instead of a stake.
            setText(TranslationManager.translate("btnInviteFriend"));
            mode = INVITE;
        }
    }

    /**
     * Shows a text in place of the amount without changing the mode or stake.
     */
    public void setText(String text) {
        textLabel.setText(text);
        textLabel.setVisible(true);
        creditLabel.setVisible(false);
    }

    /**
     * Takes the user's newest data from the message receiver.
     */
    @Override
    public void userUpdated() {
        if (user != null) {
            XMPPUser fresh = MessageReceiver.getInstance().getUserInfo(user.getId());
            // Falls back to the stored user when the receiver has no newer data, so the button
            // keeps its last state.
            update(fresh != null ? fresh : user);
        }
    }

    public CreditLabel getCreditLabel() {
        return creditLabel;
    }
}
