package com.inapp.billing.util;

/**
 * Stand-in for the in-app billing helper's result: success or failure.
 */
public class BillingResult {

    private final boolean success;

    public BillingResult(boolean success) {
        this.success = success;
    }

    public boolean isFailure() {
        return !success;
    }
}
