/*
 * Lazily created singleton that runs the Mcts calculation off the calling thread. calculateAI
 * submits one shared task to a 10-thread AsyncExecutor; that task calls ai.calc() and then the
 * registered callback's calcFinished(). Set a callback before calling calculateAI, because with
 * none the task skips the calculation entirely.
 */
package com.galmemex.schnopsn.ai;

import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;

public class AIManager {

    private static AIManager instance = null;
    private Mcts ai = new Mcts();
    private AIResultCallback callback;
    private AsyncExecutor asyncExecutor = new AsyncExecutor(10);

    private AsyncTask<Void> aiTask = new AsyncTask<Void>() {
        @Override
        public Void call() throws Exception {
            if (callback != null) {
                ai.calc();
                // Runs on an executor thread, not on the thread that called calculateAI.
                callback.calcFinished();
            }
            return null;
        }
    };

    public static AIManager getInstance() {
        if (instance == null) {
            instance = new AIManager();
        }
        return instance;
    }



    /**
     * GETTER / SETTER
     */
    public AIResultCallback getCallback() {
        return callback;
    }

    public void setCallback(AIResultCallback callback) {
        this.callback = callback;
    }

    public Mcts getAi() {
        return ai;
    }

    /**
     * The task reads this field each time it runs, so a replaced Mcts is used from the next
     * calculation on.
     */
    public void setAi(Mcts ai) {
        this.ai = ai;
    }

    public void calculateAI() {
        asyncExecutor.submit(aiTask);
    }



}
