package com.inapp.billing.util;

/**
 * Stand-in for the in-app billing helper's listener: what BillingHelper reports to its caller.
 */
public interface BillingCallbacks {

    void onPurchaseFinished(BillingResult result, Purchase info);

    void onInventoryReceived(BillingResult result, Inventory info);
}
