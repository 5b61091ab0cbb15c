package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * Receives the replies to general messages and image uploads.
 */
public interface GeneralMessageReceiver {
    void receivedImpersonate(JSONObject reply);

    void receivedError(String error);

    void receivedPasswordChange(String uuid, boolean success);

    void uploadedImageSuccessful(long id);

    void receivedTournamentRank(JSONObject reply);
}
