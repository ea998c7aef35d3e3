/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;

import sdkstub.StubAds;

public class ExpressInterstitialAd {
    private final String placeId;
    private ExpressInterstitialListener listener;
    private boolean ready;

    public ExpressInterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        ExpressInterstitialListener l = listener;
        StubAds.post(() -> {
            if (l == null) return;
            if (StubAds.blank(placeId)) {
                l.onAdFailed(BaiduStub.INVALID_PLACE_CODE, BaiduStub.INVALID_PLACE);
                return;
            }
            ready = true;
            l.onADLoaded();
            l.onAdCacheSuccess();
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows nothing and ignores the activity, reporting exposure and close at once; the real SDK
     * displays the ad.
     */
    public void show(Activity activity) {
        ready = false;
        ExpressInterstitialListener l = listener;
        StubAds.post(() -> {
            if (l == null) return;
            l.onADExposed();
            l.onAdClose();
        });
    }

    public void destroy() {
        listener = null;
    }
}
