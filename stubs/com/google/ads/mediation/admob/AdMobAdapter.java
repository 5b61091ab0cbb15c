// Stand-in for the AdMob mediation adapter: the class that names AdMob's own extras in an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
