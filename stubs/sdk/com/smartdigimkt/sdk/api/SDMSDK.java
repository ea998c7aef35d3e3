/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api;

import android.content.Context;

import sdkstub.StubAds;

public class SDMSDK {

    public interface InitCallBack {
        void success();

        void fail(String msg);
    }

    private static final SDMSDK INSTANCE = new SDMSDK();

    public static SDMSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context, SDMInitConfig config) {
    }

    public void start(InitCallBack callBack) {
        StubAds.post(callBack::success);
    }
}
