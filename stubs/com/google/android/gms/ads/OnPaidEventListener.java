package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK: told what an impression earned.
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
