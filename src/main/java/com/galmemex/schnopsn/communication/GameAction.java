package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One game message as MessageReceiver queues it: the game action id and the server payload.
 */
public class GameAction {
    private int actionType;
    private JSONObject payload;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }
}
