/*
 * Loads one Pangle template feed ad for an Activity and hands the rendered view to a listener.
 * requestAd builds a single-ad slot, keeps the first returned ad in expressAd, lets the subclass
 * see it through renderAd, attaches the interaction listener and only then calls render(). A
 * successful render delivers the view through onAdReady. A missing SDK (-1), a load error, an
 * empty result (-3) or a render failure each go first to the subclass's onLoadFailed and then to
 * listener.onError. The listener field is read when each callback fires, not captured when the
 * request starts; load() wraps an AdManager.AdViewListener this way and starts the request.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import app.ads.AdEventReporter;
import app.ads.AdTypeCountStore;
import logging.AppLogger;

/**
 * 信息流广告加载器
 */
public abstract class FeedAdLoader {

    /** 广告加载目标 Activity */
    public final Activity activity;

    /** 广告位 ID */
    public final String codeId;

    /** 广告期望宽度 */
    public final int expressWidth;

    /** 广告期望高度 */
    public final int expressHeight;

    /** 当前加载的模板广告实例 */
    public TTNativeExpressAd expressAd;

    /** 广告回调监听器 */
    public FeedAdListener listener;

    /**
     * 信息流广告回调接口
     */
    public interface FeedAdListener {
        /**
         * 广告加载并渲染成功时回调
         * @param view 广告 View
         * @param expressAd 广告实例
         */
        void onAdReady(View view, TTNativeExpressAd expressAd);

        /**
         * 加载失败时回调
         * @param code 错误码
         * @param message 错误提示
         */
        void onError(int code, String message);
    }

    /**
     * 构造信息流广告加载器
     *
     * @param activity 目标 Activity
     * @param codeId 广告位 ID
     * @param width 广告期望宽度
     * @param height 广告期望高度
     */
    public FeedAdLoader(Activity activity, String codeId, int width, int height) {
        this.activity = activity;
        this.codeId = codeId;
        this.expressWidth = width;
        this.expressHeight = height;
    }

    /**
     * 设置广告回调监听
     */
    public void setCallback(FeedAdListener listener) {
        this.listener = listener;
    }

    /**
     * 申请信息流广告
     */
    public void requestAd() {
        // A null manager means the SDK is not initialized, so the failure is reported with code -1
        // and no load is attempted.
        TTAdManager manager = AdManager.getInstance().getTTAdManager();
        if (manager == null) {
            Log.e("FeedAdLoader", "SDK未初始化，无法加载广告");
            onLoadFailed(-1, "SDK未初始化");
            if (listener != null) {
                listener.onError(-1, "SDK未初始化");
            }
            return;
        }

        TTAdNative adNative = manager.createAdNative(activity);

        // Asks for exactly one ad at the configured express size; the image size stays fixed at
        // 640x320 whatever width and height were given.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(640, 320)
                .build();

        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int errorCode, String msg) {
                Log.e("FeedAdLoader", "信息流广告加载失败: code=" + errorCode + ", msg=" + msg);
                // The subclass hook runs before the external listener on every failure path, so
                // subclass cleanup happens first.
                onLoadFailed(errorCode, msg);
                if (listener != null) {
                    listener.onError(errorCode, msg);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list counts as a failure with code -3 rather than a silent
                // no-op.
                if (ads == null || ads.isEmpty()) {
                    Log.w("FeedAdLoader", "信息流广告加载为空");
                    onLoadFailed(-3, "信息流广告加载为空");
                    if (listener != null) {
                        listener.onError(-3, "信息流广告加载为空");
                    }
                    return;
                }

                AppLogger.d("FeedAdLoader", "信息流广告加载成功，共" + ads.size() + "条");
                // Only the first ad is used even if the SDK returns several; it is stored in the
                // field so onRenderSuccess can later read its express view.
                expressAd = ads.get(0);
                renderAd(expressAd);
                // The interaction listener is attached before render() so the render success or
                // failure callbacks have a listener to reach.
                setExpressInteraction(expressAd);
                expressAd.render();
            }
        });
    }

    /**
     * 子类实现：加载或渲染失败时回调
     */
    public abstract void onLoadFailed(int code, String msg);

    /**
     * 子类实现：广告加载成功后、开始渲染前回调
     */
    public abstract void renderAd(Object expressAd);

    /**
     * 对广告设置交互监听，响应广告点击、展示、渲染事件
     */
    public final void setExpressInteraction(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

            @Override
            public void onAdClicked(View view, int type) {
                AppLogger.d("FeedAdLoader", "信息流广告点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                AppLogger.d("FeedAdLoader", "信息流广告展示");
                try {
                    // Each show updates the local "feed" count, reports a show event and notes a
                    // measured show; any Throwable is swallowed so bookkeeping errors cannot
                    // disturb the displayed ad.
                    AdTypeCountStore.noteShown(activity, "feed");
                    AdEventReporter.reportShow(activity, "pangle", "feed", "feed_ad", codeId);
                    ChannelRouter.getInstance().noteShowMeasured(
                            activity,
                            "feed_ad",
                            "feed",
                            AdManager.AdPlatform.PANGLE,
                            codeId);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AppLogger.d("FeedAdLoader", "信息流广告渲染成功");
                if (listener != null) {
                    // Prefers the stored ad's express view and falls back to the callback's view
                    // only when expressAd is null.
                    View adView = (expressAd != null) ? expressAd.getExpressAdView() : view;
                    listener.onAdReady(adView, expressAd);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("FeedAdLoader", "信息流广告渲染失败: code=" + code + ", msg=" + msg);
                onLoadFailed(code, msg);
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }

    /**
     * 便捷加载方法：请求广告并在内容就绪时回调
     *
     * @param callback 广告视图回调
     */
    public void load(final AdManager.AdViewListener callback) {
        // Replaces any listener set earlier; a null callback makes both results no-ops.
        setCallback(new FeedAdListener() {
            @Override
            public void onAdReady(View view, TTNativeExpressAd expressAd) {
                if (callback != null) {
                    callback.onAdReady(view, AdManager.AdPlatform.PANGLE);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
        // The request starts only after the wrapping listener is installed.
        requestAd();
    }
}
