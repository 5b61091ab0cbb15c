package org.prebid.mobile.api.data;

/**
 * Stand-in for Prebid Mobile: the outcome of a demand fetch.
 */
public enum FetchDemandResult {
    SUCCESS, INVALID_CONFIG_ID
}
