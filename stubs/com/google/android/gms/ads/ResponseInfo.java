package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK: which mediation adapter served an ad.
 */
public class ResponseInfo {
    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
