package com.bytedance.sdk.openadsdk.mediation.manager;

/** Stand-in for the Pangle (CSJ) ad SDK, which can't be had here: see sdkstub.StubAds. */
public class MediationSplashManager {

    public void destroy() {
    }
}
