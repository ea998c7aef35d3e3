/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import sdkstub.StubAds;

public class KsAdSDK {

    public static final AtomicBoolean sHasInit = new AtomicBoolean(false);
    private static volatile SdkConfig config;
    private static volatile boolean started;
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();

    public static boolean haseInit() {
        return sHasInit.get();
    }

    /** Registers the config; the init callback follows on the main thread. */
    public static boolean init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        StubAds.post(() -> {
            sHasInit.set(true);
            if (sdkConfig.initCallback != null) sdkConfig.initCallback.onSuccess();
        });
        return true;
    }

    public static void start() {
        SdkConfig c = config;
        StubAds.post(() -> {
            started = true;
            if (c != null && c.startCallback != null) c.startCallback.onSuccess();
        });
    }

    /** Null until start() has taken effect, as the host reads it. */
    public static KsLoadManager getLoadManager() {
        return started ? LOAD_MANAGER : null;
    }
}
