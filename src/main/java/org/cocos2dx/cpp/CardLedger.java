/*
 * Keeps a card collection as one JSON document in SharedPreferences, with a separate long balance
 * stored beside it, and applies game actions to it. Each entry point (command, kill, checkPurchase
 * with paid, ad) loads the state through state(), which first resets daily and weekly counters. It
 * then changes the state through grant and pack and commits it back in one editor write. The
 * static prefs and catalog must be set before any call, and the opened flag gates most actions.
 * Purchases take two calls: checkPurchase stores a pending order, and paid grants the cards and
 * records a receipt for that order id.
 */
package org.cocos2dx.cpp;

import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CardLedger {
    /**
     * KEY holds the JSON state and CUBES the balance; save writes both in a single commit so they
     * cannot diverge.
     */
    static final String KEY = "zh.cards.v1";
    static final String CUBES = "smp15Cnt";
    static SharedPreferences prefs;
    static volatile boolean opened;
    static JSONArray catalog;
    /**
     * Card counts for weekly steps, indexed by step; command's "free" reads only indices 0, 3, 5
     * and 7, giving 2, 2, 2 and 5 cards.
     */
    static final int[] PARADE = {2,2,5,2,5,2,5,5};
    /**
     * A product's index here is the purchase type used by checkPurchase, paid and requiredStep: 0
     * and 1 are limited per day, 2 to 4 are tied to the weekly step.
     */
    static final String[] SKU = {
            "rf.zhive.cardpack5","rf.zhive.cardpack15","rf.zhive.parade3","rf.zhive.parade5","rf.zhive.parade7"
    };
    static final int[] PRICE = {2900,7900,2900,7000,14900};
    private static final Random random = new SecureRandom();

    // Date in Seoul time; with week set, the Monday that starts the week.
    static String day(long t, boolean week) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        c.setTimeInMillis(t);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the number of days since
        // Monday: Monday 2 gives 0, Sunday 1 gives 6, Saturday 7 gives 5.
        if (week) c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    /**
     * Get-or-create, so changes to the returned child are stored inside the parent.
     */
    static JSONObject obj(JSONObject p, String k) throws JSONException {
        JSONObject o = p.optJSONObject(k);
        if (o == null) { o = new JSONObject(); p.put(k, o); }
        return o;
    }

    static JSONObject state() throws JSONException {
        JSONObject s = new JSONObject(prefs.getString(KEY, "{}"));
        String day = day(System.currentTimeMillis(), false), week = day(System.currentTimeMillis(), true);
        // yyyy-MM-dd strings sort in date order, and a missing field reads as "", so the first
        // load resets; a clock moved backwards resets nothing.
        if (day.compareTo(s.optString("day")) > 0) s.put("day", day).put("counts", new JSONObject()).put("daily", 0);
        if (week.compareTo(s.optString("week")) > 0) s.put("week", week).put("step", 0);
        return s;
    }

    static long balance() { return prefs.getLong(CUBES, 0L); }

    static JSONObject snapshot(JSONObject s) throws JSONException {
        return new JSONObject(s.toString()).put("balance", balance());
    }

    /**
     * A cost of 0 leaves the balance untouched; a negative cost or one above the balance aborts
     * before anything is written.
     */
    static void save(JSONObject s, long cost) throws JSONException {
        long cubes = balance();
        if (cost < 0 || cost > cubes) throw new JSONException("큐브가 부족합니다.");
        SharedPreferences.Editor e = prefs.edit().putString(KEY, s.toString());
        if (cost > 0) e.putLong(CUBES, cubes - cost);
        if (!e.commit()) throw new JSONException("카드를 저장할 수 없습니다.");
    }

    static JSONObject group(JSONObject card, String code) throws JSONException {
        return obj(obj(card, "groups"), code);
    }

    /**
     * Each digit is '1' with 45%, '2' with 35% and '3' with 20% chance.
     */
    static String roll(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int r = random.nextInt(100);
            b.append(r < 45 ? '1' : r < 80 ? '2' : '3');
        }
        return b.toString();
    }

    /**
     * Tier odds: 0 is 70.3%, 1 is 24%, 2 is 5%, 3 is 0.7%.
     */
    static int rollTier() {
        int r = random.nextInt(1000);
        return r < 703 ? 0 : r < 943 ? 1 : r < 993 ? 2 : 3;
    }

    /**
     * Tier t maps to card indices 10t to 10t+9, and the code has max(1, t) digits, so tiers 0 and
     * 1 both get one digit. The first copy of a card becomes its main; later copies are counted
     * under groups keyed by code.
     */
    static void grant(JSONObject s, JSONArray out, int floor) throws JSONException {
        int i = floor * 10 + random.nextInt(10);
        String code = roll(Math.max(1, floor));
        JSONObject card = obj(obj(s, "bag"), String.valueOf(i));
        boolean first = !card.has("main");
        if (first) card.put("main", code);
        else {
            JSONObject g = group(card, code);
            g.put("count", g.optLong("count") + 1);
        }
        card.put("fresh", true);
        out.put(new JSONObject().put("i", i).put("code", code).put("first", first));
    }

    /**
     * Only the last card uses the guaranteed tier, and only when it is 0 or more; for example,
     * paid type 3 gives five cards, the fifth at tier 2.
     */
    static void pack(JSONObject s, JSONArray out, int n, int guaranteed) throws JSONException {
        for (int i = 0; i < n; i++) grant(s, out, i == n - 1 && guaranteed >= 0 ? guaranteed : rollTier());
    }

    /**
     * Sums the buffs of the main copy of each owned card among indices 0 to 39. The k-th catalog
     * buff takes values[digit-1], using the k-th digit of the main code. A buff id such as "x12"
     * adds to slot 12 once its first character is dropped.
     */
    static double[] buffs(JSONObject s) throws JSONException {
        double[] v = new double[58];
        JSONObject bag = obj(s, "bag");
        for (int i = 0; i < 40; i++) {
            JSONObject card = bag.optJSONObject(i + "");
            if (card == null) continue;
            String code = card.getString("main");
            JSONArray kinds = catalog.getJSONObject(i).getJSONArray("buffs");
            for (int k = 0; k < kinds.length(); k++) {
                JSONObject b = kinds.getJSONObject(k);
                v[Integer.parseInt(b.getString("id").substring(1))] +=
                        b.getJSONArray("values").getDouble(code.charAt(k) - '1');
            }
        }
        return v;
    }

    /**
     * Every action except "read" ends in save(s, spent); a throw earlier leaves the stored state
     * untouched, because s is only a parsed copy.
     */
    static synchronized String command(String action, String body) throws Exception {
        JSONObject req = new JSONObject(body), s = state();
        JSONArray got = new JSONArray();
        long spent = 0;
        int current = s.optInt("step"), card = req.optInt("i", -1);
        switch (action) {
            case "read": return new JSONObject().put("s", snapshot(s)).toString();
            case "page":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                // Advances only when the client's page matches the stored one, so a repeated
                // request moves it once; it stops at 3.
                if (s.optInt("page") == req.getInt("page") && s.optInt("page") < 3)
                    s.put("page", s.optInt("page") + 1);
                break;
            case "starter":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                if (s.optInt("page") != 3 || s.optBoolean("starter"))
                    throw new JSONException("튜토리얼 보상을 확인해 주세요.");
                pack(s, got, 5, -1); s.put("starter", true); break;
            case "daily":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                if (s.optInt("daily") >= 10) throw new JSONException("오늘 횟수를 모두 사용했습니다.");
                // 500 cubes per draw, charged by save, at most 10 per day until state() resets the
                // daily count.
                pack(s, got, 1, -1); s.put("daily", s.optInt("daily") + 1); spent = 500; break;
            case "free":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                int step = req.getInt("step");
                // Free claims are steps 0, 3, 5 and 7. Step 1 moves on through ad, and steps 2, 4
                // and 6 move on through paid types 2, 3 and 4, so the week runs from 0 to 8.
                if (current != step || !s.getString("week").equals(req.getString("week")) || current != 0 && current != 3 && current != 5 && current != 7)
                    throw new JSONException("단계를 다시 확인해 주세요.");
                pack(s, got, PARADE[current], -1); s.put("step", current + 1); break;
            case "seen": case "lock": case "main":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                JSONObject c = obj(s, "bag").optJSONObject(card + "");
                // A missing card is not an error; the unchanged state is still saved.
                if (c == null) break;
                if (action.equals("seen")) { c.put("fresh", false); break; }
                String code = req.getString("code");
                boolean main = req.getBoolean("primary"), locked = req.getBoolean("locked");
                if (main) {
                    // The client must echo the current main code and lock flag; any difference
                    // means its view is stale.
                    if (!c.getString("main").equals(code) || c.optBoolean("mainLocked") != locked)
                        throw new JSONException("선택이 변경되었습니다.");
                    if (action.equals("lock")) c.put("mainLocked", !locked);
                } else {
                    JSONObject g = group(c, code);
                    long count = g.optLong("count"), mark = g.optLong("locked");
                    // Unlocking needs a locked copy, while locking or swapping needs an unlocked
                    // one (count minus locked).
                    if ((locked ? mark : count - mark) < 1) throw new JSONException("선택한 카드가 없습니다.");
                    if (action.equals("lock")) g.put("locked", mark + (locked ? -1 : 1));
                    else {
                        // Swap: the chosen copy becomes main, the old main returns to its group.
                        g.put("count", count - 1).put("locked", mark - (locked ? 1 : 0));
                        JSONObject m = group(c, c.getString("main"));
                        m.put("count", m.optLong("count") + 1);
                        if (c.optBoolean("mainLocked")) m.put("locked", m.optLong("locked") + 1);
                        c.put("main", code).put("mainLocked", locked);
                    }
                }
                break;
            case "mix":
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                int tier = req.getInt("tier"), times = req.getInt("times");
                if (tier < 0 || tier > 3 || times < 1) throw new JSONException("합성 수량을 확인해 주세요.");
                long base = new long[]{100,300,500,500}[tier];
                // For example, tier 1 with 20 in slot 56 and times 2 gives round(300*1.2)*2 = 720.
                spent = Math.round(base * (1 + buffs(s)[56] / 100.0)) * times;
                if (balance() < spent) throw new JSONException("큐브가 부족합니다.");
                // Five copies are used up per mix.
                long need = 5L * times;
                List<int[]> mats = new ArrayList<>();
                for (int i = tier * 10; i < (tier + 1) * 10; i++) {
                    JSONObject m = obj(s, "bag").optJSONObject(i + "");
                    if (m == null) continue;
                    Iterator<String> keys = obj(m, "groups").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int sum = 0;
                        for (char r : key.toCharArray()) sum += r - '0';
                        // Each entry is {digit sum, card index, code}; codes hold only the digits
                        // 1 to 3, so parseInt and back gives the same key.
                        mats.add(new int[]{sum, i, Integer.parseInt(key)});
                    }
                }
                // Consume the weakest unlocked copies first.
                Collections.sort(mats, (a, b) -> a[0] == b[0] ? a[1] == b[1] ? a[2] - b[2] : a[1] - b[1] : a[0] - b[0]);
                // Only group copies are listed, so main copies are never consumed, and locked
                // copies are excluded through the min with the unlocked count.
                for (int[] p : mats) {
                    JSONObject g = group(obj(obj(s, "bag"), "" + p[1]), p[2] + "");
                    long count = g.optLong("count"), take = Math.min(need, count - g.optLong("locked"));
                    g.put("count", count - take); need -= take;
                    if (need == 0) break;
                }
                // Copies taken from groups before this throw are dropped along with the unsaved s.
                if (need != 0) throw new JSONException("합성할 카드가 부족합니다.");
                for (int i = 0; i < times; i++) {
                    // The result tier is one above the input, capped at 3; a tier-3 mix gives two
                    // tier-3 cards each time.
                    grant(s, got, Math.min(3, tier + 1));
                    if (tier == 3) grant(s, got, 3);
                }
                break;
            default:
                if (!opened) throw new JSONException("카드 창을 다시 열어 주세요.");
                throw new JSONException("알 수 없는 요청입니다.");
        }
        save(s, spent);
        return new JSONObject().put("s", snapshot(s)).put("got", got).toString();
    }

    /**
     * The drop chance is 5% scaled by slot 55, and slot 57 is the percent chance of a second card.
     * The method returns the tier (index/10) of each card granted, or an empty array when nothing
     * drops.
     */
    static synchronized int[] kill() throws Exception {
        JSONObject s = state();
        double[] v = buffs(s);
        JSONArray got = new JSONArray();
        if (random.nextDouble() * 100 >= 5 * (1 + v[55] / 100)) return new int[0];
        grant(s, got, rollTier());
        if (random.nextDouble() * 100 < v[57]) grant(s, got, rollTier());
        save(s, 0);
        int[] out = new int[got.length()];
        for (int i = 0; i < out.length; i++) out[i] = got.getJSONObject(i).getInt("i") / 10;
        return out;
    }

    /**
     * Returns -1 for an unknown id, which checkPurchase rejects.
     */
    static int sku(String id) { return Arrays.asList(SKU).indexOf(id); }
    /**
     * Type 2 needs step 2, type 3 step 4 and type 4 step 6.
     */
    static int requiredStep(int type) { return type * 2 - 2; }

    /**
     * Only one purchase may be pending; the record keeps a random order id and the current day and
     * week for paid to use later.
     */
    static synchronized void checkPurchase(int type) throws JSONException {
        JSONObject s = state();
        if (type < 0 || type >= SKU.length || !opened) throw new JSONException("상품을 확인해 주세요.");
        if (type < 2 && obj(s, "counts").optInt(type + "") >= 10) throw new JSONException("오늘 구매 한도에 도달했습니다.");
        if (type >= 2 && s.optInt("step") != requiredStep(type)) throw new JSONException("퍼레이드 단계를 확인해 주세요.");
        if (prefs.contains("zh.cards.pending")) throw new JSONException("이전 구매를 확인 중입니다.");
        String pending = new JSONObject().put("order", UUID.randomUUID().toString()).put("sku", type)
                .put("day", s.getString("day")).put("week", s.getString("week")).toString();
        if (!prefs.edit().putString("zh.cards.pending", pending).commit())
            throw new JSONException("구매를 준비할 수 없습니다.");
    }
    /**
     * Compares the whole stored pending value with the argument.
     */
    static synchronized void clearIfUnchanged(String order) {
        if (order.equals(prefs.getString("zh.cards.pending", null))) cancelPurchase();
    }
    static synchronized void cancelPurchase() { prefs.edit().remove("zh.cards.pending").commit(); }

    /**
     * A stored receipt makes a repeated order grant nothing.
     */
    static synchronized JSONArray paid(int type, String order, long now) throws JSONException {
        JSONObject s = state();
        String receipt = "zh.cards.receipt." + order;
        JSONArray out = new JSONArray();
        if (prefs.contains(receipt)) return out;
        JSONObject p = new JSONObject(prefs.getString("zh.cards.pending", "{}"));
        // When the type matches the pending sku, the purchase counts against the day or week in
        // which it was started; otherwise the period comes from now.
        boolean match = type == p.optInt("sku", -1);
        String day = match ? p.optString("day") : day(now, false);
        String week = match ? p.optString("week") : day(now, true);
        // Type 1 gives 15 cards, every other type 5; type 3 guarantees tier 2 and type 4 tier 3.
        pack(s, out, type == 1 ? 15 : 5, type == 3 ? 2 : type == 4 ? 3 : -1);
        // Cards are granted even when the counted period has passed; only the limit count or step
        // change is skipped then.
        if (type < 2 && s.getString("day").equals(day)) {
            JSONObject counts = obj(s, "counts");
            counts.put(type + "", counts.optInt(type + "") + 1);
        } else if (type >= 2 && s.getString("week").equals(week) && s.optInt("step") == requiredStep(type))
            s.put("step", requiredStep(type) + 1);
        SharedPreferences.Editor e = prefs.edit().putString(KEY, s.toString()).putBoolean(receipt, true);
        if (match) e.remove("zh.cards.pending");
        if (!e.commit()) throw new JSONException("구매 기록 저장 실패");
        return out;
    }

    /**
     * Only step 1 of the given week pays out two cards; otherwise nothing is saved and the list is
     * empty.
     */
    static synchronized JSONArray ad(String week) throws JSONException {
        JSONObject s = state(); JSONArray got = new JSONArray();
        if (s.getString("week").equals(week) && s.optInt("step") == 1) {
            pack(s, got, 2, -1); s.put("step", 2); save(s, 0);
        }
        return got;
    }
}
