package org.prebid.mobile.api.data;

/**
 * Stand-in for Prebid Mobile: ad unit formats.
 */
public enum AdUnitFormat {
    VIDEO
}
