/*
 * Callback contract for Facebook-related results: a UID availability check with names and a user
 * to restore, a user change, and a friend list as JSON.
 */
package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;

public interface GeneralMessageFacebookReceiver {

    void receivedFacebookUIDAvailableCheck(
            boolean available, String newUid, String userName, boolean hasFacebook, String facebookName, XMPPUser restoreUser);

       void receivedFacebookUserChange(XMPPUser fbUser);

    void receivedFacebookFriendList(JSONArray friendArray);

}
