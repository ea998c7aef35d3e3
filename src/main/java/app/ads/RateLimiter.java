/*
 * Per-key daily counters in "ad_limits". Each key stores the local date of its last increment
 * together with a count, and a count recorded on any other date reads as zero.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 按自然日计数（"ad_limits"）：跨天自动归零。
 */
public abstract class RateLimiter {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("ad_limits", Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static synchronized int getDailyCount(Context ctx, String key) {
        SharedPreferences sp = prefs(ctx);
        // Compares with today's date in the default time zone. A key never set, or last set on an
        // earlier day, returns 0.
        if (!today().equals(sp.getString(key + "_date", ""))) return 0;
        return sp.getInt(key + "_count", 0);
    }

    public static synchronized void incrementDailyCount(Context ctx, String key) {
        // Because getDailyCount yields 0 on a new day, the first increment of a day writes count 1
        // along with the new date.
        int next = getDailyCount(ctx, key) + 1;
        prefs(ctx).edit().putString(key + "_date", today()).putInt(key + "_count", next).apply();
    }
}
