package com.galmemex.schnopsn.actors.ui;

/**
 * Events of a SchnopsnTextfield; a listener overrides what it needs.
 */
public class SchnopsnTextFieldListener {

    /** The field was tapped. */
    public void clicked() {
    }

    /** A key was typed. */
    public void typed() {
    }

    /** Enter was pressed. */
    public void enter() {
    }

    /** Editing ended (the keyboard closed); byEnter tells whether Enter ended it. */
    public void done(boolean byEnter) {
    }
}
