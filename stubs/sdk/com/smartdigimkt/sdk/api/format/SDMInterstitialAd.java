/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.app.Activity;
import android.content.Context;

import com.smartdigimkt.sdk.api.AdError;

import sdkstub.StubAds;

public class SDMInterstitialAd {
    private final String placementId;
    private SDMInterstitialListener listener;

    public SDMInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setListener(SDMInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAds.post(() -> {
            SDMInterstitialListener l = listener;
            if (l == null) return;
            if (StubAds.blank(placementId)) l.onAdLoadFail(AdError.invalidPlacement());
            else l.onAdLoaded();
        });
    }

    public void show(Activity activity) {
        // Plays to close at once; a real interstitial waits for the user to close it.
        StubAds.post(() -> {
            SDMInterstitialListener l = listener;
            if (l == null) return;
            l.onAdShow();
            l.onAdVideoStart();
            l.onAdVideoEnd();
            l.onAdClose();
        });
    }

    public void onDestroy() {
        listener = null;
    }
}
