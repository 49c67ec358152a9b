/*
 * The launcher activity: binds the card panel, loads the card products and their prices, and runs
 * card purchases (granted once per order by CardLedger.paid, then consumed) and parade ads.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import adservice.RewardedAd;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

/**
 * Statics keep the activity created last, the billing client and the loaded products, so the
 * static entry points below work only after onCreate has run.
 */
public class AppActivity extends Cocos2dxActivity implements PurchasesUpdatedListener {
    /** The game's 12 other products, then card type t at 12 + t; "NONE" until loaded. */
    static final String[] STRproductPrices = new String[12 + CardLedger.SKU.length];
    /**
     * Filled only by the details answer in onCreate; if the connection or the query fails,
     * purchaseIAB finds no details here for its card.
     */
    static final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    static BillingClient billingClient;
    private static AppActivity instance;
    /** The pending value that checkPurchase stored for the running flow. */
    private static String order;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        CardWindow.init(this);
        // Every slot starts at NONE, and a product the query does not return keeps it.
        Arrays.fill(STRproductPrices, "NONE");
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(connected -> {
            if (connected.getResponseCode() != BillingResponseCode.OK) return;
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String id : CardLedger.SKU)
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(ProductType.INAPP).build());
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, found) -> {
                for (ProductDetails details : found) {
                    mProductDetailsMap.put(details.getProductId(), details);
                    // The slot is 12 plus the card type that CardLedger.sku gives for the id, so
                    // type 2 lands at slot 14.
                    STRproductPrices[12 + CardLedger.sku(details.getProductId())] = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            });
        });
    }

    /**
     * index follows the price table's layout, so index 14 buys CardLedger.SKU[2]; the outcome
     * arrives later in onPurchasesUpdated.
     */
    static void purchaseIAB(int index) {
        // Read at launch for onPurchasesUpdated, which hands it to clearIfUnchanged when no
        // purchase comes back.
        order = CardLedger.prefs.getString("zh.cards.pending", null);
        BillingFlowParams.ProductDetailsParams product = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(mProductDetailsMap.get(CardLedger.SKU[index - 12])).build();
        billingClient.launchBillingFlow(instance, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(product)).build());
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any non-OK code, or OK with a null list, takes the else branch; if no marker was read at
        // launch, nothing is cleared.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) for (Purchase purchase : purchases) deliver(purchase);
        else if (order != null) CardLedger.clearIfUnchanged(order);
    }

    /** False for all but a purchased card product; one not saved stays unconsumed for recovery. */
    private static boolean deliver(Purchase purchase) {
        int type = CardLedger.sku(purchase.getProducts().get(0));
        // Pending purchases and products outside the card list are neither granted nor consumed.
        if (type < 0 || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return false;
        try {
            CardWindow.completed(CardLedger.paid(type, purchase.getOrderId(), purchase.getPurchaseTime()));
            // The consume answer is ignored; a purchase whose consume fails stays owned, so
            // recoverCardOrders passes it to paid again.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {});
        } catch (JSONException exception) {CardWindow.notice(exception.getMessage());}
        // Returns true even when saving threw, so recovery does not clear the pending order behind
        // the purchase.
        return true;
    }

    /** With no card purchase owned, a pending order has nothing behind it. */
    static void recoverCardOrders() {
        // Read before the query, so the clear below compares against the value stored when
        // recovery began.
        String pending = CardLedger.prefs.getString("zh.cards.pending", null);
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) return;
            boolean owned = false;
            // Uses |= rather than || so every owned purchase is delivered, not just those up to
            // the first card.
            for (Purchase purchase : purchases) owned |= deliver(purchase);
            if (!owned && pending != null) CardLedger.clearIfUnchanged(pending);
        });
    }

    static void showParadeAd(String week) {
        // Set before the ad starts; the end callback or a refusal sets it back to null.
        CardWindow.adWeek = week;
        boolean shown = RewardedAd.show(instance, () -> {
            try {CardWindow.completed(CardLedger.ad(week));} catch (JSONException exception) {CardWindow.notice(exception.getMessage());}
        }, () -> CardWindow.adWeek = null);
        if (!shown) {
            CardWindow.adWeek = null;
            CardWindow.notice("광고를 열 수 없습니다.");
        }
    }
}
