/** Stand-in for the Pangle (CSJ) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import sdkstub.StubAds;

public class TTAdNative {

    /** The stand-in's error for a blank code id. */
    public static final int ERROR_INVALID_CODE_ID = 40006;

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    private static final String INVALID = "code id is empty";
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        StubAds.post(() -> {
            if (StubAds.blank(slot.codeId)) {
                listener.onError(ERROR_INVALID_CODE_ID, INVALID);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * This stub ignores timeoutMs, unlike the real SDK, where it limits the splash load; here any
     * non-blank code id loads and renders at once.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
        StubAds.post(() -> {
            if (StubAds.blank(slot.codeId)) {
                listener.onSplashLoadFail(new CSJAdError(ERROR_INVALID_CODE_ID, INVALID));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd();
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(AdSlot slot, NativeExpressAdListener listener) {
        StubAds.post(() -> {
            if (StubAds.blank(slot.codeId)) {
                listener.onError(ERROR_INVALID_CODE_ID, INVALID);
                return;
            }
            // This stub always gives exactly one ad, whatever count was asked for; the real SDK
            // can return several ads or report no fill.
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        StubAds.post(() -> {
            if (StubAds.blank(slot.codeId)) {
                listener.onError(ERROR_INVALID_CODE_ID, INVALID);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }
}
