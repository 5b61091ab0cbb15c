package com.galmemex.schnopsn.ads;

import android.app.Activity;

/**
 * One ad provider on Android. The create methods load an ad, the show methods present a loaded one; every
 * result is reported to InterstitialManager by the provider itself.
 */
public interface IAndroidAds {
    void init(Activity activity, AdInitFinishedCallback callback);

    void createInterstitial(Activity activity);

    void showInterstitial(Activity activity);

    void createOptimized(Activity activity, int type);

    void showOptimized(Activity activity);

    void createRewarded(Activity activity, int type);

    void showRewarded(Activity activity, int type);

    void createRewardedInterstitial(Activity activity, int type);

    void showRewardedInterstitial(Activity activity);

    void createOpen(Activity activity, int type);

    void showOpen(Activity activity);
}
