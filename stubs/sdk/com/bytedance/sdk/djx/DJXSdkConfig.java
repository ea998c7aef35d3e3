/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx;

public class DJXSdkConfig {

    public static class Builder {
        public Builder privacyController(IDJXPrivacyController controller) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public DJXSdkConfig build() {
            return new DJXSdkConfig();
        }
    }
}
