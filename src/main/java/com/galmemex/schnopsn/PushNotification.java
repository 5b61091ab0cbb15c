package com.galmemex.schnopsn;

/**
 * A push notification the platform received: its action ("mc", "tc", "fc", "ib", "mc_<user>",
 * ...) and whether the user opened the app by tapping it.
 */
public class PushNotification {
    private final String action;
    private final boolean bTappedOnNotification;

    public PushNotification(String action, boolean bTappedOnNotification) {
        this.action = action;
        this.bTappedOnNotification = bTappedOnNotification;
    }

    public String getAction() {
        return action;
    }

    public boolean isbTappedOnNotification() {
        return bTappedOnNotification;
    }
}
