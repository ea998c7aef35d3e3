/*
 * Keeps a persistent record of which ad creatives were shown recently and tells callers when a
 * newly loaded ad repeats one shown less than two hours ago. Each ad object is reduced by
 * reflection to a creative key chosen per platform, then to a 16-character SHA-1 fingerprint
 * stored under an fp_ key with its show time in SharedPreferences. recordImpression writes that
 * time and prunes stale entries. shouldSkipImpression reads it and spends from an in-memory budget
 * of three skips that only resetSkipCount restores. Ads whose key cannot be extracted are never
 * recorded and never skipped.
 */
package com.ralretec.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import logging.AppLogger;

/**
 * 全局广告素材去重器。
 * <p>
 * 从各渠道广告实例中反射提取素材标识（creativeId / videoUrl / mediaExtra 等），
 * 与渠道名拼接后取 SHA-1 摘要前 16 位作为指纹（仅存摘要）。
 * <p>
 * 执行逻辑：
 *   - 每次成功展示渠道素材时，记录 fingerprint → 当前时间到 SharedPreferences；
 *     超过 4 小时的记录与非法记录会被清理，超出 400 条时淘汰最旧一条
 *   - 加载新素材时若命中同 fingerprint 且距上次展示 < 2h，跳过展示（让出机会给其它渠道）
 *   - 单轮预算 3 次，超过则放行展示，不再跳过本素材（fail-open 防无填充）
 *   - 无法提取素材标识时 fail-open 放行
 */
public class MaterialDeduplicator {

    private static final String TAG = "MaterialDedup";

    /** 展示记录保留时长：4 小时 */
    private static final long TTL_MS = 4L * 60L * 60L * 1000L;
    
    /** 同素材重复展示间隔阈值：2小时 */
    private static final long IMPRESSION_INTERVAL_MS = 2L * 60L * 60L * 1000L;
    
    /** 单轮预算 */
    private static final int SKIP_BUDGET_PER_ROUND = 3;

    /** 展示记录键前缀。 */
    private static final String FP_PREFIX = "fp_";

    /** 展示记录最多保留条数（超出按最旧兜底淘汰，防无限增长）。 */
    private static final int MAX_RECORDS = 400;
    
    /** 本轮已跳过展示的次数（每轮重置） */
    public int skipCount = 0;

    /**
     * Shared through getInstance; volatile so the double-checked lock there sees a fully built
     * object.
     */
    public static volatile MaterialDeduplicator instance;

    public final SharedPreferences prefs;

    /**
     * Uses the application context so the stored preferences do not tie the singleton to the
     * caller's Activity.
     */
    public MaterialDeduplicator(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences("material_dedup_store", Context.MODE_PRIVATE);
    }

    /**
     * Only the context from the first call is used; once the instance exists, later contexts are
     * ignored.
     */
    public static MaterialDeduplicator getInstance(Context context) {
        if (instance == null) {
            synchronized (MaterialDeduplicator.class) {
                if (instance == null) {
                    instance = new MaterialDeduplicator(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 重置 skipCount，让跳过预算在新一轮恢复。
     */
    public synchronized void resetSkipCount() {
        // skipCount lives only in memory, so a new process also starts with the full budget of
        // three.
        skipCount = 0;
    }

    /**
     * 记录已展示的素材。
     */
    public synchronized void recordImpression(Context context, AdManager.AdPlatform platform, Object ad) {
        String fp = fingerprint(platform, ad);
        if (fp == null) {
            AppLogger.d(TAG, "素材标识不可获取，不记录展示: platform=" + platformName(platform)
                    + " adClass=" + (ad == null ? "null" : ad.getClass().getName()));
            return;
        }
        long now = System.currentTimeMillis();
        // The key is the fp_ prefix plus the fingerprint, so showing the same creative again
        // overwrites its time instead of adding an entry.
        prefs.edit().putLong(FP_PREFIX + fp, now).apply();
        AppLogger.d(TAG, "记录已展示素材: platform=" + platformName(platform) + " fp=" + fp);
        // Pruning runs after every recorded show and scans the whole preferences file, not only
        // fp_ keys.
        pruneOldRecords(now);
    }

    /**
     * Removes every entry whose value is not a Long, every entry more than four hours older than
     * now and, when more than 400 survive, the single oldest survivor. Example: 401 fresh entries
     * with none expired give remain 401, which is above 400, so the oldest goes and 400 stay.
     * Changes are applied only when something was removed, and any failure is logged and ignored.
     */
    public final void pruneOldRecords(long now) {
        try {
            Map<String, ?> all = prefs.getAll();
            if (all == null || all.isEmpty()) return;
            SharedPreferences.Editor ed = prefs.edit();
            int removed = 0;
            long oldestRemainTs = Long.MAX_VALUE;
            String oldestRemainKey = null;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                // 必须是 Long 的整型，否则视为废弃数据删除
                if (!(v instanceof Long)) {
                    // Values written by putLong are timestamps, so anything else found in the file
                    // is deleted.
                    ed.remove(e.getKey());
                    removed++;
                    continue;
                }
                long t = (Long) v;
                // The test is strictly greater than, so an entry exactly 14,400,000 ms old is
                // kept.
                if (now - t > TTL_MS) {
                    ed.remove(e.getKey());
                    removed++;
                } else if (t < oldestRemainTs) {
                    oldestRemainTs = t;
                    oldestRemainKey = e.getKey();
                }
            }
            int remain = all.size() - removed;
            // 条数兜底：淘汰最旧一条
            if (remain > MAX_RECORDS && oldestRemainKey != null) {
                ed.remove(oldestRemainKey);
                removed++;
            }
            if (removed > 0) {
                ed.apply();
                // The remaining count is worked out from the snapshot taken by getAll.
                AppLogger.d(TAG, "去重记录清理 " + removed + " 条，剩余约 " + (all.size() - removed) + " 条");
            }
        } catch (Throwable t) {
            Log.w(TAG, "去重记录清理异常（忽略）: " + t);
        }
    }
    
    /**
     * 防误杀判定：是否应跳过本次展示（fail-open）
     * 
     * @param context Context
     * @param platform 渠道平台
     * @param ad 广告实例
     * @return true=跳过展示（命中 2 小时内同素材），false=正常展示
     */
    public synchronized boolean shouldSkipImpression(Context context, AdManager.AdPlatform platform, Object ad) {
        String fp = fingerprint(platform, ad);
        if (fp == null) {
            // fail-open：无法识别素材标识 → 正常放行
            AppLogger.d(TAG, "素材标识不可获取，fail-open 放行: platform=" + platformName(platform)
                    + " adClass=" + (ad == null ? "null" : ad.getClass().getName()));
            return false;
        }
        
        long now = System.currentTimeMillis();
        String key = FP_PREFIX + fp;
        // A missing key reads as 0, which the next check treats as never shown.
        long lastDisplayTime = prefs.getLong(key, 0L);
        
        // 无展示记录 → 正常展示
        if (lastDisplayTime <= 0) {
            return false;
        }
        
        // Example: a show 30 minutes ago gives 1,800,000 ms, below the 7,200,000 ms interval, so
        // the budget decides; a show 3 hours ago is past the interval and is allowed even though
        // its record is still inside the four-hour TTL.
        long timeSinceLastShow = now - lastDisplayTime;
        
        // 距上次展示不足 2 小时，检查预算
        if (timeSinceLastShow < IMPRESSION_INTERVAL_MS) {
            // 检查预算
            if (skipCount >= SKIP_BUDGET_PER_ROUND) {
                // 预算用尽，正常展示（fail-open防无填充）
                Log.w(TAG, "命中 24h 同素材，但本轮跳过预算(" + SKIP_BUDGET_PER_ROUND + ")已用尽，放行展示 fp=" + fp);
                // With skipCount already at 3 the repeat is shown and skipCount stays unchanged.
                return false;
            }
            // 跳过展示，预算+1
            skipCount++;
            Log.w(TAG, "命中 24h 同素材去重，跳过本次展示: platform=" + platformName(platform)
                    + " fp=" + fp + " 距上次展示=" + (timeSinceLastShow / 1000) + "s 本轮已跳过=" + skipCount + "/" + SKIP_BUDGET_PER_ROUND);
            // Example: skipCount 1 becomes 2 and true is returned; the third skip in a round uses
            // up the budget.
            return true;
        }
        
        // 距上次展示 >= 2h → 同素材允许再露出
        return false;
    }

    public static String fingerprint(AdManager.AdPlatform platform, Object ad) {
        String key = extractCreativeKey(platform, ad);
        // A null or blank key gives no fingerprint, which callers treat as unknown and let
        // through.
        if (key == null || key.trim().isEmpty()) return null;
        // The platform name is joined to the key so equal ids on different platforms give
        // different fingerprints, such as PANGLE|creative:123 hashed and cut to its first 16 hex
        // characters.
        return sha1Hex(platformName(platform) + "|" + key.trim()).substring(0, 16);
    }

    // 快手素材标识未命中时的诊断日志每个进程只打印一次
    public static volatile boolean diagnosed = false;

    /**
     * 按渠道反射提取素材级标识：
     * - 穿山甲：mediaExtraInfo 中的 creative_id / material_id
     * - 快手：素材信息的 creativeId / videoUrl，其次 mediaExtraInfo，再探测常见 getter
     * - Taku：extraInfo，其次 getSDMAd 嵌套广告的 extraInfo
     * - 百度：getCreativeId / getMaterialId / getAdDataForKey
     * - 取不到 → 返回 null（fail-open 放行）
     */
    public static String extractCreativeKey(AdManager.AdPlatform platform, Object ad) {
        // A null ad or platform, or any platform without a case below, yields null.
        if (ad == null || platform == null) return null;
        switch (platform) {
            case KUAISHOU: {
                // 优先取 getKSAdInfoDatas 首个元素的 creativeId，其次其 videoUrl
                Object infoDatas = invokeGetter(ad, "getKSAdInfoDatas");
                Object firstInfo = firstElement(infoDatas);
                if (firstInfo != null) {
                    String creativeId = toTrimmedString(invokeGetter(firstInfo, "getCreativeId"));
                    // A creativeId of 0 counts as absent; the cid:, video:, extra: and probe:
                    // prefixes keep values from different sources from matching each other.
                    if (!creativeId.isEmpty() && !"0".equals(creativeId)) return "cid:" + creativeId;
                    String videoUrl = toTrimmedString(invokeGetter(firstInfo, "getVideoUrl"));
                    if (!videoUrl.isEmpty()) return "video:" + videoUrl;
                }
                // 其次 mediaExtraInfo 中的素材 / 广告 id
                Map mediaExtra = asMap(invokeGetter(ad, "getMediaExtraInfo"));
                String extraId = findFirstValue(mediaExtra, "creative_id", "creativeId", "material_id", "materialId", "adid", "adId");
                if (extraId != null) return "extra:" + extraId;
                // 再逐个探测常见的素材级 getter
                String[] getters = {"getCreativeId", "getAdId", "getMaterialId", "getAdMaterialId"};
                for (String g : getters) {
                    String s = toTrimmedString(invokeGetter(ad, g));
                    // The getter name is part of the key, so the same value from two getters
                    // counts as two creatives.
                    if (!s.isEmpty() && !"0".equals(s)) return "probe:" + g + ":" + s;
                }
                // 全部未命中：打印一次诊断，列出可用的无参 getter
                if (!diagnosed) {
                    diagnosed = true;
                    StringBuilder keys = new StringBuilder();
                    try {
                        for (java.lang.reflect.Method m : ad.getClass().getMethods()) {
                            if (m.getDeclaringClass() != Object.class && m.getParameterTypes().length == 0
                                    && m.getName().startsWith("get")) {
                                keys.append(m.getName()).append(' ');
                            }
                        }
                    } catch (Throwable ignore) {}
                    Log.w(TAG, "快手素材标识全路径未命中诊断（仅此一次）: "
                            + "infoDatas=" + (infoDatas == null ? "null" : (infoDatas instanceof java.util.List ? "size=" + ((java.util.List) infoDatas).size() : infoDatas.getClass().getName()))
                            + " mediaExtra=" + (mediaExtra == null ? "null" : mediaExtra.keySet())
                            + " 可用无参getter=[" + keys.toString().trim() + "]"
                            + " → 结论：本渠道素材级标识不可得，保持 fail-open 放行");
                }
                break;
            }
            case PANGLE: {
                // 从 mediaExtraInfo 取 creative_id / material_id
                Object mediaExtra = invokeGetter(ad, "getMediaExtraInfo");
                Map extra = asMap(mediaExtra);
                String creativeId = findFirstValue(extra, "creative_id", "creativeId", "material_id", "materialId");
                if (creativeId != null) return "creative:" + creativeId;
                break;
            }
            case TAKU: {
                Object extra = invokeGetter(ad, "getExtraInfo");
                Map extraMap = asMap(extra);
                String creativeId = findFirstValue(extraMap, "creative_id", "creativeId", "material_id", "materialId");
                if (creativeId != null) return "creative:" + creativeId;

                // 回退：从 getSDMAd 返回的嵌套广告取 extraInfo
                Object sdmAd = invokeGetter(ad, "getSDMAd");
                // Skipped when getSDMAd returns the same object, which would only repeat the
                // extraInfo lookup above.
                if (sdmAd != null && sdmAd != ad) {
                    Object sdmExtra = invokeGetter(sdmAd, "getExtraInfo");
                    Map sdmMap = asMap(sdmExtra);
                    String sdmCreativeId = findFirstValue(sdmMap, "creative_id", "creativeId", "material_id", "materialId");
                    if (sdmCreativeId != null) return "creative:" + sdmCreativeId;
                }
                break;
            }
            case BAIDU: {
                // 反射读取 getCreativeId / getMaterialId，再按键名查 getAdDataForKey
                String creativeId = toTrimmedString(invokeGetter(ad, "getCreativeId"));
                if (!creativeId.isEmpty()) return "creative:" + creativeId;
                String matId = toTrimmedString(invokeGetter(ad, "getMaterialId"));
                if (!matId.isEmpty()) return "creative:" + matId;

                // The one-argument call picks a getAdDataForKey overload taking one parameter;
                // keys are tried in the order creativeid, creative_id, materialid, material_id,
                // and a result that is empty, not text or a number, or the literal word null moves
                // on to the next key.
                Object jsonObj = invokeGetter(ad, "getAdDataForKey", "creativeid");
                String creativeid = toTrimmedString(jsonObj);
                if (!creativeid.isEmpty() && !"null".equalsIgnoreCase(creativeid)) {
                    return "creative:" + creativeid;
                }
                jsonObj = invokeGetter(ad, "getAdDataForKey", "creative_id");
                creativeid = toTrimmedString(jsonObj);
                if (!creativeid.isEmpty() && !"null".equalsIgnoreCase(creativeid)) {
                    return "creative:" + creativeid;
                }
                jsonObj = invokeGetter(ad, "getAdDataForKey", "materialid");
                creativeid = toTrimmedString(jsonObj);
                if (!creativeid.isEmpty() && !"null".equalsIgnoreCase(creativeid)) {
                    return "creative:" + creativeid;
                }
                jsonObj = invokeGetter(ad, "getAdDataForKey", "material_id");
                creativeid = toTrimmedString(jsonObj);
                if (!creativeid.isEmpty() && !"null".equalsIgnoreCase(creativeid)) {
                    return "creative:" + creativeid;
                }
                break;
            }
        }
        // 取不到素材标识 → null（fail-open）
        return null;
    }

    /**
     * 按键名顺序取首个非空值：先精确匹配，再忽略大小写匹配。
     */
    public static String findFirstValue(Map extra, String... keys) {
        // Two passes: first every key by exact match in the given order, then each key against
        // every entry ignoring case. Example: {Creative_ID=88} with keys creative_id and
        // creativeId misses the first pass and returns 88 on the second. Values that are empty
        // after trimming, or not strings or numbers, are passed over.
        if (extra == null || extra.isEmpty()) return null;
        for (String key : keys) {
            String val = toTrimmedString(extra.get(key));
            if (!val.isEmpty()) return val;
        }
        for (String key : keys) {
            for (Object entry : ((Map<?, ?>) extra).entrySet()) {
                Map.Entry<?, ?> kv = (Map.Entry<?, ?>) entry;
                if (kv.getKey() != null && key.equalsIgnoreCase(String.valueOf(kv.getKey()))) {
                    String val = toTrimmedString(kv.getValue());
                    if (!val.isEmpty()) return val;
                }
            }
        }
        return null;
    }

    /**
     * 安全反射调用方法，避免对具体 SDK 类名强依赖。
     */
    public static Object invokeGetter(Object target, String methodName, Object... args) {
        // Searches public methods, inherited ones included, for the name and argument count; the
        // first that invokes without throwing wins, and a failure moves on to the next overload. A
        // null result means no such method, every call failed, or the method itself returned null.
        if (target == null) return null;
        try {
            for (java.lang.reflect.Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(methodName)) continue;
                if (m.getParameterTypes().length != args.length) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {}
        return null;
    }

    public static Map asMap(Object obj) {
        if (obj instanceof Map) {
            return (Map) obj;
        }
        return null;
    }

    public static String toTrimmedString(Object obj) {
        // Only String, Number and CharSequence become text; anything else, such as a map or list,
        // becomes empty so callers treat it as absent.
        if (obj == null) return "";
        if (obj instanceof String) return ((String) obj).trim();
        if (obj instanceof Number || obj instanceof CharSequence) {
            return String.valueOf(obj).trim();
        }
        return "";
    }

    /**
     * 取 List / 对象数组的首个元素；不是这两种形态或为空 → null。
     */
    public static Object firstElement(Object obj) {
        if (obj == null) return null;
        try {
            // A primitive array fails the Object[] cast; the exception is caught and null is
            // returned.
            if (obj instanceof java.util.List) {
                java.util.List l = (java.util.List) obj;
                return l.isEmpty() ? null : l.get(0);
            } else if (obj.getClass().isArray()) {
                Object[] arr = (Object[]) obj;
                return arr.length > 0 ? arr[0] : null;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * 渠道名，用于日志与指纹计算。
     */
    public static String platformName(AdManager.AdPlatform platform) {
        return platform == null ? "unknown" : platform.name();
    }

    public static String sha1Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Each of the 20 digest bytes becomes two lowercase hex digits, giving 40 characters.
            byte[] result = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(result.length * 2);
            for (byte b : result) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
