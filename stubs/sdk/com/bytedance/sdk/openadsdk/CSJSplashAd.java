/** Stand-in for the Pangle (CSJ) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

import sdkstub.StubAds;

public class CSJSplashAd {

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private final MediationSplashManager mediationManager = new MediationSplashManager();
    private SplashAdListener listener;

    public MediationSplashManager getMediationManager() {
        return mediationManager;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /** Shows the placeholder, then closes as a skipped splash would. */
    public void showSplashView(ViewGroup container) {
        View view = StubAds.placeholder(container.getContext());
        container.addView(view);
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onSplashAdShow(this);
            listener.onSplashAdClose(this, 1);
        });
    }
}
