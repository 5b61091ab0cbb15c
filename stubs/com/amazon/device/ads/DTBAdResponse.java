// Stand-in for Amazon Publisher Services: a bid, one ad per requested slot.
package com.amazon.device.ads;

import java.util.List;

/**
 * The stand-in bids without price points and without an impression URL.
 */
public class DTBAdResponse {
    private final List<DTBAdSize> sizes;
    private final String bidId;

    DTBAdResponse(List<DTBAdSize> sizes, String bidId) {
        this.sizes = sizes;
        this.bidId = bidId;
    }

    public int getAdCount() {
        return sizes.size();
    }

    public String getCrid() {
        return sizes.isEmpty() ? null : sizes.get(0).slotUUID;
    }

    public String getBidId() {
        return bidId;
    }

    public String getDefaultPricePoints() {
        return null;
    }

    public String getImpressionUrl() {
        return null;
    }
}
