package com.galmemex.schnopsn.utility;

/**
 * The downloaded bytes of one profile or team image, as kept in the image cache.
 */
public class ImageData {

    private final byte[] bytes;

    public ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
