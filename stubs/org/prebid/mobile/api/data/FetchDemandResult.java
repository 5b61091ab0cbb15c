// Stand-in for Prebid Mobile: the outcome of a demand fetch.
package org.prebid.mobile.api.data;

public enum FetchDemandResult {
    SUCCESS, INVALID_CONFIG_ID
}
