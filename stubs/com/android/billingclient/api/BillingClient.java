/*
 * Stand-in for the billing client; it builds itself. It lists the card products asked for at its
 * own prices, owns no purchases and answers every purchase cancelled, on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode { public static final int OK = 0, USER_CANCELED = 1; }
    public static final class ProductType { public static final String INAPP = "inapp"; }
    private static final Map<String, Integer> WON = Map.of("rf.zhive.cardpack5", 2900, "rf.zhive.cardpack15", 7900,
            "rf.zhive.parade3", 2900, "rf.zhive.parade5", 7000, "rf.zhive.parade7", 14900);
    protected PurchasesUpdatedListener listener;

    protected BillingClient() {}

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }
    public BillingClient setListener(PurchasesUpdatedListener value) { listener = value; return this; }
    public BillingClient build() { return this; }

    protected static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    protected static void later(Runnable answer) { new Handler(Looper.getMainLooper()).post(answer); }

    /**
     * Setup always succeeds here; the real client can report the billing service as unavailable or
     * disconnected.
     */
    public void startConnection(BillingClientStateListener state) { later(() -> state.onBillingSetupFinished(result(BillingResponseCode.OK))); }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            Integer won = WON.get(product.id);
            if (won != null) found.add(new ProductDetails(product.id, String.format(Locale.KOREA, "₩%,d", won)));
        }
        later(() -> answer.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        later(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        later(() -> answer.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        // Every consume is answered OK here, whatever the token; the real client fails the consume
        // of an item that is not owned.
        later(() -> answer.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken));
    }
}
