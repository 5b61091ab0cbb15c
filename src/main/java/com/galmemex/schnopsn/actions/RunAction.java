package com.galmemex.schnopsn.actions;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Action that runs its code once, the first time it is acted (for sequences).
 */
public abstract class RunAction extends Action {

    public abstract void run();

    @Override
    public boolean act(float delta) {
        run();
        return true;
    }
}
