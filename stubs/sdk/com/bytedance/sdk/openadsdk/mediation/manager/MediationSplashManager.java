/** Stand-in for the Pangle (CSJ) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationSplashManager {

    public void destroy() {
    }
}
