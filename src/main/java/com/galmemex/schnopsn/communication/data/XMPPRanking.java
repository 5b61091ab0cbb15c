package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One line of a highscore list: the user (flat hiscore fields, see XMPPUser.fromFluidHiscore),
 * the rank and the score. The list names are the constants below. Both sources (the hiscore
 * server and the game server's ranking message) send the same entry form.
 */
public class XMPPRanking {
    public static final String WORLD = "WORLD";
    public static final String ELO = "ELO";
    public static final String DAY = "DAY";
    public static final String CREDITS = "CREDITS";
    public static final String CREDITS_DAY = "CREDITS_DAY";
    public static final String LEVELS = "LEVELS";

    private XMPPUser user;
    private long rank;
    private long score;

    public XMPPRanking() {
    }

    public XMPPRanking(JSONObject jo, boolean bonus) {
        user = new XMPPUser();
        user.fromFluidHiscore(jo);
        rank = jo.optLong("rank");
        score = jo.optLong("score");
    }

    public XMPPUser getUser() {
        return user;
    }

    public void setUser(XMPPUser user) {
        this.user = user;
    }

    public long getRank() {
        return rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }
}
