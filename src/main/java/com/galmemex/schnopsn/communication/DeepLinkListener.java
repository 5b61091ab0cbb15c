package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Receives the data of a deep link (app forwarding) once the player is logged on.
 */
public interface DeepLinkListener {
    void deepLinkReceived(JSONObject data);
}
