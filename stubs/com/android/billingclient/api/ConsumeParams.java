/* Stand-in for the billing library's consume request; it builds itself. */
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() { return new ConsumeParams(); }
    public ConsumeParams setPurchaseToken(String value) { purchaseToken = value; return this; }
    public ConsumeParams build() { return this; }
}
