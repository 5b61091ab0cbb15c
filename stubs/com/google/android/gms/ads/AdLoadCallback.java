package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK: the result of an ad load; a subclass overrides what it wants.
 */
public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
