package com.galmemex.schnopsn;

/**
 * Receives the picture the user chose as PNG bytes, or null when it was removed.
 */
public interface PhotoListener {
    void receivedPng(byte[] png);
}
