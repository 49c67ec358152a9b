/* Stand-in for the billing library's purchase, read from its JSON record. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public static final class PurchaseState { public static final int PURCHASED = 1; }
    private final JSONObject json;

    /**
     * The signature is ignored here; the real class keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException { json = new JSONObject(jsonPurchaseInfo); }
    public String getOrderId() { return json.optString("orderId"); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }
}
