package com.smartdigimkt.sdk.api;

/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
public class SDMAdConst {

    public enum CURRENCY {
        RMB_CENT
    }
}
