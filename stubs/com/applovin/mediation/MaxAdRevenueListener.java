package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK: told what a shown ad earned.
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
