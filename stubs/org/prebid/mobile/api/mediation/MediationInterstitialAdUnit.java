// Stand-in for Prebid Mobile.
package org.prebid.mobile.api.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.admob.AdMobMediationInterstitialUtils;
import org.prebid.mobile.api.data.AdUnitFormat;
import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.mediation.listeners.OnFetchCompleteListener;

import java.util.EnumSet;

/**
 * An interstitial unit whose demand fetch bids for every configured unit and puts the bid into the mediation
 * extras; the result arrives later on the main thread.
 */
public class MediationInterstitialAdUnit {
    private final String configId;
    private final AdMobMediationInterstitialUtils mediationUtils;

    public MediationInterstitialAdUnit(Context context, String configId, EnumSet<AdUnitFormat> formats, AdMobMediationInterstitialUtils mediationUtils) {
        this.configId = configId;
        this.mediationUtils = mediationUtils;
    }

    public void fetchDemand(OnFetchCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configId == null || configId.isEmpty()) {
                listener.onComplete(FetchDemandResult.INVALID_CONFIG_ID);
            } else {
                mediationUtils.putBid(configId);
                listener.onComplete(FetchDemandResult.SUCCESS);
            }
        });
    }
}
