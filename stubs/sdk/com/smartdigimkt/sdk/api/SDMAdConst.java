/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api;

public class SDMAdConst {

    public enum CURRENCY {
        RMB_CENT
    }
}
