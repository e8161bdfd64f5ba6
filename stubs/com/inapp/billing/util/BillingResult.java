package com.inapp.billing.util;

/**
 * Stand-in for the in-app billing helper's result: success or failure with a message.
 */
public class BillingResult {

    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }
}
