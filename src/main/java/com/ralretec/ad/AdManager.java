/*
 * Singleton that tracks which ad SDKs are ready, resolves slot ids per platform and scene through
 * AdSlotConfig, and runs the load-and-show chains for rewarded video, interstitial, banner and
 * feed ads. Each chain asks ChannelRouter for a first platform, builds that platform's loader and
 * funnels its callbacks into per-attempt handlers that re-post to the main thread. On a load
 * failure a handler records it and, for rewarded video, first retries the same platform's backup
 * slot. It then asks the router for the next platform and recurses, so a load error reaches the
 * caller only when no platform is left.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ralretec.config.AdConfig;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ads.AdCache;
import app.ads.EcpmProbe;
import app.init.AdSdkInitializer;
import logging.AppLogger;

/**
 * 广告总管（单例）：各家 SDK 就绪状态、广告位配置（{@link AdSlotConfig}）、
 * 多 ADN 路由（{@link ChannelRouter}）与激励视频 / 插屏 / 横幅 / 信息流的加载展示链。
 *
 * <p>链路顺序 PANGLE → TAKU → YLH → KUAISHOU → BAIDU：某家加载失败时先试同平台备用位，
 * 再由路由给出下一家；全部失败才回调错误。</p>
 */
public class AdManager {
    private static final String TAG = "AdManager";

    /**
     * Ordinal order matters because configuredEcpmCentsFor reads CONFIGURED_ECPM_CENTS by ordinal,
     * so the two must change together. isPlatformReady and every chain switch treat any constant
     * not listed before their default branch as BAIDU.
     */
    public enum AdPlatform { PANGLE, TAKU, YLH, KUAISHOU, BAIDU }

    /** 视图类广告（横幅 / 信息流）回调。 */
    public interface AdViewListener {
        default void onAdLoaded(View view, AdPlatform platform) {}

        default void onError(int code, String msg) {}

        /** 加载器回调名，等同 onAdLoaded。 */
        default void onAdReady(View view, AdPlatform platform) {
            onAdLoaded(view, platform);
        }
    }

    /**
     * Declares nothing of its own; an implementation gets the AdViewListener defaults, including
     * onAdReady forwarding to onAdLoaded.
     */
    public interface AdViewCallback extends AdViewListener {
    }

    /** 插屏 / 开屏生命周期回调；错误依次转交 onAdError、onAdFailed。 */
    public interface AdLifecycleCallback {
        default void onAdShow() {}

        default void onAdDismissed() {}

        /**
         * The interstitial chain calls only onError. An implementation that overrides onError
         * stops delivery to onAdError and onAdFailed, and one that overrides onAdError stops
         * delivery to onAdFailed.
         */
        default void onError(int code, String msg) {
            onAdError(code, msg);
        }

        default void onAdError(int code, String msg) {
            onAdFailed(code, msg);
        }

        default void onAdFailed(int code, String msg) {}
    }

    /**
     * 激励视频回调。奖励走 onRewarded（默认转 onReward），错误走 onAdError（默认转 onLoadError）。
     * 错误码 -2：观看间隔过短，msg 为提示语。
     */
    public interface RewardListener {
        default void onAdShow() {}

        default void onVideoComplete() {}

        /**
         * The reward chain calls onRewarded and onAdError, including the -2 interval error.
         * Overriding either one cuts off its forward to onReward or onLoadError.
         */
        default void onRewarded() {
            onReward();
        }

        default void onReward() {}

        default void onAdClosed() {}

        default void onAdError(int code, String msg) {
            onLoadError(code, msg);
        }

        default void onLoadError(int code, String msg) {}
    }

    /** 激励视频展示后，到下一次请求的最小间隔。 */
    public static final long MIN_REWARD_INTERVAL_MS = 8_000L;
    /** 插屏冷却：90 秒。 */
    public static final long INTERSTITIAL_COOLDOWN_MS = 90_000L;
    /**
     * routingOrder returns this list as it is; it holds the platforms in enum declaration order.
     */
    private static final List<AdPlatform> ROUTING_ORDER = Arrays.asList(
            AdPlatform.PANGLE, AdPlatform.TAKU, AdPlatform.YLH, AdPlatform.KUAISHOU, AdPlatform.BAIDU);
    /** 各平台配置的底价 eCPM（分），SDK 探测不到实际 eCPM 时用于定价。 */
    private static final int[] CONFIGURED_ECPM_CENTS = {2000, 1800, 1500, 1500, 1200};

    /**
     * volatile lets the unlocked first read in getInstance see a fully constructed instance.
     */
    public static volatile AdManager instance;

    public final AdSlotConfig slotConfig = new AdSlotConfig();
    /**
     * Every chain callback is re-posted here, so the done and finished flags of each attempt are
     * read and written only on the main thread and need no lock.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Context appContext;
    /**
     * pangleStarted blocks a second TTAdSdk.init/start while one is pending or has succeeded, and
     * pangleInited turns true only in the success callback. A failure clears both flags, so the
     * next startPangle call starts over.
     */
    private volatile boolean pangleStarted;
    private volatile boolean pangleInited;
    private volatile boolean takuInited;
    private volatile boolean ylhInited;
    private volatile boolean ksInited;
    private volatile boolean baiduInited;
    /**
     * Last reported reason per platform that is not ready; guarded by synchronizing on the map
     * itself.
     */
    private final Map<AdPlatform, String> notReadyReasons = new EnumMap<>(AdPlatform.class);
    /**
     * Today's fill count per platform. It and fillDay are touched only while holding this map's
     * lock, and rollDay empties it when the date changes.
     */
    private final Map<AdPlatform, Integer> dayFills = new EnumMap<>(AdPlatform.class);
    /**
     * Consecutive load failures per platform, guarded by its own lock; noteFill resets a platform
     * to 0.
     */
    private final Map<AdPlatform, Integer> failures = new EnumMap<>(AdPlatform.class);
    /**
     * Latest positive eCPM in cents per platform, recorded by noteRewardEcpm; pricingEcpmCentsFor
     * prefers it over the configured floor.
     */
    private final Map<AdPlatform, Integer> measuredEcpm = new EnumMap<>(AdPlatform.class);
    private String fillDay = "";
    /**
     * Count of KUAISHOU banner errors. runViewAd adds one for each failed KUAISHOU banner attempt
     * and resets it to 0 on a KUAISHOU banner fill; feed attempts leave it unchanged.
     */
    private volatile int ksBannerFailures;

    /**
     * Generation counter for reward chains. Each new request and each abort increments it, and a
     * step delivers callbacks only while its captured seq still equals it, so only the newest
     * chain can reach a listener.
     */
    private volatile int rewardChainSeq;
    /**
     * Starting at minus the interval lets the first request pass: elapsedRealtime is never
     * negative, so waited = now + 8000, which is at least 8000.
     */
    private volatile long lastRewardShownAt = -MIN_REWARD_INTERVAL_MS;
    /**
     * Handed to each reward loader's type, scene, key or tag setter when an attempt starts;
     * setRewardAdType replaces it only with a non-blank trimmed value.
     */
    private volatile String rewardAdType = "A";
    private volatile int lastRewardEcpmCents;
    private volatile String lastRewardPlatform = "";
    private volatile boolean lastRewardSdkVerified;
    /**
     * Works like lastRewardShownAt: the starting value keeps isInterstitialCoolingDown false until
     * the first interstitial shows.
     */
    private volatile long lastInterstitialAt = -INTERSTITIAL_COOLDOWN_MS;
    private volatile boolean splashSceneActive = true;

    /**
     * Double-checked locking takes the lock only while instance is still null, and the inner check
     * stops two racing threads from each building an instance.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) instance = new AdManager();
            }
        }
        return instance;
    }

    // ==================== 初始化与就绪 ====================

    /** 冷启动最早期（已同意隐私时）初始化穿山甲。 */
    public void initPangleEarly(Context base) {
        // Only starts PANGLE. Unlike init, it neither stores appContext nor refreshes AdCache, and
        // it passes the given context on unchanged.
        startPangle(base);
    }

    public void init(Context context) {
        // Keeps the application context rather than the passed one, so the singleton does not hold
        // on to an Activity.
        appContext = context.getApplicationContext();
        startPangle(appContext);
        AdCache.refresh(appContext, null);
    }

    /**
     * Same as init. startPangle's guard skips PANGLE if it is already starting or started, but
     * AdCache.refresh runs again on every call.
     */
    public void onPrivacyConsented(Context context) {
        init(context);
    }

    /**
     * synchronized plus the pangleStarted check means concurrent callers start the SDK at most
     * once, until a failure resets the flag.
     */
    private synchronized void startPangle(Context context) {
        if (pangleStarted) return;
        pangleStarted = true;
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(AdConfig.PANGLE_APP_ID)
                .appName("RalreTec")
                .build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                pangleInited = true;
                reportInitResult("pangle", "ad", true, "");
            }

            @Override
            public void fail(int code, String msg) {
                // Clearing pangleStarted as well lets a later init or initPangleEarly run the
                // whole init/start sequence again.
                pangleInited = false;
                pangleStarted = false;
                reportInitResult("pangle", "ad", false, code + " " + msg);
            }
        });
    }

    /** 穿山甲是否已就绪。 */
    public boolean isInited() {
        // Reflects PANGLE only; isPlatformReady covers the other networks.
        return pangleInited;
    }

    public TTAdManager getTTAdManager() {
        // Null until PANGLE's start callback succeeds, and null again after a failed start.
        return pangleInited ? TTAdSdk.getAdManager() : null;
    }

    public void updateKsInited(boolean ready) {
        // The reason defaults to an empty string, which noteReadiness stores as the not-ready
        // reason when ready is false.
        updateKsInited(ready, "");
    }

    public void updateKsInited(boolean ready, String reason) {
        ksInited = ready;
        noteReadiness(AdPlatform.KUAISHOU, ready, reason);
    }

    public void updateYlhInited(boolean ready) {
        updateYlhInited(ready, "");
    }

    public void updateYlhInited(boolean ready, String reason) {
        ylhInited = ready;
        noteReadiness(AdPlatform.YLH, ready, reason);
    }

    public void updateTakuInited(boolean ready) {
        updateTakuInited(ready, "");
    }

    public void updateTakuInited(boolean ready, String reason) {
        takuInited = ready;
        noteReadiness(AdPlatform.TAKU, ready, reason);
    }

    public void updateBaiduInited(boolean ready) {
        updateBaiduInited(ready, "");
    }

    public void updateBaiduInited(boolean ready, String reason) {
        baiduInited = ready;
        noteReadiness(AdPlatform.BAIDU, ready, reason);
    }

    /**
     * Keeps notReadyReasons in step with the readiness flags set by the four update methods. Ready
     * removes the platform's entry, and not ready stores the reason, even an empty one. The log
     * line is written outside the lock.
     */
    private void noteReadiness(AdPlatform p, boolean ready, String reason) {
        synchronized (notReadyReasons) {
            if (ready) notReadyReasons.remove(p);
            else notReadyReasons.put(p, reason);
        }
        reportInitResult(AdReporter.platformName(p), "ad", ready, reason);
    }

    public boolean isTakuInited() {
        return takuInited;
    }

    /**
     * Only writes a log line; a failure adds the message to it.
     */
    public void reportInitResult(String platform, String category, boolean success, String message) {
        AppLogger.d(TAG, "[init] " + category + "/" + platform + (success ? " 就绪" : " 未就绪: " + message));
    }

    /** 快手返回 40013（请求被拒）：回退就绪并自愈重启。 */
    public void onKsRequestRejected() {
        // Marks KUAISHOU not ready with reason ks_40013 before asking AdSdkInitializer to restart
        // it, so isPlatformReady reports false until an update marks it ready again.
        updateKsInited(false, "ks_40013");
        AdSdkInitializer.selfHealKs();
    }

    // ==================== 路由数据（ChannelRouter） ====================

    public boolean isEcpmFirstMode() {
        return false;
    }

    public List<AdPlatform> routingOrder() {
        return ROUTING_ORDER;
    }

    /** 某平台某场景的广告位：横幅 / 信息流 / 插屏 / 开屏按类型表，其余为激励场景。 */
    public String slotIdFor(AdPlatform p, String adScene) {
        // A null platform yields an empty id. A null scene falls to the default branch, but that
        // branch hands the original null, not an empty string, on to AdSlotConfig.
        if (p == null) return "";
        switch (adScene == null ? "" : adScene) {
            case "banner_ad":
                return slotConfig.bannerSlotFor(p);
            case "feed_ad":
                return slotConfig.feedSlotFor(p);
            case "interstitial_ad":
                return slotConfig.interstitialSlotFor(p);
            case "splash_ad":
                return slotConfig.splashSlotFor(p);
            // drama_unlock has its own PANGLE slot; other platforms use their default slot for the
            // scene.
            case "drama_unlock":
                if (p == AdPlatform.PANGLE) return slotConfig.dramaSlotFor();
                return slotConfig.platformDefaultSlot(adScene, p);
            default:
                // Any scene that is not one of the four ad types or drama_unlock is treated as a
                // rewarded scene. For PANGLE, rewardSlotFor(adScene) is passed to resolveSlotOr as
                // its third argument.
                if (p == AdPlatform.PANGLE) {
                    return slotConfig.resolveSlotOr(p, adScene, slotConfig.rewardSlotFor(adScene));
                }
                return slotConfig.platformDefaultSlot(adScene, p);
        }
    }

    public String backupSlotIdFor(AdPlatform p, String adScene) {
        return slotConfig.resolveBackupSlot(p, adScene);
    }

    /**
     * Null is never ready; any platform not listed before the default branch reads baiduInited.
     */
    public boolean isPlatformReady(AdPlatform p) {
        if (p == null) return false;
        switch (p) {
            case PANGLE: return pangleInited;
            case TAKU: return takuInited;
            case YLH: return ylhInited;
            case KUAISHOU: return ksInited;
            default: return baiduInited;
        }
    }

    public int configuredEcpmCentsFor(AdPlatform p) {
        // Looked up by ordinal: PANGLE 2000, TAKU 1800, YLH and KUAISHOU 1500, BAIDU 1200 cents;
        // null gives 0.
        return p == null ? 0 : CONFIGURED_ECPM_CENTS[p.ordinal()];
    }

    /** 定价 eCPM：最近实测值，无则配置底价。 */
    public int pricingEcpmCentsFor(AdPlatform p) {
        // Example: with no positive measurement, TAKU yields its 1800 floor; after
        // noteRewardEcpm(TAKU, 2600) it yields 2600.
        synchronized (measuredEcpm) {
            Integer measured = measuredEcpm.get(p);
            return measured != null && measured > 0 ? measured : configuredEcpmCentsFor(p);
        }
    }

    public int dayFillCountOf(AdPlatform p) {
        synchronized (dayFills) {
            // Because the day rolls first, the count drops to 0 right after the date changes, even
            // before the next fill.
            rollDay();
            return dayFills.getOrDefault(p, 0);
        }
    }

    public int consecutiveFailureCountOf(AdPlatform p) {
        synchronized (failures) {
            // Counts failures since this platform's last fill; a missing entry means 0.
            return failures.getOrDefault(p, 0);
        }
    }

    /** 位号非空且不是直连位。 */
    public boolean isSlotIdUsable(AdPlatform p, String slotId) {
        // Rejects null, empty, and any id that AdSlotConfig.isDirectSlotId accepts.
        return slotId != null && !slotId.isEmpty() && !AdSlotConfig.isDirectSlotId(slotId);
    }

    /** 本会话快手横幅连败 ≥2 次后不再路由到快手横幅。 */
    public boolean isKuaishouBlockedForBanner() {
        // Two KUAISHOU banner failures, counted by runViewAd, trip this until a KUAISHOU banner
        // fill resets the counter.
        return ksBannerFailures >= 2;
    }

    private void rollDay() {
        // SimpleDateFormat uses the device's default time zone, so the count resets at local
        // midnight. Both callers already hold the dayFills lock, which is the only thing guarding
        // fillDay.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!today.equals(fillDay)) {
            fillDay = today;
            dayFills.clear();
        }
    }

    /**
     * Counts a fill for today and ends the platform's failure streak. The two locks are taken one
     * after the other and are never nested.
     */
    private void noteFill(AdPlatform p) {
        synchronized (dayFills) {
            rollDay();
            dayFills.merge(p, 1, Integer::sum);
        }
        synchronized (failures) {
            failures.put(p, 0);
        }
    }

    /**
     * Adds one to the streak; only noteFill brings it back to 0.
     */
    private void noteFailure(AdPlatform p) {
        synchronized (failures) {
            failures.merge(p, 1, Integer::sum);
        }
    }

    // ==================== 开屏 ====================

    public boolean isSplashSceneActive() {
        return splashSceneActive;
    }

    public void setSplashSceneActive(boolean active) {
        splashSceneActive = active;
    }

    public String splashSlotId() {
        // Always returns PANGLE's splash slot, whatever the routing.
        return slotConfig.splashSlotFor(AdPlatform.PANGLE);
    }

    // ==================== 激励视频 ====================

    public static String pickRewardSceneKey(int taskNo, String scene) {
        return AdSlotConfig.dailyTaskScene(taskNo, scene);
    }

    public static String adWatchSceneKey(String scene) {
        return AdSlotConfig.normalizeScene(scene);
    }

    public void setRewardAdType(String adType) {
        // Null or blank input is ignored, so the previous type stays (initially "A").
        if (adType != null && !adType.trim().isEmpty()) rewardAdType = adType.trim();
    }

    public void setRewardScene(String scene, String slotId) {
        // loadAndShowRewardVideo reads this scene once at the start, so it must be set before that
        // call; changing it later does not affect attempts already running.
        slotConfig.setRewardScene(scene, slotId);
    }

    public String dramaUnlockSlotId() {
        return slotConfig.dramaSlotFor();
    }

    public String currentRewardSlotKey() {
        return slotConfig.getRewardScene();
    }

    /** 中止当前激励链：旧链之后到达的回调一律忽略。 */
    public void abortRewardChain(String reason) {
        // Incrementing the generation makes every pending step stale. The aborted chain then sends
        // nothing more to its listener, not even its final error, and its failures no longer
        // trigger fallbacks.
        rewardChainSeq++;
        AppLogger.d(TAG, "[reward] 中止激励链: " + reason);
    }

    public int resolveRewardEcpmCents(AdPlatform p, Object ad) {
        // Returns the probed eCPM when it is positive, otherwise the platform's configured floor.
        // It records nothing; noteRewardEcpm does that.
        int probed = EcpmProbe.probeEcpm(ad);
        return probed > 0 ? probed : configuredEcpmCentsFor(p);
    }

    public void noteRewardEcpm(AdPlatform p, int cents) {
        // A negative input is stored as 0 in lastRewardEcpmCents. Only a positive value with a
        // non-null platform updates measuredEcpm, so a zero report keeps the previous measurement
        // for pricing.
        lastRewardEcpmCents = Math.max(0, cents);
        lastRewardPlatform = AdReporter.platformName(p);
        if (p != null && cents > 0) {
            synchronized (measuredEcpm) {
                measuredEcpm.put(p, cents);
            }
        }
    }

    public int getLastRewardEcpmCents() {
        return lastRewardEcpmCents;
    }

    /** 最近一次激励展示的平台（小写名，如 "pangle"），无则空串。 */
    public String getLastRewardPlatform() {
        return lastRewardPlatform;
    }

    /**
     * Clears only the last-reward fields; measuredEcpm keeps its values.
     */
    public void resetRewardEcpm() {
        lastRewardEcpmCents = 0;
        lastRewardPlatform = "";
    }

    public void noteRewardSdkVerified(boolean verified) {
        lastRewardSdkVerified = verified;
        AppLogger.d(TAG, "[reward] SDK 奖励校验=" + verified);
    }

    /** 短剧解锁前预加载 TaKu 激励缓存。 */
    public void prefetchDramaUnlockReward(Activity activity) {
        // Skips when TAKU is not ready or there is no activity. The slot comes from slotIdFor with
        // drama_unlock, which for TAKU is its platform default slot for that scene.
        if (!takuInited || activity == null) return;
        new TakuAdHelper.TakuRewardLoader(activity, slotIdFor(AdPlatform.TAKU, "drama_unlock")).preload();
    }

    /**
     * 激励视频多 ADN 链：间隔预检（-2）→ 路由首发 → 失败先切同平台备用位，再降级下一家。
     * 回调在主线程。
     */
    public void loadAndShowRewardVideo(Activity activity, RewardListener listener) {
        // The counter is incremented before the interval check, so even a request rejected with -2
        // silences the callbacks of the previous chain.
        final int seq = ++rewardChainSeq;
        long now = SystemClock.elapsedRealtime();
        long waited = now - lastRewardShownAt;
        if (waited < MIN_REWARD_INTERVAL_MS) {
            // Rounds the remaining wait up to whole seconds. Example: shown at 100000 ms and asked
            // at 103500 ms gives waited 3500 and left = (8000 - 3500 + 999) / 1000 = 5.
            long left = (MIN_REWARD_INTERVAL_MS - waited + 999) / 1000;
            // This -2 post skips the seq check, so it is delivered even if another request starts
            // in the meantime.
            mainHandler.post(() -> listener.onAdError(-2, "观看太快啦，请 " + left + " 秒后再试"));
            return;
        }
        MaterialDeduplicator.getInstance(activity).resetSkipCount();
        // Read once here and carried through every retry and fallback of this chain.
        String scene = slotConfig.getRewardScene();
        AdPlatform first = ChannelRouter.getInstance().firstTarget(scene, "reward", AdPlatform.PANGLE);
        runReward(activity, listener, seq, scene, first);
    }

    private void runReward(Activity activity, RewardListener listener, int seq, String scene, AdPlatform p) {
        // The slot is resolved again on every attempt, including a retry of the same platform
        // after switchToBackup.
        final String slot = slotIdFor(p, scene);
        // A fresh step per attempt gives each attempt its own done flag while sharing the chain's
        // seq.
        final RewardChainStep step = new RewardChainStep(activity, listener, seq, scene, p);
        AppLogger.d(TAG, "[reward] " + AdReporter.platformName(p) + " 位 " + slot + " 场景 " + scene);
        try {
            switch (p) {
                case PANGLE: {
                    RewardVideoLoader loader = new RewardVideoLoader(activity, slot) {
                        @Override
                        public void onLoadFailed(int code, String message) {
                            step.failed(code, message);
                        }
                    };
                    loader.setAdType(rewardAdType);
                    loader.setCallback(new RewardVideoLoader.RewardCallback() {
                        @Override public void onRewardGranted() { step.rewarded(); }
                        @Override public void onAdShow() { step.shown(); }
                        @Override public void onAdClosed() { step.closed(); }
                        // Play errors go straight to the listener's onAdError without a fallback;
                        // only step.failed moves on to other slots or platforms.
                        @Override public void onPlayFailed(int code, String message) { step.playError(code, message); }
                        // This onLoadFailed is empty. PANGLE load failures reach the chain only
                        // through the loader's onLoadFailed override above, which calls
                        // step.failed.
                        @Override public void onLoadFailed(int code, String message) { }
                        @Override public void onVideoComplete() { step.completed(); }
                    });
                    loader.loadAndShow();
                    break;
                }
                case TAKU: {
                    TakuAdHelper.TakuRewardLoader loader = new TakuAdHelper.TakuRewardLoader(activity, slot) {
                        @Override
                        public void onLoadError(int code, String reason) {
                            step.failed(code, reason);
                        }
                    };
                    loader.setAdType(rewardAdType);
                    loader.setCallback(new TakuAdHelper.TakuRewardLoader.RewardCallback() {
                        @Override public void onPlayError(int code, String reason) { step.playError(code, reason); }
                        @Override public void onReward() { step.rewarded(); }
                        @Override public void onPlayStart() { step.shown(); }
                        @Override public void onAdClosed() { step.closed(); }
                        @Override public void onVideoCompleted() { step.completed(); }
                    });
                    loader.load();
                    break;
                }
                case YLH: {
                    YlhAds.RewardLoader loader = new YlhAds.RewardLoader(activity, slot) {
                        @Override
                        public void onLoadError(int code, String msg) {
                            step.failed(code, msg);
                        }
                    };
                    loader.setScene(rewardAdType);
                    loader.setListener(new YlhAds.RewardLoader.RewardListener() {
                        @Override public void onError(int code, String msg) { step.playError(code, msg); }
                        @Override public void onReward() { step.rewarded(); }
                        @Override public void onShow() { step.shown(); }
                        @Override public void onAdClosed() { step.closed(); }
                        @Override public void onVideoCompleted() { step.completed(); }
                    });
                    loader.load();
                    break;
                }
                case KUAISHOU: {
                    KuaishouAdUtils.RewardVideoAdLoader loader =
                            new KuaishouAdUtils.RewardVideoAdLoader(activity, parsePosId(slot)) {
                                @Override
                                public void onRewardFailed(int code, String msg) {
                                    step.failed(code, msg);
                                }
                            };
                    loader.setRewardKey(rewardAdType);
                    loader.setListener(new KuaishouAdUtils.RewardVideoAdLoader.RewardCallback() {
                        @Override public void onVideoStarted() { step.shown(); }
                        @Override public void onVideoCompleted() { step.completed(); }
                        @Override public void onRewardVerified() { step.rewarded(); }
                        @Override public void onAdClosed() { step.closed(); }
                        @Override public void onRewardError(int code, String msg) { step.playError(code, msg); }
                    });
                    loader.loadRewardVideo();
                    break;
                }
                // The default branch serves BAIDU.
                default: {
                    BaiduAds.RewardVideoLoader loader = new BaiduAds.RewardVideoLoader(activity, slot) {
                        @Override
                        public void onFailure(int code, String msg) {
                            step.failed(code, msg);
                        }
                    };
                    loader.setRewardTag(rewardAdType);
                    loader.setListener(new BaiduAds.RewardVideoLoader.RewardListener() {
                        @Override public void onAdShown() { step.shown(); }
                        @Override public void onAdClosed() { step.closed(); }
                        @Override public void onVideoCompleted() { step.completed(); }
                        @Override public void onRewardVerified() { step.rewarded(); }
                        @Override public void onAdError(int code, String msg) { step.playError(code, msg); }
                    });
                    loader.loadAndShow();
                    break;
                }
            }
        } catch (Throwable t) {
            // A loader that throws while being built or started is handled like a load failure and
            // enters the same fallback.
            Log.e(TAG, "[reward] " + p + " 加载异常", t);
            step.failed(-1, "load exception: " + t.getMessage());
        }
    }

    /** 一家网络的一次激励尝试：把回调转给宿主（仅当本链未被中止），加载失败则降级。 */
    private final class RewardChainStep {
        final Activity activity;
        final RewardListener listener;
        final int seq;
        final String scene;
        final AdPlatform platform;
        /**
         * Set by the first handled load failure of this attempt, and read and written only inside
         * main-thread posts. A second failure report from the same attempt therefore cannot launch
         * a second fallback.
         */
        boolean done;

        RewardChainStep(Activity activity, RewardListener listener, int seq, String scene, AdPlatform platform) {
            this.activity = activity;
            this.listener = listener;
            this.seq = seq;
            this.scene = scene;
            this.platform = platform;
        }

        private void onMain(Runnable r) {
            // The seq check runs when the post executes, not when it is queued, so an abort
            // between the two still drops the callback.
            mainHandler.post(() -> {
                if (seq == rewardChainSeq) r.run();
            });
        }

        void shown() {
            // These two updates run on whatever thread reports the show, before any seq check. A
            // show from an aborted chain therefore still restarts the 8 s interval and counts as a
            // fill.
            lastRewardShownAt = SystemClock.elapsedRealtime();
            noteFill(platform);
            onMain(listener::onAdShow);
        }

        void completed() {
            onMain(listener::onVideoComplete);
        }

        void rewarded() {
            onMain(listener::onRewarded);
        }

        void closed() {
            onMain(listener::onAdClosed);
        }

        void playError(int code, String msg) {
            onMain(() -> listener.onAdError(code, msg));
        }

        /** 加载失败：同平台备用位 → 下一家；只处理一次。 */
        void failed(int code, String msg) {
            onMain(() -> {
                if (done) return;
                done = true;
                // Counted inside the seq and done checks, so a failure is recorded once, and not
                // at all for an aborted chain.
                noteFailure(platform);
                Log.w(TAG, "[reward] " + platform + " 加载失败 code=" + code + " msg=" + msg);
                // Retries the same platform first when AdSlotConfig switches it to a backup slot
                // for this scene; runReward then resolves the slot again under the same seq.
                if (slotConfig.switchToBackup(platform, scene)) {
                    runReward(activity, listener, seq, scene, platform);
                    return;
                }
                // The router picks the platform after this one; null means the chain is exhausted.
                AdPlatform next = ChannelRouter.getInstance().nextTarget(scene, "reward", platform, null);
                if (next != null) {
                    runReward(activity, listener, seq, scene, next);
                } else {
                    // Only the last platform's code and message reach the listener; this runs on
                    // the main thread, already inside the seq check.
                    listener.onAdError(code, msg);
                }
            });
        }
    }

    /**
     * Example: " 1234 " becomes 1234; null, empty or non-numeric text becomes 0.
     */
    private static long parsePosId(String slot) {
        try {
            return Long.parseLong(slot == null ? "" : slot.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ==================== 插屏 ====================

    public boolean isInterstitialCoolingDown() {
        // Compares the time since the last shown interstitial with 90 s. loadAndShowInterstitialAd
        // does not consult this, so callers must check it themselves to keep the spacing.
        return SystemClock.elapsedRealtime() - lastInterstitialAt < INTERSTITIAL_COOLDOWN_MS;
    }

    public void loadAndShowInterstitialAd(Activity activity, AdLifecycleCallback callback) {
        // Interstitial chains have no generation counter and no abort.
        AdPlatform first = ChannelRouter.getInstance().firstTarget("interstitial_ad", "interstitial", AdPlatform.PANGLE);
        runInterstitial(activity, callback, first);
    }

    private void runInterstitial(Activity activity, AdLifecycleCallback callback, AdPlatform p) {
        final String slot = slotIdFor(p, "interstitial_ad");
        // A one-element array so the lambdas can set it. It is touched only on the main thread,
        // and it makes the first error of this attempt the only one that triggers a fallback.
        final boolean[] finished = {false};
        // Records the show time that isInterstitialCoolingDown measures from, counts a fill, then
        // notifies the callback, all on the main thread.
        final Runnable shown = () -> mainHandler.post(() -> {
            lastInterstitialAt = SystemClock.elapsedRealtime();
            noteFill(p);
            callback.onAdShow();
        });
        final Runnable dismissed = () -> mainHandler.post(callback::onAdDismissed);
        final ErrorSink failed = (code, msg) -> mainHandler.post(() -> {
            if (finished[0]) return;
            finished[0] = true;
            noteFailure(p);
            // Recurses with the next platform; the final error goes to callback.onError, whose
            // default forwards to onAdError and then onAdFailed.
            AdPlatform next = ChannelRouter.getInstance().nextTarget("interstitial_ad", "interstitial", p, null);
            if (next != null) runInterstitial(activity, callback, next);
            else callback.onError(code, msg);
        });
        try {
            switch (p) {
                case PANGLE: {
                    InterstitialAdLoader loader = new InterstitialAdLoader(activity, slot) {
                        @Override
                        public void onLoadSucceeded() {
                            shown.run();
                        }
                    };
                    // PANGLE reports errors through this callback and success through the
                    // onLoadSucceeded override.
                    loader.setCallback(failed::error);
                    loader.loadAd();
                    break;
                }
                case TAKU: {
                    TakuAdHelper.TakuInterstitialLoader loader = new TakuAdHelper.TakuInterstitialLoader(activity, slot) {
                        @Override
                        public void onAdReady() {
                            shown.run();
                        }
                    };
                    loader.setCallback(new TakuAdHelper.TakuInterstitialLoader.InterstitialCallback() {
                        @Override public void onAdClosed() { dismissed.run(); }
                        @Override public void onError(int code, String reason) { failed.error(code, reason); }
                    });
                    loader.load();
                    break;
                }
                case YLH: {
                    new YlhAds.InterstitialLoader(activity, slot) {
                        @Override
                        public void onLoadError(int code, String msg) {
                            failed.error(code, msg);
                        }

                        @Override
                        public void onReady() {
                            shown.run();
                        }
                    }.load();
                    break;
                }
                case KUAISHOU: {
                    KuaishouAdUtils.InterstitialAdLoader loader =
                            new KuaishouAdUtils.InterstitialAdLoader(activity, parsePosId(slot)) {
                                @Override
                                public void onInterstitialLoaded() {
                                    shown.run();
                                }
                            };
                    loader.setListener(new KuaishouAdUtils.InterstitialAdLoader.InterstitialCallback() {
                        @Override public void onAdDismissed() { dismissed.run(); }
                        @Override public void onInterstitialError(int code, String msg) { failed.error(code, msg); }
                    });
                    loader.loadInterstitial();
                    break;
                }
                default: {
                    BaiduAds.InterstitialLoader loader = new BaiduAds.InterstitialLoader(activity, slot) {
                        @Override
                        public void onInterstitialLoaded() {
                            shown.run();
                        }
                    };
                    loader.setListener(new BaiduAds.InterstitialLoader.InterstitialListener() {
                        @Override public void onAdDismissed() { dismissed.run(); }
                        @Override public void onAdError(int code, String msg) { failed.error(code, msg); }
                    });
                    loader.loadAndShow(activity);
                    break;
                }
            }
        } catch (Throwable t) {
            // An exception from building or starting a loader joins the same fallback as an error
            // callback.
            Log.e(TAG, "[interstitial] " + p + " 加载异常", t);
            failed.error(-1, "load exception: " + t.getMessage());
        }
    }

    /**
     * Gives every SDK error path one shape, so the single failure handler can be passed as
     * failed::error.
     */
    private interface ErrorSink {
        void error(int code, String msg);
    }

    // ==================== 横幅 / 信息流 ====================

    /** 宽高为像素（穿山甲加载器按 dp，这里换算）。 */
    public void loadAndShowBannerAd(Activity activity, int widthPx, int heightPx, AdViewListener listener) {
        AdPlatform first = ChannelRouter.getInstance().firstTarget("banner_ad", "banner", AdPlatform.PANGLE);
        runViewAd(activity, "banner_ad", "banner", widthPx, heightPx, listener, first);
    }

    public void loadAndShowFeedAd(Activity activity, int widthPx, int heightPx, AdViewListener listener) {
        AdPlatform first = ChannelRouter.getInstance().firstTarget("feed_ad", "feed", AdPlatform.PANGLE);
        runViewAd(activity, "feed_ad", "feed", widthPx, heightPx, listener, first);
    }

    private void runViewAd(Activity activity, String adScene, String placement, int widthPx, int heightPx,
                           AdViewListener listener, AdPlatform p) {
        // Only banner_ad counts as a banner; the feed entry point takes the feed loaders.
        final boolean banner = "banner_ad".equals(adScene);
        final String slot = slotIdFor(p, adScene);
        // Example: 1080 x 150 px at density 2.75 gives round(392.7) = 393 by round(54.5) = 55 dp.
        // Only the PANGLE loaders and the YLH feed loader receive dp. TAKU, KUAISHOU and BAIDU get
        // pixels, and the YLH banner gets no size.
        final float density = activity.getResources().getDisplayMetrics().density;
        final int wDp = Math.round(widthPx / density);
        final int hDp = Math.round(heightPx / density);
        // Guards this attempt so the first of a load or an error wins and later callbacks from the
        // same attempt are ignored; it is touched only on the main thread.
        final boolean[] finished = {false};
        final AdViewListener step = new AdViewListener() {
            @Override
            public void onAdLoaded(View view, AdPlatform platform) {
                mainHandler.post(() -> {
                    if (finished[0]) return;
                    finished[0] = true;
                    noteFill(p);
                    if (banner && p == AdPlatform.KUAISHOU) ksBannerFailures = 0;
                    // Reports this attempt's platform p, not the one the loader passed in.
                    listener.onAdLoaded(view, p);
                });
            }

            @Override
            public void onError(int code, String msg) {
                mainHandler.post(() -> {
                    if (finished[0]) return;
                    finished[0] = true;
                    noteFailure(p);
                    // Only banner failures count toward isKuaishouBlockedForBanner.
                    if (banner && p == AdPlatform.KUAISHOU) ksBannerFailures++;
                    AdPlatform next = ChannelRouter.getInstance().nextTarget(adScene, placement, p, null);
                    // The recursion keeps the original pixel size, so each platform works out its
                    // own dp from it.
                    if (next != null) runViewAd(activity, adScene, placement, widthPx, heightPx, listener, next);
                    else listener.onError(code, msg);
                });
            }
        };
        // Adapters for the TAKU, YLH and KUAISHOU view callbacks; each maps a ready view or an
        // error onto step with this attempt's platform.
        final TakuAdHelper.ViewAdCallback takuCallback = new TakuAdHelper.ViewAdCallback() {
            @Override public void onViewReady(View adView) { step.onAdLoaded(adView, p); }
            @Override public void onError(int code, String reason) { step.onError(code, reason); }
        };
        final YlhAds.ViewAdCallback ylhCallback = new YlhAds.ViewAdCallback() {
            @Override public void onViewReady(View view) { step.onAdLoaded(view, p); }
            @Override public void onError(int code, String msg) { step.onError(code, msg); }
        };
        final KuaishouAdUtils.BannerCallback ksCallback = new KuaishouAdUtils.BannerCallback() {
            @Override public void onBannerLoaded(View adView) { step.onAdLoaded(adView, p); }
            @Override public void onError(int code, String msg) { step.onError(code, msg); }
        };
        try {
            switch (p) {
                case PANGLE:
                    if (banner) {
                        // The PANGLE loaders' own failure and render hooks are empty here; this
                        // chain advances only through the step handed to loadWithCallback or load.
                        new BannerAdLoader(activity, slot, wDp, hDp) {
                            @Override public void onLoadFailed(int code, String message) { }
                            @Override public void onRenderReady() { }
                        }.loadWithCallback(step);
                    } else {
                        new FeedAdLoader(activity, slot, wDp, hDp) {
                            @Override public void onLoadFailed(int code, String msg) { }
                            @Override public void renderAd(Object expressAd) { }
                        }.load(step);
                    }
                    break;
                case TAKU:
                    if (banner) {
                        TakuAdHelper.TakuBannerLoader loader = new TakuAdHelper.TakuBannerLoader(activity, slot, widthPx, heightPx);
                        loader.setCallback(takuCallback);
                        loader.load();
                    } else {
                        TakuAdHelper.TakuFeedLoader loader = new TakuAdHelper.TakuFeedLoader(activity, slot, widthPx, heightPx);
                        loader.setCallback(takuCallback);
                        loader.load();
                    }
                    break;
                case YLH:
                    if (banner) {
                        YlhAds.BannerLoader loader = new YlhAds.BannerLoader(activity, slot);
                        loader.setListener(ylhCallback);
                        loader.load();
                    } else {
                        YlhAds.FeedLoader loader = new YlhAds.FeedLoader(activity, slot, wDp, hDp);
                        loader.setListener(ylhCallback);
                        loader.load();
                    }
                    break;
                case KUAISHOU:
                    if (banner) {
                        KuaishouAdUtils.BannerAdLoader loader =
                                new KuaishouAdUtils.BannerAdLoader(activity, parsePosId(slot), widthPx, heightPx);
                        loader.setListener(ksCallback);
                        loader.loadBanner();
                    } else {
                        KuaishouAdUtils.FeedAdLoader loader =
                                new KuaishouAdUtils.FeedAdLoader(activity, parsePosId(slot), widthPx, heightPx);
                        loader.setListener(ksCallback);
                        loader.loadFeed();
                    }
                    break;
                // BAIDU, and any constant not listed above, uses the feed loader for banners too.
                default: {
                    BaiduAds.FeedLoader loader = new BaiduAds.FeedLoader(activity, slot, widthPx, heightPx);
                    loader.setCallback(new BaiduAds.ExpressAdCallback() {
                        @Override public void onRendered(View adView) { step.onAdLoaded(adView, p); }
                        @Override public void onError(int code, String message) { step.onError(code, message); }
                    });
                    loader.loadAndShow();
                    break;
                }
            }
        } catch (Throwable t) {
            // Follows the same path as an error callback: onError posts to the main thread and
            // moves on to the next platform.
            Log.e(TAG, "[" + placement + "] " + p + " 加载异常", t);
            step.onError(-1, "load exception: " + t.getMessage());
        }
    }
}
