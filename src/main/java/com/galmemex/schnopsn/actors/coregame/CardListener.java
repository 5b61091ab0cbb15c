package com.galmemex.schnopsn.actors.coregame;

/**
 * What a HandActor reports to the game screen about its cards.
 */
public interface CardListener {

    /** A card arrived where it was dragged or sent; isInTime is false for a card the countdown played. */
    void wasMoved(CardActor card, boolean isInTime);

    void cardWasSwitched();

    void cardsWereHidden();

    void wasDealt();

    void cardsWereInit();

    void pan(CardActor card);

    void preDoubleTap();

    void doubleTap(CardActor card);
}
