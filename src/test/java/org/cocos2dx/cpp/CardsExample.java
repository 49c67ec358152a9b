/* The start command (README): plays the native game and the page, one call a line of -Dcards.calls. */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as a JUnit test; the NativeGame shadow makes each CardWindow.closed call record its
 * argument, which run prints, and CardsTest reuses these helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardsExample.NativeGame.class)
public class CardsExample {
    /** The native game: robolectric.properties instruments CardWindow for this shadow. */
    @Implements(CardWindow.class)
    public static class NativeGame {
        static final List<Integer> closed = new CopyOnWriteArrayList<>();

        @Implementation protected static void closed(int selected) { closed.add(selected); }
    }

    /**
     * Drains the main looper, then queues a marker on the GL thread and waits up to five seconds
     * for it; tasks queued there earlier run first.
     */
    static void settle(AppActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Null when no dialog was shown or the latest one is closed; otherwise it takes the first
     * child of the dialog's content view as the page's WebView.
     */
    static WebView page() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void back() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test public void run() throws Exception {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        CardLedger.prefs.edit().putLong(CardLedger.CUBES, Long.getLong("cards.balance", 0)).commit();
        int toasts = 0, closed = 0;
        // Each line of the cards.calls file is back, or a method name followed by its
        // space-separated arguments.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("cards.calls")))) {
            // WEEK becomes the current week from CardLedger.day, so a line such as ad WEEK stays
            // valid on any date.
            String call = line.replace("WEEK", CardLedger.day(System.currentTimeMillis(), true)), name = call.split(" ")[0];
            WebView page = page();
            Object answer = null;
            if (name.equals("back")) back();
            else {
                Object bridge = page == null ? null : shadowOf(page).getJavascriptInterface("CardGame");
                // Bridge methods are searched first, so a name found on both classes resolves to
                // the bridge's method.
                Method method = Stream.concat(Arrays.stream(CardWindow.Bridge.class.getMethods()), Arrays.stream(CardWindow.class.getMethods()))
                        .filter(m -> m.getName().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException(call));
                // The limit keeps any spaces inside the last argument: for act(op, body), the line
                // act page {page: 1} splits into act, page and {page: 1}.
                String[] words = call.split(" ", method.getParameterCount() + 1);
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Parameters other than String and int go through Boolean.valueOf, which gives
                    // true only for the word true in any case.
                    args[i] = type == String.class ? words[i + 1] : type == int.class ? Integer.valueOf(words[i + 1]) : Boolean.valueOf(words[i + 1]);
                }
                // An instance method with no open page is not invoked, and that notice is printed
                // as its answer; static CardWindow methods get a null target.
                answer = bridge == null && !Modifier.isStatic(method.getModifiers()) ? "no panel is open" : method.invoke(bridge, args);
            }
            settle(activity);
            // Wrapping the answer in an array lets deepToString print array answers, such as the
            // int[] from kill, by their content.
            System.out.println("> " + call + (answer == null ? "" : "\n" + Arrays.deepToString(new Object[]{answer})));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            // Keeps the last page if this call closed it, so a script run while closing still
            // prints.
            page = page() != null ? page() : page;
            if (page != null && shadowOf(page).getLastEvaluatedJavascript() != null) {
                System.out.println("script: " + shadowOf(page).getLastEvaluatedJavascript());
                // Cleared so the same script is not printed again after a later call that runs
                // none.
                ReflectionHelpers.setField(shadowOf(page), "lastEvaluatedJavascript", null);
            }
            for (; closed < NativeGame.closed.size(); closed++) System.out.println("closed(" + NativeGame.closed.get(closed) + ")");
        }
    }
}
