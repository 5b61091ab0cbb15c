package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Question before a match: my challenge of a user, a user's challenge (or revanche) of me, or the
 * reconnect to a running game. Yes goes to confirm, no (or back) to decline, with the user and
 * the mode shown.
 */
public abstract class ChallengeBox extends YesNoBox {
    public static final int MY_CHALLENGE = 1;
    public static final int YOUR_CHALLENGE = 2;
    public static final int RECONNECT = 3;

    private XMPPUser user;
    private int mode;
    private Long credits = 0L;
    private boolean bPush;
    private long exclusiveUser;
    private Long reconnectBummerlId;

    public ChallengeBox(GameDelegate gameDelegate) {
        super(gameDelegate);
        setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                if (mode == RECONNECT && reconnectBummerlId != null)
                    MessageReceiver.getInstance().setRunningBummerl(reconnectBummerlId);
                confirm(user, mode);
                bPush = false;
            }

            @Override
            public void no() {
                decline(user, mode);
                bPush = false;
            }
        });
    }

    /**
     * A challenge from a pushed notification brings its stake (setCredits); otherwise the stake is
     * the one the server sent with the challenge. While a game with another user runs
     * (setExclusiveUser), other users' challenges are declined at once.
     */
    public void fadeIn(XMPPUser user, int mode, boolean revanche) {
        if (mode == YOUR_CHALLENGE && exclusiveUser != 0 && user.getId() != exclusiveUser) {
            decline(user, mode);
            return;
        }
        this.user = user;
        this.mode = mode;
        if (mode != MY_CHALLENGE && !bPush) credits = (long) MessageReceiver.getInstance().getYourStake();
        if (mode == MY_CHALLENGE) {
            setBoxText(TranslationManager.translate("challengeTitle"), TranslationManager.translate("challengeMyText", user.getName(), user.getCreditsStake()));
        } else if (mode == YOUR_CHALLENGE) {
            setBoxText(TranslationManager.translate("challengeTitle"), TranslationManager.translate(revanche ? "challengeRevancheText" : "challengeYourText", user.getName(), credits));
        } else {
            setBoxText(TranslationManager.translate("reconnectTitle"), TranslationManager.translate("reconnectText", user.getName(), credits));
        }
        fadeIn();
    }

    public abstract void confirm(XMPPUser user, int mode);

    public abstract void decline(XMPPUser user, int mode);

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public boolean isbPush() {
        return bPush;
    }

    public void setbPush(boolean bPush) {
        this.bPush = bPush;
    }

    public void setExclusiveUser(long exclusiveUser) {
        this.exclusiveUser = exclusiveUser;
    }

    public void setReconnectBummerlId(Long reconnectBummerlId) {
        this.reconnectBummerlId = reconnectBummerlId;
    }
}
