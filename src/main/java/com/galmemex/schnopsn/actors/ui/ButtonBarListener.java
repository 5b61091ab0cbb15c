/*
 * Receives a button bar's change from its old to its new selection.
 */
package com.galmemex.schnopsn.actors.ui;

public interface ButtonBarListener {
    void selectionChanged(ButtonBar bar, int oldSelection, int selected);
}
