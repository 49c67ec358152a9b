/* Stand-in for the billing library's result: its response code alone. */
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;

    public static BillingResult newBuilder() { return new BillingResult(); }
    public BillingResult setResponseCode(int value) { responseCode = value; return this; }
    public BillingResult build() { return this; }
    public int getResponseCode() { return responseCode; }
}
