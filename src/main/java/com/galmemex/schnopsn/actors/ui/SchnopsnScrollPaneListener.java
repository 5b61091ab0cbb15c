package com.galmemex.schnopsn.actors.ui;

/**
 * Told of each drag of a SchnopsnScrollPane.
 */
public class SchnopsnScrollPaneListener {

    public void pan(float x, float y) {
    }
}
