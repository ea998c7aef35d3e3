/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api;

public class SDMInitConfig {

    public static class Builder {
        public Builder(String appKey, String appSecret) {
        }

        public SDMInitConfig build() {
            return new SDMInitConfig();
        }
    }
}
