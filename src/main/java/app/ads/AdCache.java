/*
 * Keeps two entries in the "ad_cache" preferences file: a rolling JSON array of the most recent ad
 * impressions, and the slot list last received from the backend. refresh first applies the cached
 * slot list to AdManager synchronously. It then fetches a new list on a worker thread, applies it,
 * and stores it for the next start.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralretec.ad.AdManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiClient;
import logging.AppLogger;

/**
 * 广告本地缓存（"ad_cache"）：最近的展示记录，以及后端下发的广告位配置。
 */
public abstract class AdCache {
    private static final String TAG = "AdCache";
    private static final int MAX_IMPRESSIONS = 50;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("ad_cache", Context.MODE_PRIVATE);
    }

    /** 记录一次展示（保留最近 50 条）。 */
    public static synchronized void recordImpression(Context ctx, String platform, String placement, String adScene,
                                                     String slotId, int ecpmCents, String trackingKey, long ts) {
        // The whole method is synchronized, so two concurrent callers cannot read the same array
        // and lose one of their entries.
        if (ctx == null) return;
        try {
            SharedPreferences sp = prefs(ctx);
            JSONArray list = new JSONArray(sp.getString("impressions", "[]"));
            JSONObject item = new JSONObject()
                    .put("platform", platform).put("placement", placement).put("ad_scene", adScene)
                    .put("slot_id", slotId).put("ecpm_cents", ecpmCents)
                    .put("tracking_key", trackingKey).put("ts", ts);
            JSONArray next = new JSONArray();
            // Copies only the newest 49 old entries, so the array holds at most 50 after the new
            // one is appended. With 60 stored, i starts at 60 - 50 + 1 = 11 and copies indices 11
            // to 59.
            for (int i = Math.max(0, list.length() - MAX_IMPRESSIONS + 1); i < list.length(); i++) {
                next.put(list.get(i));
            }
            next.put(item);
            sp.edit().putString("impressions", next.toString()).apply();
        } catch (Exception e) {
            AppLogger.d(TAG, "展示记录失败: " + e.getMessage());
        }
    }

    /**
     * 后台拉取后端广告位配置，写入 AdManager 的广告位表并缓存；先应用上次缓存的配置。
     * 完成后在后台线程执行 onDone（可为 null）。
     */
    public static void refresh(Context ctx, Runnable onDone) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        try {
            // Cached slots are applied before the network call, so ad slots are usable at once. A
            // missing or corrupt cache is ignored.
            AdManager.getInstance().slotConfig.applyBackendSlots(new JSONArray(prefs(app).getString("backend_slots", "[]")));
        } catch (Exception ignored) {
        }
        new Thread(() -> {
            JSONObject resp = ApiClient.fetchAdSwitchConfig();
            JSONArray slots = resp.optJSONArray("data");
            // The server's "data" array is applied and cached only when the reply reports success.
            // On any failure, the slots applied from the cache stay in effect.
            if (resp.optBoolean("success", false) && slots != null) {
                AdManager.getInstance().slotConfig.applyBackendSlots(slots);
                prefs(app).edit().putString("backend_slots", slots.toString()).apply();
            }
            // onDone runs on the worker thread whether or not the fetch succeeded, so any UI work
            // inside it has to be posted to the main thread.
            if (onDone != null) onDone.run();
        }, "ad-cache-refresh").start();
    }
}
