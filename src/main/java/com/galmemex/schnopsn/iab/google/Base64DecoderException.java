/*
 * Checked exception that only carries a message string, handed unchanged to Exception.
 */
package com.galmemex.schnopsn.iab.google;

public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String s) {
        super(s);
    }
}
