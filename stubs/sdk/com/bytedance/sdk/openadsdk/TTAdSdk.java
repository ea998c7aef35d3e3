/** Stand-in for the Pangle (CSJ) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import sdkstub.StubAds;

public final class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static volatile boolean ready;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    /**
     * Init does nothing in this stub, unlike the real SDK, which sets itself up from the config;
     * only start() makes isSdkReady() true.
     */
    public static void init(Context context, TTAdConfig config) {
    }

    public static void start(Callback callback) {
        StubAds.post(() -> {
            ready = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
