package com.baidu.mobads.sdk.api;

/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
public interface SplashInteractionListener {
    void onADLoaded();

    void onAdCacheFailed();

    void onAdCacheSuccess();

    void onAdClick();

    void onAdDismissed();

    void onAdExposed();

    void onAdFailed(String reason);

    void onAdPresent();

    void onAdSkip();

    void onLpClosed();
}
