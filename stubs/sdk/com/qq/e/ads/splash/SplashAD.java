/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import sdkstub.StubAds;

public class SplashAD {
    private final String posId;
    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelayMs) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        StubAds.post(() -> {
            if (StubAds.blank(posId)) listener.onNoAD(AdError.invalidPosId());
            else listener.onADLoaded(System.currentTimeMillis() + 30 * 60_000L);
        });
    }

    public void showAd(ViewGroup container) {
        container.addView(StubAds.placeholder(container.getContext()));
        // Dismisses at once; the real splash stays for its countdown or until skipped.
        StubAds.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
            listener.onADDismissed();
        });
    }
}
