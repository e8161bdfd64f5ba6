package com.inapp.billing.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper: no billing service is reachable here, so it answers
 * unpaid. After setPublicKey and after startSetup it reports, on the main thread, an inventory
 * without purchases; a purchase flow fails. Only a test's own call to recordPurchase makes a SKU
 * owned.
 */
public class BillingHelper {

    private static String purchasedSku;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingCallbacks callbacks;

    public BillingHelper(Context context, BillingCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * For tests only: records sku as bought (null forgets it).
     */
    public static void recordPurchase(String sku) {
        purchasedSku = sku;
    }

    public void setPublicKey(String publicKey) {
        queryInventory();
    }

    public void startSetup() {
        queryInventory();
    }

    public void launchPurchaseFlow(final String sku, int requestCode) {
        final boolean bought = sku != null && sku.equals(purchasedSku);
        post(new Runnable() {
            @Override
            public void run() {
                if (bought) {
                    callbacks.onPurchaseFinished(new BillingResult(true), new Purchase(sku));
                } else {
                    callbacks.onPurchaseFinished(new BillingResult(false), null);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        callbacks = null;
    }

    private void queryInventory() {
        final Inventory inventory = new Inventory(purchasedSku);
        post(new Runnable() {
            @Override
            public void run() {
                callbacks.onInventoryReceived(new BillingResult(true), inventory);
            }
        });
    }

    private void post(final Runnable report) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is reported once disposed.
                if (callbacks != null) report.run();
            }
        });
    }
}
