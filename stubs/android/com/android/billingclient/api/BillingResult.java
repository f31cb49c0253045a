/*
 * Stand-in for the billing client library (com.android.billingclient 3.x), which is not served
 * here: only the members that the app calls. See BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
