// Stand-in for Amazon Publisher Services: the app's registration, which bid requests need.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    final String appKey;
    static DTBAdNetworkInfo adNetworkInfo;
    static String[] mraidSupportedVersions;
    static MRAIDPolicy mraidPolicy;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * This stub ignores the context, which the real SDK uses.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    static boolean isInitialized() {
        return instance != null && !instance.appKey.isEmpty();
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
