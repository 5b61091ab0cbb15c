// Stand-in for Prebid Mobile's AdMob interstitial adapter: the class that names Prebid's extras in an ad request.
package org.prebid.mobile.admob;

public class PrebidInterstitialAdapter {
}
