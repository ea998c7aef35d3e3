/*
 * Loads one express banner ad for a given slot code and size, renders it, and passes the rendered
 * view to a caller-supplied callback. loadBanner checks the slot code and the SDK manager,
 * requests one ad, keeps the first result in expressAd and attaches the interaction listener
 * before calling render, so the render outcome decides which callback fires. Every failure path
 * calls the subclass hook onLoadFailed and then the callback's onError, while a successful render
 * calls onRenderReady and then onAdReady. A show event updates counts, reports the impression and
 * passes attribution to ChannelRouter. The callback is read when each result arrives, so it must
 * be set before loadBanner for the synchronous failures to reach a caller.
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
 * Banner广告加载器
 */
public abstract class BannerAdLoader {

    private static final String TAG = "BannerAdLoader";

    public final Activity activity;
    public final String codeId;
    /**
     * Holds the first ad of the latest successful load and stays null until a load returns ads;
     * onRenderSuccess prefers this ad's express view over the view the SDK passes in.
     */
    public TTNativeExpressAd expressAd;
    /**
     * Width and height are in dp as given to the constructor, and the request uses them for both
     * the express view size and the accepted image size.
     */
    public final int width;
    public final int height;
    /**
     * May be null, in which case only the abstract hooks learn of each outcome.
     */
    public BannerAdCallback callback;

    /**
     * Banner广告回调接口
     */
    public interface BannerAdCallback {
        void onAdReady(View adView);
        /**
         * Receives -1 for a missing slot code or manager, -3 for an empty ad list, and otherwise
         * the code passed on by the SDK listener.
         */
        void onError(int code, String message);
    }

    public BannerAdLoader(Activity activity, String codeId, int widthDp, int heightDp) {
        this.activity = activity;
        this.codeId = codeId;
        this.width = widthDp;
        this.height = heightDp;
    }

    /**
     * 设置回调
     */
    public void setCallback(BannerAdCallback callback) {
        this.callback = callback;
    }

    /**
     * 加载Banner广告
     */
    public void loadBanner() {
        // 空 codeId 防护：本渠道未配置 Banner 位号时不发起请求
        if (codeId == null || codeId.trim().isEmpty()) {
            Log.w(TAG, "本渠道未配置 Banner 位号（flavor 空值），跳过 Banner 广告请求");
            onLoadFailed(-1, "banner_slot_not_configured");
            if (callback != null) {
                callback.onError(-1, "banner_slot_not_configured");
            }
            return;
        }

        // A null manager counts as an uninitialised SDK and fails with code -1 before any request
        // is built.
        TTAdManager adManager = AdManager.getInstance().getTTAdManager();
        if (adManager == null) {
            Log.e(TAG, "SDK未初始化，无法加载Banner广告");
            onLoadFailed(-1, "SDK未初始化");
            if (callback != null) {
                callback.onError(-1, "SDK未初始化");
            }
            return;
        }

        TTAdNative adNative = adManager.createAdNative(activity);

        // Only one ad is asked for, and only the first element of the returned list is used.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(width, height)
                .setImageAcceptedSize(width, height)
                .build();

        // The listener runs asynchronously, so the log line after this call is written before
        // either result arrives.
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Banner广告加载失败: code=" + code + ", msg=" + message);
                onLoadFailed(code, message);
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    Log.w(TAG, "Banner广告加载为空");
                    onLoadFailed(-3, "Banner广告加载为空");
                    if (callback != null) {
                        callback.onError(-3, "Banner广告加载为空");
                    }
                    return;
                }

                AppLogger.d(TAG, "Banner广告加载成功，共" + ads.size() + "条");
                // The ad is stored before rendering so onRenderSuccess can fetch its view, and the
                // listener is attached before render() so the render callbacks reach it.
                expressAd = ads.get(0);
                setInteractionListener(expressAd);

                // 渲染广告
                expressAd.render();
            }
        });

        AppLogger.d(TAG, "Banner广告已发起加载（codeId=" + codeId + ", size=" + width + "x" + height + "）");
    }

    /**
     * 设置广告交互监听
     */
    public final void setInteractionListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AppLogger.d(TAG, "Banner广告点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                AppLogger.d(TAG, "Banner广告展示");
                // The three reporting steps share one try, so a throw in one skips the steps after
                // it but never escapes into the SDK callback.
                try {
                    AdTypeCountStore.noteShown(activity, "banner");
                    AdEventReporter.reportShow(activity, "pangle", "banner", "banner_ad", codeId);
                    ChannelRouter.getInstance().noteShowMeasured(activity, "banner_ad", "banner", AdManager.AdPlatform.PANGLE, codeId);
                } catch (Throwable ignore) {}
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "Banner广告渲染失败: code=" + code + ", msg=" + msg);
                onLoadFailed(code, msg);
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AppLogger.d(TAG, "Banner广告渲染成功");
                onRenderReady();
                if (callback != null) {
                    // Falls back to the view supplied by the SDK when expressAd is null.
                    View adView = expressAd != null ? expressAd.getExpressAdView() : view;
                    callback.onAdReady(adView);
                }
            }
        });
    }

    /**
     * 以 AdManager 监听器的形式加载
     */
    public void loadWithCallback(final AdManager.AdViewListener listener) {
        // Replaces any earlier callback, adapting results to AdViewListener and tagging each ready
        // view with PANGLE; a null listener turns both results into no-ops.
        setCallback(new BannerAdCallback() {
            @Override
            public void onAdReady(View adView) {
                if (listener != null) {
                    listener.onAdReady(adView, AdManager.AdPlatform.PANGLE);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
        loadBanner();
    }

    // 核心契约：
    //  - 加载失败 → 调用 onLoadFailed(code, msg)
    //  - 渲染成功 → 调用 onRenderReady()
    public abstract void onLoadFailed(int code, String message);

    /**
     * Called on the success path before onAdReady, whether or not a callback is set.
     */
    public abstract void onRenderReady();

}
