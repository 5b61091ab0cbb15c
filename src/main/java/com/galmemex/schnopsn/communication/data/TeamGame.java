/*
 * Holds one league game read from JSON into final fields; the constructor is the only place values
 * are set and the getters just return them, so an instance never changes.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One league game of a team member against a member of another team. JSON keys: myUser,
 * otherUser, otherTeam, timestamp (ms), myScore, otherScore, myTournamentScore.
 */
public class TeamGame {
    private final Long myUser;
    private final Long otherUser;
    private final Long otherTeam;
    private final Long timestamp;
    private final Long myScore;
    private final Long otherScore;
    private final Long myTournamentScore;

    /**
     * Every field comes from optLong, so each getter returns a non-null Long.
     */
    public TeamGame(JSONObject jo) {
        myUser = jo.optLong("myUser");
        otherUser = jo.optLong("otherUser");
        otherTeam = jo.optLong("otherTeam");
        // Unlike the neighbouring data classes, the timestamp stays a raw millisecond count as a
        // Long rather than a Date.
        timestamp = jo.optLong("timestamp");
        myScore = jo.optLong("myScore");
        otherScore = jo.optLong("otherScore");
        myTournamentScore = jo.optLong("myTournamentScore");
    }

    public Long getMyUser() {
        return myUser;
    }

    public Long getOtherUser() {
        return otherUser;
    }

    public Long getOtherTeam() {
        return otherTeam;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Long getMyScore() {
        return myScore;
    }

    public Long getOtherScore() {
        return otherScore;
    }

    public Long getMyTournamentScore() {
        return myTournamentScore;
    }
}
