package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.TeamScreenActor;

/**
 * The own team (members, chat, funds, season); with a season id only that season's tables.
 */
public class TeamScreen extends SystemScreen {

    public TeamScreen(GameDelegate gameDelegate) {
        this(gameDelegate, 0L);
    }

    public TeamScreen(GameDelegate gameDelegate, long seasonId) {
        super(gameDelegate);
        setMenuScreenActor(new TeamScreenActor(gameDelegate, seasonId));
    }
}
