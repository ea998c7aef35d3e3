/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import sdkstub.StubAds;

public class BaiduNativeManager {

    public interface ExpressAdListener {
        void onLpClosed();

        void onNativeFail(int code, String msg, ExpressResponse response);

        void onNativeLoad(List<ExpressResponse> ads);

        void onNoAd(int code, String msg, ExpressResponse response);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();
    }

    private final Context context;
    private final String placeId;

    public BaiduNativeManager(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    /**
     * One ad always loads unless the place id is blank; the real SDK fetches ads over the network.
     */
    public void loadExpressAd(RequestParameters parameters, ExpressAdListener listener) {
        StubAds.post(() -> {
            if (StubAds.blank(placeId)) {
                listener.onNativeFail(BaiduStub.INVALID_PLACE_CODE, BaiduStub.INVALID_PLACE, null);
                return;
            }
            listener.onNativeLoad(Collections.singletonList(new ExpressResponse(context)));
        });
    }
}
