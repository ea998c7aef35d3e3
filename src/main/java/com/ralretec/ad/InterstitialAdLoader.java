/*
 * Loads one Pangle full-screen video ad for an interstitial slot and shows it as soon as it
 * arrives. loadAd takes the SDK manager from the AdManager singleton, builds a one-ad slot for
 * codeId and hands the SDK a listener. When an ad loads, the listener stores it in fullScreenAd,
 * attaches the interaction listener and calls showFullScreenAd. Each failure path calls the
 * onLoadFailed hook first and then the optional LoadCallback with the same code. Exposure is
 * counted and reported only from the SDK's onAdShow callback.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import app.ads.AdEventReporter;
import app.ads.AdTypeCountStore;
import logging.AppLogger;

/**
 * 穿山甲插屏广告加载器
 * 
 * 职责：
 * 1. 加载插屏广告（全屏视频形式）
 * 2. 加载成功后立即展示
 * 3. 处理广告曝光和点击事件
 * 
 * 使用方式：
 * InterstitialAdLoader loader = new InterstitialAdLoader(activity, codeId);
 * loader.loadAd();
 */
public class InterstitialAdLoader {
    
    private static final String TAG = "InterstitialAdLoader";
    
    public final Activity activity;
    public final String codeId;
    public TTFullScreenVideoAd fullScreenAd;
    /**
     * Volatile so a true written on another thread is seen inside the SDK load callback; if it is
     * set before a loaded ad arrives, the ad is dropped without onLoadSucceeded, the callback or
     * display.
     */
    public volatile boolean cancelled = false;
    /**
     * Read at the moment each failure is reported, so it must be set before the SDK answers to
     * receive that answer; it stays null unless setCallback is called.
     */
    public LoadCallback callback;
    
    /**
     * Codes passed here are -1 when the SDK manager is missing, -3 when the SDK delivers a null
     * ad, -4 when showing throws, and otherwise the SDK's own error code.
     */
    public interface LoadCallback {
        void onError(int code, String message);
    }
    
    public InterstitialAdLoader(Activity activity, String codeId) {
        this.activity = activity;
        this.codeId = codeId;
    }
    
    /**
     * 加载插屏广告
     */
    public void loadAd() {
        // A null manager means the SDK was not set up, so the load stops at once and reports -1 to
        // both the hook and the callback.
        TTAdManager ttAdManager = AdManager.getInstance().getTTAdManager();
        if (ttAdManager == null) {
            Log.e(TAG, "SDK未初始化，无法加载插屏广告");
            onLoadFailed(-1, "SDK未初始化");
            if (callback != null) {
                callback.onError(-1, "SDK未初始化");
            }
            return;
        }
        
        TTAdNative adNative = ttAdManager.createAdNative(activity);

        // Only one ad is requested, and that ad is the one shown.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdCount(1)
                .build();
        
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "插全屏广告加载失败: code=" + code + ", msg=" + message);
                    onLoadFailed(code, message);
                    
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    // A null ad counts as a failure with code -3, not as a success.
                    if (ad == null) {
                        Log.w(TAG, "插全屏广告加载为空");
                        onLoadFailed(-3, "插全屏广告加载为空");
                        
                        if (callback != null) {
                            callback.onError(-3, "插全屏广告加载为空");
                        }
                        return;
                    }
                    
                    AppLogger.d(TAG, "插全屏广告加载成功");
                    // The cancel check comes after the success log but before onLoadSucceeded, so
                    // a cancelled load neither counts as a success nor keeps the ad.
                    if (cancelled) return; // 调用方已取消，不再展示
                    onLoadSucceeded();
                    
                    // The listener is attached before showing so that onAdShow, which does the
                    // exposure reporting, is in place when display starts.
                    fullScreenAd = ad;
                    setInteractionListener(fullScreenAd);
                    
                    // 立即展示广告
                    showFullScreenAd();
                }
                
                // The caching callbacks only log; the ad has already been shown from the load
                // callback without waiting for the cache.
                @Override
                public void onFullScreenVideoCached() {
                    // 无参数的缓存回调
                    AppLogger.d(TAG, "插全屏广告缓存成功(无实例回调)");
                }
                
                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    AppLogger.d(TAG, "插全屏广告缓存成功");
                }
            });
        
        AppLogger.d(TAG, "插屏广告已发起加载（codeId=" + codeId + "）");
    }
    
    /** 子类占位：广告加载或展示失败回调 */
    public void onLoadFailed(int code, String message) {
        // 默认：不做处理
    }
    
    /** 子类占位：广告加载成功回调 */
    public void onLoadSucceeded() {
        // 默认：不做处理
    }
    
    /** 设置业务层回调 */
    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }
    
    /**
     * 设置广告交互监听器
     */
    public final void setInteractionListener(TTFullScreenVideoAd ad) {
        // Only onAdShow does more than log: it counts the impression under interstitial, reports
        // the show for the pangle platform and records a measured show with ChannelRouter, and any
        // Throwable there is swallowed so reporting cannot disturb the ad on screen.
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    AppLogger.d(TAG, "插全屏广告展示回调 onAdShow");
                    // 曝光回调：记录展示次数并上报
                    try {
                        AdTypeCountStore.noteShown(activity, "interstitial");
                        AdEventReporter.reportShow(activity, "pangle", "interstitial", "interstitial_ad", codeId);
                        // 渠道展示计数
                        ChannelRouter.getInstance()
                                .noteShowMeasured(activity, "interstitial_ad",
                                        "interstitial",
                                        AdManager.AdPlatform.PANGLE, codeId);
                    } catch (Throwable ignore) {
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    AppLogger.d(TAG, "插全屏广告视频条点击");
                }

                @Override
                public void onAdClose() {
                    AppLogger.d(TAG, "插全屏广告关闭");
                }

                @Override
                public void onVideoComplete() {
                    AppLogger.d(TAG, "插全屏广告视频播放完成");
                }

                @Override
                public void onSkippedVideo() {
                    AppLogger.d(TAG, "插全屏广告视频被跳过");
                }
            });
    }
    
    /**
     * 展示全屏广告
     */
    public final void showFullScreenAd() {
        // Reached when no ad has loaded yet; this path only logs and notifies neither the hook nor
        // the callback.
        if (fullScreenAd == null) {
            Log.e(TAG, "插全屏广告实例为空，无法展示");
            return;
        }
        
        try {
            // 调用官方标准API展示全屏插屏广告
            fullScreenAd.showFullScreenVideoAd(activity);
            AppLogger.d(TAG, "插全屏广告 showFullScreenVideoAd 调用成功");
        } catch (Exception e) {
            Log.e(TAG, "展示插全屏广告异常", e);
            // The hook gets the message with a show-error prefix, while the callback gets the raw
            // exception message, which can be null.
            onLoadFailed(-4, "展示异常: " + e.getMessage());
            
            if (callback != null) {
                callback.onError(-4, e.getMessage());
            }
        }
    }
}
