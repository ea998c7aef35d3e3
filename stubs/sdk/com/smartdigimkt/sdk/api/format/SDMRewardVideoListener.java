/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import com.smartdigimkt.sdk.api.AdError;

public interface SDMRewardVideoListener {
    void onAdLoaded();

    void onAdLoadFail(AdError error);

    void onAdPlayStart();

    void onAdPlayEnd();

    void onAdPlayFailed(AdError error);

    void onAdClick();

    void onAdReward();

    void onAdClose();

    void onDeeplinkCallback(boolean isSuccess);
}
