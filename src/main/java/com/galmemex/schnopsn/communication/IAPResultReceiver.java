package com.galmemex.schnopsn.communication;

/**
 * Receives the server's verdict on a store purchase (message IAPResult).
 */
public interface IAPResultReceiver {
    void iapResultReceived(int status, String transaction, String productId);
}
