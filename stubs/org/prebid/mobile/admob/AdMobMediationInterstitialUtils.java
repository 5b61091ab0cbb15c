// Stand-in for Prebid Mobile's AdMob mediation utils: writes a fetched bid into the AdMob request extras.
package org.prebid.mobile.admob;

import android.os.Bundle;

public class AdMobMediationInterstitialUtils {
    private final Bundle extras;

    public AdMobMediationInterstitialUtils(Bundle extras) {
        this.extras = extras;
    }

    public void putBid(String configId) {
        extras.putString("prebid_config_id", configId);
    }
}
