package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.HomeScreenActor;

/**
 * The start screen: logo, play, online, tournament and training, settings and the bottom bar.
 */
public class HomeScreen extends SystemScreen {

    public HomeScreen(GameDelegate gameDelegate) {
        super(gameDelegate);
        setMenuScreenActor(new HomeScreenActor(gameDelegate));
    }
}
