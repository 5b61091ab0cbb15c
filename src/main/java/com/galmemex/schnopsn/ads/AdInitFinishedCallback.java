package com.galmemex.schnopsn.ads;

/**
 * Told once the ad SDK has finished its initialisation.
 */
public interface AdInitFinishedCallback {
    void adInitFinished();
}
