package com.galmemex.schnopsn.actors.ui;

/**
 * Answer of a box: yes or no. Both do nothing unless overridden, so a listener overrides only
 * what it needs.
 */
public class InfoBoxListener {

    public void yes() {
    }

    public void no() {
    }
}
