/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import sdkstub.StubAds;

public class SDMNativeAd {
    private SDMNativeAdListener listener;

    public void setListener(SDMNativeAdListener listener) {
        this.listener = listener;
    }

    /** Self-rendered: the host builds the view from the parts below. */
    public boolean isTemplateAd() {
        return false;
    }

    public ViewGroup getCustomAdContainer() {
        return null;
    }

    public View getMediaView(Context context, SDMNativeAdMediaViewListener mediaListener) {
        return StubAds.placeholder(context);
    }

    public String getTitle() {
        return "广告";
    }

    public String getDescription() {
        return "";
    }

    public void registerAdView(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                               View logoView, View adView) {
        StubAds.post(() -> {
            if (listener != null) listener.onAdShow();
        });
    }
}
