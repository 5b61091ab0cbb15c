package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.OnlineScreenActor;

/**
 * The online lobby; play opens it with the new-game panel.
 */
public class OnlineScreen extends SystemScreen {

    public OnlineScreen(GameDelegate gameDelegate, boolean play) {
        super(gameDelegate);
        setMenuScreenActor(new OnlineScreenActor(gameDelegate, play));
    }
}
