/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.ViewGroup;

import sdkstub.StubAds;

public class SplashAd {
    private final String placeId;
    private SplashInteractionListener listener;

    public SplashAd(Context context, String placeId, RequestParameters parameters, SplashInteractionListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    public void load() {
        SplashInteractionListener l = listener;
        StubAds.post(() -> {
            if (l == null) return;
            if (StubAds.blank(placeId)) {
                l.onAdFailed(BaiduStub.INVALID_PLACE);
                return;
            }
            l.onADLoaded();
            l.onAdCacheSuccess();
        });
    }

    /**
     * Adds a placeholder and dismisses at once; the real SDK shows the ad for some seconds first.
     */
    public void show(ViewGroup container) {
        container.addView(StubAds.placeholder(container.getContext()));
        SplashInteractionListener l = listener;
        StubAds.post(() -> {
            if (l == null) return;
            l.onAdPresent();
            l.onAdExposed();
            l.onAdDismissed();
        });
    }

    public void destroy() {
        listener = null;
    }
}
