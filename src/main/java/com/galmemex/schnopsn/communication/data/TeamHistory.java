package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

/**
 * A team event (joined, left, promoted ...) shown in the team chat. JSON keys: timestamp (ms),
 * user, info.
 */
public class TeamHistory {
    private final Date timestamp;
    private final Long user;
    private final String info;

    public TeamHistory(JSONObject jo) {
        timestamp = new Date(jo.optLong("timestamp"));
        user = jo.optLong("user");
        info = jo.optString("info");
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Long getUser() {
        return user;
    }

    public String getInfo() {
        return info;
    }
}
