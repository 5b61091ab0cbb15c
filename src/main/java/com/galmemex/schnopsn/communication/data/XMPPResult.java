package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One player's line in a tournament or league result. Built from JSON or, inside the tournament
 * rank replies, by Gson; both use the field names as keys: userSchnopsn, userInfo (user object),
 * rank, score, bummerlsPlayed, bummerlsWon, wonschneider, scoreplus, scoreminus.
 */
public class XMPPResult {
    private Long userSchnopsn;
    private XMPPUser userInfo;
    private String rank;
    private String score;
    private long bummerlsPlayed;
    private long bummerlsWon;
    private String wonschneider;
    private String scoreplus;
    private String scoreminus;

    public XMPPResult() {
    }

    public XMPPResult(JSONObject jo) {
        userSchnopsn = jo.optLong("userSchnopsn");
        JSONObject ju = jo.optJSONObject("userInfo");
        if (ju != null) {
            userInfo = new XMPPUser(ju);
        }
        rank = jo.optString("rank");
        score = jo.optString("score");
        bummerlsPlayed = jo.optLong("bummerlsPlayed");
        bummerlsWon = jo.optLong("bummerlsWon");
        wonschneider = jo.optString("wonschneider");
        scoreplus = jo.optString("scoreplus");
        scoreminus = jo.optString("scoreminus");
    }

    public Long getUserSchnopsn() {
        return userSchnopsn;
    }

    public XMPPUser getUserInfo() {
        return userInfo;
    }

    public String getRank() {
        return rank;
    }

    public String getScore() {
        return score;
    }

    public long getBummerlsPlayed() {
        return bummerlsPlayed;
    }

    public long getBummerlsWon() {
        return bummerlsWon;
    }

    public String getWonschneider() {
        return wonschneider;
    }

    public String getScoreplus() {
        return scoreplus;
    }

    public String getScoreminus() {
        return scoreminus;
    }
}
