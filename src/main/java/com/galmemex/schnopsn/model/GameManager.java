package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;

/**
 * Base of the game managers. The UI talks down through gameMangerDelegate, the manager talks up
 * through dealerDelegate; waitActor, when a manager sets one, is put on the stage to act each
 * frame.
 */
public abstract class GameManager {

    protected GameMangerDelegate gameMangerDelegate;
    protected DealerDelegate dealerDelegate;
    protected Actor waitActor;

    /**
     * Starts a round; isNewGame marks the first round of a bummerl.
     */
    public abstract void start(boolean isNewGame);

    public void dispose() {
        if (waitActor != null) {
            waitActor.remove();
        }
    }

    public GameMangerDelegate getGameMangerDelegate() {
        return gameMangerDelegate;
    }

    public void setDealerDelegate(DealerDelegate dealerDelegate) {
        this.dealerDelegate = dealerDelegate;
    }

    public Actor getWaitActor() {
        return waitActor;
    }
}
