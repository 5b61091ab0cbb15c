package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter: the class that names AdMob's own extras in an ad request.
 */
public class AdMobAdapter {
}
