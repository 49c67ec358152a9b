/*
 * Shows a full-screen dialog with a WebView holding the card panel built from bundled assets, and
 * exposes a CardGame JavaScript bridge through which the page reads language, labels and shop
 * mode, runs ledger commands, starts purchases and ads, and closes itself. init must run first: it
 * stores the activity, binds CardLedger's preferences and loads the card catalog. The dialog,
 * page, baseTab and store fields are set on the UI thread. Dismissal clears them and reports the
 * chosen tab to native code on the GL thread through closed. hasNotice, kill and bonuses wrap
 * CardLedger calls and return fallbacks on failure.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardWindow {
    private static AppActivity activity;
    private static Dialog dialog;
    private static WebView page;
    /**
     * When non-null, ad refuses to start another ad.
     */
    static volatile String adWeek;
    private static boolean store;
    /**
     * -1 means the panel closed without choosing a base tab; baseStore sets 0 to 3 just before
     * dismissing.
     */
    private static int baseTab = -1;
    private static String locale = "ko";
    /**
     * Stays empty for Korean; otherwise holds the loaded translation map used by notice and served
     * to the page.
     */
    private static JSONObject labels = new JSONObject();
    private static final String[] LANGUAGES = {"ko","en","ja","fr","ru","pt","de","es","th","it","id","vi","ar","zh-Hant","zh-Hans"};

    /**
     * Reads the whole asset into memory in 16 KB chunks and decodes it as UTF-8;
     * try-with-resources closes both streams.
     */
    private static String asset(String path) throws IOException {
        try (InputStream input = activity.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }
    static void init(AppActivity value) {
        activity = value;
        CardLedger.prefs = value.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        try {
            // A missing or malformed catalog becomes an IllegalStateException, so init fails at
            // once instead of leaving the catalog unset.
            CardLedger.catalog = new JSONObject(asset("cards/balance.json")).getJSONArray("cards");
        } catch (Exception exception) { throw new IllegalStateException("Missing card catalog", exception); }
    }
    private static void selectLanguage(String value) throws IOException, JSONException {
        // Because locale starts as "ko" with empty labels, selecting Korean first does nothing.
        if (locale.equals(value)) return;
        labels = "ko".equals(value) ? new JSONObject() : new JSONObject(asset("cards/lang/" + value + ".json"));
        // locale changes only after the file parses, so a failed load keeps the previous language
        // and labels together.
        locale = value;
    }
    public static void open(boolean shop, String value) {
        activity.runOnUiThread(() -> {
            // A second open while a panel exists is ignored.
            if (dialog != null) return;
            // Resets the tab so a choice from an earlier panel is not reported again.
            baseTab = -1; store = shop; CardLedger.opened = true;
            AppActivity.recoverCardOrders();
            try {
                selectLanguage(value);
                dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                page = new WebView(activity);
                // Returning true blocks every navigation away from the loaded page.
                page.setWebViewClient(new WebViewClient() {@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {return true;}});
                WebSettings settings = page.getSettings();
                settings.setJavaScriptEnabled(true); settings.setUseWideViewPort(true);
                // With file and content access off and network loads blocked, the page can use
                // only its inline HTML and script.
                settings.setTextZoom(100); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setBlockNetworkLoads(true);
                page.addJavascriptInterface(new Bridge(), "CardGame");
                dialog.setContentView(page);
                dialog.setOnDismissListener(d -> {
                    CardLedger.opened = false; page.removeJavascriptInterface("CardGame"); page.destroy(); page = null; dialog = null;
                    // baseTab is copied first so the GL-thread callback sees this panel's value
                    // even if a later open resets the field.
                    int selected = baseTab; activity.runOnGLThread(() -> closed(selected));
                });
                dialog.setOnKeyListener((d, key, event) -> {
                    if (key != KeyEvent.KEYCODE_BACK) return false;
                    // Both key-down and key-up are consumed, but only key-up asks the page to
                    // close, so the page decides what back does.
                    if (event.getAction() == KeyEvent.ACTION_UP) page.evaluateJavascript("closeCurrent()", null);
                    return true;
                });
                dialog.show();
                String html = asset("cards/panel.html").replace("<!--card-localization-->",
                        "<script>" + asset("cards/localize.js") + "</script>");
                page.loadDataWithBaseURL("https://cards.invalid/", html, "text/html", "UTF-8", null);
            } catch (Exception exception) {
                // A shown dialog is dismissed, and its listener does the cleanup; otherwise the
                // same cleanup is done here by hand.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                else {
                    dialog = null; CardLedger.opened = false;
                    int selected = baseTab; activity.runOnGLThread(() -> closed(selected));
                }
                notice("카드 화면을 열 수 없습니다.");
            }
        });
    }
    static void notice(String value) {
        activity.runOnUiThread(() -> {
            if (dialog == null) {
                // With no panel open, the saved confLang index picks the translation; an
                // out-of-range index or a load failure keeps the current labels.
                int saved = CardLedger.prefs.getInt("confLang", -1);
                if (saved >= 0 && saved < LANGUAGES.length) {
                    try {selectLanguage(LANGUAGES[saved]);} catch (IOException | JSONException ignored) {}
                }
            }
            // The message acts as a translation key and falls back to itself; null shows an empty
            // toast.
            Toast.makeText(activity, value == null ? "" : labels.optString(value, value), Toast.LENGTH_LONG).show();
        });
    }
    static void completed(JSONArray receipts) {
        // Receipts are inserted as a JSON literal into the call; nothing happens once the page is
        // gone.
        activity.runOnUiThread(() -> { if (page != null) page.evaluateJavascript("window.cardDelivery(" + receipts.toString() + ")", null); });
    }
    /**
     * Returns true if any planet 0 to 39 is fresh, or if unlocked cards (count minus locked)
     * summed over a tier of ten planets reach 5. For example, 3 in planet 10 and 2 in planet 12
     * give tier 1 a total of 5 at planet 12. Any exception yields false.
     */
    public static boolean hasNotice() {
        try {
            JSONObject state = CardLedger.state(), bag = CardLedger.obj(state, "bag");
            long[] grades = new long[4];
            for (int planet = 0; planet < 40; planet++) {
                JSONObject planetInfo = bag.optJSONObject("" + planet);
                if (planetInfo == null) continue;
                if (planetInfo.optBoolean("fresh")) return true;
                JSONObject groups = CardLedger.obj(planetInfo, "groups");
                Iterator<String> keys = groups.keys();
                while (keys.hasNext()) {
                    JSONObject group = groups.getJSONObject(keys.next());
                    grades[planet / 10] += group.optLong("count") - group.optLong("locked");
                }
                if (grades[planet / 10] >= 5) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    public static int[] kill() {
        // On failure, shows a notice and returns an empty array.
        try {return CardLedger.kill();} catch (Exception exception) {notice("카드 저장 실패"); return new int[0];}
    }
    public static double[] bonuses() {
        // Falls back to 58 zero bonuses.
        try {return CardLedger.buffs(CardLedger.state());} catch (Exception ignored) {return new double[58];}
    }

    /**
     * Receives the base tab, or -1 when none was chosen.
     */
    static native void closed(int selected);

    public static final class Bridge {
        @JavascriptInterface public String language() {return locale;}
        @JavascriptInterface public String strings() {return labels.toString();}
        @JavascriptInterface public boolean shop() {return store;}
        @JavascriptInterface public String act(String op, String value) {
            // Failures are returned to the page as an object with the quoted exception message
            // under "error".
            try {return CardLedger.command(op, value);} catch (Exception exception) {return "{\"error\":" + JSONObject.quote(exception.getMessage()) + "}";}
        }
        @JavascriptInterface public void baseStore(int tab) {
            if (tab < 0 || tab > 3) return;
            activity.runOnUiThread(() -> {if (dialog != null) {baseTab = tab; dialog.dismiss();}});
        }
        @JavascriptInterface public void close() {activity.runOnUiThread(() -> {if (dialog != null) dialog.dismiss();});}
        @JavascriptInterface public String price(int selected) {
            // An out-of-range index or a "NONE" price yields an empty string.
            if (selected < 0 || selected >= CardLedger.SKU.length) return "";
            // Card products sit after the first 12 entries of the store tables.
            String formatted = AppActivity.STRproductPrices[selected + 12];
            return "NONE".equals(formatted) ? "" : formatted;
        }
        @JavascriptInterface public void buy(int selected) {
            activity.runOnUiThread(() -> {
                try {
                    // Refuses to buy until product details are loaded for that SKU.
                    if (selected < 0 || selected >= CardLedger.SKU.length || !AppActivity.mProductDetailsMap.containsKey(CardLedger.SKU[selected])) {
                        notice("Google Play에서 상품 정보를 불러올 수 없습니다.");
                        return;
                    }
                    // If this check throws, its message is shown and the purchase is not started.
                    CardLedger.checkPurchase(selected);
                    AppActivity.purchaseIAB(selected + 12);
                } catch (Exception exception) {notice(exception.getMessage());}
            });
        }
        @JavascriptInterface public void ad(String expected) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject state = CardLedger.state();
                    // Silently ignored while an ad is pending, unless step is 1 and the page's
                    // expected week matches the stored week.
                    if (adWeek != null || state.optInt("step") != 1 || !state.optString("week").equals(expected)) return;
                    AppActivity.showParadeAd(expected);
                } catch (Exception exception) {notice("광고를 열 수 없습니다.");}
            });
        }
    }
}
