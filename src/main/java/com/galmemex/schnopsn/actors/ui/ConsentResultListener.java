package com.galmemex.schnopsn.actors.ui;

/**
 * Told the answer of the consent box that MenuScreenDelegate.consentBox opened.
 */
public interface ConsentResultListener {
    void consentResult(boolean consent);
}
