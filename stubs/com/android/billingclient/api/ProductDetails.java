/* Stand-in for the billing library's product details: the product id and its one-time price. */
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        OneTimePurchaseOfferDetails(String price) { formattedPrice = price; }
        public String getFormattedPrice() { return formattedPrice; }
    }
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, String price) { productId = id; offer = new OneTimePurchaseOfferDetails(price); }
    public String getProductId() { return productId; }
    /**
     * Never null here; the real class gives null for subscription products.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }
}
