/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api;

import java.util.Map;

public class SDMAdRequest {

    public static class Builder {
        public Builder setAdWidth(int width) {
            return this;
        }

        public Builder setAdHeight(int height) {
            return this;
        }

        public Builder setExtraMap(Map<String, String> extras) {
            return this;
        }

        public SDMAdRequest build() {
            return new SDMAdRequest();
        }
    }
}
