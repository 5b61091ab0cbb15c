package com.galmemex.schnopsn.mcts;

import java.util.Comparator;

/**
 * Sorts nodes by visit count, most visited first.
 */
public class NumSimComparator implements Comparator<Node> {

    @Override
    public int compare(Node node0, Node node1) {
        return Integer.compare(node1.getNumSimulations(), node0.getNumSimulations());
    }
}
