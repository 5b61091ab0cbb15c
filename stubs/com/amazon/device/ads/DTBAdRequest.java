// Stand-in for Amazon Publisher Services: a bid request for the given slots.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * It bids when the app is registered and slots are set, else it fails; the outcome arrives later on the main
 * thread.
 */
public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        final List<DTBAdSize> slots = new ArrayList<>(sizes);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "App is not registered"));
            } else if (slots.isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size set"));
            } else {
                callback.onSuccess(new DTBAdResponse(slots, UUID.randomUUID().toString()));
            }
        });
    }
}
