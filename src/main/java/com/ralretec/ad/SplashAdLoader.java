/*
 * Loads one splash ad through the ad SDK, shows it in the given container once it has rendered,
 * and reports outcomes through two channels: the abstract notifyLoaded and notifyFailure hooks a
 * subclass implements, and the optional SplashCallback set by setCallback or loadAd. requestSplash
 * posts a load watchdog on the main looper. A load success cancels that watchdog and posts a
 * render watchdog, a render success shows the ad, and a close ends in release. The flags rendered,
 * loadTimedOut and renderTimedOut are shared by the SDK listener and both watchdogs, so whichever
 * side reports first wins and later callbacks are dropped.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.ralretec.config.AdConfig;

import logging.AppLogger;
import app.ads.AdEventReporter;
import app.ads.AdTypeCountStore;

/**
 * 开屏广告加载器（穿山甲 SDK）
 *
 *   1. 开屏加载超时保护：请求广告后 {@link #LOAD_TIMEOUT_MS}（3500ms）
 *      若穿山甲无任何回调，强制 release + notifyFailure 触发降级。
 *   2. 开屏渲染超时保护：加载成功后 2000ms 内必须渲染成功，
 *      否则强制释放 + notifyFailure。
 *   3. 每次 release 时同时移除加载/渲染看门狗。
 */
public abstract class SplashAdLoader {
    private static final String TAG = "SplashAdLoader";
    /**
     * Time allowed between a load success and onSplashRenderSuccess; when it lapses the ad is
     * released and -5 is reported.
     */
    private static final long RENDER_TIMEOUT_MS = 2000L;
    /** 请求广告后允许穿山甲回调的最长等待时长，超时视作失败走降级。 */
    private static final long LOAD_TIMEOUT_MS = 3500L;
    private final Activity activity;
    /**
     * May be null; release then skips it, and showSplashAd reports splash_container_null instead
     * of showing.
     */
    private final ViewGroup container;
    /**
     * Set on load success and again on render success, and cleared by release, after which
     * showSplashAd returns without doing anything.
     */
    private CSJSplashAd splashAd;
    private SplashCallback callback;
    /**
     * True only after a render success is accepted; it makes both timeout methods return without
     * action, and requestSplash resets it for each new request.
     */
    private boolean rendered = false;
    /**
     * Both handlers post to the main looper, so the watchdog runnables run on the main thread;
     * keeping two handlers lets each phase be cancelled on its own.
     */
    private final Handler renderHandler =
            new Handler(Looper.getMainLooper());
    /** 渲染看门狗是否已触发标志。 */
    private boolean renderTimedOut = false;
    /** 加载看门狗 Handler，与 renderHandler 分离。 */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    /** 是否已因加载超时走降级（防 onLoadTimeout 二次触发）。 */
    private boolean loadTimedOut = false;
    /** 当前开屏广告位，用于展示上报。 */
    private String slotId = "";

    /**
     * onError can come together with notifyFailure for early rejects, onAdShow comes when the SDK
     * reports display, and onAdDismissed comes after release on close.
     */
    public interface SplashCallback {
        void onError(int code, String msg);
        void onAdDismissed();
        void onAdShow();
    }

    public SplashAdLoader(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Replaces any earlier callback; with none set, every callback call is skipped and only the
     * abstract hooks report.
     */
    public void setCallback(SplashCallback callback) {
        this.callback = callback;
    }

    /**
     * 释放所有资源（广告对象 / 容器 / 加载+渲染看门狗）。
     */
    public void release() {
        // Watchdogs are removed first so that a pending timeout does not run against a loader that
        // has already been released.
        loadHandler.removeCallbacksAndMessages(null);
        renderHandler.removeCallbacksAndMessages(null);
        if (splashAd != null) {
            // Destroy errors are logged and swallowed so that the container is still emptied and
            // hidden.
            try {
                splashAd.getMediationManager().destroy();
            } catch (Throwable t) {
                Log.e(TAG, "释放开屏广告异常", t);
            }
            splashAd = null;
        }
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** 释放资源并回调关闭。 */
    private void dismiss() {
        // release runs before onAdDismissed, so the outer code gets the dismissal with the ad
        // destroyed and the container already hidden.
        release();
        if (callback != null) callback.onAdDismissed();
    }

    /**
     * 加载看门狗触发 — 穿山甲加载超过 {@link #LOAD_TIMEOUT_MS} 仍无任何回调，
     * 强制 release + notifyFailure 触发外层降级。
     * <p>
     * 与 {@link #renderHandler} 看门狗的区别：本看门狗覆盖「加载阶段」，渲染看门狗覆盖「加载成功
     * 但渲染未完成」。
     */
    private void onLoadTimeout() {
        // A finishing activity gets no failure report either, and in that case loadTimedOut stays
        // false.
        if (loadTimedOut || rendered) return;
        if (activity.isFinishing()) return;
        // Set before release so that listener callbacks arriving later see it and return.
        loadTimedOut = true;
        AppLogger.e(TAG, "开屏广告加载静默超时（" + LOAD_TIMEOUT_MS + "ms 无任何回调），触发降级");
        release();
        // -6 marks a load timeout, kept apart from -5 for a render timeout.
        notifyFailure(-6, "splash_load_timeout");
    }

    public void requestSplash() {
        // Outside the splash scene the request stops at once: notifyFailure and callback.onError
        // both get -1 with the same reason, and no watchdog is posted.
        if (!AdManager.getInstance().isSplashSceneActive()) {
            Log.w(TAG, "当前非开屏场景，跳过开屏广告请求");
            notifyFailure(-1, "splash_scene_inactive");
            if (callback != null) callback.onError(-1, "splash_scene_inactive");
            return;
        }
        TTAdManager adManager = AdManager.getInstance().getTTAdManager();
        // Without an SDK manager, only the callback hears of it; notifyFailure is not called on
        // this path.
        if (adManager == null) {
            Log.e(TAG, "SDK未初始化，无法加载开屏广告");
            if (callback != null) callback.onError(-1, "SDK未初始化");
            return;
        }
        TTAdNative adNative = adManager.createAdNative(activity);

        // 开屏广告位：未提供时使用默认开屏位；为空白 → 跳过请求，触发外层降级。
        String splashUnitId = AdManager.getInstance().splashSlotId();
        // Example: a null or zero-length slot from AdManager falls back to PANGLE_SPLASH_ID, while
        // a value of spaces only is kept here and then rejected by the blank check below.
        if (splashUnitId == null || splashUnitId.length() <= 0) {
            splashUnitId = AdConfig.PANGLE_SPLASH_ID;
        }
        if (splashUnitId.trim().isEmpty()) {
            Log.w(TAG, "本渠道未配置开屏位号（flavor 空值），跳过开屏广告请求");
            notifyFailure(-1, "splash_slot_not_configured");
            if (callback != null) callback.onError(-1, "splash_slot_not_configured");
            return;
        }
        /* 记录当前广告位供展示上报使用。 */
        this.slotId = splashUnitId;

        // 不设置 setUserID/setCustomData
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(splashUnitId)
                .setExpressViewAcceptedSize(360f, 640f)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("show_adn_load_error_detail", true).build())
                .build();

        // 加载看门狗：保证 3500ms 内必有回调（成功/失败/超时），否则触发降级。
        loadHandler.removeCallbacksAndMessages(null);
        // The old watchdog is removed and the flags reset before posting, so repeated requests keep
        // only one pending load timeout, and a new request waits for its own render.
        loadTimedOut = false;
        rendered = false;
        // onLoadTimeout runs 3500 ms after this post unless a listener callback removes it first.
        loadHandler.postDelayed(this::onLoadTimeout, LOAD_TIMEOUT_MS);

        // The trailing 3500 is passed to loadSplashAd as its timeout argument, the same value as
        // LOAD_TIMEOUT_MS.
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                // After the load watchdog has released and reported failure, a late answer is dropped.
                if (loadTimedOut) return;
                AppLogger.d(TAG, "开屏广告加载成功");
                // 加载成功即取消加载看门狗（进入渲染阶段由 renderHandler 接管）。
                loadHandler.removeCallbacksAndMessages(null);
                // notifyLoaded fires on every accepted load success, even when ad is null; in that
                // case no render watchdog is started.
                notifyLoaded();
                if (ad != null) {
                    splashAd = ad;
                    // 渲染超时看门狗：2000ms 内必须 onSplashRenderSuccess。
                    rendered = false;
                    renderTimedOut = false;
                    // Any earlier render watchdog is removed so that only one is ever pending.
                    renderHandler.removeCallbacksAndMessages(null);
                    renderHandler.postDelayed(this::onRenderTimeout, RENDER_TIMEOUT_MS);
                }
            }
            // Declared inside the listener so that the method reference in onSplashLoadSuccess
            // binds to it; renderTimedOut is set before release so that a late render success or
            // failure is dropped rather than shown or reported twice.
            private void onRenderTimeout() {
                if (rendered) return;
                AppLogger.e(TAG, "开屏广告渲染超时（" + RENDER_TIMEOUT_MS + "ms），降级");
                renderTimedOut = true;
                release();
                notifyFailure(-5, "splash_render_timeout");
            }
            @Override
            public void onSplashLoadFail(CSJAdError error) {
                // With a null error, code becomes -1 and the message becomes the fallback text;
                // otherwise the SDK's code and message reach notifyFailure unchanged.
                String msg = (error != null) ? error.getMsg() : "加载失败";
                int code = (error != null) ? error.getCode() : -1;
                Log.e(TAG, "开屏广告加载失败: code=" + code + ", msg=" + msg);
                // The error is logged even after a timeout, but it is reported only when the load
                // watchdog has not already done so.
                if (loadTimedOut) return;
                loadHandler.removeCallbacksAndMessages(null);
                renderHandler.removeCallbacksAndMessages(null);
                notifyFailure(code, msg);
            }
            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                String msg = (error != null) ? error.getMsg() : "渲染失败";
                int code = (error != null) ? error.getCode() : -1;
                Log.e(TAG, "开屏广告渲染失败: code=" + code + ", msg=" + msg);
                // A watchdog that already fired has reported the failure.
                if (renderTimedOut || loadTimedOut) return;
                loadHandler.removeCallbacksAndMessages(null);
                renderHandler.removeCallbacksAndMessages(null);
                notifyFailure(code, msg);
            }
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                AppLogger.d(TAG, "开屏广告渲染成功");
                loadHandler.removeCallbacksAndMessages(null);
                renderHandler.removeCallbacksAndMessages(null);
                // Both watchdogs are cancelled before this null check, so a null ad is reported
                // once as -1 ad_null and no timeout follows.
                if (ad == null) {
                    notifyFailure(-1, "ad_null");
                    return;
                }
                // A watchdog has already released the ad and reported -5 or -6, so a late
                // success is dropped instead of shown.
                if (renderTimedOut || loadTimedOut) {
                    Log.w(TAG, "渲染看门狗已触发，忽略迟到的渲染成功回调");
                    return;
                }
                splashAd = ad;
                // Marking rendered makes both timeout methods return without action for this
                // request.
                rendered = true;
                showSplashAd();
            }
        }, 3500);
    }

    /**
     * 设置外层回调并请求开屏广告；渲染成功后展示。
     */
    public void loadAd(final AdManager.AdLifecycleCallback callback) {
        // Each outer method is null-checked on every call, so loadAd(null) still requests the ad
        // and reports only through notifyFailure and notifyLoaded.
        setCallback(new SplashCallback() {
            @Override public void onAdShow() {
                if (callback != null) callback.onAdShow();
            }
            @Override public void onAdDismissed() {
                if (callback != null) callback.onAdDismissed();
            }
            @Override public void onError(int code, String msg) {
                if (callback != null) callback.onError(code, msg);
            }
        });
        requestSplash();
    }

    /**
     * Reached from an accepted render success; the listener is set before showSplashView so that
     * show, click and close events from this view reach it.
     */
    private void showSplashAd() {
        if (splashAd == null) return;
        // A null container is reported to the callback only; the ad is not released here.
        if (container == null) {
            if (callback != null) callback.onError(-1, "splash_container_null");
            return;
        }
        try {
            splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                @Override public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                    AppLogger.d(TAG, "开屏广告展示");
                    if (callback != null) {
                        // Callback exceptions are swallowed so that the counting and reporting
                        // below still run.
                        try {
                            callback.onAdShow();
                        } catch (Throwable ignore) {
                        }
                    }
                    /* 开屏广告展示计数与上报。 */
                    try {
                        // Counting and reporting use the slot captured in requestSplash; a failure
                        // in any of these three calls is ignored.
                        AdTypeCountStore.noteShown(activity, "splash");
                        AdEventReporter.reportShow(activity, "pangle", "splash", "splash_ad", slotId);
                        ChannelRouter.getInstance().noteShowMeasured(activity, "splash_ad", "splash", AdManager.AdPlatform.PANGLE, slotId);
                    } catch (Throwable ignore) {}
                }
                @Override public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                    AppLogger.d(TAG, "开屏广告点击");
                }
                @Override public void onSplashAdClose(CSJSplashAd csjSplashAd, int type) {
                    AppLogger.d(TAG, "开屏广告关闭 type=" + type);
                    // Every close type goes through dismiss, which releases the ad and then tells
                    // the callback.
                    dismiss();
                }
            });
            // Old views are cleared so that the splash view is the container's only child.
            container.removeAllViews();
            splashAd.showSplashView(container);
        } catch (Throwable t) {
            Log.e(TAG, "开屏 show 异常，降级", t);
            /* show 异常不抛到上层，走 onError → 降级。 */
            release();
            // Show errors reach only the callback, not notifyFailure.
            if (callback != null) callback.onError(-1, "splash_show_exception");
        }
    }

    /**
     * Subclass hook called on watchdog timeouts (-5 render, -6 load), on SDK load and render
     * errors, for an inactive scene or a missing slot (-1), and for a null rendered ad.
     */
    public abstract void notifyFailure(int code, String message);
    /**
     * Subclass hook called once per accepted load success, before rendering.
     */
    public abstract void notifyLoaded();
}
