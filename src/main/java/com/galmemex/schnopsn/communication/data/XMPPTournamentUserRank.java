/*
 * Reads one past-tournament line from JSON in a single constructor pass; all fields are final and
 * the getters are the only access. XMPPTournament(XMPPTournamentUserRank) copies the id, name,
 * mode and rank from it and keeps the object as its rankFrom. Rank, participants and both bummerl
 * counts stay text as sent, while mode and score are read as ints.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * A user's result in one past tournament (user details, tournamentStats.rankhist). JSON keys:
 * tournamentID, name, mode, rank, participants, score, bummerlsWon, bummerlsPlayed.
 */
public class XMPPTournamentUserRank {
    private final long tournamentID;
    private final String name;
    private final int mode;
    private final String rank;
    private final String participants;
    private final int score;
    private final String bummerlsWon;
    private final String bummerlsPlayed;

    /**
     * A key that is missing falls back to the opt default of JSONObject instead of failing the
     * parse.
     */
    public XMPPTournamentUserRank(JSONObject jo) {
        tournamentID = jo.optLong("tournamentID");
        name = jo.optString("name");
        // Uses the same numbers as XMPPTournament's mode, which XMPPTournament.sortOrder orders
        // for display.
        mode = jo.optInt("mode");
        rank = jo.optString("rank");
        participants = jo.optString("participants");
        score = jo.optInt("score");
        bummerlsWon = jo.optString("bummerlsWon");
        bummerlsPlayed = jo.optString("bummerlsPlayed");
    }

    public long getTournamentID() {
        return tournamentID;
    }

    public String tournamentName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public String getRank() {
        return rank;
    }

    public String getParticipants() {
        return participants;
    }

    public int getScore() {
        return score;
    }

    public String getBummerlsWon() {
        return bummerlsWon;
    }

    public String getBummerlsPlayed() {
        return bummerlsPlayed;
    }
}
