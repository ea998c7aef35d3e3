package app.unlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 短剧封面缓存仓库——统一管理「短剧 id → 封面 URL」的内存 + SP 二层缓存。
 *
 * <p>职责：
 * <ul>
 *     <li>{@link #cacheCover(android.content.Context, DJXDrama)}：从 DJXDrama 实体提取封面并缓存。</li>
 *     <li>{@link #getCoverUrl(DJXDrama)}：从 DJXDrama 实体中提取可用封面 URL（优先 coverImage，回退 coverImages2）。</li>
 *     <li>{@link #cacheCover(android.content.Context, long, String)}：在已知 id+url 时直接缓存。</li>
 *     <li>{@link #getCachedCover(android.content.Context, long)}：读取已缓存的封面。</li>
 * </ul>
 *
 * <p>存储策略：内存 {@code ConcurrentHashMap<Long, String>} + SharedPreferences（文件 {@code djx_cover_store}）。
 */
public abstract class DramaCoverStore {

    private static final String FILE = "djx_cover_store";

    /**
     * Shared by all callers. It is filled before the context check, so a null context still caches
     * in memory.
     */
    public static final Map<Long, String> coverCache = new ConcurrentHashMap<>();

    /** 取封面 URL（优先 coverImage，回退 coverImages2 首条）。 */
    public static String getCoverUrl(DJXDrama drama) {
        if (drama == null) return "";
        if (!TextUtils.isEmpty(drama.coverImage)) return drama.coverImage.trim();
        if (drama.coverImages2 != null) {
            for (DJXImage img : drama.coverImages2) {
                if (img != null && !TextUtils.isEmpty(img.url)) return img.url.trim();
            }
        }
        return "";
    }

    /** 直接用 id + url 缓存封面（url 为空或非 http 时忽略）。 */
    public static void cacheCover(Context context, long id, String url) {
        // Ids of zero or below and empty URLs are never stored.
        if (id <= 0 || TextUtils.isEmpty(url)) return;
        String trimmed = url.trim();
        // Anything not starting with "http" is dropped, including other schemes. "https" still
        // passes this test.
        if (!trimmed.startsWith("http")) return;
        coverCache.put(id, trimmed);
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            SharedPreferences sp = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            // The key is "c_" plus the id. getCachedCover reads the same key.
            sp.edit().putString("c_" + id, trimmed).apply();
        } catch (Throwable ignored) {
        }
    }

    /** 从 DJXDrama 实体提取封面 URL 并缓存。 */
    public static void cacheCover(Context context, DJXDrama drama) {
        if (drama == null) return;
        cacheCover(context, drama.id, getCoverUrl(drama));
    }

    /** 读取已缓存的封面 URL；未命中返回空串。 */
    public static String getCachedCover(Context context, long id) {
        if (id <= 0) return "";
        String url = coverCache.get(id);
        // On a memory miss, a hit in SharedPreferences is copied back into memory, so later reads
        // skip disk.
        if (TextUtils.isEmpty(url)) {
            if (context == null) return "";
            try {
                Context app = context.getApplicationContext();
                SharedPreferences sp = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
                url = sp.getString("c_" + id, "");
                if (!TextUtils.isEmpty(url)) coverCache.put(id, url);
            } catch (Throwable ignored) {
            }
        }
        // Never returns null. A miss or a failure both give an empty string.
        return url == null ? "" : url;
    }
}
