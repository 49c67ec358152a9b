/*
 * Stand-in for the rewarded ad service: it plays no content. A shown ad reports its reward, then
 * its end, on the main thread after the call; an activity that is finishing shows none.
 */
package adservice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class RewardedAd {
    public static boolean show(Activity activity, Runnable reward, Runnable end) {
        if (activity.isFinishing()) return false;
        new Handler(Looper.getMainLooper()).post(() -> { reward.run(); end.run(); });
        return true;
    }
}
