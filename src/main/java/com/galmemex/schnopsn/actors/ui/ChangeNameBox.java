package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;

/**
 * Asks a logged-on player whose name failed the bad-name check (action 670) for another one; the
 * logon confirmation carries it to the server.
 */
public class ChangeNameBox extends NameBox {

    public ChangeNameBox(GameDelegate gameDelegate) {
        super(gameDelegate, "textBodyChangeName");
    }

    @Override
    protected void sendName() {
        MessageManager.getInstance().confirmLogon();
    }
}
