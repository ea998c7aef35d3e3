/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import sdkstub.StubAds;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StubAds.post(() -> {
            if (StubAds.blank(posId)) listener.onNoAD(AdError.invalidPosId());
            else listener.onADReceive();
        });
    }

    public void show(Activity activity) {
        // Closes at once; a real interstitial stays open until the user closes it.
        StubAds.post(() -> {
            listener.onRenderSuccess();
            listener.onADOpened();
            listener.onADExposure();
            listener.onADClosed();
        });
    }
}
