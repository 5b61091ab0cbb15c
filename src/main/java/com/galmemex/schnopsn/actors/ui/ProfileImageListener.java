package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.XMPPUser;

public interface ProfileImageListener {
    /** The user's image was clicked; clickType tells where (ProfileImage.CLICK_*). */
    void clicked(XMPPUser user, int clickType);
}
