// Stand-in for Prebid Mobile: ad unit formats.
package org.prebid.mobile.api.data;

public enum AdUnitFormat {
    VIDEO
}
