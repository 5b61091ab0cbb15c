/*
 * Notified by AIManager's background task once Mcts.calc() returns.
 */
package com.galmemex.schnopsn.ai;

public interface AIResultCallback {

    void calcFinished();
}
