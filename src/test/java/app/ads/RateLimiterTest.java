/*
 * Robolectric test of RateLimiter's per-key daily counters. Two increments read as 2 and an
 * untouched key reads 0. An old stored date makes the count read 0, and the next increment
 * restarts it at 1.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest {

    @Test
    public void dailyCountResetsOnANewDay() {
        Context ctx = RuntimeEnvironment.getApplication();
        RateLimiter.incrementDailyCount(ctx, "interstitial_show");
        RateLimiter.incrementDailyCount(ctx, "interstitial_show");
        assertEquals(2, RateLimiter.getDailyCount(ctx, "interstitial_show"));
        assertEquals(0, RateLimiter.getDailyCount(ctx, "other"));
        // Rewriting the key's stored date in ad_limits fakes a day change without moving the
        // clock. commit makes the change visible before the next read.
        ctx.getSharedPreferences("ad_limits", Context.MODE_PRIVATE).edit()
                .putString("interstitial_show_date", "2000-01-01").commit();
        assertEquals(0, RateLimiter.getDailyCount(ctx, "interstitial_show"));
        RateLimiter.incrementDailyCount(ctx, "interstitial_show");
        assertEquals(1, RateLimiter.getDailyCount(ctx, "interstitial_show"));
    }
}
