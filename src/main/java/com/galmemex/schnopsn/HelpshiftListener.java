package com.galmemex.schnopsn;

/**
 * Receives the number of unread support messages.
 */
public interface HelpshiftListener {
    void helpshiftUpdated(int count);
}
