package com.galmemex.schnopsn.iap;

/**
 * Told when a store purchase ends. result 1 means bought, anything else not bought.
 */
public interface IAPPurchaseFlowListener {
    void purchaseFinished(IAPProduct product, int result);
}
