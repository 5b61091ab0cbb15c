package com.galmemex.schnopsn.communication.data;

/**
 * One prize line of a tournament's detail: from this rank on, the score needed and the credits
 * won. Filled by Gson from the rank reply (keys rank, score, credits).
 */
public class XMPPDetailRank {
    private String rank;
    private String score;
    private String credits;

    public String getRank() {
        return rank;
    }

    public String getScore() {
        return score;
    }

    public String getCredits() {
        return credits;
    }
}
