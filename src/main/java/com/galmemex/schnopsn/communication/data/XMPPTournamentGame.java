package com.galmemex.schnopsn.communication.data;

import java.util.List;

/**
 * The player's games in a tournament (general rank reply, rankingtype "tournamentgames"), filled
 * by Gson: keys mode, tournament, bummerls.
 */
public class XMPPTournamentGame {
    private Long mode;
    private long tournament;
    private List<XMPPBummerl> bummerls;

    public Long getMode() {
        return mode;
    }

    public long getTournament() {
        return tournament;
    }

    public List<XMPPBummerl> getBummerls() {
        return bummerls;
    }
}
