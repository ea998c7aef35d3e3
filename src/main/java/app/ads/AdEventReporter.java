/*
 * Counts ad shows per "source/placement/scene" key in the "ad_event_counts" preferences and
 * forwards each show to AdReporter. collect exposes the totals as one JSON object for the
 * heartbeat. Both the increment and the snapshot lock on the class, so a snapshot never sees a
 * half-applied update.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralretec.ad.AdReporter;

import org.json.JSONObject;

import java.util.Map;

/**
 * 广告展示记录：按 来源/位置/场景 累计展示数（"ad_event_counts"），并经 {@link AdReporter} 上报。
 * {@link #collect} 给心跳带上累计数。
 */
public abstract class AdEventReporter {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("ad_event_counts", Context.MODE_PRIVATE);
    }

    public static void reportShow(Context ctx, String source, String placement, String adScene, String slotId) {
        if (ctx == null) return;
        // For example, source "taku", placement "reward" and scene "task" give the key
        // "taku/reward/task".
        String key = source + "/" + placement + "/" + adScene;
        // Read, increment and write happen under the class lock, so two shows at once cannot
        // overwrite each other's count.
        synchronized (AdEventReporter.class) {
            SharedPreferences sp = prefs(ctx);
            sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
        }
        AdReporter.reportShow(ctx, placement, slotId, source);
    }

    /** 各 来源/位置/场景 的累计展示数。 */
    public static JSONObject collect(Context ctx) {
        JSONObject out = new JSONObject();
        synchronized (AdEventReporter.class) {
            // Copies every entry in the file. Since reportShow stores only ints here, each key
            // maps to its running total.
            for (Map.Entry<String, ?> e : prefs(ctx).getAll().entrySet()) {
                try {
                    out.put(e.getKey(), e.getValue());
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }
}
