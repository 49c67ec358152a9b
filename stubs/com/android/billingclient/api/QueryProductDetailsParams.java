/* Stand-in for the billing library's product query; it builds itself. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    public static final class Product {
        String id;
        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String value) { id = value; return this; }
        /**
         * The product type is dropped here; the real builder keeps it.
         */
        public Product setProductType(String value) { return this; }
        public Product build() { return this; }
    }
    List<Product> products;

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> value) { products = value; return this; }
    public QueryProductDetailsParams build() { return this; }
}
