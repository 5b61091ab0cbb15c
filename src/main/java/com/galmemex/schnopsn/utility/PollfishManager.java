/*
 * Process-wide holder for poll availability and reward, with a rule that decides when to offer the
 * poll. Other code sets the ready flags and the reward through setters. pollOfferReady combines
 * them with the current user's credits and the stored time of the last offer. An offer returns the
 * reward and records a new offer time, so a second call within two days returns 0.
 */
package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;

public class PollfishManager {

    private static PollfishManager instance;
    private boolean pollReady = false;
    private boolean pollWallReady = false;
    private int reward;

    public static PollfishManager getInstance() {
        // Created lazily on the first call, with both flags false and reward 0.
        if (instance == null) {
            instance = new PollfishManager();
        }
        return instance;
    }

    public int pollOfferReady() {
        XMPPUser xmppUser = MessageReceiver.getInstance().getMyUser();
        // No user, no ready poll or a zero reward means no offer.
        if (xmppUser != null && isPollReady() && getReward() > 0) {
            int secondsSinceLastOffer = SchnopsnSettingsData.getInstance().lastPollOfferSecondsAgo();
            SchnopsnLog.v("Poll is ready with reward " + getReward() + " - checking for last ask timestamp it is ago " + secondsSinceLastOffer);
            // enough is true while the last offer is less than 172800 seconds (two days) back, and
            // a true value suppresses the offer.
            boolean enough = secondsSinceLastOffer < 60 * 60 * 24 * 2; //2 days
            // Well-funded users are skipped too: with reward 50, credits of 1001 exceed 1000 and
            // suppress the offer, while exactly 1000 does not.
            if ((xmppUser.getCredits() > (getReward() * 20))) {
                enough = true;
            }
            if (!enough) {

                // The time is stored before returning, so the two-day window starts at this offer.
                SchnopsnSettingsData.getInstance().makeLastPollOfferTimestamp();
                SchnopsnLog.logScreen("POLLOFFER");
                return getReward();
            }
        }
        return 0;
    }


    public boolean isPollReady() {
        return pollReady;
    }

    public void setPollReady(boolean pollReady) {
        this.pollReady = pollReady;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public boolean isPollWallReady() {
        return pollWallReady;
    }

    public void setPollWallReady(boolean pollWallReady) {
        this.pollWallReady = pollWallReady;
    }


}
