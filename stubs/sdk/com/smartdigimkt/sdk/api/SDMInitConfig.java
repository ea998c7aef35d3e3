package com.smartdigimkt.sdk.api;

/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
public class SDMInitConfig {

    public static class Builder {
        public Builder(String appKey, String appSecret) {
        }

        public SDMInitConfig build() {
            return new SDMInitConfig();
        }
    }
}
