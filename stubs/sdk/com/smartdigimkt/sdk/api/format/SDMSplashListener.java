/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import com.smartdigimkt.sdk.api.AdError;

public interface SDMSplashListener {
    void onAdLoaded(boolean isReady);

    void onAdLoadFail(AdError error);

    void onAdLoadTimeout();

    void onAdShow();

    void onAdShowFail(AdError error);

    void onAdClose(SDMSplashAdExtraInfo extraInfo);

    void onAdClick();

    void onDeeplinkCallback(boolean isSuccess);
}
