package com.galmemex.schnopsn.mcts;

/**
 * Receives the move AI.run(AICallback) chose, on the render thread; null when no sample was saved.
 */
public interface AICallback {

    void getBestTransition(Transition transition);
}
