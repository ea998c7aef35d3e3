/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

public interface ExpressInterstitialListener {
    void onAdCacheSuccess();

    void onAdCacheFailed();

    void onADExposed();

    void onADExposureFailed();

    void onADLoaded();

    void onLpClosed();

    void onAdFailed(int code, String msg);

    void onAdClose();

    void onAdClick();

    void onNoAd(int code, String msg);
}
