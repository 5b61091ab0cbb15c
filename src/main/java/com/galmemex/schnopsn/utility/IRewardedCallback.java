package com.galmemex.schnopsn.utility;

/**
 * Told whether a rewarded ad of the given InterstitialManager type is ready to be shown.
 */
public interface IRewardedCallback {
    void rewardedReady(boolean ready, int rewardedType);
}
