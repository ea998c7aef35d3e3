/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.app.Activity;
import android.content.Context;

import com.smartdigimkt.sdk.api.AdError;
import com.smartdigimkt.sdk.api.SDMAdRequest;

import sdkstub.StubAds;

public class SDMRewardedVideoAd {
    private final String placementId;
    private SDMRewardVideoListener listener;

    public SDMRewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setListener(SDMRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAds.post(() -> {
            SDMRewardVideoListener l = listener;
            if (l == null) return;
            if (StubAds.blank(placementId)) l.onAdLoadFail(AdError.invalidPlacement());
            else l.onAdLoaded();
        });
    }

    public void load(SDMAdRequest request) {
        load();
    }

    /** Plays through: show, video complete, reward, close. */
    public void show(Activity activity) {
        // Rewards and closes at once; a real reward video plays and waits for the user to close
        // it.
        StubAds.post(() -> {
            SDMRewardVideoListener l = listener;
            if (l == null) return;
            l.onAdPlayStart();
            l.onAdPlayEnd();
            l.onAdReward();
            l.onAdClose();
        });
    }

    public void onDestroy() {
        listener = null;
    }
}
