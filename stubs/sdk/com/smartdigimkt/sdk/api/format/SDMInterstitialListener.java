/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import com.smartdigimkt.sdk.api.AdError;

public interface SDMInterstitialListener {
    void onAdLoaded();

    void onAdLoadFail(AdError error);

    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onAdShowFail(AdError error);

    void onDeeplinkCallback(boolean isSuccess);

    void onAdVideoStart();

    void onAdVideoEnd();
}
