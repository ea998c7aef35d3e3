package com.smartdigimkt.sdk.api.format;

/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
public class SDMSplashAdExtraInfo {
    private final int dismissType;

    public SDMSplashAdExtraInfo(int dismissType) {
        this.dismissType = dismissType;
    }

    public int getDismissType() {
        return dismissType;
    }
}
