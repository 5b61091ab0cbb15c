package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Receives every game action (MessageReceiver.notifyGameMessage) with its server payload.
 */
public interface IGameActionReceiver {
    void actionReceived(int action, JSONObject payload);
}
