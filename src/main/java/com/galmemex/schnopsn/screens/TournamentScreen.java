package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.TournamentScreenActor;

/**
 * The tournaments: the list to join and play, their results, and creating one's own.
 */
public class TournamentScreen extends SystemScreen {
    private final TournamentScreenActor tournamentScreenActor;

    public TournamentScreen(GameDelegate gameDelegate) {
        super(gameDelegate);
        tournamentScreenActor = new TournamentScreenActor(gameDelegate);
        setMenuScreenActor(tournamentScreenActor);
    }

    public TournamentScreenActor getTournamentScreenActor() {
        return tournamentScreenActor;
    }
}
