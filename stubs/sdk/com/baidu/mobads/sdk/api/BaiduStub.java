/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

final class BaiduStub {
    /** The stand-in's refusal of a blank ad place id; the host parses the number from it. */
    static final String INVALID_PLACE = "code 104001: ad place id is empty";
    static final int INVALID_PLACE_CODE = 104001;

    private BaiduStub() {
    }
}
