package com.galmemex.schnopsn.communication;

/**
 * Receives tournament notifications: 10 details, 20 games, 30 ranks, each with the tournament id.
 */
public interface ITournamentActionReceiver {
    void tournamentActionReceived(int action, long id);
}
