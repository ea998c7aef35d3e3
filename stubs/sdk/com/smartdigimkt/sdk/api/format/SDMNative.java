/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.content.Context;

import com.smartdigimkt.sdk.api.AdError;
import com.smartdigimkt.sdk.api.SDMAdRequest;

import sdkstub.StubAds;

public class SDMNative {
    private final Context context;
    private final String placementId;
    private SDMNativeLoadListener listener;

    public SDMNative(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setListener(SDMNativeLoadListener listener) {
        this.listener = listener;
    }

    public void load(SDMAdRequest request) {
        StubAds.post(() -> {
            if (listener == null) return;
            // Any non-blank id gets an ad here; a real load can come back with no fill.
            if (StubAds.blank(placementId)) listener.onAdLoadFail(AdError.invalidPlacement());
            else listener.onAdLoaded(new SDMNativeAd());
        });
    }

    public void destroy() {
        listener = null;
    }
}
