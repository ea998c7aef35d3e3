/*
 * Wraps an ad aggregation SDK in five loaders: banner, native feed, splash, interstitial and
 * rewarded video. Each loader checks its placement id and the SDK init flag, then builds an SDK
 * object, attaches a listener and calls load. Banner and feed give the host a ready View through
 * ViewAdCallback. Splash, interstitial and rewarded ads show themselves and report when they end
 * through their own callback types. The interstitial and rewarded loaders also keep static
 * per-posId caches of preloaded instances that last three minutes, and they retry failed preloads
 * on a main-thread Handler after growing delays. Static helpers at the end validate ids, check
 * cache age, turn SDK errors into codes, and report reward coins to the server on a background
 * thread.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartdigimkt.sdk.api.AdError;
import com.smartdigimkt.sdk.api.SDMAdRequest;
import com.smartdigimkt.sdk.api.format.SDMBannerListener;
import com.smartdigimkt.sdk.api.format.SDMBannerView;
import com.smartdigimkt.sdk.api.format.SDMInterstitialAd;
import com.smartdigimkt.sdk.api.format.SDMInterstitialListener;
import com.smartdigimkt.sdk.api.format.SDMNative;
import com.smartdigimkt.sdk.api.format.SDMNativeAd;
import com.smartdigimkt.sdk.api.format.SDMNativeAdListener;
import com.smartdigimkt.sdk.api.format.SDMNativeAdMediaViewListener;
import com.smartdigimkt.sdk.api.format.SDMNativeLoadListener;
import com.smartdigimkt.sdk.api.format.SDMRewardVideoListener;
import com.smartdigimkt.sdk.api.format.SDMRewardedVideoAd;
import com.smartdigimkt.sdk.api.format.SDMSplashAd;
import com.smartdigimkt.sdk.api.format.SDMSplashAdExtraInfo;
import com.smartdigimkt.sdk.api.format.SDMSplashListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;
import logging.AppLogger;
import app.ads.AdEventReporter;
import app.ads.AdTrackingKeys;
import wallet.CoinWallet;

/**
 * TaKu 聚合广告加载器：横幅、信息流、开屏、插屏、激励视频。
 * <p>
 * 横幅 / 信息流：成功后由回调把现成 View 交给宿主挂载。开屏：成功后自行展示，关闭时通知
 * {@code onAdDismissed()}。插屏 / 激励：自行 show，结束以 {@code onAdClosed()} 通知。
 * <p>
 * SDK 未就绪或 posId 未配置（空或"0"）时回调错误降级。
 */
public abstract class TakuAdHelper {

    private static final String TAG = "TaKuAdLoader";

    /** 加载结果回调（View 形态）：横幅 / 信息流。 */
    public interface ViewAdCallback {
        /** 广告就绪，给出可直接 attach 到 parent 的 View。 */
        void onViewReady(View adView);
        /** 加载失败或不可用（已含降级语义），宿主可触发自家兜底。 */
        void onError(int code, String reason);
    }

    /**
     * Delays between preload retries, indexed by a posId's backoff level: level 0 waits 3000 ms,
     * level 1 waits 8000 ms and level 2 waits 15000 ms. Once the level reaches 3, the array
     * length, scheduleBackoff stops retrying.
     */
    private static final long[] RETRY_DELAYS_MS = {3000L, 8000L, 15000L};
    /**
     * isCacheValid compares this against the age of a cached instance. An instance stored at time
     * t is still used when checked at t+179999 ms and treated as expired at t+180000 ms.
     */
    private static final long AD_CACHE_TTL_MS = 3 * 60 * 1000L; // 聚合广告预加载缓存有效期：3 分钟
    /**
     * getHandler creates this lazily under a class lock. It is volatile so that threads reading it
     * without the lock see the fully built instance.
     */
    private static volatile Handler mainHandler;

    /* =========================================================
     * 横幅广告
     * ========================================================= */
    public static class TakuBannerLoader {
        private final Activity activity;
        private final String posId;
        private final int width;
        private final int height;
        /**
         * setCallback sets this field. Every report is skipped while it is null, so the host must
         * set it before load to hear any result.
         */
        private ViewAdCallback callback;
        /**
         * Holds only the latest banner. load destroys the previous one first, and the success
         * listener reads this field again before handing the view out.
         */
        private SDMBannerView bannerView;

        /**
         * @param width  渲染宽度（0=不设置）
         * @param height 渲染高度（0=不设置）
         */
        public TakuBannerLoader(Activity activity, String posId, int width, int height) {
            this.activity = activity;
            this.posId = posId;
            this.width = width;
            this.height = height;
        }

        public void setCallback(ViewAdCallback callback) { this.callback = callback; }

        /** 触发加载。 */
        public void load() {
            // Destroying first means repeated load calls never leave more than one banner alive
            // from this loader.
            destroyBanner();
            // Codes from this loader are -1 for a missing posId or a thrown exception, -2 when the
            // SDK is not initialised, and otherwise the SDK's code as parsed by getErrorCode.
            if (!isValidPosId(posId)) {
                Log.w(TAG, "[TaKu] 横幅聚合位未配置（TAKU_BANNER_ID 为空），跳过并降级");
                if (callback != null) callback.onError(-1, "TaKu banner posId not configured");
                return;
            }
            if (!AdManager.getInstance().isTakuInited()) {
                Log.w(TAG, "[TaKu] 聚合 SDK 未就绪，跳过并降级");
                if (callback != null) callback.onError(-2, "TaKu SDK not inited");
                return;
            }
            try {
                bannerView = new SDMBannerView(activity);
                bannerView.setPlacementId(posId);
                // 渲染尺寸
                if (width > 0 && height > 0) {
                    // Both sides must be positive. If either is 0, no layout params are set and
                    // the view keeps the sizing its parent gives it.
                    FrameLayout.LayoutParams lp =
                            new FrameLayout.LayoutParams(width, height);
                    bannerView.setLayoutParams(lp);
                    AppLogger.d(TAG, "[TaKu] 横幅设置渲染尺寸 " + width + "x" + height);
                }
                bannerView.setListener(new SDMBannerListener() {
                    @Override public void onAdLoaded() {
                        AppLogger.d(TAG, "[TaKu] 横幅加载成功，上抛 BannerView 供挂载");
                        // The listener reads the field, not a captured local. If destroyBanner has
                        // run since this view was created, nothing is delivered.
                        if (callback != null && bannerView != null) {
                            callback.onViewReady(bannerView);
                        }
                    }
                    @Override public void onAdClick() { AppLogger.d(TAG, "[TaKu] 横幅点击"); }
                    @Override public void onAdShow() {
                        AppLogger.d(TAG, "[TaKu] 横幅展示");
                        try {
                            AdEventReporter.reportShow(activity, "taku", "banner", "banner_ad", posId);
                            ChannelRouter.getInstance().noteShowMeasured(
                                    activity, "banner_ad", "banner", AdManager.AdPlatform.TAKU, posId);
                        } catch (Throwable t) {
                            // 上报不影响主流程
                        }
                    }
                    @Override public void onAdClose() { AppLogger.d(TAG, "[TaKu] 横幅关闭"); }
                    @Override public void onDeeplinkCallback(boolean isSuccess) {
                        AppLogger.d(TAG, "[TaKu] 横幅跳转外部: " + isSuccess);
                    }
                    @Override public void onAdLoadFail(AdError error) {
                        // getErrorCode gives -1 when the SDK code is missing or not numeric, so
                        // the host can see -1 for both local and SDK failures.
                        String reason = describeError(error);
                        Log.e(TAG, "[TaKu] 横幅加载失败: " + reason);
                        if (callback != null) callback.onError(getErrorCode(error), reason);
                    }
                });
                // 发起加载
                bannerView.load();
                AppLogger.d(TAG, "[TaKu] 已发起横幅加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 横幅加载异常", t);
                if (callback != null) callback.onError(-1, "TaKu banner exception: " + t.getMessage());
            }
        }

        /**
         * The field is cleared even when destroy throws, so the next load always starts without a
         * leftover banner.
         */
        private void destroyBanner() {
            if (bannerView != null) {
                try { bannerView.destroy(); } catch (Throwable ignored) {}
                bannerView = null;
            }
        }
    }

    /* =========================================================
     * 开屏广告
     * ========================================================= */
    public static abstract class TakuSplashLoader {
        private final Activity activity;
        private final String posId;
        private final ViewGroup container;
        private SplashCallback callback;
        /**
         * The current splash instance. It is cleared by destroySplash on close, on release and at
         * the start of each load.
         */
        private SDMSplashAd splashAd;

        /** 加载结果回调（开屏形态）：开屏已由组件自行展示，仅回报展示结束。 */
        public interface SplashCallback {
            /** 加载/展示失败或不可用（已含降级语义），宿主直接走原有开屏兜底逻辑。 */
            void onFailed(int code, String reason);
            /** 开屏关闭，宿主据此推进后续流程。 */
            void onAdDismissed();
        }

        /**
         * @param container 用于展示开屏的容器
         */
        public TakuSplashLoader(Activity activity, ViewGroup container, String posId) {
            this.activity = activity;
            this.container = container;
            this.posId = posId;
        }

        public void setCallback(SplashCallback callback) { this.callback = callback; }

        /** 触发加载。成功后由组件自行展示，宿主无需 startActivity。 */
        public void load() {
            // Any previous splash is released before a new one is created, so one loader never
            // drives two splash instances.
            destroySplash();
            if (!isValidPosId(posId)) {
                Log.w(TAG, "[TaKu] 开屏聚合位未配置（TAKU_SPLASH_ID 为空），跳过并降级");
                if (callback != null) callback.onFailed(-1, "TaKu splash posId not configured");
                return;
            }
            if (!AdManager.getInstance().isTakuInited()) {
                Log.w(TAG, "[TaKu] 聚合 SDK 未就绪，跳过并降级");
                if (callback != null) callback.onFailed(-2, "TaKu SDK not inited");
                return;
            }
            try {
                splashAd = new SDMSplashAd(activity, posId, 3500L);
                splashAd.setListener(new SDMSplashListener() {
                    @Override public void onAdLoaded(boolean isReady) {
                        AppLogger.d(TAG, "[TaKu] 开屏加载成功 isReady=" + isReady);
                        // A load callback with isReady false counts as failure -3, and the hook,
                        // the container and show are all skipped.
                        if (!isReady) {
                            Log.w(TAG, "[TaKu] 开屏未就绪(isReady=false)，降级");
                            if (callback != null) callback.onFailed(-3, "TaKu splash not ready");
                            return;
                        }
                        // The subclass hook runs before the container is cleared, so it still sees
                        // the host's current views in it.
                        onReadyToShow();
                        // With a null container, or after the instance was released, the ad loads
                        // but is not shown and no callback reports that.
                        if (container != null && splashAd != null) {
                            // Existing children are removed so the splash becomes the only content
                            // of the container.
                            container.removeAllViews();
                            try {
                                splashAd.show(container);
                            } catch (Throwable t) {
                                Log.e(TAG, "TaKu 开屏 show 异常", t);
                                if (callback != null) callback.onFailed(-1, "TaKu splash show exception: " + t.getMessage());
                            }
                        }
                    }
                    @Override public void onAdLoadFail(AdError error) {
                        String reason = describeError(error);
                        Log.e(TAG, "[TaKu] 开屏加载失败: " + reason);
                        if (callback != null) callback.onFailed(getErrorCode(error), reason);
                    }
                    @Override public void onAdLoadTimeout() {
                        Log.w(TAG, "[TaKu] 开屏加载超时");
                        if (callback != null) callback.onFailed(-2, "TaKu splash load timeout");
                    }
                    @Override public void onAdShow() {
                        AppLogger.d(TAG, "[TaKu] 开屏展示");
                        try {
                            AdEventReporter.reportShow(activity, "taku", "splash", "splash_ad", posId);
                            ChannelRouter.getInstance().noteShowMeasured(
                                    activity, "splash_ad", "splash", AdManager.AdPlatform.TAKU, posId);
                        } catch (Throwable t) {
                            // 上报不影响主流程
                        }
                    }
                    @Override public void onAdShowFail(AdError error) {
                        String reason = describeError(error);
                        Log.e(TAG, "[TaKu] 开屏展示失败: " + reason);
                        if (callback != null) callback.onFailed(getErrorCode(error), reason);
                    }
                    // The instance is destroyed before the host is told. A load started from
                    // onAdDismissed therefore creates a fresh splash and is not wiped by the
                    // cleanup.
                    @Override public void onAdClose(SDMSplashAdExtraInfo extra) {
                        AppLogger.d(TAG, "[TaKu] 开屏关闭 dismissType=" + (extra != null ? extra.getDismissType() : -1));
                        destroySplash();
                        if (callback != null) callback.onAdDismissed();
                    }
                    @Override public void onAdClick() { AppLogger.d(TAG, "[TaKu] 开屏点击"); }
                    @Override public void onDeeplinkCallback(boolean isSuccess) {
                        AppLogger.d(TAG, "[TaKu] 开屏跳转外部: " + isSuccess);
                    }
                });
                splashAd.load();
                AppLogger.d(TAG, "[TaKu] 已发起开屏加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 开屏加载异常", t);
                if (callback != null) callback.onFailed(-1, "TaKu splash exception: " + t.getMessage());
            }
        }

        /**
         * Lets the host free the splash without waiting for onAdClose. No callback fires as a
         * result.
         */
        public void release() { destroySplash(); }

        private void destroySplash() {
            if (splashAd != null) {
                try { splashAd.onDestroy(); } catch (Throwable ignored) {}
                splashAd = null;
            }
        }

        /** 子类实现：开屏 isReady 后、清空容器并展示前的钩子。 */
        public abstract void onReadyToShow();
    }

    /* =========================================================
     * 信息流广告
     * ========================================================= */
    public static class TakuFeedLoader {
        private final Activity activity;
        private final String posId;
        private final int width;
        private final int height;
        private ViewAdCallback callback;
        /**
         * The SDK loader object. destroyFeed destroys only this loader; the SDMNativeAd it
         * delivers is not kept in any field.
         */
        private SDMNative nativeLoader;

        /**
         * @param width  期望模板渲染宽度（0=自适应）
         * @param height 期望模板渲染高度（0=自适应）
         */
        public TakuFeedLoader(Activity activity, String posId, int width, int height) {
            this.activity = activity;
            this.posId = posId;
            this.width = width;
            this.height = height;
        }

        public void setCallback(ViewAdCallback callback) { this.callback = callback; }

        /** 触发加载。 */
        public void load() {
            // Any earlier native loader is released before a new one is created.
            destroyFeed();
            if (!isValidPosId(posId)) {
                Log.w(TAG, "[TaKu] 信息流聚合位未配置（TAKU_FEED_ID 为空），跳过并降级");
                if (callback != null) callback.onError(-1, "TaKu feed posId not configured");
                return;
            }
            if (!AdManager.getInstance().isTakuInited()) {
                Log.w(TAG, "[TaKu] 聚合 SDK 未就绪，跳过并降级");
                if (callback != null) callback.onError(-2, "TaKu SDK not inited");
                return;
            }
            try {
                nativeLoader = new SDMNative(activity, posId);
                nativeLoader.setListener(new SDMNativeLoadListener() {
                    @Override public void onAdLoaded(SDMNativeAd nativeAd) {
                        AppLogger.d(TAG, "[TaKu] 信息流加载成功，开始渲染");
                        handleAd(nativeAd);
                    }
                    @Override public void onAdLoadFail(AdError error) {
                        String reason = describeError(error);
                        Log.e(TAG, "[TaKu] 信息流加载失败: " + reason);
                        if (callback != null) callback.onError(getErrorCode(error), reason);
                    }
                });
                // 模板渲染期望尺寸（0 则不设置，由 SDK 自适应）
                SDMAdRequest.Builder builder = new SDMAdRequest.Builder();
                // Only positive sizes go into the request. For example, width 300 and height 0
                // sets only the ad width and leaves the height unset.
                if (width > 0) builder.setAdWidth(width);
                if (height > 0) builder.setAdHeight(height);
                SDMAdRequest request = builder.build();
                nativeLoader.load(request);
                AppLogger.d(TAG, "[TaKu] 已发起信息流加载（posId=" + posId
                        + "，size=" + width + "x" + height + "）");
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 信息流加载异常", t);
                if (callback != null) callback.onError(-1, "TaKu feed exception: " + t.getMessage());
            }
        }

        /**
         * Turns a loaded ad into a View. It attaches the interaction listener first, so show
         * reporting works for both render paths. Then it uses the SDK's template container when
         * the ad is a template and supplies one, and otherwise builds its own layout. A null ad
         * reports -3, and a failure in self rendering reports -4.
         */
        private void handleAd(SDMNativeAd nativeAd) {
            if (nativeAd == null) {
                Log.w(TAG, "[TaKu] 信息流 onAdLoaded 为空");
                if (callback != null) callback.onError(-3, "TaKu feed null ad");
                return;
            }
            // 广告交互监听（展示时上报曝光）
            nativeAd.setListener(new SDMNativeAdListener() {
                @Override public void onAdShow() {
                    AppLogger.d(TAG, "[TaKu] 信息流展示");
                    try {
                        AdEventReporter.reportShow(activity, "taku", "feed", "feed_ad", posId);
                        ChannelRouter.getInstance().noteShowMeasured(
                                activity, "feed_ad", "feed", AdManager.AdPlatform.TAKU, posId);
                    } catch (Throwable t) {
                        // 上报不影响主流程
                    }
                }
                @Override public void onAdClick() { AppLogger.d(TAG, "[TaKu] 信息流点击"); }
                @Override public void onShowFailed(AdError error) {
                    Log.e(TAG, "[TaKu] 信息流展示失败: " + describeError(error));
                }
                @Override public void onAdClosed() { AppLogger.d(TAG, "[TaKu] 信息流关闭"); }
                @Override public void onDeeplinkCallback(boolean isSuccess) {
                    AppLogger.d(TAG, "[TaKu] 信息流跳转外部: " + isSuccess);
                }
            });
            try {
                boolean isTemplate = nativeAd.isTemplateAd();
                // For a non-template ad, or a template that returns no container, tplContainer is
                // null and the flow falls through to self rendering.
                ViewGroup tplContainer =
                        isTemplate ? nativeAd.getCustomAdContainer() : null;
                if (tplContainer != null) {
                    AppLogger.d(TAG, "[TaKu] 信息流使用模板容器渲染");
                    if (callback != null) callback.onViewReady(tplContainer);
                    return;
                }
            } catch (Throwable t) {
                // An exception while getting the template container is only logged and does not
                // reach the host; the code moves on to the self-rendered path.
                Log.e(TAG, "[TaKu] 模板容器获取异常，走自渲染", t);
            }
            // Self rendering also runs after a failed template attempt, so the host gets a View
            // unless building it throws.
            try {
                View rendered = buildSelfRenderView(nativeAd);
                AppLogger.d(TAG, "[TaKu] 信息流使用自渲染容器");
                if (callback != null) callback.onViewReady(rendered);
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 自渲染失败", t);
                if (callback != null) callback.onError(-4, "TaKu feed render fail");
            }
        }

        /** 自渲染回退：纵向 LinearLayout 承载媒体视图 + 标题 + 描述，并注册点击。 */
        private View buildSelfRenderView(SDMNativeAd nativeAd) {
            // A vertical column: optional media view on top, then the title and the description
            // rows, in that order.
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(0xFFF5F6F8);
            // 媒体视图
            View mediaView = nativeAd.getMediaView(activity, new SDMNativeAdMediaViewListener() {
                // The media listener only logs video start, completion and errors; progress
                // updates are ignored.
                @Override public void onVideoAdStartPlay(long duration) {
                    AppLogger.d(TAG, "[TaKu] 信息流视频开始时长=" + duration);
                }
                @Override public void onVideoAdComplete() {
                    AppLogger.d(TAG, "[TaKu] 信息流视频播放完成");
                }
                @Override public void onVideoError(String code, String message) {
                    Log.e(TAG, "[TaKu] 信息流视频错误: " + code + ", " + message);
                }
                @Override public void onProgressUpdate(long currentTime, long duration) {}
            });
            // Height 0 with weight 1 lets the media view fill whatever height the text rows leave.
            // If there is no media view, the column holds only text.
            if (mediaView != null) {
                container.addView(mediaView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            // The title and description rows are added only when the text is non-null and
            // non-empty, so an ad with neither shows just its media.
            String title = nativeAd.getTitle();
            if (title != null && !title.isEmpty()) {
                TextView tv = new TextView(activity);
                tv.setText(title);
                tv.setTextSize(16);
                tv.setTextColor(0xFF222222);
                container.addView(tv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            String desc = nativeAd.getDescription();
            if (desc != null && !desc.isEmpty()) {
                TextView tv = new TextView(activity);
                tv.setText(desc);
                tv.setTextSize(13);
                tv.setTextColor(0xFF666666);
                container.addView(tv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // 注册点击：整个容器可点，不传 Logo 视图
            try {
                nativeAd.registerAdView(container,
                        Collections.<View>singletonList(container),
                        Collections.<View>emptyList(),
                        null,
                        container);
            } catch (Throwable t) {
                // A failed click registration is only logged. The column is still returned and
                // shown, but clicks may not reach the SDK.
                Log.e(TAG, "[TaKu] 信息流点击注册异常", t);
            }
            return container;
        }

        /**
         * Like the banner, the field is nulled even if destroy throws.
         */
        private void destroyFeed() {
            if (nativeLoader != null) {
                try { nativeLoader.destroy(); } catch (Throwable ignored) {}
                nativeLoader = null;
            }
        }
    }

    /* =========================================================
     * 插屏广告
     * ========================================================= */
    public static class TakuInterstitialLoader {
        private final Activity activity;
        private final String posId;
        private InterstitialCallback callback;
        /**
         * Instance for the current direct load or cache hit. The show-on-load listener compares
         * against it to drop loads that have been replaced.
         */
        private SDMInterstitialAd ad;

        // 预加载：缓存就绪实例 + 缓存时间戳 + 加载中标记 + 退避阶段（按 posId）
        private static final Map<String, SDMInterstitialAd> adCache =
                new ConcurrentHashMap<>();
        /**
         * These four maps are static. Every interstitial loader with the same posId shares one
         * cache entry, one in-flight flag and one backoff level, whichever Activity created the
         * loader.
         */
        private static final Map<String, Long> cacheTimes =
                new ConcurrentHashMap<>();
        /**
         * Marks a posId that has a preload in flight or a retry pending. preload returns early
         * while the mark is present.
         */
        private static final Set<String> loadingSet =
                ConcurrentHashMap.newKeySet();
        /**
         * Number of retries already scheduled for a posId. The entry is removed only when a
         * preload succeeds.
         */
        private static final Map<String, Integer> backoffLevels =
                new ConcurrentHashMap<>();

        /** 插屏结果回调。 */
        public interface InterstitialCallback {
            /** 插屏关闭。 */
            void onAdClosed();
            /** 失败或不可用（已含降级语义）。 */
            void onError(int code, String reason);
        }

        public TakuInterstitialLoader(Activity activity, String posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setCallback(InterstitialCallback callback) { this.callback = callback; }

        /** 触发加载，成功后由组件自行展示，结束以 {@link InterstitialCallback#onAdClosed()} 通知。 */
        public void load() {
            // Releases the instance from any earlier load on this loader before a cache hit or a
            // new load replaces it.
            destroyAd();
            if (!isValidPosId(posId)) {
                Log.w(TAG, "[TaKu] 插屏聚合位未配置（TAKU_INTERSTITIAL_ID 为空），跳过并降级");
                // Setup failures reach both the subclass hook and the host callback, with the same
                // code, hook first.
                onLoadError(-1, "TaKu interstitial posId not configured");
                if (callback != null) callback.onError(-1, "TaKu interstitial posId not configured");
                return;
            }
            if (!AdManager.getInstance().isTakuInited()) {
                Log.w(TAG, "[TaKu] 聚合 SDK 未就绪，跳过并降级");
                onLoadError(-2, "TaKu SDK not inited");
                if (callback != null) callback.onError(-2, "TaKu SDK not inited");
                return;
            }
            // 预加载缓存命中（TTL 内）→ 直接 show，省去动态加载耗时
            {
                // A hit needs both an instance and a fresh timestamp. Removing both entries claims
                // the instance, so no other loader or preload can show it again.
                SDMInterstitialAd cached = adCache.get(posId);
                Long cachedAt = cacheTimes.get(posId);
                if (cached != null && isCacheValid(cachedAt)) {
                    adCache.remove(posId);
                    cacheTimes.remove(posId);
                    ad = cached;
                    // The preloaded instance still reports to the loader that preloaded it; its
                    // events are handed to this loader, whose callback the host is waiting on.
                    ad.setListener(createListener(ad, true));
                    AppLogger.d(TAG, "[预加载] 命中插屏预加载缓存（posId=" + posId + "），直接展示");
                    try {
                        ad.show(activity);
                    } catch (Throwable th) {
                        Log.e(TAG, "[预加载] 插屏缓存展示异常，按加载失败降级", th);
                        onLoadError(-1, "TaKu interstitial cache show exception: " + th.getMessage());
                        if (callback != null) callback.onError(-1, "TaKu interstitial cache show exception");
                        // After a failed show, the claimed instance is destroyed rather than left
                        // in the field.
                        destroyAd();
                    }
                    return;
                }
                // An expired instance is destroyed and its time cleared, then the code falls
                // through to a fresh direct load.
                if (cached != null) {
                    Log.w(TAG, "[预加载] 插屏缓存已过期（TTL=180s），丢弃重载");
                    discardCachedAd(posId);
                }
            }
            try {
                // Direct loads build on the Activity and show as soon as loading finishes through
                // the showOnLoad listener.
                ad = new SDMInterstitialAd(activity, posId);
                ad.setListener(createListener(ad, true));
                ad.load();
                AppLogger.d(TAG, "[TaKu] 已发起插屏加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 插屏加载异常", t);
                onLoadError(-1, "TaKu interstitial exception: " + t.getMessage());
                if (callback != null) callback.onError(-1, "TaKu interstitial exception");
            }
        }

        /** 加载就绪（可能未展示）的钩子，子类可覆写。 */
        public void onAdReady() {}

        /** 加载错误的钩子，子类可覆写。 */
        public void onLoadError(int code, String reason) {}

        /** 后台预加载：按 posId 防重复，TTL 内已缓存则忽略，失败按退避阶段重试。 */
        public void preload() {
            // Returns without any hook or callback when the id is invalid or the SDK is not ready.
            if (!isValidPosId(posId) || !AdManager.getInstance().isTakuInited()) return;
            // Returns early while a preload or a scheduled retry for this posId is pending.
            if (loadingSet.contains(posId)) return;
            SDMInterstitialAd cached = adCache.get(posId);
            Long cachedAt = cacheTimes.get(posId);
            if (cached != null && isCacheValid(cachedAt)) return; // TTL 内已缓存，忽略
            // Reached only when there is no fresh cache entry. It destroys an expired instance and
            // also clears a timestamp left without an instance.
            discardCachedAd(posId); // 过期缓存先销毁释放再重载
            // add returns false if another caller claimed the posId after the contains check, so
            // only one preload starts per posId.
            if (!loadingSet.add(posId)) return;
            int phase = getBackoffLevel(posId);
            AppLogger.d(TAG, "[预加载] 插屏发起预加载（posId=" + posId + "，退避阶段=" + phase + "）");
            try {
                // Built on the application context because the instance goes into a static map and
                // may later be shown from another loader's Activity.
                SDMInterstitialAd interstitialAd =
                        new SDMInterstitialAd(activity.getApplicationContext(), posId);
                interstitialAd.setListener(createListener(interstitialAd, false));
                interstitialAd.load();
            } catch (Throwable t) {
                Log.e(TAG, "[预加载] 插屏预加载异常", t);
                // The flag is cleared before scheduling, and scheduleBackoff sets it again while a
                // retry is pending.
                loadingSet.remove(posId);
                scheduleBackoff();
            }
        }

        /** 退避重试：按阶段 3s/8s/15s 后再发，用尽后停止。 */
        private void scheduleBackoff() {
            // Example: the first failure reads level 0, stores 1 and retries after 3000 ms. The
            // next two failures wait 8000 ms and 15000 ms. A fourth failure reads 3 and stops with
            // the flag clear, so a later manual preload still runs once, but without further
            // retries.
            int level = getBackoffLevel(posId);
            if (level >= getRetryDelays().length) {
                Log.w(TAG, "[预加载] 插屏退避重试已用尽（posId=" + posId + "），停止自动重试");
                return;
            }
            backoffLevels.put(posId, level + 1);
            // Keeps the posId marked while the retry waits, so other preload calls do not start a
            // parallel load during the delay.
            loadingSet.add(posId);
            getHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The mark is dropped just before calling preload, which would
                            // otherwise see it and return immediately.
                            loadingSet.remove(posId);
                            preload();
                        }
                    },
                    getRetryDelays()[level]);
        }

        private static int getBackoffLevel(String posId) {
            Integer level = backoffLevels.get(posId);
            return level == null ? 0 : level;
        }

        /** 丢弃指定 posId 的预加载缓存（销毁实例并清缓存时间）。 */
        private static void discardCachedAd(String posId) {
            // remove returns the instance it took out, so the same instance is never destroyed
            // twice by overlapping discards.
            SDMInterstitialAd cached = adCache.remove(posId);
            if (cached != null) {
                try { cached.onDestroy(); } catch (Throwable ignored) {}
            }
            cacheTimes.remove(posId);
        }

        private void destroyAd() {
            if (ad != null) {
                try { ad.onDestroy(); } catch (Throwable ignored) {}
                ad = null;
            }
        }

        /**
         * The listener reads this loader's callback, activity and posId. When a cached instance is
         * re-listened by another loader, its later events go to that loader instead.
         */
        private SDMInterstitialListener createListener(
                final SDMInterstitialAd expectedAd, final boolean showOnLoad) {
            return new SDMInterstitialListener() {
                @Override public void onAdLoaded() {
                    // Each listener is bound to the one instance it was created for, and
                    // showOnLoad fixes its role for that instance's whole life: true shows as soon
                    // as loading finishes, false stores the instance in the shared cache. A stale
                    // direct load (replaced by a newer one) or a preload that lost to an instance
                    // already cached is destroyed.
                    if (showOnLoad ? expectedAd != ad
                            : adCache.get(posId) != null && expectedAd != adCache.get(posId)) {
                        // Example for a preload: if the cache already holds instance A when B
                        // finishes, B is destroyed. If the cache is empty, or already holds B, B
                        // is stored.
                        try { expectedAd.onDestroy(); } catch (Throwable ignored) {}
                        return;
                    }
                    // The hook runs for both roles, so onAdReady fires after a background preload
                    // as well as a direct load.
                    onAdReady();
                    if (showOnLoad) {
                        AppLogger.d(TAG, "[TaKu] 插屏加载成功，开始展示");
                        if (expectedAd != null) expectedAd.show(activity);
                    } else {
                        // Storing the instance and its time, clearing the backoff level and
                        // clearing the in-flight mark together make the posId ready for cache
                        // hits, and the next failure starts again at 3000 ms.
                        adCache.put(posId, expectedAd);
                        cacheTimes.put(posId, System.currentTimeMillis());
                        backoffLevels.remove(posId);
                        loadingSet.remove(posId);
                        AppLogger.d(TAG, "[预加载] 插屏缓存就绪（posId=" + posId + "，TTL=180s）");
                    }
                }

                @Override public void onAdLoadFail(AdError error) {
                    String reason = describeError(error);
                    Log.e(TAG, "[TaKu] 插屏加载失败: " + reason);
                    // Direct-load failures go to the hook and the host. Preload failures stay
                    // internal and only drive the retry schedule.
                    if (showOnLoad) {
                        onLoadError(getErrorCode(error), reason);
                        if (callback != null) callback.onError(getErrorCode(error), reason);
                    } else {
                        loadingSet.remove(posId);
                        scheduleBackoff();
                    }
                }

                @Override public void onAdShow() {
                    AppLogger.d(TAG, "[TaKu] 插屏展示");
                    try {
                        AdEventReporter.reportShow(activity, "taku", "interstitial", "interstitial_ad", posId);
                        ChannelRouter.getInstance().noteShowMeasured(
                                activity, "interstitial_ad", "interstitial", AdManager.AdPlatform.TAKU, posId);
                    } catch (Throwable t) {
                        // 上报不影响主流程
                    }
                }

                @Override public void onAdClick() { AppLogger.d(TAG, "[TaKu] 插屏点击"); }

                // The shown instance is freed first, then the host is told, then a background
                // preload starts so the next load can hit the cache.
                @Override public void onAdClose() {
                    AppLogger.d(TAG, "[TaKu] 插屏关闭，释放实例并预加载备用");
                    destroyAd();
                    if (callback != null) callback.onAdClosed();
                    preload(); // 关闭后重建下一实例
                }

                // Show failures use the same hook and callback as load failures. The instance is
                // not destroyed here and stays in the field until the next load or close.
                @Override public void onAdShowFail(AdError error) {
                    String reason = describeError(error);
                    Log.e(TAG, "[TaKu] 插屏展示失败: " + reason);
                    onLoadError(getErrorCode(error), reason);
                    if (callback != null) callback.onError(getErrorCode(error), reason);
                }

                @Override public void onDeeplinkCallback(boolean isSuccess) {
                    AppLogger.d(TAG, "[TaKu] 插屏跳转外部: " + isSuccess);
                }

                @Override public void onAdVideoStart() { AppLogger.d(TAG, "[TaKu] 插屏视频开始"); }
                @Override public void onAdVideoEnd() { AppLogger.d(TAG, "[TaKu] 插屏视频结束"); }
            };
        }
    }

    /* =========================================================
     * 激励视频广告
     * ========================================================= */
    public static class TakuRewardLoader {
        private final Activity activity;
        private final String posId;
        private RewardCallback callback;
        private SDMRewardedVideoAd rewardAd;
        /**
         * Tag sent in the request extras and in coin reports. Defaults to A, and is volatile
         * because reportRewardCoins may read it from SDK callback threads.
         */
        private volatile String adType = "A";

        /** 激励结果回调。 */
        public interface RewardCallback {
            /** 播放失败。 */
            void onPlayError(int code, String reason);
            /** 服务端发奖条件达成，宿主据此发金币。 */
            void onReward();
            /** 播放开始。 */
            void onPlayStart();
            /** 激励视频关闭。 */
            void onAdClosed();
            /** 视频播放完成（宿主可记录 videoCompleted）。 */
            void onVideoCompleted();
        }

        /** 设置广告类型标识（用于金币上报，默认 A）。 */
        public void setAdType(String adType) {
            // Null or blank values are ignored and the previous type stays. Other values are
            // stored trimmed, so " B " becomes B.
            if (adType != null && !adType.trim().isEmpty()) {
                this.adType = adType.trim();
            }
        }

        // 预加载：缓存就绪实例 + 缓存时间戳 + 加载中标记 + 退避阶段（按 posId）
        private static final Map<String, SDMRewardedVideoAd> adCache =
                new ConcurrentHashMap<>();
        /**
         * These maps are separate from the interstitial ones, so the two formats never share
         * cached instances even with equal posIds.
         */
        private static final Map<String, Long> cacheTimes =
                new ConcurrentHashMap<>();
        private static final Set<String> loadingSet =
                ConcurrentHashMap.newKeySet();
        private static final Map<String, Integer> backoffLevels =
                new ConcurrentHashMap<>();

        public TakuRewardLoader(Activity activity, String posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setCallback(RewardCallback callback) { this.callback = callback; }

        /** 后台预加载：按 posId 防重复，TTL 内已缓存则忽略，失败按退避阶段重试。 */
        public void preload() {
            // Same guards as the interstitial preload: invalid id, SDK not ready, load in flight,
            // or a fresh cache entry all return silently.
            if (!isValidPosId(posId) || !AdManager.getInstance().isTakuInited()) return;
            if (loadingSet.contains(posId)) return;
            SDMRewardedVideoAd cached = adCache.get(posId);
            Long cachedAt = cacheTimes.get(posId);
            if (cached != null && isCacheValid(cachedAt)) return;
            discardCachedAd(posId);
            // Only the caller that adds the posId goes on to create a rewarded instance.
            if (!loadingSet.add(posId)) return;
            int phase = getBackoffLevel(posId);
            AppLogger.d(TAG, "[预加载] 激励视频发起预加载（posId=" + posId + "，退避阶段=" + phase + "）");
            try {
                // Built on the application context, like interstitial preloads, because the cached
                // instance may be shown from another Activity.
                SDMRewardedVideoAd rewardedVideoAd =
                        new SDMRewardedVideoAd(activity.getApplicationContext(), posId);
                rewardedVideoAd.setListener(createListener(rewardedVideoAd, false));
                // A null request means building the extras threw, and the plain load without
                // extras is used instead.
                SDMAdRequest req = buildRequest();
                if (req != null) rewardedVideoAd.load(req);
                else rewardedVideoAd.load();
            } catch (Throwable t) {
                Log.e(TAG, "[预加载] 激励视频预加载异常", t);
                loadingSet.remove(posId);
                scheduleBackoff();
            }
        }

        /** 退避重试：按阶段 3s/8s/15s 后再发，用尽后停止。 */
        private void scheduleBackoff() {
            // Same schedule as the interstitial loader, but with its own levels map, so the two
            // formats back off independently.
            int level = getBackoffLevel(posId);
            if (level >= getRetryDelays().length) {
                Log.w(TAG, "[预加载] 激励视频退避重试已用尽（posId=" + posId + "），停止自动重试");
                return;
            }
            backoffLevels.put(posId, level + 1);
            loadingSet.add(posId);
            getHandler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadingSet.remove(posId);
                            preload();
                        }
                    },
                    getRetryDelays()[level]);
        }

        private static int getBackoffLevel(String posId) {
            Integer level = backoffLevels.get(posId);
            return level == null ? 0 : level;
        }

        /** 丢弃指定 posId 的预加载缓存（销毁实例并清缓存时间）。 */
        private static void discardCachedAd(String posId) {
            SDMRewardedVideoAd cached = adCache.remove(posId);
            if (cached != null) {
                try { cached.onDestroy(); } catch (Throwable ignored) {}
            }
            cacheTimes.remove(posId);
        }

        /** 触发加载+展示。激励由组件自行 show，结束以 {@link RewardCallback#onAdClosed()}
         *  通知，并在 {@link RewardCallback#onReward()} 下发奖励。 */
        public void load() {
            destroyAd();
            if (!isValidPosId(posId)) {
                Log.w(TAG, "[TaKu] 激励视频聚合位未配置（TAKU_REWARD_ID 为空），跳过并降级");
                // Unlike the interstitial loader, setup failures here reach only the onLoadError
                // hook. RewardCallback has no load-error method, so a host learns of them only
                // through a subclass.
                onLoadError(-1, "TaKu reward posId not configured");
                return;
            }
            if (!AdManager.getInstance().isTakuInited()) {
                Log.w(TAG, "[TaKu] 聚合 SDK 未就绪，跳过并降级");
                onLoadError(-2, "TaKu SDK not inited");
                return;
            }
            // 预加载缓存命中（TTL 内）→ 直接 show（素材 24h 去重命中则丢弃缓存）
            {
                SDMRewardedVideoAd cached = adCache.get(posId);
                Long cachedAt = cacheTimes.get(posId);
                // On a cache hit both entries are removed first, so the instance is claimed
                // whether it is then shown or discarded.
                if (cached != null && isCacheValid(cachedAt)) {
                    adCache.remove(posId);
                    cacheTimes.remove(posId);
                    // A cached ad whose material is flagged by the deduplicator is destroyed. The
                    // code then falls through to a fresh direct load instead of returning.
                    if (MaterialDeduplicator.getInstance(activity)
                            .shouldSkipImpression(activity, AdManager.AdPlatform.TAKU, cached)) {
                        Log.w(TAG, "[预加载] 缓存素材命中 24h 去重，丢弃缓存改走即时加载");
                        try { cached.onDestroy(); } catch (Throwable ignored) {}
                    } else {
                        rewardAd = cached;
                        // Re-listening with showOnLoad true sends later events to this loader and
                        // its callback.
                        rewardAd.setListener(createListener(rewardAd, true));
                        AppLogger.d(TAG, "[预加载] 命中激励视频预加载缓存（posId=" + posId + "），直接展示");
                        try {
                            rewardAd.show(activity);
                        } catch (Throwable th) {
                            Log.e(TAG, "[预加载] 激励视频缓存展示异常，按加载失败降级", th);
                            onLoadError(-1, "TaKu reward cache show exception: " + th.getMessage());
                            destroyAd();
                        }
                        return;
                    }
                } else if (cached != null) {
                    Log.w(TAG, "[预加载] 激励视频缓存已过期（TTL=180s），丢弃重载");
                    discardCachedAd(posId);
                }
            }
            try {
                // The direct load uses the same request extras as a preload, or a plain load if
                // they cannot be built.
                rewardAd = new SDMRewardedVideoAd(activity, posId);
                rewardAd.setListener(createListener(rewardAd, true));
                SDMAdRequest req = buildRequest();
                if (req != null) rewardAd.load(req);
                else rewardAd.load();
                AppLogger.d(TAG, "[TaKu] 已发起激励视频加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e(TAG, "[TaKu] 激励视频加载异常", t);
                onLoadError(-1, "TaKu reward exception: " + t.getMessage());
            }
        }

        private SDMRewardVideoListener createListener(
                final SDMRewardedVideoAd expectedAd,
                final boolean showOnLoad) {
            return new SDMRewardVideoListener() {
                @Override public void onAdLoaded() {
                    // Stale-instance check, the same as the interstitial's: a direct load replaced
                    // by a newer one, or a preload beaten by an instance already cached, is
                    // destroyed.
                    if (showOnLoad ? expectedAd != rewardAd
                            : adCache.get(posId) != null && expectedAd != adCache.get(posId)) {
                        try { expectedAd.onDestroy(); } catch (Throwable ignored) {}
                        return;
                    }
                    // A freshly loaded ad that the deduplicator flags reports -1201 and is neither
                    // shown nor cached.
                    if (expectedAd != null && MaterialDeduplicator.getInstance(activity)
                            .shouldSkipImpression(activity, AdManager.AdPlatform.TAKU, expectedAd)) {
                        onLoadError(-1201, "material_dup_24h");
                        return;
                    }
                    // onAdReady receives the instance, so a subclass can inspect it before it is
                    // shown or cached.
                    onAdReady(expectedAd);
                    if (showOnLoad) {
                        AppLogger.d(TAG, "[TaKu] 激励视频加载成功，开始展示");
                        try {
                            if (expectedAd != null) expectedAd.show(activity);
                        } catch (Throwable t) {
                            Log.e(TAG, "TaKu show 异常", t);
                            onLoadError(-1, "taku show exception: " + t.getMessage());
                        }
                    } else {
                        // Success resets the backoff level and the in-flight mark, exactly as for
                        // interstitials.
                        adCache.put(posId, expectedAd);
                        cacheTimes.put(posId, System.currentTimeMillis());
                        backoffLevels.remove(posId);
                        loadingSet.remove(posId);
                        AppLogger.d(TAG, "[预加载] 激励视频缓存就绪（posId=" + posId + "，TTL=180s）");
                    }
                }
                // Failures on a direct load reach only the hook; preload failures drive the retry
                // schedule.
                @Override public void onAdLoadFail(AdError error) {
                    String reason = describeError(error);
                    Log.e(TAG, "[TaKu] 激励视频加载失败: " + reason);
                    if (showOnLoad) {
                        onLoadError(getErrorCode(error), reason);
                    } else {
                        loadingSet.remove(posId);
                        scheduleBackoff();
                    }
                }
                // At play start the eCPM that AdManager resolves for this instance is stored and
                // the impression is recorded before the host is told. A later dedup check
                // therefore already sees this material.
                @Override public void onAdPlayStart() {
                    AppLogger.d(TAG, "[TaKu] 激励视频开始播放");
                    AdManager.getInstance().noteRewardEcpm(
                            AdManager.AdPlatform.TAKU,
                            AdManager.getInstance().resolveRewardEcpmCents(AdManager.AdPlatform.TAKU, expectedAd));
                    MaterialDeduplicator.getInstance(activity)
                            .recordImpression(activity, AdManager.AdPlatform.TAKU, expectedAd);
                    if (callback != null) callback.onPlayStart();
                }
                @Override public void onAdPlayEnd() {
                    AppLogger.d(TAG, "[TaKu] 激励视频播放完成");
                    if (callback != null) callback.onVideoCompleted();
                }
                @Override public void onAdPlayFailed(AdError error) {
                    Log.e(TAG, "[TaKu] 激励视频播放失败: " + describeError(error));
                    if (callback != null) callback.onPlayError(getErrorCode(error), describeError(error));
                }
                @Override public void onAdClick() { AppLogger.d(TAG, "[TaKu] 激励视频点击"); }
                // With a callback set, the host pays the reward. Without one, the wallet's reward
                // amount is added locally and reported in the background with the current adType.
                @Override public void onAdReward() {
                    AppLogger.d(TAG, "[TaKu] 激励视频 onAdReward（服务端发奖条件达成）");
                    if (callback != null) callback.onReward();
                    else {
                        // 未设置回调时直接发放金币并上报
                        try {
                            CoinWallet wallet = CoinWallet.getInstance(activity);
                            wallet.addCoins(wallet.getRewardCoins(), "激励视频(TaKu)");
                            reportRewardCoins(activity, adType);
                        } catch (Throwable t) {
                            Log.e(TAG, "[TaKu] 发金币失败", t);
                        }
                    }
                }
                // Unlike the interstitial loader, the host is told before the instance is
                // destroyed, so the ad is still live while onAdClosed runs. A preload then refills
                // the cache.
                @Override public void onAdClose() {
                    AppLogger.d(TAG, "[TaKu] 激励视频关闭，回调宿主后释放实例并预加载备用");
                    if (callback != null) callback.onAdClosed();
                    destroyAd();
                    preload(); // 关闭后重建下一实例
                }
                @Override public void onDeeplinkCallback(boolean isSuccess) {
                    AppLogger.d(TAG, "[TaKu] 激励视频跳转外部: " + isSuccess);
                }
            };
        }

        /** 加载就绪（可能未展示）的钩子，子类可覆写。 */
        public void onAdReady(Object ad) {}

        /** 加载错误的钩子，子类可覆写。 */
        public void onLoadError(int code, String reason) {}

        /**
         * The extras carry the device id under user_id, or an empty string when there is none,
         * plus a semicolon list. For adType A and posId p1, extra_data reads
         * ad_type=A;scene=reward_video;pos=p1.
         */
        private SDMAdRequest buildRequest() {
            try {
                Map<String, String> extras = new HashMap<>();
                String userId = DeviceManager.getInstance(activity).getDeviceId();
                extras.put("user_id", userId != null ? userId : "");
                extras.put("extra_data", "ad_type=" + adType + ";scene=reward_video;pos=" + posId);
                return new SDMAdRequest.Builder().setExtraMap(extras).build();
            } catch (Throwable t) {
                Log.w(TAG, "[TaKu] 构造激励视频请求失败，退回无参 load(): " + t.getMessage());
                return null;
            }
        }

        /**
         * Clears the field even if onDestroy throws, so stale-instance checks compare against null
         * afterwards.
         */
        private void destroyAd() {
            if (rewardAd != null) {
                try { rewardAd.onDestroy(); } catch (Throwable ignored) {}
                rewardAd = null;
            }
        }
    }

    /* =========================================================
     * 工具
     * ========================================================= */

    private static Handler getHandler() {
        // Double-checked creation: the first check avoids locking once the Handler exists, and the
        // second stops two threads from each creating one.
        if (mainHandler == null) {
            synchronized (TakuAdHelper.class) {
                if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    private static long[] getRetryDelays() {
        return RETRY_DELAYS_MS;
    }

    /**
     * Example: null, "", "   " and " 0 " are invalid, while " 123 " is valid. The loaders still
     * pass the untrimmed value to the SDK.
     */
    public static boolean isValidPosId(String posId) {
        if (posId == null) return false;
        String trimmed = posId.trim();
        return !trimmed.isEmpty() && !"0".equals(trimmed);
    }

    /**
     * A null timestamp counts as expired. Otherwise the age on the wall clock must be under
     * AD_CACHE_TTL_MS.
     */
    private static boolean isCacheValid(Long cachedAt) {
        return cachedAt != null && (System.currentTimeMillis() - cachedAt) < AD_CACHE_TTL_MS;
    }

    /**
     * SDK codes are strings: "1001" becomes 1001, while null, empty or non-numeric text gives -1.
     */
    private static int getErrorCode(AdError error) {
        if (error == null) return -1;
        try {
            return Integer.parseInt(error.getCode());
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Used only for logs and reason strings; a null error becomes unknown.
     */
    private static String describeError(AdError error) {
        if (error == null) return "unknown";
        return "code=" + error.getCode() + ", msg=" + error.getMessage();
    }

    /** 后台上报激励金币，成功时用返回的 server_balance 同步本地金币钱包；上报失败仅记录日志。 */
    public static void reportRewardCoins(final Activity activity, final String adType) {
        // The tracking key, the report time and the last recorded reward eCPM and platform are
        // captured on the calling thread before the worker starts.
        if (activity == null) return;
        final String trackingKey = AdTrackingKeys.build("watch", adType);
        final long timestamp = System.currentTimeMillis();
        final int ecpmCents = AdManager.getInstance().getLastRewardEcpmCents();
        final String platform = AdManager.getInstance().getLastRewardPlatform();
        // Each report runs on a new named thread, so the caller never waits on the network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resp = ApiClient.reportAdCoins(
                            DeviceManager.getInstance(activity).getDeviceId(),
                            adType, "reward", trackingKey, timestamp, ecpmCents, platform);
                    // The wallet changes only for a response with success true and a non-negative
                    // server_balance, and the same balance is passed as both sync arguments.
                    if (resp != null && resp.optBoolean("success", false)) {
                        int serverBalance = resp.optInt("server_balance", -1);
                        if (serverBalance >= 0) {
                            CoinWallet wallet = CoinWallet.getInstance(activity);
                            wallet.syncBalance(serverBalance, serverBalance);
                        }
                    }
                } catch (Throwable t) {
                    // Failures are only logged. No retry happens, and the coins already added
                    // locally stay.
                    Log.w(TAG, "广告金币上报失败: " + t.getMessage());
                }
            }
        }, "ad-coin-report").start();
    }
}
