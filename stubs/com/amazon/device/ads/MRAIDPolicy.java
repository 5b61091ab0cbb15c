// Stand-in for Amazon Publisher Services: how rich-media ads are rendered.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
