package com.galmemex.schnopsn.model;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * The outgoing side of a game manager: the UI reports its moves and state changes through these
 * calls. The server manager pushes current hand and scores before sending, and actionDone
 * re-enables dispatch of the next queued action.
 */
public interface GameMangerDelegate {

    /**
     * May return null; the server manager keeps no game state of its own here.
     */
    JSONObject getManagerGameState();

    // The method is called before initialising a game manager.
    void initGame();

    // The method is to called before starting a round. Send info for example scores, deck order
    void initRound();

    // sync with the given game state
    void syncWithGameState(JSONObject gameState);

    // get a new card from the stack
    void getMyStackCard();

    // start pause
    void startPause();

    // end pause
    void endPause();

    // notify the end of the game
    void sendEndGame();

    // send the played card, optionally with the announced partner card
    void getYourPlayCard(Card card, Card reservedCard, boolean isEnd);

    // send play card to other player
    void sendMyPlayCard(Card card);

    // send close stack
    void sendCloseStack();

    // swich the trump card for another
    void sendSwitch(Card card);

    // request a double stake
    void sendDouble(int stake);

    // show cards
    void showCards(Hand hand);

    // fold cards
    void foldCards(Hand hand);

    // the UI is now ready for a new action
    void actionDone(String message, boolean emptyActionQueueAndBummerl);

    // get the remaining cards
    Hand getRestCards();

    // check if the round starts while restoring
    boolean isRestore();

    // the UI should not handle any upcoming actions
    void notReadyForAction(String why);

}
