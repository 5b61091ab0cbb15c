package com.galmemex.schnopsn.mcts;

import java.util.LinkedList;

/**
 * A node of the AI's search tree. Its GameLogic is the state before its transition, which
 * AI.simulate plays on the node's first visit; teamKey is the player making that move.
 */
public class Node {

    private Transition transition;
    private GameLogic gameLogic;
    private LinkedList<Node> children;
    private double reward;
    private int numSimulations;
    private int teamKey;

    public Node() {
    }

    public Node(Transition transition, GameLogic parentLogic) {
        this.transition = transition;
        gameLogic = parentLogic.copyGameLogic();
        teamKey = parentLogic.getTurnPlayerKey();
    }

    /**
     * The children list is copied, because AI.resetSample clears the root's list after saving it.
     */
    public Node getNodeCopy() {
        Node node = new Node();
        node.transition = transition;
        node.gameLogic = gameLogic;
        node.children = children == null ? null : new LinkedList<>(children);
        node.reward = reward;
        node.numSimulations = numSimulations;
        node.teamKey = teamKey;
        return node;
    }

    public Transition getTransition() {
        return transition;
    }

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    public GameLogic getGameLogic() {
        return gameLogic;
    }

    public void setGameLogic(GameLogic gameLogic) {
        this.gameLogic = gameLogic;
    }

    public LinkedList<Node> getChildren() {
        return children;
    }

    public void setChildren(LinkedList<Node> children) {
        this.children = children;
    }

    public double getReward() {
        return reward;
    }

    public void setReward(double reward) {
        this.reward = reward;
    }

    public int getNumSimulations() {
        return numSimulations;
    }

    public void setNumSimulations(int numSimulations) {
        this.numSimulations = numSimulations;
    }

    public int getTeamKey() {
        return teamKey;
    }
}
