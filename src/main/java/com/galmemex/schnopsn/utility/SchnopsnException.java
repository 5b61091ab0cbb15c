package com.galmemex.schnopsn.utility;

/**
 * A rejected user input; the message is the translated text shown to the user.
 */
public class SchnopsnException extends Exception {

    public SchnopsnException(String message) {
        super(message);
    }
}
