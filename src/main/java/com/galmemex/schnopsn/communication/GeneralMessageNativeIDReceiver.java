package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.communication.data.XMPPUser;

/**
 * Result of an Apple (type 1) or Google (type 2) id check; user is null when no account has the id.
 */
public interface GeneralMessageNativeIDReceiver {
    void receivedIDUser(XMPPUser user, String localid, String id, int type);
}
