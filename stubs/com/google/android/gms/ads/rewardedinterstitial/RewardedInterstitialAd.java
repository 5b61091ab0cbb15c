// Stand-in for the Google Mobile Ads SDK: a rewarded interstitial ad.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd extends FullScreenAd {
    private RewardedInterstitialAd(String adUnitId, AdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        load(adUnitId, callback, () -> new RewardedInterstitialAd(adUnitId, request));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The activity goes unused; the SDK shows the ad over it.
        present(listener);
    }
}
