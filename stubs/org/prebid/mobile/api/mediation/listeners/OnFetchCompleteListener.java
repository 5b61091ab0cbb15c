// Stand-in for Prebid Mobile: told when a demand fetch has finished.
package org.prebid.mobile.api.mediation.listeners;

import org.prebid.mobile.api.data.FetchDemandResult;

public interface OnFetchCompleteListener {
    void onComplete(FetchDemandResult result);
}
