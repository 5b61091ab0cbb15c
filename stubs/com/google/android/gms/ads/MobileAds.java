// Stand-in for the Google Mobile Ads SDK: initialisation reports its one adapter, AdMob, as ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        // Only AdMob is listed; the SDK reports each mediation adapter the app includes.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
                AdMobAdapter.class.getName(), new AdapterStatus(AdapterStatus.State.READY, "Ready", (int) (SystemClock.elapsedRealtime() - start))))));
    }
}
