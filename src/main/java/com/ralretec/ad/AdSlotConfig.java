/*
 * Resolves which ad slot id to load for a platform and ad scene by merging three sources:
 * backend-pushed overrides (applyBackendSlots, applyMultiPlatformSlots, applyBackupSlots), the
 * built-in AdConfig constants, and a set of failed platform/scene keys. The per-type getters and
 * xxxSlotFor methods pick a fallback and pass it to resolveSlotOr. resolveSlotOr returns a backup
 * slot when the key is marked failed, otherwise a multi-platform override, otherwise the fallback.
 * switchToBackup marks a key after a load error so the caller can retry once on the backup; a
 * second failure on the same key unmarks it and reports that no option is left. Map keys are the
 * lowercase platform name, a pipe, then the scene, for example "kuaishou|feed_ad".
 */
package com.ralretec.ad;

import com.ralretec.config.AdConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;

/**
 * 广告位配置：多平台广告位映射、后端下发覆盖
 * （多平台配置矩阵 / 后端广告位下发）以及位级失败降级。
 *
 * <p>线程安全：后端下发、失败标记可在任意线程写入、在任意线程读取，
 * 全部走 volatile + 线程安全集合。</p>
 */
public class AdSlotConfig {

    /**
     * 单字母 a-f 规范化为 ad_watch_&lt;字母&gt;，其它一律回到 ad_watch_a。
     */
    public static String normalizeScene(String rawScene) {
        // Trimming and lowercasing happen before the check: " B " gives "ad_watch_b", while "g",
        // "ab", "" or null all give "ad_watch_a".
        if (rawScene != null) {
            String trimmed = rawScene.trim().toLowerCase();
            if (trimmed.length() == 1 && trimmed.charAt(0) >= 'a' && trimmed.charAt(0) <= 'f') {
                return "ad_watch_" + trimmed;
            }
        }
        return "ad_watch_a";
    }

    public static boolean isDirectPangleSplash(String adType, String sdkType, String slotId) {
        // Returns true only when all of these hold: adType is exactly splash_ad, sdkType is pangle
        // in any case, and the trimmed slot equals AdConfig.PANGLE_OFFICIAL_SPLASH_ID. The apply
        // methods use it to reject such entries.
        if (slotId == null || slotId.trim().isEmpty()) return false;
        if (!"splash_ad".equals(adType)) return false;
        if (!"pangle".equals(sdkType == null ? "" : sdkType.toLowerCase())) return false;
        return AdConfig.PANGLE_OFFICIAL_SPLASH_ID.equals(slotId.trim());
    }

    /** 直连广告位，不作为可用广告位返回。 */
    public static boolean isDirectSlotId(String slotId) {
        // This is an exact match with no trimming, so a padded id does not count as direct.
        return "104498594".equals(slotId) || "104504143".equals(slotId);
    }

    public static boolean isRewardScene(String slotKey) {
        // Null or empty keys return false before the scene table is consulted.
        if (slotKey == null || slotKey.isEmpty()) return false;
        return AdConfig.REWARD_SCENE_SLOTS.containsKey(slotKey);
    }

    /** 快手 SDK 错误缺少 msg 时使用稳定错误 key。 */
    public static String ksErrorKey(int code, String msg) {
        // Code 40001 with a null or blank msg gives "ks_sdk_error_40001"; a msg of " timeout "
        // gives "timeout".
        String normalized = msg == null ? "" : msg.trim();
        return normalized.isEmpty() ? "ks_sdk_error_" + code : normalized;
    }

    /** 任务类型 1-7 用 daily_task_&lt;n&gt;，其它按激励场景规范化。 */
    public static String dailyTaskScene(int taskType, String defaultRewardScene) {
        // Task type 3 gives "daily_task_3". Types 0 or 8 fall back to normalizeScene, so a null
        // default gives "ad_watch_a".
        if (taskType >= 1 && taskType <= 7) return "daily_task_" + taskType;
        return normalizeScene(defaultRewardScene);
    }

    /**
     * These five fields are written only by applyBackendSlots; null or empty means the matching
     * getter uses its AdConfig default.
     */
    public volatile String splashSlotId       = null;
    public volatile String interstitialSlotId = null;
    public volatile String feedSlotId         = null;
    public volatile String bannerSlotId       = null;
    public volatile String dramaSlotId        = null;
    /** 后端下发的激励场景 / 短剧广告位映射。 */
    public final Map<String, String> sceneSlots = new ConcurrentHashMap<>();
    /**
     * Only the scene stored here may use rewardSlotOverride; rewardSlotFor sends every other scene
     * to the scene table.
     */
    public volatile String rewardScene        = "ad_watch_a";

    // ── 多平台广告位配置 ────────────────────────────────────────────
    /** 多平台广告位映射（platform|adScene → slotId），后端下发覆盖内置表。 */
    public final Map<String, String> multiProviderSlots = new ConcurrentHashMap<>();

    // ── 备用广告位：platform|adScene → 备用 slotId ────────
    public final Map<String, String> backupSlots = new ConcurrentHashMap<>();
    /**
     * 已切到备用位的 "platform|adScene" 集合（实时降级）。
     * 线程安全 Set，避免并发撕裂。
     */
    public final Set<String> failedKeys = ConcurrentHashMap.newKeySet();
    public volatile String rewardSlotOverride = null;  // null = 用 AdConfig 默认

    // ─── 广告位设置 ──────────────────────────────────────────────────

    public String getRewardSlotId() {
        return rewardSlotOverride != null ? rewardSlotOverride : AdConfig.PANGLE_REWARD_ID;
    }

    /**
     * 获取某个激励场景对应的穿山甲广告位。
     *
     * <p>仅当前激励场景使用后端下发的覆盖位，其它场景走场景表默认位。</p>
     */
    public String rewardSlotFor(String rewardScene) {
        // For example, with rewardScene "ad_watch_a" and override "X", rewardSlotFor("ad_watch_a")
        // gives X, while rewardSlotFor("ad_watch_b") looks up the scene table through
        // defaultSlotFor.
        if (rewardSlotOverride != null && !rewardSlotOverride.isEmpty()
                && rewardScene != null && rewardScene.equals(this.rewardScene)) return rewardSlotOverride;
        return defaultSlotFor(AdManager.AdPlatform.PANGLE, rewardScene);
    }

    public final String backupSlotFor(AdManager.AdPlatform platform, String adScene) {
        // A null platform is treated as Pangle.
        AdManager.AdPlatform actual = platform != null ? platform : AdManager.AdPlatform.PANGLE;
        // Non-Pangle platforms only use the built-in table, which has entries only for Kuaishou
        // scenes and YLH feed.
        if (actual != AdManager.AdPlatform.PANGLE) return builtInBackupSlot(actual, adScene);
        // When bidding reward is configured, Pangle reward scenes get no backup, so switchToBackup
        // returns false for them.
        if (isRewardScene(adScene) && AdConfig.isBiddingRewardConfigured()) {
            return "";
        }
        // Other Pangle scenes look up REWARD_SCENE_BACKUPS; a missing entry becomes an empty
        // string, which callers read as "no backup".
        String fallback = adScene == null ? null : AdConfig.REWARD_SCENE_BACKUPS.get(adScene);
        return fallback != null ? fallback : "";
    }

    public final String defaultSlotFor(AdManager.AdPlatform platform, String adScene) {
        AdManager.AdPlatform actual = platform != null ? platform : AdManager.AdPlatform.PANGLE;
        // kuaishouDefaultSlot returns an empty string for every platform except Kuaishou, so TAKU,
        // YLH and BAIDU get no default here.
        if (actual != AdManager.AdPlatform.PANGLE) return kuaishouDefaultSlot(actual, adScene);
        String slotId = adScene == null ? null : AdConfig.REWARD_SCENE_SLOTS.get(adScene);
        // A Pangle scene missing from the scene table, or mapped to an empty id, falls back to
        // PANGLE_REWARD_ID.
        return slotId != null && !slotId.isEmpty() ? slotId : AdConfig.PANGLE_REWARD_ID;
    }

    public void setRewardSlotOverride(String slotId) {
        // Input is trimmed, and blank input clears the override so getRewardSlotId goes back to
        // the AdConfig default.
        this.rewardSlotOverride = (slotId != null && !slotId.trim().isEmpty()) ? slotId.trim() : null;
        AppLogger.d("AdSlotConfig", "[AdManager] 激励视频代码位 = " + getRewardSlotId()
                + (rewardSlotOverride != null ? "（后端下发）" : "（AdConfig 默认）"));
    }

    /**
     * 后端下发激励场景与对应广告位；广告位为空时清除覆盖。
     */
    public void setRewardScene(String scene, String slotId) {
        // A blank scene keeps the previous scene, but the slot is still overwritten;
        // setRewardScene(null, "") therefore clears the override without changing the scene.
        if (scene != null && !scene.trim().isEmpty()) {
            this.rewardScene = scene.trim();
        }
        this.rewardSlotOverride = (slotId != null && !slotId.trim().isEmpty()) ? slotId.trim() : null;
        AppLogger.d("AdSlotConfig", "激励场景 = " + rewardScene + (rewardSlotOverride != null ? "（后端下发）" : "（场景兜底表）"));
    }

    public String getSplashSlotId() {
        // When splash is not configured this returns an empty string, yet splashSlotFor(PANGLE)
        // can still return a backup or multi-platform override through resolveSlotOr.
        if (!AdConfig.isSplashConfigured()) return "";
        return (splashSlotId != null && !splashSlotId.isEmpty()) ? splashSlotId : AdConfig.PANGLE_SPLASH_ID;
    }

    /** 某平台开屏广告位 ID。 */
    public String splashSlotFor(AdManager.AdPlatform platform) {
        // Switching on a null enum throws NullPointerException, so callers must pass a non-null
        // platform here and in the banner, feed and interstitial variants.
        switch (platform) {
            case TAKU:   return resolveSlotOr(platform, "splash_ad", AdConfig.TAKU_SPLASH_ID);
            case YLH:    return resolveSlotOr(platform, "splash_ad", AdConfig.YLH_SPLASH_ID);
            case KUAISHOU:  return resolveSlotOr(platform, "splash_ad", AdConfig.KS_SPLASH_ID);
            case BAIDU: return resolveSlotOr(platform, "splash_ad", AdConfig.BAIDU_SPLASH_ID);
            case PANGLE: return resolveSlotOr(platform, "splash_ad", getSplashSlotId());
            default:     return "";
        }
    }

    // ── 错误回落 ─────────────────────────────────────────────
    /**
     * 实时错误回落：某平台加载失败后调用，登记
     * 该位已失败，同时尝试切到同平台后端备用位 或 内置备用表。
     *
     * @return true = 发现可用的备用广告位（调用方一次重试）；false = 无更多可切换位。
     */
    public boolean switchToBackup(AdManager.AdPlatform platform, String adScene) {
        if (platform == null || adScene == null) return false;
        // The key is built the same way as in resolveSlotOr, so marking it here redirects the next
        // resolve for this platform and scene.
        String platformKey = platform.name().toLowerCase();
        String failKey = platformKey + "|" + adScene;
        if (failedKeys.contains(failKey)) {
            // 已经走过一次备用仍然失败——不再循环切
            failedKeys.remove(failKey);
            // Clearing the mark means resolveSlotOr returns the primary slot again, and a later
            // failure starts a fresh one-retry cycle.
            return false;
        }
        String backup = findBackupSlot(platformKey, adScene);
        // A backend backup is tried first, then the built-in table.
        if (backup.isEmpty()) backup = backupSlotFor(platform, adScene);
        if (backup.isEmpty()) return false;
        String primary = findMultiSlot(platformKey, adScene);
        // If the backup equals the slot currently in use (the multi-platform override, or the
        // default when there is none), a retry would reload the same slot, so the key is left
        // unmarked and false is returned.
        if (backup.equals(primary.isEmpty() ? defaultSlotFor(platform, adScene) : primary)) return false;
        // Trace for a first failure on "kuaishou|feed_ad" with backup B, which differs from the
        // primary: the key is added and true is returned, and the retry's resolveSlotOr then
        // returns B.
        failedKeys.add(failKey);
        AppLogger.e("AdSlotConfig", AdReporter.platformName(platform) + " " + adScene
                + " 主位不可用，降级同平台备用位 " + backup + " 再试一次");
        return true;
    }

    /**
     * 解析后端下发的备用广告位结构并写入降级表。
     *
     * <pre>
     * {
     *   "interstitial_ad": { "pangle": {"backup_ready": 1, "backup_slot_id": "..."}, ... },
     *   ...
     * }
     * </pre>
     */
    public void applyBackupSlots(JSONObject backup) {
        // Only puts entries and never removes them, so backups from an earlier payload survive if
        // a later payload omits them; a repeated key is overwritten.
        if (backup == null) return;
        int applied = 0;
        Iterator<String> scenes = backup.keys();
        while (scenes.hasNext()) {
            String adScene = scenes.next();
            JSONObject perPlatform = backup.optJSONObject(adScene);
            if (perPlatform == null) continue;
            Iterator<String> platforms = perPlatform.keys();
            while (platforms.hasNext()) {
                String platform = platforms.next();
                JSONObject per = perPlatform.optJSONObject(platform);
                if (per == null) continue;
                // A missing backup_ready counts as 0, so the entry is skipped unless the flag is
                // explicitly 1.
                if (per.optInt("backup_ready", 0) != 1) continue;
                String slotId = per.optString("backup_slot_id", "").trim();
                if (slotId.isEmpty()) continue;
                // For direct Pangle splash ids the entry is skipped, so the scene falls back to
                // backupSlotFor's scene table.
                if (isDirectPangleSplash(adScene, platform, slotId)) {
                    AppLogger.e("AdSlotConfig", "拦截开屏原生直连备用位 " + slotId + "（回落场景离线备用位）");
                    continue;
                }
                // The platform is lowercased so the key matches the platform.name().toLowerCase()
                // lookups in findBackupSlot and resolveSlotOr.
                backupSlots.put(platform.toLowerCase() + "|" + adScene, slotId);
                applied++;
            }
        }
        AppLogger.d("AdSlotConfig", "备用广告位降级表生效 " + applied + " 项（主位失败 → 同平台备用位 → 原顺序降级）");
    }

    /**
     * 解析后端下发的多平台广告位并写入覆盖表。
     *
     * <pre>
     * {
     *   "interstitial_ad": {
     *     "pangle": { "slot_id": "10xxxxxx", "enabled": 1 },
     *     "kuaishou": { "slot_id": "35xxxxxx", "enabled": 1 },
     *     "ylh":    { "slot_id": "70xxxxxx", "enabled": 0 }
     *   },
     *   ...
     * }
     * </pre>
     *
     * 有效条目写入 multiProviderSlots，后续选广告位时优先于 AdConfig 内置表。
     */
    public void applyMultiPlatformSlots(JSONObject ad) {
        // Like applyBackupSlots, this only adds or overwrites entries and never clears older ones.
        if (ad == null) return;
        int applied = 0;
        Iterator<String> scenes = ad.keys();
        while (scenes.hasNext()) {
            String adScene = scenes.next();
            JSONObject perPlatform = ad.optJSONObject(adScene);
            if (perPlatform == null) continue;
            Iterator<String> platforms = perPlatform.keys();
            while (platforms.hasNext()) {
                String platform = platforms.next();
                JSONObject per = perPlatform.optJSONObject(platform);
                if (per == null) continue;
                // Unlike backup_ready, a missing enabled flag counts as on.
                if (per.optInt("enabled", 1) != 1) continue;  // 后台关闭该条广告位
                String slotId = per.optString("slot_id", "").trim();
                if (slotId.isEmpty()) continue;
                if (isDirectPangleSplash(adScene, platform, slotId)) {
                    AppLogger.e("AdSlotConfig", "拦截多平台矩阵开屏原生直连位 " + slotId);
                    continue;
                }
                // For example, "pangle" with interstitial_ad and slot_id "123" stores
                // "pangle|interstitial_ad" → "123", which every later resolve for that pair
                // returns unless the key is marked failed and a backup exists.
                multiProviderSlots.put(platform.toLowerCase() + "|" + adScene, slotId);
                applied++;
            }
        }
        AppLogger.d("AdSlotConfig", "多平台广告位覆盖生效 " + applied + " 项（后端下发优先，AdConfig 兜底）");
    }

    /**
     * 应用后端下发的穿山甲广告位列表。
     *
     * <pre>
     * [{
     *   "slot_key": "splash_ad",
     *   "slot_id": "...",
     *   "enabled": 1,
     *   "passthrough": 0
     * }, ...]
     * </pre>
     *
     * <p>停用、透传或空位的条目跳过；未知的非激励场景 key 忽略。</p>
     */
    public void applyBackendSlots(JSONArray ads) {
        if (ads == null) return;
        String slotKey, slotId;
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad == null) continue;
            slotKey = ad.optString("slot_key", "");
            slotId = ad.optString("slot_id", "").trim();
            // Entries are skipped when disabled, when passthrough is on, or when the id is blank;
            // slot_key is not trimmed, so a padded key matches no case.
            if (ad.optInt("enabled", 1) != 1 || ad.optInt("passthrough", 0) == 1 || slotId.isEmpty()) continue;
            // Always passes pangle as the SDK, so in practice only splash_ad entries are rejected
            // here.
            if (isDirectPangleSplash(slotKey, "pangle", slotId)) {
                // 开屏固定走聚合位 104500194，不直连原生开屏位。
                AppLogger.e("AdSlotConfig", "拦截开屏原生直连位 " + slotId + "（聚合模式禁用，回落聚合位 104500194）");
                continue;
            }

            // optString with a default never returns null, so the switch on slotKey cannot throw
            // on a missing key.
            switch (slotKey) {
                case "splash_ad":       splashSlotId       = slotId; break;
                case "interstitial_ad":  interstitialSlotId = slotId; break;
                case "feed_ad":         feedSlotId         = slotId; break;
                case "banner_ad":       bannerSlotId       = slotId; break;
                case "drama_unlock":
                    // drama_unlock goes into both the field, read by dramaSlotFor, and sceneSlots,
                    // read by hasSlotFor.
                    dramaSlotId = slotId;
                    sceneSlots.put(slotKey, slotId);
                    break;
                default:
                    // Of the keys not listed above, only reward-scene keys are stored; everything
                    // else is skipped by the continue.
                    if (isRewardScene(slotKey)) {
                        sceneSlots.put(slotKey, slotId);
                    } else {
                        // This continue moves to the next array element and skips the log line
                        // below.
                        continue;
                    }
                    break;
            }
            {
                AppLogger.d("AdSlotConfig", "后端下发广告位 " + slotKey + " = " + slotId);
            }
        }
    }

    /**
     * 某平台某场景的备用广告位：后端下发优先，其次内置备用表；无则返回空串。
     */
    public String resolveBackupSlot(AdManager.AdPlatform platform, String adScene) {
        // Null or empty inputs give an empty string; otherwise the backend backup comes first,
        // then backupSlotFor.
        if (platform == null || adScene == null || adScene.isEmpty()) return "";
        String backup = findBackupSlot(platform.name().toLowerCase(), adScene);
        if (backup == null || backup.isEmpty()) backup = backupSlotFor(platform, adScene);
        return backup != null ? backup : "";
    }

    public String getBannerSlotId() {
        // Gives an empty string when banner is not configured; bannerSlotFor(PANGLE) then uses
        // that as its fallback.
        if (!AdConfig.isBannerConfigured()) return "";
        return (bannerSlotId != null && !bannerSlotId.isEmpty()) ? bannerSlotId : AdConfig.PANGLE_BANNER_ID;
    }

    /** 某平台 Banner 横幅广告位 ID。 */
    public String bannerSlotFor(AdManager.AdPlatform platform) {
        switch (platform) {
            case TAKU:   return resolveSlotOr(platform, "banner_ad", AdConfig.TAKU_BANNER_ID);
            case YLH:    return resolveSlotOr(platform, "banner_ad", AdConfig.YLH_BANNER_ID);
            case KUAISHOU:  return resolveSlotOr(platform, "banner_ad", AdConfig.KS_BANNER_ID);
            case BAIDU: return resolveSlotOr(platform, "banner_ad", AdConfig.BAIDU_BANNER_ID);
            case PANGLE: return resolveSlotOr(platform, "banner_ad", getBannerSlotId());
            default:     return "";
        }
    }

    public String dramaSlotFor() {
        // Uses the backend drama slot, or else the scene table entry for drama_unlock, or else
        // PANGLE_REWARD_ID. resolveSlotOr can still replace it with a backup or a Pangle
        // multi-platform override.
        String slot = (dramaSlotId != null && !dramaSlotId.isEmpty()) ? dramaSlotId : defaultSlotFor(AdManager.AdPlatform.PANGLE, "drama_unlock");
        return resolveSlotOr(AdManager.AdPlatform.PANGLE, "drama_unlock", slot);
    }

    public String getFeedSlotId() {
        // Gives an empty string when feed is not configured; a multi-platform override can still
        // supply a Pangle feed slot through feedSlotFor.
        if (!AdConfig.isFeedConfigured()) return "";
        return (feedSlotId != null && !feedSlotId.isEmpty()) ? feedSlotId : AdConfig.PANGLE_FEED_ID;
    }

    /** 某平台信息流广告位 ID。 */
    public String feedSlotFor(AdManager.AdPlatform platform) {
        switch (platform) {
            case TAKU:   return resolveSlotOr(platform, "feed_ad", AdConfig.TAKU_FEED_ID);
            case YLH:    return resolveSlotOr(platform, "feed_ad", AdConfig.YLH_FEED_ID);
            case KUAISHOU:  return resolveSlotOr(platform, "feed_ad", AdConfig.KS_FEED_ID);
            case BAIDU: return resolveSlotOr(platform, "feed_ad", AdConfig.BAIDU_FEED_ID);
            case PANGLE: return resolveSlotOr(platform, "feed_ad", getFeedSlotId());
            default:     return "";
        }
    }

    /**
     * 该场景是否有后端下发的广告位（场景表或穿山甲多平台覆盖）。
     */
    public boolean hasSlotFor(String adScene) {
        if (adScene == null || adScene.isEmpty()) return false;
        // Only backend data counts here; built-in defaults and backups do not make this true.
        String local = sceneSlots.get(adScene);
        if (local != null && !local.isEmpty()) return true;
        String multi = findMultiSlot("pangle", adScene);
        return !multi.isEmpty();
    }

    /**
     * 获取插屏广告位 ID。
     * <p>未配置时返回空串。
     */
    public String getInterstitialSlotId() {
        if (!AdConfig.isInterstitialConfigured()) return "";
        // A pushed interstitial id is ignored when it is one of the two ids isDirectSlotId
        // matches.
        if (interstitialSlotId != null && !interstitialSlotId.isEmpty() && !isDirectSlotId(interstitialSlotId)) return interstitialSlotId;
        // 空位或直连位回落到聚合插屏位 104838043。
        return AdConfig.PANGLE_INTERSTITIAL_ID;
    }

    public String interstitialSlotFor(AdManager.AdPlatform platform) {
        switch (platform) {
            case TAKU:   return resolveSlotOr(platform, "interstitial_ad", AdConfig.TAKU_INTERSTITIAL_ID);
            case YLH:    return resolveSlotOr(platform, "interstitial_ad", AdConfig.YLH_INTERSTITIAL_ID);
            case KUAISHOU:  return resolveSlotOr(platform, "interstitial_ad", AdConfig.KS_INTERSTITIAL_ID);
            case BAIDU: return resolveSlotOr(platform, "interstitial_ad", AdConfig.BAIDU_INTERSTITIAL_ID);
            case PANGLE: return resolveSlotOr(platform, "interstitial_ad", getInterstitialSlotId());
            default:     return "";
        }
    }

    // ─── 多平台 × 广告位级别解析 ────────────

    /** 查找后端下发的备用广告位，无则返回空串。 */
    public final String findBackupSlot(String platform, String adScene) {
        // Both arguments must be non-empty, and direct slot ids are filtered out, so they are
        // never returned as backups.
        if (platform != null && !platform.isEmpty() && adScene != null && !adScene.isEmpty()) {
            String slot = backupSlots.get(platform + "|" + adScene);
            if (slot != null && !isDirectSlotId(slot)) return slot;
        }
        return "";
    }

    /** 内置备用广告位表（快手各场景、优量汇信息流）——同平台主位失败后切换。 */
    public final String builtInBackupSlot(AdManager.AdPlatform platform, String adScene) {
        if (platform == null || adScene == null || adScene.isEmpty()) return "";
        // Kuaishou has backups for the four fixed scenes only; reward scenes and others get an
        // empty string.
        if (platform == AdManager.AdPlatform.KUAISHOU) {
            switch (adScene) {
                case "splash_ad":       return AdConfig.KS_SPLASH_BACKUP_ID;
                case "interstitial_ad": return AdConfig.KS_INTERSTITIAL_BACKUP_ID;
                case "feed_ad":         return AdConfig.KS_FEED_BACKUP_ID;
                case "banner_ad":       return AdConfig.KS_BANNER_BACKUP_ID;
            }
            return "";
        }
        if (platform == AdManager.AdPlatform.YLH && "feed_ad".equals(adScene)) {
            return AdConfig.YLH_FEED_BACKUP_ID;
        }
        return "";
    }

    /** 快手各场景内置默认广告位；激励场景统一用快手激励位。 */
    public final String kuaishouDefaultSlot(AdManager.AdPlatform platform, String adScene) {
        if (platform == null || adScene == null || adScene.isEmpty()) return "";
        if (platform != AdManager.AdPlatform.KUAISHOU) return "";
        switch (adScene) {
            case "splash_ad":       return AdConfig.KS_SPLASH_ID;
            case "interstitial_ad": return AdConfig.KS_INTERSTITIAL_ID;
            case "feed_ad":         return AdConfig.KS_FEED_ID;
            case "banner_ad":       return AdConfig.KS_BANNER_ID;
        }
        // Every reward scene maps to the single KS_REWARD_ID; unknown scenes give an empty string.
        return isRewardScene(adScene) ? AdConfig.KS_REWARD_ID : "";
    }

    /** 查找多平台广告位表中的 slot，无则返回空串。 */
    public final String findMultiSlot(String platform, String adScene) {
        if (platform != null && !platform.isEmpty() && adScene != null && !adScene.isEmpty()) {
            String slot = multiProviderSlots.get(platform + "|" + adScene);
            // Direct slot ids stored by the apply methods are hidden here, so the caller falls
            // back to its default.
            if (slot != null && !isDirectSlotId(slot)) return slot;
        }
        return "";
    }

    /** 清除全部失败标记，供下一轮重试。 */
    public void clearFailedKeys() {
        // Clearing lets every marked key resolve to its primary slot again, and the next failure
        // on each key gets a new backup retry.
        if (!failedKeys.isEmpty()) failedKeys.clear();
    }

    /**
     * 通用广告位解析：
     *   failedKeys 命中 → 后端 backupSlots / 内置备用表 → 多平台覆盖 multiProviderSlots → 默认 fallback。
     *
     * @param platform    广告平台
     * @param adScene     广告场景（如 splash_ad / interstitial_ad 等）
     * @param fallback    包内兜底广告位
     */
    public String resolveSlotOr(AdManager.AdPlatform platform, String adScene, String fallback) {
        // A null platform gives the prefix "|", and backupSlotFor then treats that platform as
        // Pangle.
        String p = platform == null ? "" : platform.name().toLowerCase();
        String key = p + "|" + adScene;
        // Order: a marked key returns its backup; if no backup is found, resolution falls through
        // to the multi-platform override and then the fallback. Example for pangle interstitial_ad
        // with override M, backup B and the key marked: B. After clearFailedKeys: M. With no M:
        // the fallback.
        if (failedKeys.contains(key)) {
            String backup = findBackupSlot(p, adScene);
            if (backup.isEmpty()) backup = backupSlotFor(platform, adScene);
            if (!backup.isEmpty()) {
                AppLogger.d("AdSlotConfig", key + " 使用备用位 " + backup);
                return backup;
            }
        }
        String multi = findMultiSlot(p, adScene);
        if (!multi.isEmpty()) return multi;
        return fallback;
    }

    /** 当前激励场景（默认 ad_watch_a）。 */
    public String getRewardScene() {
        return rewardScene;
    }

    /**
     * 平台-场景 默认广告位（无后端下发时使用，用于多平台兜底）。
     * <p>穿山甲 → 场景表激励位；多平台覆盖表可按平台覆盖。</p>
     */
    public String platformDefaultSlot(String adScene, AdManager.AdPlatform platform) {
        // A null platform is treated as Pangle.
        if (platform == null) platform = AdManager.AdPlatform.PANGLE;
        // 各平台激励的兜底硬编码广告位，多平台覆盖表优先。
        String defaultSlot;
        switch (platform) {
            // Non-Pangle platforms use one fixed reward constant whatever the scene, while Pangle
            // looks up the scene table.
            case TAKU:     defaultSlot = AdConfig.TAKU_REWARD_ID; break;  // taku 激励广告位
            case YLH:      defaultSlot = AdConfig.YLH_REWARD_ID; break;// ylh 激励广告位
            case KUAISHOU:    defaultSlot = AdConfig.KS_REWARD_ID; break;     // 快手 激励广告位
            case BAIDU:   defaultSlot = AdConfig.BAIDU_REWARD_ID; break;    // 百度 激励广告位
            case PANGLE:
            default:       defaultSlot = defaultSlotFor(AdManager.AdPlatform.PANGLE, adScene);
        }
        // A failed-key backup or a multi-platform override still takes precedence over these
        // defaults.
        return resolveSlotOr(platform, adScene, defaultSlot);
    }
}
