package com.amazon.device.ads;

/**
 * Stand-in for Amazon Publisher Services: the mediation network the bids are for.
 */
public enum DTBAdNetwork {
    MAX
}
