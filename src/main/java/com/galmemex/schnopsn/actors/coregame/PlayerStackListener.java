package com.galmemex.schnopsn.actors.coregame;

/**
 * Told when a won trick has landed on a player's pile.
 */
public interface PlayerStackListener {

    void done();
}
