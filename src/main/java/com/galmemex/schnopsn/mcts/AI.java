/*
 * Chooses a move for the AI with Monte Carlo tree search over several randomly dealt copies of the
 * game. rest stores the real game state and deals the first copy, and each iteration of run then
 * goes through select, expand, simulate and backpropagate, all sharing the path list and the root
 * node. Whenever the root reaches a set number of visits, a copy of the tree is stored as a sample
 * and the root is dealt anew. getBestTransition then merges the samples by rank, and
 * run(AICallback) does all of this on a background thread.
 */
package com.galmemex.schnopsn.mcts;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AI {
    private static AI instance;

    public static boolean IS_DEBUG_LOG = false;

    /**
     * Neither MAX_SIMULATION nor MAX_EXPLORATION is assigned here, so MAX_EXPLORATION holds the
     * int default 0, and getChild treats that value as its exploration mode.
     */
    public static int MAX_SIMULATION = 1;
    public static int MAX_EXPLORATION;

    /**
     * Volatile because stop is called from another thread than the loop in run, which reads it at
     * the start of each iteration.
     */
    private volatile boolean isStop = false;

    private double explorationFactorMe = 5;
    private double explorationFactorYou = 10;

    /**
     * Nodes from the root down to the node chosen in the current iteration, rebuilt by select and
     * extended by expand.
     */
    private LinkedList<Node> path;
    private Node root;
    private int numSim;
    private GameLogic originalGameLogic;
    private AsyncExecutor asyncExecutor;
    private LinkedList<Node> samples;

    public static AI getInstance() {
        if (instance == null) {
            instance = new AI();
        }
        return instance;
    }

    public AI() {
        path = new LinkedList<Node>();
        root = new Node();
        asyncExecutor = new AsyncExecutor(1);
        samples = new LinkedList<Node>();
    }

    /**
     * Must run before run or getBestTransition, because resetSample copies originalGameLogic; it
     * also restarts the iteration count and drops old samples.
     */
    public void rest(GameLogic originalGameLogic) {
        numSim = 0;
        this.originalGameLogic = originalGameLogic;
        resetSample();
        samples.clear();
    }

    public void select() {
        path.clear();
        Node node = root;
        path.add(node);
        if (IS_DEBUG_LOG) {
            SchnopsnLog.i("<SELECT START>");
            SchnopsnLog.i("select " + path.size() + ", " + node.toString());
            node.getGameLogic().printGameState();
        }
        // Descends until it reaches a node whose children are null or empty, picking the child
        // with the best exploration value at each level.
        while (!(node.getChildren() == null || node.getChildren().isEmpty())) {
            node = getChild(node, MAX_EXPLORATION);
            path.add(node);
            if (IS_DEBUG_LOG) {
                SchnopsnLog.i("select " + path.size() + ", " + node.toString());
                node.getGameLogic().printGameState();
            }
        }
        if (IS_DEBUG_LOG) {
            SchnopsnLog.i("<SELECT END>");
        }
    }

    public void run() {
        int iterations = Globals.AI_ITERATIONS;
        // For example, 300 iterations give a cycle of 100, so the root is saved and dealt again
        // each time it reaches 100 visits.
        int sampleCycle = (int) ((float) iterations / 3);
        isStop = false;
        while (numSim < iterations) {
            if (isStop) {
                return;
            }
            select();
            expand();
            simulate();
            backpropagate();
            if (root.getNumSimulations() == sampleCycle) {
                saveSampleResult();
                resetSample();
            }
            numSim++;
        }
    }

    public void saveSampleResult() {
        samples.add(root.getNodeCopy());
    }

    /**
     * Gives the root a fresh copy of the real game, then mixes the hand and stack cards and deals
     * them back so each list keeps its size but gets different cards.
     */
    private void resetSample() {
        path.clear();
        if (root.getChildren() != null) {
            root.getChildren().clear();
        }
        root.setReward(0);
        root.setTransition(null);
        root.setNumSimulations(0);
        root.setGameLogic(originalGameLogic.copyGameLogic());

        // shuffle the hand and stack cards together and deal them back
        LinkedList<Card> tempCards = new LinkedList<>();

        tempCards.addAll(root.getGameLogic().getMyCardList());
        tempCards.addAll(root.getGameLogic().getStack());

        Collections.shuffle(tempCards);

        int i = 0;

        for (; i < root.getGameLogic().getMyCardList().size(); i++) {
            root.getGameLogic().getMyCardList().set(i, tempCards.poll());
        }

        for (i = 0; i < root.getGameLogic().getStack().size(); i++) {
            root.getGameLogic().getStack().set(i, tempCards.poll());
        }
    }

    public void expand() {
        Node node = path.getLast();
        // The root is always expanded; any other node is expanded only if the game has no winner
        // yet and the node has already been simulated once, so a new leaf is first played out
        // before it gets children.
        if(node == root || (node.getGameLogic().getWinTeamKey() == GameLogic.NONE && node.getNumSimulations() != 0)) {
            LinkedList<Node> result = new LinkedList<Node>();
            for (Transition t : node.getGameLogic().getAllPossibleMoves()) {
                result.add(new Node(t, node.getGameLogic()));
            }
            node.setChildren(result);
            if (node.getChildren().size() != 0) {
                // Appends one random child, so the following simulate plays that child's move
                // rather than a move from the root.
                path.add(getRandomChild(node));
            }
        }
    }

    public Node getRandomChild(Node node) {
        return node.getChildren().get((int) (Math.random() * node.getChildren().size()));
    }

    public void simulate() {
        Node node = path.getLast();
        // the root has no transition to play
        if (node == root) {
            return;
        }
        if (IS_DEBUG_LOG) {
            SchnopsnLog.i("<SIMULATION START>");
            SchnopsnLog.i("select " + path.size() + ", " + node.toString());
            node.getGameLogic().printGameState();
        }
        GameLogic lastLogic = node.getGameLogic();
        if (lastLogic.getWinTeamKey() == GameLogic.NONE) {
            // Plays the move that leads to this node, then finishes the game with random moves if
            // there is still no winner.
            lastLogic.playMove(node.getTransition());
        }
        if (IS_DEBUG_LOG) {
            SchnopsnLog.i("select " + path.size() + ", " + node);
            node.getGameLogic().printGameState();
            SchnopsnLog.i("<SIMULATION END>");

        }
        if (lastLogic.getWinTeamKey() == GameLogic.NONE) {
            if (IS_DEBUG_LOG) {
                SchnopsnLog.i("<RANDOM START>");
            }
            lastLogic.playRandomPlayOut();
            if (IS_DEBUG_LOG) {
                SchnopsnLog.i("<RANDOM END>");
            }
        }
    }


    public void backpropagate() {
        Node node = path.getLast();
        if (node == root) {
            return;
        }
        // Each non-root node adds the final game's score for its own team, so nodes of both sides
        // collect rewards from their own view; the root only counts visits.
        for (Node backNode : path) {
            if (backNode != root) {
                backNode.setReward(backNode.getReward() + node.getGameLogic().getAiScore(backNode.getTeamKey()));
            }
            backNode.setNumSimulations(backNode.getNumSimulations() + 1);
        }
    }

    // MAX_EXPLORATION picks the child with the highest exploration value, any other mode the most visited child
    public Node getChild(Node node, int mode) {
        Node result = null;
        double compare = 0;
        for (Node n : node.getChildren()) {
            if (result == null) {
                if (mode == MAX_EXPLORATION) {
                    compare = getExplorationFactor(n);
                } else {
                    compare = n.getNumSimulations();
                }
                result = n;
            } else {
                double compare2 = 0;
                if (mode == MAX_EXPLORATION) {
                    compare2 = getExplorationFactor(n);
                } else {
                    compare2 = n.getNumSimulations();
                }
                // A strict comparison keeps the first child on ties; with no children the result
                // is null.
                if (compare2 > compare) {
                    result = n;
                    compare = compare2;
                }
            }
        }
        return result;

    }

    private double getExplorationFactor(Node node) {
        // An unvisited child returns a very large value, so it is tried before any visited one.
        if (node.getNumSimulations() == 0)
            return 1E07;

        double choice = node.getTeamKey() == GameLogic.ME ? explorationFactorMe : explorationFactorYou;

        // The average reward plus a bonus that shrinks with visits, scaled by the root's count.
        // For example, reward 6 over 3 visits with 100 root visits and factor 5 gives 2 +
        // 5·sqrt(ln 100 / 3) ≈ 8.19.
        return (node.getReward() / node.getNumSimulations()) + choice * Math.sqrt(Math.log(root.getNumSimulations())/node.getNumSimulations());
    }

    public Transition getBestTransition() {
        double maxCount = 0.0;
        HashMap<String, Double> statsMap = new HashMap<String, Double>();
        HashMap<String, Transition> moveMap = new HashMap<String, Transition>();

        // rank the moves of every sample by visits and sum up the rank scores per move
        for (Node bestNode : samples) {
            // Sorts each sample's children by visits, then scores them by position: with three
            // children the first gets 3, the second 2 and the third 1. Moves are matched across
            // samples by their toString.
            Collections.sort(bestNode.getChildren(), new NumSimComparator());
            double score = bestNode.getChildren().size();

            for (Node m : bestNode.getChildren()) {
                String key = m.getTransition().toString();
                double temp = 0.;
                if (statsMap.get(key) != null) {
                    temp = statsMap.get(key).doubleValue();
                }
                statsMap.put(key, temp + score);
                moveMap.put(key, m.getTransition());
                score -= 1.0;
            }
        }

        String maxKey = null;

        for (Map.Entry<String, Double> entry : statsMap.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxKey = entry.getKey();
                maxCount = entry.getValue();
            }
        }

        // If there are no samples, maxKey stays null and the lookup returns null.
        return moveMap.get(maxKey);
    }

    public void run(final AICallback aiCallback) {
        // Searches on the single executor thread and posts the result to the application thread;
        // if the search throws, the error is logged and the callback is never called.
        asyncExecutor.submit(new AsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    run();
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            aiCallback.getBestTransition(getBestTransition());
                        }
                    });
                } catch (Exception e) {
                    SchnopsnLog.e(e);
                }
                return null;
            }
        });
    }

    public void dispose() {
        asyncExecutor.dispose();
        // Clears the singleton, so the next getInstance builds a new AI with a new executor.
        instance = null;
    }

    public void stop() {
        isStop = true;
    }
}
