/* Stand-in for the billing library's purchase flow request; it builds itself. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
        /**
         * Ignores the details; the real builder keeps them for the flow.
         */
        public ProductDetailsParams setProductDetails(ProductDetails value) { return this; }
        public ProductDetailsParams build() { return this; }
    }

    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> value) { return this; }
    public BillingFlowParams build() { return this; }
}
