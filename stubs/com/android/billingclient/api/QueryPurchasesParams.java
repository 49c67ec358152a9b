/* Stand-in for the billing library's purchase query; it builds itself. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() { return new QueryPurchasesParams(); }
    public QueryPurchasesParams setProductType(String value) { return this; }
    public QueryPurchasesParams build() { return this; }
}
