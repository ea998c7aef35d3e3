/*
 * Keeps per-placement shown counts as longs in a private SharedPreferences file, keyed cnt_ plus
 * the trimmed type. noteShown increments a count, alignFloor raises one to a floor, and snapshot
 * reads the five known placements back as JSON. Each read-modify-write runs under one shared lock,
 * so concurrent increments in this process are not lost.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * 广告【按位置(adType)】的累计展现数存储（SharedPreferences 中 key 为 cnt_<位置>）。
 *
 * 线程安全：所有读写经 synchronized。全方法吞异常，绝不影响广告/业务流程。
 */
public abstract class AdTypeCountStore {
    public static final Object lock = new Object();
    /**
     * Only these five appear in snapshot; noteShown and alignFloor accept any non-blank type,
     * whose counts are stored but not reported here.
     */
    public static final String[] adTypes = {"reward_video", "feed", "splash", "interstitial", "banner"};

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("ad_type_counts_v1", Context.MODE_PRIVATE);
    }

    /**
     * 按位置返回当前累计展现数 JSON（key 为 adType 原名，reward_video/feed/splash/interstitial/banner）。
     */
    public static JSONObject snapshot(Context ctx) {
        JSONObject obj = new JSONObject();
        try {
            synchronized (lock) {
                SharedPreferences sp = prefs(ctx);
                for (String t : adTypes) {
                    // Missing keys read as 0; if prefs throws, the caller gets whatever was put so
                    // far.
                    obj.put(t, sp.getLong("cnt_" + t, 0));
                }
            }
        } catch (Throwable e) {
            Log.w("AdTypeCountStore", "snapshot 异常: " + e.getMessage());
        }
        return obj;
    }

    /** 按位置 累计展现+1。 */
    public static void noteShown(Context ctx, String adType) {
        try {
            if (adType == null || adType.trim().isEmpty()) return;
            String key = "cnt_" + adType.trim();
            synchronized (lock) {
                SharedPreferences sp = prefs(ctx);
                long cur = sp.getLong(key, 0);
                // apply() updates the in-memory preferences at once, so the next read under the
                // lock sees the new value before the disk write finishes; e.g. 3 becomes 4.
                sp.edit().putLong(key, cur + 1).apply();
            }
        } catch (Throwable e) {
            Log.w("AdTypeCountStore", "noteShown 异常: " + e.getMessage());
        }
    }

    /**
     * 设展现计数下限（只升不降）：本地值小于 floor 时写为 floor。
     */
    public static void alignFloor(Context ctx, String adType, long floor) {
        try {
            if (adType == null || adType.trim().isEmpty() || floor <= 0) return;
            String key = "cnt_" + adType.trim();
            synchronized (lock) {
                SharedPreferences sp = prefs(ctx);
                long cur = sp.getLong(key, 0);
                // Example: stored 5 with floor 8 becomes 8, stored 10 stays 10; a floor of 0 or
                // below already returned above.
                if (cur < floor) {
                    sp.edit().putLong(key, floor).apply();
                }
            }
        } catch (Throwable e) {
            Log.w("AdTypeCountStore", "alignFloor 异常: " + e.getMessage());
        }
    }

}
