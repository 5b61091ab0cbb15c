/*
 * Builds the table actor and the game manager for the chosen kind of game, then joins them so each
 * can call the other. Joining waits for the actor's dealer delegate: when it is missing, render
 * retries on every frame until it succeeds. show and hide mark the game as running in the
 * settings, and hide also disposes the manager.
 */
package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.coregame.GameScreenActor;
import com.galmemex.schnopsn.actors.coregame.GameScreenReplayActor;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.model.GameManager;
import com.galmemex.schnopsn.model.GameManagerLocal;
import com.galmemex.schnopsn.model.GameManagerReplay;
import com.galmemex.schnopsn.model.GameManagerServer;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * The game table. A training game (isOffline) runs against the computer (GameManagerLocal,
 * resuming the saved game when isRestore), an online game against the server (GameManagerServer,
 * reconnecting when isRestore); a replay plays a finished bummerl back. The actor and the manager
 * are joined both ways as soon as the actor has built the table (online only after the logon).
 */
public class GameScreen extends SystemScreen {

    /**
     * Chosen once in the constructor from the kind of game; hide disposes it.
     */
    private final GameManager gameManager;
    /**
     * Exactly one of gameActor and replayActor is set, depending on the constructor, and join
     * tells the two cases apart by replayActor.
     */
    private GameScreenActor gameActor;
    private GameScreenReplayActor replayActor;
    /**
     * Set once join has wired both sides; until then render calls join on every frame.
     */
    private boolean joined;

    public GameScreen(GameDelegate gameDelegate, boolean isOffline, boolean isRestore) {
        super(gameDelegate);
        gameActor = new GameScreenActor(gameDelegate, isOffline);
        setMenuScreenActor(gameActor);
        gameManager = isOffline ? new GameManagerLocal(isRestore) : new GameManagerServer(isRestore);
        // If the actor has no dealer delegate yet, join returns without setting joined and render
        // tries again.
        join();
        if (isOffline) {
            // Comes after join because starting a round hands the deal to the dealer delegate.
            gameManager.getGameMangerDelegate().initGame();
        }
    }

    public GameScreen(GameDelegate gameDelegate, XMPPFinishedBummerl bummerl, XMPPUser user, long source) {
        super(gameDelegate);
        replayActor = new GameScreenReplayActor(gameDelegate, bummerl, user, source);
        setMenuScreenActor(replayActor);
        GameManagerReplay replay = new GameManagerReplay(bummerl.getGameHist(), bummerl.getMyIndex());
        gameManager = replay;
        join();
        // The replay manager's own actor also goes on the stage, and initGame again follows join
        // so the manager can reach the replay actor.
        stage.addActor(replay.getActor());
        gameManager.getGameMangerDelegate().initGame();
    }

    private void join() {
        if (replayActor != null) {
            gameManager.setDealerDelegate(replayActor.getDealerDelegate());
            replayActor.setGameMangerDelegate(gameManager.getGameMangerDelegate());
        } else if (gameActor.getDealerDelegate() != null) {
            gameManager.setDealerDelegate(gameActor.getDealerDelegate());
            gameActor.setGameMangerDelegate(gameManager.getGameMangerDelegate());
        } else {
            return;
        }
        // Only reached after a successful join, so the wait actor is added to the stage at most
        // once.
        if (gameManager.getWaitActor() != null) {
            stage.addActor(gameManager.getWaitActor());
        }
        joined = true;
    }

    @Override
    public void show() {
        super.show();
        SchnopsnSettingsData.getInstance().setGameRunning(true);
    }

    @Override
    public void render(float delta) {
        if (!joined) {
            join();
        }
        super.render(delta);
    }

    @Override
    public void hide() {
        SchnopsnSettingsData.getInstance().setGameRunning(false);
        // For a training game this also stops the computer's search and ignores any move it still
        // reports.
        gameManager.dispose();
        super.hide();
    }
}
