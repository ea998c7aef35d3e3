/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import com.smartdigimkt.sdk.api.AdError;

public interface SDMNativeAdListener {
    void onAdShow();

    void onAdClick();

    void onShowFailed(AdError error);

    void onAdClosed();

    void onDeeplinkCallback(boolean isSuccess);
}
