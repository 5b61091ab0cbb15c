package com.amazon.device.ads;

/**
 * Stand-in for Amazon Publisher Services: how rich-media ads are rendered.
 */
public enum MRAIDPolicy {
    CUSTOM
}
