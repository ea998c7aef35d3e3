/*
 * Builds ad event keys. build makes a fresh key on every call, while buildEventKey is
 * deterministic, so repeated reports of one watch share a key.
 */
package app.ads;

import java.util.UUID;

/**
 * 广告事件幂等键。
 */
public abstract class AdTrackingKeys {

    /** 唯一事件键：前缀_标签_毫秒时间_随机串。 */
    public static String build(String prefix, String tag) {
        // The first 8 characters of a random UUID keep two calls with the same prefix and tag
        // apart even within the same millisecond.
        return prefix + "_" + tag + "_" + System.currentTimeMillis() + "_"
                + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 由广告类型与观看时间确定的键：同一次观看总得到同一个键（补报队列据此去重）。 */
    public static String buildEventKey(String adType, long watchedAt) {
        return "watch_" + adType + "_" + watchedAt;
    }
}
