/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import sdkstub.StubAds;

public class BDAdConfig {

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    private BDAdInitListener listener;

    /**
     * Always reports success and never fail, whatever the app id; the real SDK can fail init.
     */
    public void init() {
        BDAdInitListener l = listener;
        StubAds.post(() -> {
            if (l != null) l.success();
        });
    }

    public static class Builder {
        private final BDAdConfig config = new BDAdConfig();

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppsid(String appsid) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener listener) {
            config.listener = listener;
            return this;
        }

        public BDAdConfig build(Context context) {
            return config;
        }
    }
}
