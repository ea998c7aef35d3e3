/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.content.Context;
import android.view.ViewGroup;

import com.smartdigimkt.sdk.api.AdError;

import sdkstub.StubAds;

public class SDMSplashAd {
    private final String placementId;
    private SDMSplashListener listener;

    /**
     * The timeout is dropped, so onAdLoadTimeout never fires here, unlike a real load that runs
     * past it.
     */
    public SDMSplashAd(Context context, String placementId, long timeoutMs) {
        this.placementId = placementId;
    }

    public void setListener(SDMSplashListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAds.post(() -> {
            SDMSplashListener l = listener;
            if (l == null) return;
            if (StubAds.blank(placementId)) l.onAdLoadFail(AdError.invalidPlacement());
            else l.onAdLoaded(true);
        });
    }

    public void show(ViewGroup container) {
        container.addView(StubAds.placeholder(container.getContext()));
        StubAds.post(() -> {
            SDMSplashListener l = listener;
            if (l == null) return;
            l.onAdShow();
            l.onAdClose(new SDMSplashAdExtraInfo(1));
        });
    }

    public void onDestroy() {
        listener = null;
    }
}
