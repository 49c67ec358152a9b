/*
 * Robolectric tests of the card panel, the purchase and ad flows and the game hooks, mostly driven
 * through the CardWindow.Bridge that the page calls. Each test instance builds its own activity.
 * seed then writes a JSON state and a cube balance into CardLedger's prefs. open shows the panel
 * and takes the page's CardGame bridge, and act, s, got and error decode the bridge's JSON
 * answers. Work that billing, ads or the panel post to the main looper or the GL thread is checked
 * only after settle from CardsExample. The stub billing client cancels every flow, so paying swaps
 * in a client that owns one card purchase and records each consume.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.CardsExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.class)
public class CardsTest {
    AppActivity activity = Robolectric.setupActivity(AppActivity.class);
    CardWindow.Bridge bridge;
    /**
     * Field order puts this after the activity is built; it seeds an empty state and keeps that
     * state's week for the parade calls.
     */
    String week = seed(0, "{}");

    /**
     * Each top-level key in fields replaces the stored one whole, so a given bag replaces every
     * card while keys not named keep their stored values; commit writes before returning, and any
     * failure fails the test.
     */
    static String seed(long cubes, String fields) {
        try {
            JSONObject state = CardLedger.state(), add = new JSONObject(fields);
            for (String key : (Iterable<String>) add::keys) state.put(key, add.get(key));
            CardLedger.prefs.edit().putString(CardLedger.KEY, state.toString()).putLong(CardLedger.CUBES, cubes).commit();
            NativeGame.closed.clear();
            return state.getString("week");
        } catch (Exception exception) {throw new AssertionError(exception);}
    }

    /**
     * Settling after the dismiss lets the close work finish before the next test; notices also
     * calls this mid-test to close one panel before opening the next.
     */
    @After public void dismiss() throws Exception {
        if (page() != null) ShadowDialog.getLatestDialog().dismiss();
        settle(activity);
    }

    void open(boolean shop, String language) throws Exception {
        settle(activity);
        CardWindow.open(shop, language);
        settle(activity);
        bridge = (CardWindow.Bridge) shadowOf(page()).getJavascriptInterface("CardGame");
    }

    /**
     * Each helper parses the bridge's answer; s, got and error throw if their key is absent, so an
     * answer of the wrong kind fails the test.
     */
    JSONObject act(String op, String body) throws Exception { return new JSONObject(bridge.act(op, body)); }

    JSONObject s(String op, String body) throws Exception { return act(op, body).getJSONObject("s"); }

    int got(String op, String body) throws Exception { return act(op, body).getJSONArray("got").length(); }

    String error(String op, String body) throws Exception { return act(op, body).getString("error"); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static String script() { return shadowOf(page()).getLastEvaluatedJavascript(); }

    /** Test code alone pays: one owned parade purchase, paying every flow. */
    BillingClient paying(List<String> consumed) throws Exception {
        // There is no purchaseState field, so the stub reads the purchase as purchased; every flow
        // and query reuses the order id GPA.1.
        List<Purchase> paid = List.of(new Purchase("{'orderId':'GPA.1','purchaseToken':'t','productIds':['rf.zhive.parade3'],'purchaseTime':"
                + System.currentTimeMillis() + "}", ""));
        return new BillingClient() {
            @Override public BillingResult launchBillingFlow(Activity caller, BillingFlowParams params) {
                later(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), paid));
                return result(BillingResponseCode.OK);
            }
            @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
                answer.onQueryPurchasesResponse(result(BillingResponseCode.OK), paid);
            }
            // Never answers; each consume only adds to the list, so its size counts the consumes.
            @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) { consumed.add(params.toString()); }
        }.setListener(activity);
    }

    @Test public void start() throws Exception {
        assertEquals(40, CardLedger.catalog.length());
        assertEquals(0, CardLedger.state().getInt("step"));
    }

    @Test public void tutorialAndStarter() throws Exception {
        open(false, "ko");
        act("page", "{'page':0}");
        // A second page 0 leaves the page at 1, so the same page is counted once.
        assertEquals(1, s("page", "{'page':0}").getInt("page"));
        for (int page = 1; page < 4; page++) act("page", "{'page':" + page + "}");
        // After pages 0 to 3 the starter gives five cards, and a second claim is refused.
        assertEquals(5, got("starter", "{}"));
        assertEquals("튜토리얼 보상을 확인해 주세요.", error("starter", "{}"));
    }

    @Test public void dailyDraw() throws Exception {
        seed(1000, "{'daily':9}");
        open(false, "ko");
        // With daily at 9 one more draw works and the next is refused; the draw costs 1000 − 500 =
        // 500 cubes.
        assertEquals(1, got("daily", "{}"));
        assertEquals(500, s("read", "{}").getLong("balance"));
        assertEquals("오늘 횟수를 모두 사용했습니다.", error("daily", "{}"));
        // Reseeding while the panel is open takes effect at once, so the bridge reads prefs on
        // each call: 499 is one cube short.
        seed(499, "{'daily':0}");
        assertEquals("큐브가 부족합니다.", error("daily", "{}"));
    }

    @Test public void paradeFreeSteps() throws Exception {
        open(false, "ko");
        // Free step 0 of the current week gives two cards and moves step to 1; repeating that step
        // is refused.
        assertEquals(2, got("free", "{'step':0,'week':'" + week + "'}"));
        assertEquals(1, CardLedger.state().getInt("step"));
        assertEquals("단계를 다시 확인해 주세요.", error("free", "{'step':0,'week':'" + week + "'}"));
    }

    @Test public void seenLockAndMain() throws Exception {
        seed(0, "{'bag':{'5':{'main':'1','fresh':true,'groups':{'2':{'count':2}}}}}");
        open(false, "ko");
        act("seen", "{'i':5}");
        act("lock", "{'i':5,'code':'2','primary':false,'locked':false}");
        act("lock", "{'i':5,'code':'1','primary':true,'locked':false}");
        // Swapping main from 1 to 2 moves one copy out of group 2 (count 2 to 1) and puts the old
        // main 1 into a group of its own, keeping the lock it got as primary.
        assertEquals(new JSONObject("{'main':'2','fresh':false,'groups':{'2':{'count':1,'locked':0},'1':{'count':1,'locked':1}},'mainLocked':true}").toString(),
                s("main", "{'i':5,'code':'2','primary':false,'locked':true}").getJSONObject("bag").get("5").toString());
        // The primary is now 2, so a request that names 1 as primary is refused as a changed
        // selection.
        assertEquals("선택이 변경되었습니다.", error("lock", "{'i':5,'code':'1','primary':true,'locked':true}"));
        assertEquals("선택한 카드가 없습니다.", error("main", "{'i':5,'code':'3','primary':false,'locked':false}"));
    }

    @Test public void mix() throws Exception {
        // Card 36's slot 56 raises the cost of 100 by 5%.
        seed(210, "{'bag':{'0':{'main':'1','groups':{'3':{'count':4,'locked':2}}},'4':{'main':'1','groups':{'1':{'count':3}}},'36':{'main':'111'}}}");
        open(false, "ko");
        // The made card's index divided by 10 is 1, so the index lies in 10 to 19.
        assertEquals(1, act("mix", "{'tier':0,'times':1}").getJSONArray("got").getJSONObject(0).getInt("i") / 10);
        JSONObject state = s("read", "{}");
        assertEquals(105, state.getLong("balance"));
        // Card 0 gave up its 2 unlocked copies of group 3; the 2 locked ones stay.
        assertEquals("{\"3\":{\"count\":2,\"locked\":2}}", state.getJSONObject("bag").getJSONObject("0").get("groups").toString());
        assertEquals("합성할 카드가 부족합니다.", error("mix", "{'tier':0,'times':1}"));
        assertEquals("합성 수량을 확인해 주세요.", error("mix", "{'tier':4,'times':1}"));
        // Two mixes cost 2 × 105 = 210 against the 105 left, and that refusal comes before the
        // card shortage.
        assertEquals("큐브가 부족합니다.", error("mix", "{'tier':0,'times':2}"));
    }

    @Test public void purchases() throws Exception {
        seed(0, "{'step':2}");
        open(true, "ko");
        // With the stub's prices the two results join to a single ₩2,900, so one of them is empty.
        assertEquals("₩2,900", bridge.price(2) + bridge.price(5));
        bridge.buy(2);
        // The stub cancels the flow, and the pending marker is gone once the cancel is handled.
        settle(activity);
        assertFalse(CardLedger.prefs.contains("zh.cards.pending"));
        List<String> consumed = new ArrayList<>();
        AppActivity.billingClient = paying(consumed);
        bridge.buy(2);
        settle(activity);
        assertTrue(script().startsWith("window.cardDelivery([{\"i\":"));
        assertEquals(3, CardLedger.state().getInt("step"));
        assertFalse(CardLedger.prefs.contains("zh.cards.pending"));
        assertEquals(1, consumed.size());
    }

    @Test public void recoverOrders() throws Exception {
        seed(0, "{'step':2}");
        CardLedger.prefs.edit().putString("zh.cards.pending", "{}").commit();
        open(false, "ko");
        assertFalse(CardLedger.prefs.contains("zh.cards.pending"));
        List<String> consumed = new ArrayList<>();
        AppActivity.billingClient = paying(consumed);
        AppActivity.recoverCardOrders();
        AppActivity.recoverCardOrders();
        // Both recoveries deliver order GPA.1 and consume it, but step moves only once, from 2 to
        // 3.
        assertEquals(3, CardLedger.state().getInt("step"));
        assertEquals(5, CardLedger.state().getJSONObject("bag").length(), 4);
        assertEquals(2, consumed.size());
    }

    @Test public void paradeAd() throws Exception {
        seed(0, "{'step':1}");
        open(false, "ko");
        bridge.ad("2000-01-03");
        // A week other than the current one is refused, which leaves adWeek null.
        assertNull(CardWindow.adWeek);
        bridge.ad(week);
        // adWeek stays set until settle runs the stub's posted reward and end callbacks.
        assertEquals(week, CardWindow.adWeek);
        settle(activity);
        assertNull(CardWindow.adWeek);
        assertEquals(2, CardLedger.state().getInt("step"));
        assertTrue(script().startsWith("window.cardDelivery([{\"i\":"));
    }

    @Test public void openAndLeave() throws Exception {
        open(true, "ko");
        CardWindow.Bridge first = bridge;
        String html = shadowOf(page()).getLastLoadDataWithBaseURL().data;
        for (String call : "<script>//,language(),strings(),shop(),act(,price(,buy(,ad(,baseStore(,close(),closeCurrent(),cardDelivery".split(","))
            assertTrue(call, html.contains(call.endsWith("(") ? "CardGame." + call : call));
        open(false, "en");
        // Opening again while the panel shows keeps the same bridge and its shop setting, even
        // though shop is false this time.
        assertSame(first, bridge);
        assertTrue(bridge.shop());
        bridge.baseStore(2);
        open(false, "ko");
        bridge.baseStore(4);
        back();
        // back only asks the page to close its current view; the panel itself closes on
        // bridge.close.
        assertEquals("closeCurrent()", script());
        bridge.close();
        settle(activity);
        assertNull(page());
        assertEquals(List.of(2, -1), NativeGame.closed);
    }

    @Test public void badgeDropsAndBonuses() throws Exception {
        seed(0, "{'bag':{'11':{'main':'1','groups':{'2':{'count':3}}},'12':{'main':'1','groups':{'1':{'count':2}}},'36':{'main':'333'}}}");
        assertTrue(CardWindow.hasNotice());
        double[] bonuses = CardWindow.bonuses();
        // Card 36 with main 333 gives 15 at slot 56, three times the 5% that its main of 111 adds
        // in mix.
        assertEquals("15.0 3.0", bonuses[56] + " " + bonuses[36]);
        seed(0, "{'bag':{'3':{'main':'2','fresh':true}}}");
        assertTrue(CardWindow.hasNotice());
        int[] drop = new int[0];
        // Drops are random, so up to 2000 kills are tried until one drops; drop[0] must then fall
        // in 0 to 3.
        for (int kill = 0; kill < 2000 && drop.length == 0; kill++) drop = CardWindow.kill();
        assertTrue(drop[0] >= 0 && drop[0] <= 3);
        // The bag held one card, so it grows by the drop's length, within a delta of 1.
        assertEquals(1 + drop.length, CardLedger.state().getJSONObject("bag").length(), 1);
    }

    @Test public void notices() throws Exception {
        CardWindow.notice("큐브가 부족합니다.");
        assertEquals("큐브가 부족합니다.", toast());
        for (String code : (String[]) ReflectionHelpers.getStaticField(CardWindow.class, "LANGUAGES")) {
            open(false, code);
            assertEquals(code, bridge.language());
            // Korean gives an empty table, and each other language gives 28 entries.
            assertEquals(code.equals("ko") ? 0 : 28, new JSONObject(bridge.strings()).length());
            dismiss();
        }
        open(false, "en");
        CardWindow.notice("큐브가 부족합니다.");
        assertEquals("Not enough cubes.", toast());
        CardWindow.notice("없는 문장");
        assertEquals("없는 문장", toast());
        dismiss();
        // With no panel open, the confLang pref picks the language, and 2 gives Japanese.
        CardLedger.prefs.edit().putInt("confLang", 2).commit();
        CardWindow.notice("큐브가 부족합니다.");
        assertEquals("キューブが足りません。", toast());
    }

    @Test public void refusals() throws Exception {
        // A bridge not created by open refuses even a plain action.
        assertEquals("카드 창을 다시 열어 주세요.", new JSONObject(new CardWindow.Bridge().act("daily", "{}")).getString("error"));
        seed(0, "{'counts':{'0':10}}");
        open(true, "ko");
        assertEquals("알 수 없는 요청입니다.", error("steal", "{}"));
        bridge.buy(5);
        assertEquals("Google Play에서 상품 정보를 불러올 수 없습니다.", toast());
        bridge.buy(0);
        // A counts entry of 10 for product 0 means it has reached today's cap.
        assertEquals("오늘 구매 한도에 도달했습니다.", toast());
        CardLedger.prefs.edit().putString("zh.cards.pending", "{}").commit();
        bridge.buy(1);
        assertEquals("이전 구매를 확인 중입니다.", toast());
        bridge.buy(3);
        assertEquals("퍼레이드 단계를 확인해 주세요.", toast());
        dismiss();
        CardWindow.open(false, "xx");
        settle(activity);
        assertEquals("카드 화면을 열 수 없습니다.", toast());
        assertEquals(List.of(-1, -1), NativeGame.closed);
    }
}
