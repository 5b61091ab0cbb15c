package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;

/**
 * One move of a GameLogic: a card (null for a close) with its move key and playout priority.
 */
public class Transition {

    private final Card card;
    private final int moveKey;
    private final int priority;

    public Transition(Card card, int moveKey, int priority) {
        this.card = card;
        this.moveKey = moveKey;
        this.priority = priority;
    }

    public Card getCard() {
        return card;
    }

    public int getMoveKey() {
        return moveKey;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Move key and card only, so equal moves of different samples share one key in
     * AI.getBestTransition.
     */
    @Override
    public String toString() {
        return moveKey + ":" + card;
    }
}
