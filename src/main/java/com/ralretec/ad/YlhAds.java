/*
 * Wraps the ad SDK's feed, banner, splash, interstitial and rewarded video APIs in small loader
 * classes. Each loader checks its placement id, starts the SDK once through the shared initialized
 * flag, builds the SDK object with an anonymous listener and starts the request. The SDK's
 * callbacks are then turned into the caller's callbacks: feed and banner loaders hand a ready View
 * to ViewAdCallback, splash and interstitial show themselves as soon as the ad arrives, and the
 * reward loader shows the video after a duplicate-material check. Exposure callbacks report the
 * show to AdEventReporter and ChannelRouter. When a reward is earned and no listener is set, coins
 * are credited locally and reportRewardCoins sends the event to the server on a background thread,
 * then syncs the balance it returns.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.ads.AdCache;
import app.ads.AdEventReporter;
import app.ads.AdTrackingKeys;
import app.core.ApiClient;
import app.core.DeviceManager;
import app.init.AdSdkInitializer;
import logging.AppLogger;
import wallet.CoinWallet;

/**
 * 优量汇(YLH/GDT)广告加载工具
 *
 * 功能：
 *   1. init: 初始化 AD SDK（AdSdkInitializer.startYlhSdk）
 *   2. SplashLoader: 开屏广告
 *   3. InterstitialLoader: 插屏广告
 *   4. BannerLoader / FeedLoader: 横幅与信息流广告
 *   5. RewardLoader: 激励视频广告（含奖励回调）
 */
public abstract class YlhAds {

    /**
     * Set to true before AdSdkInitializer.startYlhSdk runs, so later calls to init or initSdk
     * return at once instead of starting the SDK again; nothing in this class sets it back to
     * false. It is volatile so a write on one thread is seen by loaders running on another.
     */
    public static volatile boolean initialized = false;

    /** posId 是否可用（非空即可） */
    public static boolean isValidPosId(String posId) {
        // False for null, empty or whitespace-only ids such as "  ", so every load() below takes
        // its error path before creating any SDK object.
        return isNotBlank(posId);
    }

    /**
     * Same as initSdk. Every loader's load() calls it after the posId check, so the SDK is started
     * lazily by whichever load runs first.
     */
    public static void init(Context context) {
        initSdk(context);
    }

    /**
     * Idempotent start: the first call flips the flag and starts the SDK with the given context,
     * and later calls do nothing, whatever context they pass.
     */
    public static void initSdk(Context context) {
        if (initialized) return;
        initialized = true;
        AdSdkInitializer.startYlhSdk(context);
    }

    public static boolean isNotBlank(String s) {
        // trim() strips leading and trailing whitespace first, so "\t " counts as blank while " a
        // " does not.
        return s != null && !s.trim().isEmpty();
    }

    // ========================================================================
    // 列表广告加载器（信息流）
    // ========================================================================
    public static class FeedLoader {
        /**
         * Used as the SDK context, as the host for reporting, and passed to init.
         */
        public final Activity activity;
        public final String posId;
        /**
         * Taken as given by the constructor's widthDp; zero or negative means MATCH_PARENT in
         * load(), and height likewise means WRAP_CONTENT.
         */
        public final int width;
        public final int height;
        /**
         * May stay null; every callback checks it, so without a listener the ad still loads and
         * renders but no one receives the view or the error.
         */
        public ViewAdCallback listener;

        /**
         * Replaced by each load() call; the listener built with it keeps referring to this
         * loader's fields, not to the request that created it.
         */
        public NativeExpressAD nativeAD;
        /**
         * The one feed view this loader currently owns. releaseFeedView destroys it when a newer
         * view arrives, when a load finds no ad, or when rendering fails.
         */
        public NativeExpressADView feedView;

        public FeedLoader(Activity activity, String posId, int widthDp, int heightDp) {
            this.activity = activity;
            this.posId = posId;
            this.width = widthDp;
            this.height = heightDp;
        }

        public void setListener(ViewAdCallback listener) {
            this.listener = listener;
        }

        /**
         * Success path: loadAD(1), then onADLoaded takes the first view and calls render(), then
         * onRenderSuccess passes the rendered view to listener.onViewReady. Failures end in
         * listener.onError with -1 for a missing posId or thrown exception, -2 for an empty list,
         * -3 for a render failure, or the SDK's own code from onNoAD.
         */
        public void load() {
            if (!YlhAds.isValidPosId(posId)) {
                Log.w("YLHAdLoader", "[YLH] 信息流广告位未配置（posId 为占位/空），跳过并降级");
                if (listener != null) listener.onError(-1, "YLH feed posId not configured");
                return;
            }
            // Runs after the posId check, so an unconfigured placement never starts the SDK.
            init(activity);
            try {
                // Non-positive sizes fall back to layout constants, e.g. width 0 and height 250
                // give an ADSize of MATCH_PARENT x 250.
                int w = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
                int h = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
                ADSize size = new ADSize(w, h);
                nativeAD = new NativeExpressAD(activity, size, posId,
                        new NativeExpressAD.NativeExpressADListener() {
                            @Override
                            public void onNoAD(AdError error) {
                                // A null error still produces a message, "unknown", and is
                                // reported with code -1 below.
                                String msg = error != null
                                        ? ("code=" + error.getErrorCode() + ", msg=" + error.getErrorMsg())
                                        : "unknown";
                                Log.e("YLHAdLoader", "[YLH] 信息流 onNoAD: " + msg);
                                // Drops any view kept from an earlier successful load, so a failed
                                // reload leaves no stale ad in feedView.
                                releaseFeedView();
                                if (listener != null) {
                                    listener.onError(error != null ? error.getErrorCode() : -1, msg);
                                }
                            }

                            @Override
                            public void onADLoaded(List<NativeExpressADView> list) {
                                // A null or empty list gets its own code, -2, and leaves any
                                // earlier feedView in place.
                                if (list == null || list.isEmpty()) {
                                    Log.w("YLHAdLoader", "[YLH] 信息流 onADLoaded 为空列表");
                                    if (listener != null) listener.onError(-2, "YLH feed empty");
                                    return;
                                }
                                // Only the first view is kept, matching loadAD(1). Any other views
                                // in the list are not destroyed here; a view from an earlier load is.
                                releaseFeedView();
                                feedView = list.get(0);
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流 onADLoaded size=" + list.size() + "，开始 render");
                                // Rendering is asynchronous; the result arrives in onRenderSuccess
                                // or onRenderFail below.
                                feedView.render();
                            }

                            @Override
                            public void onADClosed(NativeExpressADView view) {
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流关闭");
                            }

                            @Override
                            public void onADExposure(NativeExpressADView view) {
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流曝光");
                                // Reporting failures are swallowed so they cannot break the SDK
                                // callback or the ad flow.
                                try {
                                    AdEventReporter.reportShow(activity, "ylh", "feed", "feed_ad", posId);
                                    ChannelRouter.getInstance()
                                            .noteShowMeasured(activity, "feed_ad", "feed", AdManager.AdPlatform.YLH, posId);
                                } catch (Throwable ignored) {
                                }
                            }

                            @Override
                            public void onADClicked(NativeExpressADView view) {
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流点击");
                            }

                            @Override
                            public void onRenderFail(NativeExpressADView view) {
                                Log.e("YLHAdLoader", "[YLH] 信息流渲染失败");
                                // The failed view is destroyed and the field cleared before the
                                // caller hears about it, so the caller never holds a view this
                                // loader still owns.
                                releaseFeedView();
                                if (listener != null) listener.onError(-3, "YLH feed render fail");
                            }

                            @Override
                            public void onRenderSuccess(NativeExpressADView view) {
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流渲染成功");
                                // Passes the view the SDK rendered, not the feedView field; with
                                // one request per load these are the same view.
                                if (listener != null && view != null) {
                                    listener.onViewReady(view);
                                }
                            }

                            @Override
                            public void onADLeftApplication(NativeExpressADView view) {
                                AppLogger.d("YLHAdLoader", "[YLH] 信息流跳转外部应用");
                            }
                        });
                // Requests a single ad, which is why onADLoaded keeps only list.get(0).
                nativeAD.loadAD(1);
                AppLogger.d("YLHAdLoader", "[YLH] 已发起信息流加载（posId=" + posId + "，size=" + w + "x" + h + "）");
            } catch (Throwable t) {
                Log.e("YLHAdLoader", "[YLH] 信息流加载异常", t);
                if (listener != null) listener.onError(-1, "YLH feed exception");
            }
        }

        /**
         * Calling it again is a no-op because the field is null after the first call. The field is
         * cleared even when destroy() throws, so the failed view is not destroyed twice.
         */
        public final void releaseFeedView() {
            if (feedView != null) {
                try {
                    feedView.destroy();
                } catch (Throwable t) {
                    Log.w("YLHAdLoader", "[YLH] 信息流视图释放异常: " + t.getMessage());
                }
                feedView = null;
            }
        }
    }

    // ========================================================================
    // Banner 广告加载器（横幅）
    // ========================================================================
    public static class BannerLoader {
        /**
         * Used as the SDK context and for reporting; the banner view itself is created against it.
         */
        public final Activity activity;
        public final String posId;
        public ViewAdCallback listener;

        /**
         * Holds the view from the most recent load(); the caller receives it through onViewReady
         * and must add it to its own layout.
         */
        public UnifiedBannerView bannerView;

        public BannerLoader(Activity activity, String posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setListener(ViewAdCallback listener) {
            this.listener = listener;
        }

        /**
         * Success path: constructor plus loadAD(), then onADReceive hands the banner view to
         * listener.onViewReady. Failures end in listener.onError with -1 for a missing posId or an
         * exception, or the SDK's code from onNoAD.
         */
        public void load() {
            if (!YlhAds.isValidPosId(posId)) {
                Log.w("YLHAdLoader", "[YLH] 横幅广告位未配置（posId 为占位/空），跳过");
                if (listener != null) listener.onError(-1, "YLH banner posId not configured");
                return;
            }
            init(activity);
            try {
                // The listener is created as a constructor argument, before the new view exists in
                // any variable; this one-slot array is filled in the same statement and read later
                // inside the listener.
                final UnifiedBannerView[] requested = new UnifiedBannerView[1];
                bannerView = requested[0] = new UnifiedBannerView(activity, posId,
                        new UnifiedBannerADListener() {
                            @Override
                            public void onADExposure() {
                                AppLogger.d("YLHAdLoader", "[YLH] 横幅曝光");
                                try {
                                    // Same reporting pair as the feed exposure, with "banner" and
                                    // "banner_ad" as the type and slot values; failures are
                                    // ignored.
                                    AdEventReporter.reportShow(activity, "ylh", "banner", "banner_ad", posId);
                                    ChannelRouter.getInstance()
                                            .noteShowMeasured(activity, "banner_ad", "banner", AdManager.AdPlatform.YLH, posId);
                                } catch (Throwable ignored) {
                                }
                            }

                            @Override
                            public void onADClosed() {
                                AppLogger.d("YLHAdLoader", "[YLH] 横幅关闭");
                            }

                            @Override
                            public void onADClicked() {
                                AppLogger.d("YLHAdLoader", "[YLH] 横幅点击");
                            }

                            @Override
                            public void onADLeftApplication() {
                                AppLogger.d("YLHAdLoader", "[YLH] 横幅跳转外部应用");
                            }

                            @Override
                            public void onADReceive() {
                                // The view is handed over only now, after the SDK has received an
                                // ad, so the caller never attaches an empty banner.
                                AppLogger.d("YLHAdLoader", "[YLH] 横幅 onADReceive，上抛 BannerView 供挂载");
                                if (listener != null) {
                                    // The view this request created, even when a second load()
                                    // has replaced the field since.
                                    listener.onViewReady(requested[0]);
                                }
                            }

                            @Override
                            public void onNoAD(AdError error) {
                                String msg = error != null
                                        ? ("code=" + error.getErrorCode() + ", msg=" + error.getErrorMsg())
                                        : "unknown";
                                // Unlike the feed loader, nothing is released here; the bannerView
                                // field keeps the view that failed.
                                Log.e("YLHAdLoader", "[YLH] 横幅 onNoAD: " + msg);
                                if (listener != null) {
                                    listener.onError(error != null ? error.getErrorCode() : -1, msg);
                                }
                            }
                        });
                // Requests through the field, which at this point holds the same view as
                // requested[0].
                bannerView.loadAD();
                AppLogger.d("YLHAdLoader", "[YLH] 已发起横幅加载（posId=" + posId + "）");
            } catch (Throwable t) {
                // A throw from the constructor or loadAD ends here; the SDK listener will not
                // report anything else for this attempt.
                Log.e("YLHAdLoader", "[YLH] 横幅加载异常", t);
                if (listener != null) listener.onError(-1, "YLH banner exception");
            }
        }
    }

    // ========================================================================
    // 开屏广告加载器
    // ========================================================================
    public static abstract class SplashLoader {
        /**
         * Used as the SDK context and for reporting; subclasses supply onLoaded.
         */
        public final Activity activity;
        /**
         * Where the splash is shown; may be null, in which case the ad still loads but showAd
         * reports an error instead of showing.
         */
        public final ViewGroup container;
        public final String posId;
        /**
         * May stay null; errors and dismissal are then only logged.
         */
        public SplashListener listener;

        // 广点通开屏 API
        public SplashAD splashAD;

        public SplashLoader(Activity activity, ViewGroup container, String posId) {
            this.activity = activity;
            this.container = container;
            this.posId = posId;
        }

        public void setListener(SplashListener listener) {
            this.listener = listener;
        }

        /**
         * Two-step flow: fetchAdOnly only downloads, onADLoaded calls onLoaded, clears the
         * container and calls showAd, onADPresent reports the show, and onADDismissed releases the
         * SDK reference and container before notifying listener.onAdDismissed.
         */
        public void load() {
            if (!isValidPosId(posId)) {
                Log.w("YLHAdLoader", "[YLH] 开屏广告位未配置（posId 为占位/空），跳过并降级");
                if (listener != null) listener.onError(-1, "YLH splash posId not configured");
                return;
            }
            // Must run before new SplashAD, since the SDK object is created right after.
            init(activity);
            try {
                // 只拉取不展示（fetchDelay=2000ms），加载成功后再调用 showAd 展示
                splashAD = new SplashAD(activity, posId, new SplashADListener() {
                    @Override
                    public void onADDismissed() {
                        AppLogger.d("YLHAdLoader", "[YLH] 开屏关闭 onADDismissed");
                        // 开屏广告退出后释放 SDK 实例与容器视图
                        SplashLoader.this.release();
                        // Called after release(), so by the time the listener runs the container
                        // is already empty and splashAD is null.
                        if (listener != null) listener.onAdDismissed();
                    }

                    @Override
                    public void onADPresent() {
                        AppLogger.d("YLHAdLoader", "[YLH] 开屏展示 onADPresent");
                        try {
                            // Reporting happens when the ad is presented rather than on
                            // onADExposure below, which only logs; failures are ignored.
                            AdEventReporter.reportShow(activity, "ylh", "splash", "splash_ad", posId);
                            ChannelRouter.getInstance()
                                    .noteShowMeasured(activity, "splash_ad", "splash", AdManager.AdPlatform.YLH, posId);
                        } catch (Throwable ignored) {
                        }
                    }

                    @Override
                    public void onADExposure() {
                        AppLogger.d("YLHAdLoader", "[YLH] 开屏曝光");
                    }

                    @Override
                    public void onADClicked() {
                        AppLogger.d("YLHAdLoader", "[YLH] 开屏点击");
                    }

                    @Override
                    public void onADTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onNoAD(AdError error) {
                        String msg = error != null
                                ? ("code=" + error.getErrorCode() + ", msg=" + error.getErrorMsg())
                                : "unknown";
                        Log.e("YLHAdLoader", "[YLH] 开屏 onNoAD: " + msg);
                        if (listener != null) {
                            // The SDK's code is passed through, or -1 with "unknown" when the
                            // error is null.
                            listener.onError(error != null ? error.getErrorCode() : -1, msg);
                        }
                    }

                    @Override
                    public void onADLoaded(long expireTimestamp) {
                        AppLogger.d("YLHAdLoader", "[YLH] 开屏加载成功 duration=" + expireTimestamp + "ms");
                        // The subclass hook runs before the container is cleared, so anything it
                        // reads from the container is still there.
                        onLoaded();
                        if (container != null) {
                            // Removes whatever the container held, such as placeholder views, so
                            // the ad is the only child when showAd adds it.
                            container.removeAllViews();
                        }
                        showAd();
                    }
                }, 2000);
                // Starts the download only; showing waits for onADLoaded, so a failed fetch leaves
                // the container untouched.
                splashAD.fetchAdOnly();
                AppLogger.d("YLHAdLoader", "[YLH] 开屏已发起 fetchAdOnly（posId=" + posId + "，fetchDelay=2000ms）");
            } catch (Throwable t) {
                Log.e("YLHAdLoader", "[YLH] 开屏加载异常", t);
                // Covers a throw from the SDK constructor or fetchAdOnly; no other callback
                // follows for this attempt.
                if (listener != null) listener.onError(-1, "YLH splash exception");
            }
        }

        /**
         * Final so subclasses cannot replace it. With no SDK object (before load or after release)
         * it returns silently; with a null container it reports -1 to the listener; a throw from
         * showAd is also reported as -1.
         */
        public final void showAd() {
            if (splashAD == null) {
                Log.w("YLHAdLoader", "[YLH] 开屏 showAd 跳过：SplashAD 实例为空");
                return;
            }
            if (container == null) {
                Log.e("YLHAdLoader", "[YLH] 开屏容器为空，无法展示");
                if (listener != null) listener.onError(-1, "YLH splash container null");
                return;
            }
            try {
                // Adds the ad to the container; dismissal then arrives through onADDismissed.
                splashAD.showAd(container);
                AppLogger.d("YLHAdLoader", "[YLH] 开屏已调用 showAd 展示");
            } catch (Throwable t) {
                Log.e("YLHAdLoader", "[YLH] 开屏 showAd 异常", t);
                if (listener != null) listener.onError(-1, "YLH splash showAd exception");
            }
        }

        /**
         * 开屏广告加载成功回调（onADLoaded）：在清空容器并展示广告之前调用。
         */
        public abstract void onLoaded();

        /** 释放开屏 SDK 实例引用并清空容器视图 */
        public void release() {
            // Only drops the reference; no SDK method is called, so any cleanup is left to the
            // SDK. showAd does nothing afterwards until load() runs again.
            if (splashAD != null) {
                splashAD = null;
            }
            if (container != null) {
                try {
                    // Clears the ad view from the container after dismissal; a throw here is
                    // ignored so onAdDismissed still reaches the listener.
                    container.removeAllViews();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * onError covers a missing posId, no ad, a null container and thrown exceptions.
         * onAdDismissed fires only after an ad was shown and closed.
         */
        public interface SplashListener {
            void onError(int code, String msg);
            void onAdDismissed();
        }
    }

    // ========================================================================
    // 插屏广告加载器
    // ========================================================================
    public static abstract class InterstitialLoader {
        /**
         * Used as the SDK context, as the host for show(), and for reporting.
         */
        public final Activity activity;
        public final String posId;

        /**
         * Read inside onADReceive at callback time, so it is whichever ad the latest load()
         * created.
         */
        public UnifiedInterstitialAD interstitialAD;

        public InterstitialLoader(Activity activity, String posId) {
            this.activity = activity;
            this.posId = posId;
        }

        /**
         * No listener: results go only to the subclass, with onReady just before the ad is shown
         * and onLoadError for a missing posId (-1), no ad (SDK code), a render failure (-3) or an
         * exception (-1).
         */
        public void load() {
            if (!YlhAds.isValidPosId(posId)) {
                Log.w("YLHAdLoader", "[YLH] 插屏广告位未配置（posId 为占位/空），跳过");
                onLoadError(-1, "YLH interstitial posId not configured");
                return;
            }
            init(activity);
            try {
                interstitialAD = new UnifiedInterstitialAD(activity, posId,
                        new UnifiedInterstitialADListener() {
                            @Override
                            public void onADReceive() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏 onADReceive，调用 show");
                                // Runs before show(), so a subclass can prepare, for example pause
                                // its own content, while the ad has not yet appeared.
                                onReady();
                                // Guards against a null field; show() is called on the same
                                // activity that loaded the ad.
                                if (interstitialAD != null) {
                                    interstitialAD.show(activity);
                                }
                            }

                            @Override
                            public void onVideoCached() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏视频缓存完成");
                            }

                            @Override
                            public void onNoAD(AdError error) {
                                String msg = error != null
                                        ? ("code=" + error.getErrorCode() + ", msg=" + error.getErrorMsg())
                                        : "unknown";
                                Log.e("YLHAdLoader", "[YLH] 插屏 onNoAD: " + msg);
                                // A null error is reported as -1 with the message "unknown".
                                onLoadError(error != null ? error.getErrorCode() : -1, msg);
                            }

                            @Override
                            public void onADOpened() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏打开");
                            }

                            @Override
                            public void onADExposure() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏曝光");
                                try {
                                    // Same reporting pair as the other formats, with
                                    // "interstitial" values; failures are ignored.
                                    AdEventReporter.reportShow(activity, "ylh", "interstitial", "interstitial_ad", posId);
                                    ChannelRouter.getInstance()
                                            .noteShowMeasured(activity, "interstitial_ad", "interstitial", AdManager.AdPlatform.YLH, posId);
                                } catch (Throwable ignored) {
                                }
                            }

                            @Override
                            public void onADClicked() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏点击");
                            }

                            @Override
                            public void onADLeftApplication() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏跳转外部应用");
                            }

                            @Override
                            public void onADClosed() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏关闭");
                            }

                            @Override
                            public void onRenderSuccess() {
                                AppLogger.d("YLHAdLoader", "[YLH] 插屏渲染成功");
                            }

                            @Override
                            public void onRenderFail() {
                                Log.e("YLHAdLoader", "[YLH] 插屏渲染失败");
                                // Uses the same -3 code the feed loader uses for a render failure.
                                onLoadError(-3, "YLH interstitial render fail");
                            }
                        });
                interstitialAD.loadAD();
                AppLogger.d("YLHAdLoader", "[YLH] 已发起插屏加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e("YLHAdLoader", "[YLH] 插屏加载异常", t);
                // Covers a throw from the SDK constructor or loadAD; the SDK listener will not
                // report anything else for this attempt.
                onLoadError(-1, "YLH interstitial exception");
            }
        }

        /**
         * 插屏加载、渲染失败或加载异常
         */
        public abstract void onLoadError(int code, String msg);

        /** 插屏已收到广告，调用 show 之前回调 */
        public abstract void onReady();
    }

    // ========================================================================
    // 激励视频广告加载器
    // ========================================================================
    public static abstract class RewardLoader {
        /**
         * Replaced by each load(); the listener reads it at callback time for de-dup, eCPM and
         * showAD.
         */
        public RewardVideoAD rewardAD;
        /**
         * When null, onReward credits the coins itself and reports them to the server; when set,
         * onReward only notifies it and coin handling is left to the listener.
         */
        public RewardListener listener;
        /**
         * 场景标识，默认 "A"；无监听器时默认发币后随金币上报一起提交。
         */
        public volatile String scene = "A";
        public final Activity activity;
        /**
         * Checked in load() and passed to impression and attribution reporting.
         */
        public final String posId;

        public RewardLoader(Activity activity, String posId) {
            this.activity = activity;
            this.posId = posId;
        }

        public void setListener(RewardListener listener) {
            this.listener = listener;
        }

        /** 设置场景标识，空值忽略，默认 "A" */
        public void setScene(String scene) {
            // Null or blank values leave the current scene unchanged; others are trimmed, so " B "
            // is stored as "B".
            if (scene != null && !scene.trim().isEmpty()) {
                this.scene = scene.trim();
            }
        }

        /**
         * Success path: loadAD, then onADLoad runs the 24h material check, calls onLoaded and
         * showAD; onADShow records eCPM, the impression and attribution; onReward pays out;
         * onADClose and onVideoComplete go to the listener.
         */
        public void load() {
            if (!YlhAds.isValidPosId(posId)) {
                Log.w("YLHAdLoader", "[YLH] 激励视频广告位未配置（posId 为占位/空），跳过并降级");
                onLoadError(-1, "YLH reward posId not configured");
                return;
            }
            init(activity);
            try {
                rewardAD = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
                    // Per request, since each load() builds a new listener; it decides below
                    // whether an error counts as a load failure or a playback failure.
                    private boolean shown = false;
                    @Override
                    public void onADLoad() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频 onADLoad");
                        // 素材 24h 去重：同一素材已展示过则丢弃
                        if (rewardAD != null && MaterialDeduplicator.getInstance(activity)
                                .shouldSkipImpression(activity, AdManager.AdPlatform.YLH, rewardAD)) {
                            // A duplicate material ends the request with -1201 before onLoaded, so
                            // the video is never shown and no impression is recorded.
                            onLoadError(-1201, "material_dup_24h");
                            return;
                        }
                        // The hook gets the raw SDK object before showAD, so a subclass can
                        // inspect it while it is still unshown.
                        onLoaded(rewardAD);
                        try {
                            // A throw here is reported through onLoadError, as shown is still
                            // false at this point.
                            if (rewardAD != null) rewardAD.showAD(activity);
                        } catch (Throwable e) {
                            Log.e("YLHAdLoader", "YLH showAD 异常", e);
                            onLoadError(-1, "ylh show exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onVideoCached() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频视频缓存完成");
                    }

                    @Override
                    public void onADShow() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频展示 onADShow");
                        // Set first so that any later onError goes to the listener rather than
                        // onLoadError.
                        shown = true;
                        // 记录本次展示的 eCPM
                        AdManager.getInstance().noteRewardEcpm(AdManager.AdPlatform.YLH,
                                AdManager.getInstance().resolveRewardEcpmCents(AdManager.AdPlatform.YLH, rewardAD));
                        // 记录素材展示，供 24h 去重
                        MaterialDeduplicator.getInstance(activity).recordImpression(activity, AdManager.AdPlatform.YLH, rewardAD);
                        // The listener hears about the show after eCPM and the material impression
                        // are recorded.
                        if (listener != null) listener.onShow();
                        // 记录展示事件 + ChannelRouter 归因回传
                        try {
                            // Read after noteRewardEcpm above has run, so the impression record
                            // uses whatever AdManager holds once this show is noted.
                            String slot = AdManager.getInstance().currentRewardSlotKey();
                            int showEcpm = AdManager.getInstance().getLastRewardEcpmCents();
                            // The timestamp is wall-clock milliseconds taken at the moment of the
                            // show.
                            AdCache.recordImpression(activity, "ylh", "reward", slot, posId, showEcpm, AdTrackingKeys.build("imp", "reward_show"), System.currentTimeMillis());
                            ChannelRouter.getInstance().noteShowMeasured(activity, slot, "reward", AdManager.AdPlatform.YLH, posId);
                        } catch (Throwable t) { Log.w("YLHAdLoader", "[YLH] 展示归因回传异常: " + t.getMessage()); }
                    }

                    @Override
                    public void onADExpose() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频曝光 onADExpose");
                    }

                    @Override
                    public void onReward(Map<String, Object> map) {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频 onReward（服务端确认可发奖）");
                        if (listener != null) {
                            // With a listener, crediting is left entirely to it; nothing is
                            // reported from here.
                            listener.onReward();
                        } else {
                            // 默认发币逻辑：无监听器时直接调用 CoinWallet
                            try {
                                // Credits the wallet's configured reward amount; if addCoins
                                // throws, the catch below also skips reportRewardCoins, so no
                                // report is sent for coins that were not added.
                                CoinWallet.getInstance(activity).addCoins(
                                        CoinWallet.getInstance(activity).getRewardCoins(), "激励视频");
                                // 上报本次发币，附带场景标识
                                reportRewardCoins(activity, scene);
                            } catch (Throwable e) {
                                // Logged only; there is no retry and the listener is not involved
                                // because there is none.
                                Log.e("YLHAdLoader", "[YLH] 发币调用异常", e);
                            }
                        }
                    }

                    @Override
                    public void onADClick() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频点击");
                    }

                    @Override
                    public void onVideoComplete() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频播放完成");
                        // Only forwarded when a listener exists; without one, completion is just
                        // logged.
                        if (listener != null) listener.onVideoCompleted();
                    }

                    @Override
                    public void onADClose() {
                        AppLogger.d("YLHAdLoader", "[YLH] 激励视频关闭");
                        // Close is forwarded without any check of whether a reward was given.
                        if (listener != null) listener.onAdClosed();
                    }

                    @Override
                    public void onError(AdError error) {
                        String msg = error != null
                                ? ("code=" + error.getErrorCode() + ", msg=" + error.getErrorMsg())
                                : "unknown";
                        Log.e("YLHAdLoader", "[YLH] 激励视频加载/展示失败: " + msg);
                        // Routing example: an error before onADShow goes to onLoadError; after the
                        // show it goes to listener.onError, or to onLoadError again when no
                        // listener is set.
                        if (shown && listener != null) {
                            listener.onError(error != null ? error.getErrorCode() : -1, msg);
                        } else {
                            onLoadError(error != null ? error.getErrorCode() : -1, msg);
                        }
                    }
                });
                // The request is asynchronous; everything after this happens in the callbacks
                // above.
                rewardAD.loadAD();
                AppLogger.d("YLHAdLoader", "[YLH] 已发起激励视频加载（posId=" + posId + "）");
            } catch (Throwable t) {
                Log.e("YLHAdLoader", "[YLH] 激励视频加载异常", t);
                // Covers a throw from the SDK constructor or loadAD; no callback above will run
                // for this attempt.
                onLoadError(-1, "YLH reward exception");
            }
        }

        /**
         * Empty by default; receives the RewardVideoAD object from onADLoad just before it is
         * shown.
         */
        public void onLoaded(Object raw) {
        }

        /**
         * Receives every failure reported before a show, plus later failures when no listener is
         * set, including code -1201 for a duplicate material.
         */
        public abstract void onLoadError(int code, String msg);

        /**
         * onReward marks a reward confirmed by the SDK; onShow follows the eCPM and impression
         * bookkeeping; onError is used only for failures after the video was shown.
         */
        public interface RewardListener {
            void onError(int code, String msg);
            void onReward();
            void onShow();
            void onAdClosed();
            void onVideoCompleted();
        }
    }

    // ======= 公共接口 =======
    public interface ViewAdCallback {
        /**
         * Receives the banner view after onADReceive or the feed view after onRenderSuccess; the
         * caller is responsible for adding it to its layout.
         */
        void onViewReady(View view);
        /**
         * Codes used here are -1 for a missing posId or an exception, -2 for an empty feed list,
         * -3 for a feed render failure, and otherwise the SDK's own error code.
         */
        void onError(int code, String msg);
    }

    /**
     * 激励视频发币完成后，在后台线程向服务端上报本次奖励，
     * 成功时以服务端返回的余额同步本地金币。
     */
    public static void reportRewardCoins(Activity activity, String scene) {
        // A null activity means no report at all, since the device id and wallet both need it.
        if (activity == null) return;
        // 去重指纹：由 watch 与场景标识派生
        final String eventKey = AdTrackingKeys.build("watch", scene);
        // Timestamp, eCPM and platform are read now on the calling thread, so the report describes
        // this reward even if AdManager changes before the thread runs.
        final long ts = System.currentTimeMillis();
        final int ecpm = AdManager.getInstance().getLastRewardEcpmCents();
        final String adSource = AdManager.getInstance().getLastRewardPlatform();
        // Runs off the calling thread because ApiClient.reportAdCoins is called directly and its
        // response is awaited; the thread is not joined and the caller gets no result.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject resp = ApiClient.reportAdCoins(
                            DeviceManager.getInstance(activity).getDeviceId(),
                            scene, "reward", eventKey, ts, ecpm, adSource);
                    // A null response or a missing or false success flag leaves local coins as
                    // they are.
                    if (resp != null && resp.optBoolean("success", false)) {
                        // A missing server_balance defaults to -1 and skips the sync; e.g.
                        // server_balance 120 calls syncBalance(120, 120).
                        int srvBal = resp.optInt("server_balance", -1);
                        if (srvBal >= 0) {
                            CoinWallet.getInstance(activity).syncBalance(srvBal, srvBal);
                        }
                    }
                } catch (Throwable t) {
                    // Network or parsing failures are only logged; the locally added coins stay
                    // and the report is not retried.
                    Log.w("YLHAdLoader", "广告金币上报失败: " + t.getMessage());
                }
            }
        }, "ad-coin-report").start();
    }
}
