package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

/**
 * A team chat line, also the payload of a teamMessage message. elevateStatus above 0 pins the
 * line. JSON keys: id, team, user, message, timestamp (ms), elevateStatus. A null object gives an
 * empty line to be filled by the setters (own line not yet sent).
 */
public class TeamChat {
    private Long id;
    private Long teamID;
    private Long user;
    private String message;
    private Date timestamp;
    private int elevateStatus;

    public TeamChat(JSONObject jo) {
        if (jo != null) {
            id = jo.optLong("id");
            teamID = jo.optLong("team");
            user = jo.optLong("user");
            message = jo.optString("message");
            timestamp = new Date(jo.optLong("timestamp"));
            elevateStatus = jo.optInt("elevateStatus");
        }
    }

    public Long getId() {
        return id;
    }

    public Long getTeamID() {
        return teamID;
    }

    public void setTeamID(Long teamID) {
        this.teamID = teamID;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getElevateStatus() {
        return elevateStatus;
    }
}
