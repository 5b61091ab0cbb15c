// Stand-in for the Google Mobile Ads SDK: an ad request with per-adapter extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad is served by the last adapter given non-empty extras other than AdMob's own (a filled bid), else by
 * AdMob.
 */
public class AdRequest {
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    String servingAdapter() {
        String adapter = AdMobAdapter.class.getName();
        for (Map.Entry<Class<?>, Bundle> e : networkExtras.entrySet()) {
            if (e.getKey() != AdMobAdapter.class && !e.getValue().isEmpty()) {
                adapter = e.getKey().getName();
            }
        }
        return adapter;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
