// Stand-in for the Google Mobile Ads SDK: the result of an ad load; a subclass overrides what it wants.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
