/*
 * Keeps a single last-watched position (drama id, episode, title and save time) in a private
 * SharedPreferences file, and each save overwrites it. The save, read and clear helpers swallow
 * any failure and return a default value, so their callers see no exception.
 */
package app.unlock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 续看记录本地存储。
 *
 * 存最后看到的 dramaId + episode + title + timestamp。
 */
public abstract class ResumeStore {

    private static final String PREFS = "djx_resume_store";
    private static final String KEY_DRAMA_ID = "drama_id";
    private static final String KEY_EPISODE = "episode";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TIMESTAMP = "ts";

    /** 记录用户当前看到的短剧集数。 */
    public static void saveResume(Context ctx, long dramaId, int episode, String title) {
        // Ids or episodes of zero or below are ignored and leave the earlier record untouched; a
        // null title is stored as an empty string.
        if (ctx == null || dramaId <= 0 || episode <= 0) return;
        try {
            getPrefs(ctx).edit()
                .putLong(KEY_DRAMA_ID, dramaId)
                .putInt(KEY_EPISODE, episode)
                .putString(KEY_TITLE, title == null ? "" : title)
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply();
        } catch (Throwable ignored) {}
    }

    /** 返回最近一次续看记录的 dramaId；为 0 表示尚未记录。 */
    public static long getDramaId(Context ctx) {
        try { return getPrefs(ctx).getLong(KEY_DRAMA_ID, 0L); }
        catch (Throwable ignored) { return 0L; }
    }

    public static int getEpisode(Context ctx) {
        // Clamped to at least 1, so a missing record reads as episode 1.
        try { return Math.max(1, getPrefs(ctx).getInt(KEY_EPISODE, 0)); }
        catch (Throwable ignored) { return 1; }
    }

    public static String getTitle(Context ctx) {
        try { return getPrefs(ctx).getString(KEY_TITLE, ""); }
        catch (Throwable ignored) { return ""; }
    }

    /** 是否有最近 10 分钟以内的续看记录。 */
    public static boolean hasRecentResume(Context ctx) {
        try {
            SharedPreferences sp = getPrefs(ctx);
            long dramaId = sp.getLong(KEY_DRAMA_ID, 0);
            long ts = sp.getLong(KEY_TIMESTAMP, 0);
            if (dramaId <= 0) return false;
            if (ts <= 0) return false;
            long now = System.currentTimeMillis();
            // The window is 10 × 60 × 1000 = 600000 ms; a save made 9 minutes ago passes, one made
            // 11 minutes ago does not.
            return (now - ts) <= 10 * 60 * 1000L;
        } catch (Throwable ignored) { return false; }
    }

    /** 清除续看记录。 */
    public static void clearResume(Context ctx) {
        // Clears every key in the file, not just the four written here.
        try { getPrefs(ctx).edit().clear().apply(); }
        catch (Throwable ignored) {}
    }

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
