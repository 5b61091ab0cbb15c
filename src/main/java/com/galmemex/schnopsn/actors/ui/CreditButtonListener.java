package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.XMPPUser;

public interface CreditButtonListener {
    /** mode is CreditButton.CREDITS, PLAY or INVITE; user may be null. */
    void clickedButton(XMPPUser user, int mode, int stake);
}
