/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

public interface SDMNativeAdMediaViewListener {
    void onVideoAdStartPlay(long duration);

    void onVideoAdComplete();

    void onVideoError(String code, String msg);

    void onProgressUpdate(long current, long duration);
}
