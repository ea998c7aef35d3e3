/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.comm.managers;

import android.content.Context;

import sdkstub.StubAds;

public class GDTAdSdk {

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
    }

    public static void start(OnStartListener listener) {
        StubAds.post(listener::onStartSuccess);
    }
}
