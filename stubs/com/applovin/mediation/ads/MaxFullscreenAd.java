// Stand-in for the AppLovin MAX SDK: what its full-screen ads share.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * A load delivers an ad once the SDK is initialised and the unit id is set; showing a loaded ad reports
 * displayed, the revenue, the reward (rewarded ads) and hidden, and uses the ad up. All events arrive later
 * on the main thread, as from the SDK.
 */
public abstract class MaxFullscreenAd {

    private final String adUnitId;
    private final Activity activity;
    private final MaxAdFormat format;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    MaxFullscreenAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void loadAd() {
        final long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (!AppLovinSdk.getInstance(activity).isInitialized()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(-1, "SDK not initialized", latency));
            } else if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(-5001, "Invalid ad unit id", latency));
            } else {
                loaded = new MaxAd(adUnitId, format, latency);
                listener.onAdLoaded(loaded);
            }
        });
    }

    public void showAd() {
        final MaxAd ad = loaded;
        loaded = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad == null) {
                listener.onAdDisplayFailed(null, new MaxError(-23, "Ad is not ready", 0));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            watched(ad);
            listener.onAdHidden(ad);
        });
    }

    /** What a full view adds before the ad is hidden. */
    abstract void watched(MaxAd ad);
}
