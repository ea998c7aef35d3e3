/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import sdkstub.StubAds;

public class KsBannerAd {

    public interface BannerAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdClose();

        void onAdShowError(int code, String msg);
    }

    public View getView(Context context, BannerAdInteractionListener listener, KsAdVideoPlayConfig config) {
        StubAds.post(listener::onAdShow);
        return StubAds.placeholder(context);
    }
}
