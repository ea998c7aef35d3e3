/*
 * Wraps the Kuaishou ad SDK for banner, splash, interstitial, feed and reward-video ads, and
 * reports reward coins to the server. Each loader follows the same path: it rejects a posId that
 * is not positive, gets the shared KsLoadManager, and sends a request with a KsScene built here.
 * It then takes the first returned ad and attaches an interaction listener that reports shows to
 * AdEventReporter and ChannelRouter. Finally it either hands a View to the caller or shows the ad
 * itself. Every load error from the SDK goes through handleLoadError before the caller hears of
 * it, and local failures are reported with small negative codes (-1 to -5, plus -1201 for reward
 * duplicates).
 */
package com.ralretec.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsBannerAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.KsVideoPlayConfig;

import java.util.List;
import java.util.Map;

import app.ads.AdEventReporter;
import app.ads.AdTrackingKeys;
import wallet.CoinWallet;
import app.core.ApiClient;
import app.core.DeviceManager;
import logging.AppLogger;

/**
 * 快手广告工具类
 * 
 * 提供快手广告SDK的封装和通用功能
 */
public abstract class KuaishouAdUtils {

    /**
     * 获取广告场景
     */
    public static KsScene getScene(long posId) {
        return buildScene(posId);
    }

    /**
     * 获取带尺寸的广告场景（用于应用内 Banner/信息流，传入像素宽高，内部换算 dp）
     * 
     * @param posId      广告位ID
     * @param widthPx    宽度（像素）
     * @param heightPx   高度（像素）
     * @param activity   Activity（用于 density 换算）
     */
    public static KsScene getSizedScene(long posId, int widthPx, int heightPx, Activity activity) {
        // Size is optional. If either pixel value is zero or less, or the activity is null, this
        // returns a plain scene with no width or height set.
        return buildSizedScene(posId, widthPx, heightPx, activity);
    }

    /**
     * 获取广告视频播放配置（KsAdVideoPlayConfig）
     */
    public static KsAdVideoPlayConfig getAdVideoPlayConfig() {
        return buildAdVideoPlayConfig();
    }

    /**
     * 获取快手 SDK 的 KsLoadManager
     * 注意：快手的加载接口在 LoadManager 中，不在 KsAdSDK 上
     */
    public static KsLoadManager getLoadManager() {
        // Returns null instead of throwing. Every loader treats null as "SDK not ready" and
        // reports code -2.
        return fetchLoadManager();
    }

    /**
     * 获取视频播放配置（KsVideoPlayConfig，用于插屏/激励视频）
     */
    public static KsVideoPlayConfig getVideoPlayConfig() {
        return buildVideoPlayConfig();
    }

    /**
     * 错误码处理：命中 40013（SDK 未调用 start）时触发自愈重初始化
     * @param errorCode 快手回调的错误码
     */
    public static void handleLoadError(int errorCode) {
        // Each loader's SDK onError calls this before notifying its own callback, so the recovery
        // hook runs first.
        resetSdkOnError(errorCode);
    }

    /** 构建 KsAdVideoPlayConfig */
    public static KsAdVideoPlayConfig buildAdVideoPlayConfig() {
        // Builds a new config on every call, with sound on. It is used for banner rendering.
        return new KsAdVideoPlayConfig.Builder()
                .videoSoundEnable(true) // 默认开启声音
                .build();
    }

    /** 获取 KsLoadManager */
    public static KsLoadManager fetchLoadManager() {
        // Catches Throwable so that an SDK that has not been initialised, or is in a broken state,
        // cannot crash the caller. Both the null result and the exception are logged under the
        // same tag.
        try {
            KsLoadManager lm = KsAdSDK.getLoadManager();
            if (lm == null) {
                android.util.Log.e("KuaishouAdLoader", "[KS] KsAdSDK.getLoadManager() 返回 null（快手 SDK 未初始化/未 start）");
            }
            return lm;
        } catch (Throwable t) {
            android.util.Log.e("KuaishouAdLoader", "[KS] KsAdSDK.getLoadManager() 异常", t);
            return null;
        }
    }

    /** 构建 KsVideoPlayConfig（插屏/激励用） */
    public static KsVideoPlayConfig buildVideoPlayConfig() {
        // Used by both the interstitial and reward-video show calls. Sound is on, and a new
        // instance is built each time.
        return new KsVideoPlayConfig.Builder()
                .videoSoundEnable(true) // 默认开启声音
                .build();
    }

    /** 构建 KsScene（基础） */
    public static KsScene buildScene(long posId) {
        return new KsScene.Builder(posId).build();
    }

    /** 构建 KsScene（带尺寸，px→dp 换算） */
    public static KsScene buildSizedScene(long posId, int widthPx, int heightPx, Activity activity) {
        // The scene is built first, so a failure in the density lookup below still leaves a usable
        // unsized scene.
        KsScene scene = new KsScene.Builder(posId).build();
        // All three conditions must hold. Otherwise the dp size is never set and the SDK gets a
        // scene with no size.
        if (widthPx > 0 && heightPx > 0 && activity != null) {
            try {
                float density = activity.getResources().getDisplayMetrics().density;
                // Converts px to dp by dividing by density and rounding to the nearest int. For
                // example, 1080 px at density 3.0 gives 360 dp, and 250 px gives 83.33, which
                // rounds to 83 dp.
                int widthDp = Math.round(widthPx / density);
                int heightDp = Math.round(heightPx / density);
                scene.setWidth(widthDp);
                scene.setHeight(heightDp);
            } catch (Throwable ignored) {}
        }
        return scene;
    }

    /** 错误码处理钩子（非 40013 时无操作） */
    public static void resetSdkOnError(int errorCode) {
        // Only error code 40013 triggers the AdManager hook; every other code does nothing here.
        if (errorCode == 40013) {
            android.util.Log.w("KuaishouAdLoader", "[KS] 命中 40013（SDK未调用start方法）→ 触发自愈重初始化");
            try {
                // Any Throwable from the hook is caught and logged, because this runs inside SDK
                // error callbacks and must not crash them.
                AdManager.getInstance().onKsRequestRejected();
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 触发自愈失败（仅日志，不崩溃）: " + t);
            }
        }
    }

    /** 广告奖励上报（后台线程上报服务器，成功后同步金币余额） */
    public static void reportRewardCoins(final Activity activity, final String posId) {
        // With no activity there is no context for the device ID or the wallet, so nothing is
        // reported.
        if (activity == null) return;
        // The event ID, impression time, ECPM and platform are all captured on the calling thread
        // before the worker starts. The report therefore reflects AdManager's state at the moment
        // of the grant, not whenever the thread happens to run.
        final String clientEventId = AdTrackingKeys.build("watch", posId);
        final long imprTimeMs = System.currentTimeMillis();
        final int ecpmCents = AdManager.getInstance().getLastRewardEcpmCents();
        final String platformName = AdManager.getInstance().getLastRewardPlatform();
        // The network call runs on its own named thread so the caller's thread does not wait on
        // ApiClient. A new thread is started for each report.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    org.json.JSONObject resp = ApiClient.reportAdCoins(
                            DeviceManager.getInstance(activity).getDeviceId(),
                            posId, "reward", clientEventId, imprTimeMs, ecpmCents, platformName);
                    // The wallet is touched only when the response exists and its "success" field
                    // is true. A missing field counts as false.
                    if (resp != null && resp.optBoolean("success", false)) {
                        // -1 is the fallback for a missing or non-integer "server_balance". The
                        // check below skips any negative value, so a response without a balance
                        // changes nothing.
                        int serverBalance = resp.optInt("server_balance", -1);
                        if (serverBalance >= 0) {
                            // The same server value is passed as both arguments.
                            CoinWallet.getInstance(activity).syncBalance(serverBalance, serverBalance);
                        }
                    }
                } catch (Throwable t) {
                    // Failures are only logged. The coins already granted locally are not rolled
                    // back and the report is not retried.
                    android.util.Log.w("KuaishouAdLoader", "广告金币上报失败: " + t.getMessage());
                }
            }
        }, "ad-coin-report").start();
    }

    // ============================================================
    // 快手简洁版加载器（横幅/开屏/插屏/信息流/激励视频）
    // ============================================================

    /**
     * 横幅/信息流共用的视图回调
     */
    public interface BannerCallback {
        /**
         * Shared by BannerAdLoader and FeedAdLoader. Exactly one of these two methods is called
         * per load attempt, and only if a listener is set at the time of the call.
         */
        void onBannerLoaded(View adView);
        void onError(int code, String msg);
    }

    /**
     * 横幅广告加载器（简洁版，无播放器/无定时器，直接返回 KsBannerAd.getView()）
     */
    public static class BannerAdLoader {
        public final Activity activity;
        public final long posId;
        public final int width;
        public final int height;
        /**
         * Not final. It is read inside the SDK callbacks when they fire, so a listener set or
         * replaced after loadBanner() still receives the result.
         */
        public BannerCallback listener;

        public BannerAdLoader(Activity activity, long posId, int width, int height) {
            this.activity = activity;
            this.posId = posId;
            this.width = width;
            this.height = height;
        }

        public void setListener(BannerCallback listener) {
            this.listener = listener;
        }

        public void loadBanner() {
            // A posId of zero or less never reaches the SDK. The caller gets -1 so it can fall
            // back to another source.
            if (posId <= 0) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 横幅广告位无效（posId=" + posId + "），通知降级");
                if (listener != null) listener.onError(-1, "KS banner posId invalid");
                return;
            }

            KsLoadManager loadManager = KuaishouAdUtils.getLoadManager();
            if (loadManager == null) {
                if (listener != null) listener.onError(-2, "KS SDK not ready");
                return;
            }

            try {
                // The banner is the only format here that requests a sized scene. The stored width
                // and height are pixel values, converted to dp in buildSizedScene.
                loadManager.loadBannerAd(KuaishouAdUtils.getSizedScene(posId, width, height, activity), new KsLoadManager.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(KsBannerAd ad) {
                        // A null ad on the success callback is reported as -3, separately from SDK
                        // errors.
                        if (ad == null) {
                            android.util.Log.w("KuaishouAdLoader", "[KS] 横幅加载成功但返回 null");
                            if (listener != null) listener.onError(-3, "KS banner null ad");
                            return;
                        }
                        try {
                            // getView renders the banner with an interaction listener whose
                            // onAdShow reports the impression. The view is only built here; the
                            // caller must attach it to a layout.
                            View adView = ad.getView(activity, new KsBannerAd.BannerAdInteractionListener() {
                                @Override public void onAdShow() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 横幅: 展示");
                                    try {
                                        // Show reporting is wrapped in a catch-all, so a reporting
                                        // failure cannot break the SDK's show callback.
                                        AdEventReporter.reportShow(
                                                activity, "kuaishou", "banner", "banner_ad", String.valueOf(posId));
                                        ChannelRouter.getInstance().noteShowMeasured(
                                                activity, "banner_ad", "banner",
                                                AdManager.AdPlatform.KUAISHOU, String.valueOf(posId));
                                    } catch (Throwable ignored) {}
                                }
                                @Override public void onAdClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 横幅: 点击"); }
                                @Override public void onAdClose() { AppLogger.d("KuaishouAdLoader", "[KS] 横幅: 关闭"); }
                                @Override public void onAdShowError(int code, String msg) {
                                    android.util.Log.e("KuaishouAdLoader", "[KS] 横幅: 展示错误 code=" + code + ", msg=" + msg);
                                }
                            }, KuaishouAdUtils.getAdVideoPlayConfig());
                            // The view reaches the caller only when both the view and the listener
                            // are present. Otherwise -4 goes to the listener, if there is one.
                            if (adView != null && listener != null) {
                                listener.onBannerLoaded(adView);
                            } else {
                                android.util.Log.w("KuaishouAdLoader", "[KS] 横幅 getView 返回 null");
                                if (listener != null) listener.onError(-4, "KS banner view null");
                            }
                        } catch (Throwable t) {
                            android.util.Log.e("KuaishouAdLoader", "[KS] 横幅渲染异常", t);
                            // A failure while rendering is reported as -1, the same code used for
                            // an invalid posId and for exceptions while requesting.
                            if (listener != null) listener.onError(-1, "KS banner render exception");
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 横幅加载失败: code=" + code + ", msg=" + msg);
                        // SDK codes are passed to the callback unchanged, so the caller sees
                        // positive SDK codes alongside this file's negative ones.
                        KuaishouAdUtils.handleLoadError(code);
                        if (listener != null) listener.onError(code, msg);
                    }
                });
                AppLogger.d("KuaishouAdLoader", "[KS] 已发起横幅真实加载（posId=" + posId + "）");
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 横幅加载异常", t);
                if (listener != null) listener.onError(-1, "KS banner exception");
            }
        }
    }

    /**
     * 开屏广告加载器（简洁版，无播放器/无定时器，直接 addView(KsSplashScreenAd.getView())）
     */
    public static abstract class SplashAdLoader {
        public final Activity activity;
        public final ViewGroup container;
        public final long posId;
        public SplashCallback listener;
        /**
         * Holds the last loaded splash ad from load until releaseSplash() clears it.
         */
        public KsSplashScreenAd splashAd;

        public SplashAdLoader(Activity activity, ViewGroup container, long posId) {
            this.activity = activity;
            this.container = container;
            this.posId = posId;
        }

        public void setListener(SplashCallback listener) {
            this.listener = listener;
        }

        /**
         * Runs on show end, skip, and show error. It drops the ad reference and empties the
         * container. The container itself is final and is never cleared.
         */
        public void releaseSplash() {
            if (splashAd != null) splashAd = null;
            if (container != null) {
                try { container.removeAllViews(); } catch (Throwable ignored) {}
            }
        }

        /**
         * Called as soon as a non-null ad arrives, before the view is built. A later render
         * failure can therefore still follow this signal.
         */
        public abstract void onSplashReady();

        public void loadSplash() {
            if (posId <= 0) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 开屏广告位无效（posId=" + posId + "），通知降级");
                if (listener != null) listener.onSplashError(-1, "KS splash posId invalid");
                return;
            }
            // The container is checked before the SDK, because a splash needs somewhere to attach.
            // Both problems report code -2.
            if (container == null) {
                if (listener != null) listener.onSplashError(-2, "KS splash container null");
                return;
            }

            KsLoadManager loadManager = KuaishouAdUtils.getLoadManager();
            if (loadManager == null) {
                if (listener != null) listener.onSplashError(-2, "KS SDK not ready");
                return;
            }

            try {
                loadManager.loadSplashScreenAd(KuaishouAdUtils.getScene(posId), new KsLoadManager.SplashScreenAdListener() {
                    @Override public void onRequestResult(int adNumber) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 开屏请求结果 code=" + adNumber);
                    }
                    @Override public void onSplashScreenAdLoad(KsSplashScreenAd ad) {
                        if (ad == null) {
                            if (listener != null) listener.onSplashError(-3, "KS splash null ad");
                            return;
                        }
                        // The ad is stored before onSplashReady(), so a subclass can read splashAd
                        // from inside that hook.
                        splashAd = ad;
                        onSplashReady();
                        try {
                            View adView = ad.getView(activity, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                                @Override public void onAdShowStart() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 展示开始");
                                    try {
                                        AdEventReporter.reportShow(
                                                activity, "kuaishou", "splash", "splash_ad", String.valueOf(posId));
                                        ChannelRouter.getInstance().noteShowMeasured(
                                                activity, "splash_ad", "splash",
                                                AdManager.AdPlatform.KUAISHOU, String.valueOf(posId));
                                    } catch (Throwable ignored) {}
                                }
                                // A normal end and a skip both release the container and then
                                // report onAdDismissed. The caller sees the same result for
                                // either.
                                @Override public void onAdShowEnd() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 展示结束");
                                    releaseSplash();
                                    if (listener != null) listener.onAdDismissed();
                                }
                                @Override public void onAdClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 点击"); }
                                @Override public void onSkippedAd() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 被跳过");
                                    releaseSplash();
                                    if (listener != null) listener.onAdDismissed();
                                }
                                @Override public void onDownloadTipsDialogShow() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 下载提示弹出");
                                }
                                @Override public void onDownloadTipsDialogCancel() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 下载提示取消");
                                }
                                @Override public void onDownloadTipsDialogDismiss() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 开屏: 下载提示关闭");
                                }
                                // A show error releases the container before reporting, so the
                                // caller gets an empty container together with the error.
                                @Override public void onAdShowError(int code, String msg) {
                                    android.util.Log.e("KuaishouAdLoader", "[KS] 开屏: 展示错误 code=" + code);
                                    releaseSplash();
                                    if (listener != null) listener.onSplashError(code, msg);
                                }
                            });
                            if (adView != null) {
                                // Existing children are removed first, so the ad view ends up as
                                // the container's only child.
                                container.removeAllViews();
                                container.addView(adView);
                                AppLogger.d("KuaishouAdLoader", "[KS] 开屏已渲染（getView 挂载到容器）");
                            } else {
                                android.util.Log.w("KuaishouAdLoader", "[KS] 开屏 getView 返回 null");
                                if (listener != null) listener.onSplashError(-4, "KS splash view null");
                            }
                        } catch (Throwable t) {
                            android.util.Log.e("KuaishouAdLoader", "[KS] 开屏渲染异常", t);
                            if (listener != null) listener.onSplashError(-1, "KS splash render exception");
                        }
                    }
                    // A load failure does not call releaseSplash(), because no ad view was
                    // attached.
                    @Override public void onError(int code, String msg) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 开屏加载失败: code=" + code + ", msg=" + msg);
                        KuaishouAdUtils.handleLoadError(code);
                        if (listener != null) listener.onSplashError(code, msg);
                    }
                });
                AppLogger.d("KuaishouAdLoader", "[KS] 已发起开屏真实加载（posId=" + posId + "）");
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 开屏加载异常", t);
                if (listener != null) listener.onSplashError(-1, "KS splash exception");
            }
        }

        /**
         * onAdDismissed covers both skip and natural end. onSplashError carries either an SDK code
         * or one of this file's negative codes.
         */
        public interface SplashCallback {
            void onAdDismissed();
            void onSplashError(int code, String msg);
        }
    }

    /**
     * 插屏广告加载器（简洁版，无播放器/无定时器，直接 showInterstitialAd()）
     */
    public static abstract class InterstitialAdLoader {
        public final Activity activity;
        public final long posId;
        public InterstitialCallback listener;

        public InterstitialAdLoader(Activity activity, long posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setListener(InterstitialCallback listener) {
            this.listener = listener;
        }

        /**
         * Called as soon as a usable ad is found, before the listener is attached and before
         * showInterstitialAd. A show exception can still follow it.
         */
        public abstract void onInterstitialLoaded();

        /**
         * An interstitial is shown as soon as it loads. Once loaded, the only way to stop it is in
         * onInterstitialLoaded(), which runs before the show.
         */
        public void loadInterstitial() {
            if (posId <= 0) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 插屏广告位无效（posId=" + posId + "），通知降级");
                if (listener != null) listener.onInterstitialError(-1, "KS interstitial posId invalid");
                return;
            }

            KsLoadManager loadManager = KuaishouAdUtils.getLoadManager();
            if (loadManager == null) {
                if (listener != null) listener.onInterstitialError(-2, "KS SDK not ready");
                return;
            }

            try {
                loadManager.loadInterstitialAd(KuaishouAdUtils.getScene(posId), new KsLoadManager.InterstitialAdListener() {
                    @Override public void onRequestResult(int adNumber) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 插屏请求结果 code=" + adNumber);
                    }
                    // Both a null list and an empty list report -3, as does a null first element
                    // below.
                    @Override public void onInterstitialAdLoad(List<KsInterstitialAd> ads) {
                        if (ads == null || ads.isEmpty()) {
                            android.util.Log.w("KuaishouAdLoader", "[KS] 插屏加载成功但返回空列表");
                            if (listener != null) listener.onInterstitialError(-3, "KS interstitial empty");
                            return;
                        }
                        // Only the first ad is used; any further ads in the list are ignored.
                        KsInterstitialAd ad = ads.get(0);
                        if (ad == null) {
                            if (listener != null) listener.onInterstitialError(-3, "KS interstitial null ad");
                            return;
                        }
                        onInterstitialLoaded();
                        try {
                            // The listener is set before the show call, so the SDK's first show
                            // callback already has it.
                            ad.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
                                @Override public void onAdShow() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 展示");
                                    try {
                                        AdEventReporter.reportShow(
                                                activity, "kuaishou", "interstitial", "interstitial_ad", String.valueOf(posId));
                                        ChannelRouter.getInstance().noteShowMeasured(
                                                activity, "interstitial_ad", "interstitial",
                                                AdManager.AdPlatform.KUAISHOU, String.valueOf(posId));
                                    } catch (Throwable ignored) {}
                                }
                                @Override public void onAdClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 点击"); }
                                @Override public void onAdClosed() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 关闭");
                                    // A close ends in onAdDismissed, after a skip too.
                                    if (listener != null) listener.onAdDismissed();
                                }
                                @Override public void onPageDismiss() { AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 落地页关闭"); }
                                @Override public void onVideoPlayStart() { AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 开始播放"); }
                                @Override public void onVideoPlayError(int code, int extra) {
                                    android.util.Log.e("KuaishouAdLoader", "[KS] 插屏: 播放错误 code=" + code);
                                }
                                @Override public void onVideoPlayEnd() { AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 播放完成"); }
                                @Override public void onSkippedAd() {
                                    // The ad stays on screen until onAdClosed, which reports the dismissal.
                                    AppLogger.d("KuaishouAdLoader", "[KS] 插屏: 被跳过");
                                }
                            });
                            // Shows directly over the activity with the shared sound-on play
                            // config. No view is handed back to the caller.
                            ad.showInterstitialAd(activity, KuaishouAdUtils.getVideoPlayConfig());
                            AppLogger.d("KuaishouAdLoader", "[KS] 插屏已展示（showInterstitialAd）");
                        } catch (Throwable t) {
                            android.util.Log.e("KuaishouAdLoader", "[KS] 插屏展示异常", t);
                            if (listener != null) listener.onInterstitialError(-1, "KS interstitial show exception");
                        }
                    }
                    @Override public void onError(int code, String msg) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 插屏加载失败: code=" + code + ", msg=" + msg);
                        KuaishouAdUtils.handleLoadError(code);
                        if (listener != null) listener.onInterstitialError(code, msg);
                    }
                });
                AppLogger.d("KuaishouAdLoader", "[KS] 已发起插屏真实加载（posId=" + posId + "）");
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 插屏加载异常", t);
                if (listener != null) listener.onInterstitialError(-1, "KS interstitial exception");
            }
        }

        /**
         * onAdDismissed comes only from onAdClosed. Errors while loading or showing come through
         * onInterstitialError.
         */
        public interface InterstitialCallback {
            void onAdDismissed();
            void onInterstitialError(int code, String msg);
        }
    }

    /**
     * 信息流广告加载器（简洁版，无播放器/无定时器，直接 KsFeedAd.getFeedView()）
     */
    public static class FeedAdLoader {
        public final Activity activity;
        public final long posId;
        public final int width;
        public final int height;
        /**
         * Reuses BannerCallback, so a feed view is delivered through onBannerLoaded.
         */
        public BannerCallback listener;

        public FeedAdLoader(Activity activity, long posId, int width, int height) {
            this.activity = activity;
            this.posId = posId;
            this.width = width;
            this.height = height;
        }

        public void setListener(BannerCallback listener) {
            this.listener = listener;
        }

        public void loadFeed() {
            if (posId <= 0) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 信息流广告位无效（posId=" + posId + "），通知降级");
                if (listener != null) listener.onError(-1, "KS feed posId invalid");
                return;
            }

            KsLoadManager loadManager = KuaishouAdUtils.getLoadManager();
            if (loadManager == null) {
                if (listener != null) listener.onError(-2, "KS SDK not ready");
                return;
            }

            try {
                // The feed request uses the unsized scene; width and height appear only in the log
                // line below.
                loadManager.loadFeedAd(KuaishouAdUtils.getScene(posId), new KsLoadManager.FeedAdListener() {
                    @Override public void onFeedAdLoad(List<KsFeedAd> ads) {
                        if (ads == null || ads.isEmpty()) {
                            android.util.Log.w("KuaishouAdLoader", "[KS] 信息流加载成功但返回空列表");
                            if (listener != null) listener.onError(-3, "KS feed empty");
                            return;
                        }
                        // As with the other list-based formats, only the first ad is rendered; the
                        // rest are ignored.
                        KsFeedAd ad = ads.get(0);
                        if (ad == null) {
                            if (listener != null) listener.onError(-3, "KS feed null ad");
                            return;
                        }
                        try {
                            // The interaction listener is attached before getFeedView, so the show
                            // callback fired during rendering is already covered.
                            ad.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                                @Override public void onAdShow() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 信息流: 展示");
                                    try {
                                        AdEventReporter.reportShow(
                                                activity, "kuaishou", "feed", "feed_ad", String.valueOf(posId));
                                        ChannelRouter.getInstance().noteShowMeasured(
                                                activity, "feed_ad", "feed",
                                                AdManager.AdPlatform.KUAISHOU, String.valueOf(posId));
                                    } catch (Throwable ignored) {}
                                }
                                @Override public void onAdClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 信息流: 点击"); }
                                @Override public void onDislikeClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 信息流: 不喜欢"); }
                                @Override public void onDownloadTipsDialogShow() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 信息流: 下载提示弹出");
                                }
                                @Override public void onDownloadTipsDialogDismiss() {
                                    AppLogger.d("KuaishouAdLoader", "[KS] 信息流: 下载提示关闭");
                                }
                            });
                            // getFeedView builds the view for this activity. Attaching it to a
                            // layout is left to the caller.
                            View adView = ad.getFeedView(activity);
                            // The rule is the same as for the banner: the view is delivered only
                            // if both the view and the listener are present. Otherwise -4 goes to
                            // the listener, if there is one.
                            if (adView != null && listener != null) {
                                listener.onBannerLoaded(adView);
                            } else {
                                android.util.Log.w("KuaishouAdLoader", "[KS] 信息流 getFeedView 返回 null");
                                if (listener != null) listener.onError(-4, "KS feed view null");
                            }
                        } catch (Throwable t) {
                            android.util.Log.e("KuaishouAdLoader", "[KS] 信息流渲染异常", t);
                            if (listener != null) listener.onError(-1, "KS feed render exception");
                        }
                    }
                    // Feed load errors go through the same 40013 hook as every other format before
                    // reaching the callback.
                    @Override public void onError(int code, String msg) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 信息流加载失败: code=" + code + ", msg=" + msg);
                        KuaishouAdUtils.handleLoadError(code);
                        if (listener != null) listener.onError(code, msg);
                    }
                });
                AppLogger.d("KuaishouAdLoader", "[KS] 已发起信息流真实加载（posId=" + posId + "，size=" + width + "x" + height + "）");
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 信息流加载异常", t);
                if (listener != null) listener.onError(-1, "KS feed exception");
            }
        }
    }

    /**
     * 激励视频加载器（简洁版）
     *
     * 特点：
     * - 直接展示 KsRewardVideoAd，无 ViewGroup/播放器/计时器
     * - 回调：onVideoStarted / onVideoCompleted / onRewardVerified / onAdClosed / onRewardError
     * - 防重复发放：rewarded 标志保证两个 onRewardVerify 回调只发放一次
     * ECPM 记录：onVideoPlayStart 时记录
     */
    public static abstract class RewardVideoAdLoader {
        public final Activity activity;
        public final long posId;
        /**
         * Every failure in this class goes to the abstract onRewardFailed, not to the listener.
         * The listener receives only playback, reward and close events.
         */
        public RewardCallback listener;

        /** 防重复发放标志位 */
        public boolean rewarded = false;

        /** 奖励 key（上报时使用） */
        public volatile String rewardKey = "A";

        /**
         * The rewarded flag starts false and the reward key starts as "A". Nothing in this class
         * resets rewarded, so one loader instance grants coins at most once, however many loads it
         * runs.
         */
        public RewardVideoAdLoader(Activity activity, long posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setListener(RewardCallback listener) {
            this.listener = listener;
        }

        /**
         * A null or blank key is ignored and the previous key is kept. Otherwise the trimmed value
         * is stored; for example " B1 " becomes "B1".
         */
        public void setRewardKey(String key) {
            if (key != null && !key.trim().isEmpty()) {
                this.rewardKey = key.trim();
            }
        }

        /**
         * A hook that does nothing by default. It runs after the duplicate check passes and before
         * the interaction listener is set and the ad is shown.
         */
        public void onBeforeShow(Object ad) {}

        /**
         * The order is: validate posId, get the load manager, request, then handleRewardAds on the
         * first of the two success callbacks. Each early exit goes to onRewardFailed with -1 or
         * -2.
         */
        public void loadRewardVideo() {
            if (posId <= 0) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 激励视频广告位无效（posId=" + posId + "），通知降级");
                onRewardFailed(-1, "KS reward posId invalid");
                return;
            }

            KsLoadManager loadManager = KuaishouAdUtils.getLoadManager();
            if (loadManager == null) {
                onRewardFailed(-2, "KS SDK not ready");
                return;
            }

            try {
                loadManager.loadRewardVideoAd(KuaishouAdUtils.getScene(posId), new KsLoadManager.RewardVideoAdListener() {
                    // The SDK fires both callbacks for one request; only the first is handled.
                    private boolean handled;
                    @Override public void onRewardVideoAdLoad(List<KsRewardVideoAd> ads) {
                        if (handled) return;
                        handled = true;
                        handleRewardAds(ads);
                    }
                    @Override public void onRewardVideoResult(List<KsRewardVideoAd> ads) {
                        if (handled) return;
                        handled = true;
                        handleRewardAds(ads);
                    }
                    // onError is not guarded by handled, so an error after a success callback
                    // would still reach onRewardFailed.
                    @Override public void onError(int code, String msg) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 激励视频加载失败: code=" + code + ", msg=" + msg);
                        KuaishouAdUtils.handleLoadError(code);
                        onRewardFailed(code, msg);
                    }
                });
                AppLogger.d("KuaishouAdLoader", "[KS] 已发起激励视频真实加载（posId=" + posId + "）");
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 激励视频加载异常", t);
                onRewardFailed(-1, "KS reward exception");
            }
        }

        /**
         * 统一奖励发放逻辑（只执行一次；有 listener 时交给 listener，否则本地发币并上报）
         */
        public final void grantRewardCoins() {
            // Check-then-set stops a second grant. This matters because both onRewardVerify
            // overloads below call this method, and the SDK may fire either or both.
            if (rewarded) return;
            rewarded = true;

            // With a listener, granting is left entirely to it. Without one, coins are added
            // locally and then reported, with rewardKey passed as the posId argument of
            // reportRewardCoins.
            if (listener != null) {
                listener.onRewardVerified();
            } else {
                try {
                    // Adds whatever amount the wallet's getRewardCoins() returns. The log line
                    // reads that value a second time.
                    CoinWallet.getInstance(activity).addCoins(
                            CoinWallet.getInstance(activity).getRewardCoins(), "激励视频");
                    AppLogger.d("KuaishouAdLoader", "[KS] 激励视频金币已发放 +" + CoinWallet.getInstance(activity).getRewardCoins());
                    // 上报服务器（传 rewardKey）
                    reportRewardCoins(activity, rewardKey);
                } catch (Throwable t) {
                    android.util.Log.e("KuaishouAdLoader", "[KS] 发币调用异常", t);
                }
            }
        }

        /**
         * 快手特有：处理广告列表（成功/结果回调共用逻辑）
         */
        public final void handleRewardAds(List<KsRewardVideoAd> ads) {
            // Both a null list and an empty list report -3, and so does a null first element
            // below. No ad is shown in these cases.
            if (ads == null || ads.isEmpty()) {
                android.util.Log.w("KuaishouAdLoader", "[KS] 激励视频加载成功但返回空列表");
                onRewardFailed(-3, "KS reward empty");
                return;
            }

            // Only the first ad is used. It is effectively final, which lets the interaction
            // listener below read it for ECPM and deduplication.
            KsRewardVideoAd ad = ads.get(0);
            if (ad == null) {
                onRewardFailed(-3, "KS reward null ad");
                return;
            }

            // 应用内素材重复检测
            if (MaterialDeduplicator.getInstance(activity).shouldSkipImpression(
                    activity, AdManager.AdPlatform.KUAISHOU, ad)) {
                // If MaterialDeduplicator says to skip this ad, it is never shown. The failure
                // code -1201 separates this case from load and show failures.
                onRewardFailed(-1201, "material_dup_24h");
                return;
            }

            onBeforeShow(ad);

            try {
                // The listener is attached before showRewardVideoAd, so no playback or reward
                // callback is missed.
                ad.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override public void onAdClicked() { AppLogger.d("KuaishouAdLoader", "[KS] 激励: 点击"); }
                    // The ECPM is noted and the impression recorded only once playback starts. An
                    // ad that loads but never plays records neither.
                    @Override public void onVideoPlayStart() {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 开始播放");
                        // 记录 ECPM
                        AdManager.getInstance().noteRewardEcpm(
                                AdManager.AdPlatform.KUAISHOU,
                                AdManager.getInstance().resolveRewardEcpmCents(AdManager.AdPlatform.KUAISHOU, ad));
                        // 应用内素材去重：记录展示
                        MaterialDeduplicator.getInstance(activity).recordImpression(
                                activity, AdManager.AdPlatform.KUAISHOU, ad);
                        // 通知视频开始
                        if (listener != null) listener.onVideoStarted();
                    }
                    @Override public void onVideoPlayEnd() {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 播放完成");
                        if (listener != null) listener.onVideoCompleted();
                    }
                    // Playback errors go to the listener's onRewardError, not onRewardFailed. The
                    // SDK's "extra" value is folded into the message.
                    @Override public void onVideoPlayError(int what, int extra) {
                        android.util.Log.e("KuaishouAdLoader", "[KS] 激励: 播放错误 code=" + what);
                        if (listener != null) listener.onRewardError(what, "KS video play error, extra=" + extra);
                    }
                    // This overload and the no-argument one below both route to grantRewardCoins.
                    // Whichever fires first pays out, and the other does nothing.
                    @Override public void onRewardVerify(Map map) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: onRewardVerify(extra) 触发，发放金币");
                        grantRewardCoins();
                    }
                    @Override public void onRewardVerify() {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: onRewardVerify 触发，发放金币");
                        grantRewardCoins();
                    }
                    // The extra-reward and step-verify callbacks below are only logged; neither
                    // grants coins.
                    @Override public void onExtraRewardVerify(int style) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 额外奖励 type=" + style);
                    }
                    // The listener's onAdClosed is driven only by this callback.
                    @Override public void onPageDismiss() {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 落地页关闭");
                        // 落地页关闭时通知 onAdClosed
                        if (listener != null) listener.onAdClosed();
                    }
                    @Override public void onVideoSkipToEnd(long time) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 跳过至结尾");
                    }
                    @Override public void onRewardStepVerify(int taskType, int currentSteps) {
                        AppLogger.d("KuaishouAdLoader", "[KS] 激励: 阶梯校验 step=" + taskType + "/" + currentSteps);
                    }
                });

                // 展示前最终检查（isAdEnable）
                if (ad.isAdEnable()) {
                    // isAdEnable() is checked after the listener is attached. If it is false,
                    // nothing is shown and -4 is reported.
                    ad.showRewardVideoAd(activity, KuaishouAdUtils.getVideoPlayConfig());
                    AppLogger.d("KuaishouAdLoader", "[KS] 激励视频已展示（showRewardVideoAd）");
                } else {
                    android.util.Log.w("KuaishouAdLoader", "[KS] 激励 isAdEnable=false，本次无法展示");
                    onRewardFailed(-4, "KS reward not enabled");
                }
            } catch (Throwable t) {
                android.util.Log.e("KuaishouAdLoader", "[KS] 激励展示异常", t);
                // -5 is used only for exceptions raised while attaching the listener or showing.
                // The exception's message is added to the text.
                onRewardFailed(-5, "KS reward show exception: " + t.getMessage());
            }
        }

        /**
         * The single failure sink for this loader. It receives the local codes -1 to -5 and -1201,
         * and SDK load error codes unchanged.
         */
        public abstract void onRewardFailed(int code, String msg);

        /**
         * onRewardVerified is called at most once per loader instance, through grantRewardCoins.
         * onAdClosed comes only from onPageDismiss.
         */
        public interface RewardCallback {
            void onVideoStarted();
            void onVideoCompleted();
            void onRewardVerified();
            void onAdClosed();
            void onRewardError(int code, String msg);
        }
    }
}
