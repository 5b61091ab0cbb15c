package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * A member (or applicant) of a team. status: 0 owner, 1 admin, 2 member, 4 applicant. The user
 * object that comes along (userInfo) goes into the receiver's user cache, where the team screens
 * look members up. JSON keys: user, status, gamesPlayed, message, freeze, userInfo.
 */
public class TeamMember {
    private final Long user;
    private final int status;
    private final Integer gamesPlayed;
    private final String message;
    private final boolean freeze;

    public TeamMember(JSONObject jo) {
        user = jo.optLong("user");
        status = jo.optInt("status", 2);
        gamesPlayed = jo.has("gamesPlayed") ? jo.optInt("gamesPlayed") : null;
        message = jo.optString("message");
        freeze = jo.optBoolean("freeze");
        JSONObject info = jo.optJSONObject("userInfo");
        if (info != null) {
            MessageReceiver.getInstance().updateUserDat(new XMPPUser(info));
        }
    }

    public Long getUser() {
        return user;
    }

    public int getStatus() {
        return status;
    }

    public Integer getGamesPlayed() {
        return gamesPlayed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFreeze() {
        return freeze;
    }
}
