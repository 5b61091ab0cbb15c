/*
 * Declares the contract between a game manager and the game screen. The void methods push round
 * setup, moves, talon closing, pauses, chat, stake doubling, friend requests and the game end onto
 * the screen. The getters let the manager read back points, scores, the own hand, whose turn it is
 * and the played cards.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.LinkedList;

/**
 * What a game manager (online server game or replay) drives on the game screen, and the game
 * state it reads back from it.
 */
public interface DealerDelegate {
    /**
     * A single call carries what a round starts with: both hands, the trump card, the wasMyTrick
     * and isTwoMeldCards flags, and extra data as JSON.
     */
    void initRound(Hand myCards, Card trumpCard, boolean wasMyTrick, JSONObject addData, boolean isTwoMeldCards, Hand yourCards);

    void playCard(Card myCard, Card yourCard);

    void syncGame(JSONObject state);

    void switchCard();

    void giveStackCards(Card myCard, Card yourCard);

    void closeStackMeReplay();

    void closeStack();

    void showCards(Hand hand);

    void foldYourHand(Hand hand);

    void foldMyHand(Hand hand);

    void chat(String text);

    void startPause();

    void endPause();

    void succeededStartPause(long remaining);

    void endGame();

    void giveUpReplay(boolean showMessage, boolean isGiveUp, int moves);

    void aiTakeOver(boolean showMessage, boolean isGiveUp);

    void doubleStakeRequest();

    void doubleStakeAccepted(int newStake);

    void doubleStakeDeclined();

    void enableChat(boolean enabled);

    void friendRequest();

    void declinedFriend();

    void acceptedFriend();

    void setPoints(int myPoints, int yourPoints);

    void setServerEnd();

    int getMyPoints();

    int getYourPoints();

    Hand getMyHand();

    boolean getIsMyTurn();

    int getMyScore();

    int getYourScore();

    int getMyBummerlScore();

    int getYourBummerlScore();

    LinkedList<Card> getMyPlayedCards();

    LinkedList<Card> getYourPlayedCards();
}
