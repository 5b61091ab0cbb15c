/*
 * Each game callback hands over its message's raw JSON payload, with three exceptions:
 * zudrehReceived and wakeUp carry nothing, and opponentChatDuringBummerlReceived carries only a
 * flag. Implementers therefore parse deck, card and score data themselves.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * What MessageManager hands the game messages of a running bummerl to.
 */
public interface ISchnopsnConnectionHandler {
    void deckReceived(JSONObject deck);

    void cardReceived(JSONObject card);

    void tauschReceived(JSONObject tausch);

    void wonReceived(JSONObject won);

    void dealReceived(JSONObject deal);

    void bummerlReceived(JSONObject bummerl);

    void gameWonReceived(JSONObject gameWon);

    void chatReceived(JSONObject chat);

    void zudrehReceived();

    void bummerlStateReceived(JSONObject state);

    void aiTakeover(JSONObject payload);

    void pauseReceived(JSONObject pause);

    void friendrequestReceived(JSONObject friend);

    void pauseReceivedSuccess(JSONObject pause);

    void wakeUp();

    void opponentChatDuringBummerlReceived(boolean enabled);

    void doubleStakeReceived(JSONObject payload);
}
