package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One line of a game chat history (message chathistory). JSON keys: user, text, timestamp (ms).
 */
public class XMPPChatMessage {
    private final long user;
    private final String text;
    private final long timestamp;

    public XMPPChatMessage(JSONObject jo) {
        user = jo.optLong("user");
        text = jo.optString("text");
        timestamp = jo.optLong("timestamp");
    }

    public long getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
