/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;

import sdkstub.StubAds;

public class ExpressResponse {

    public interface ExpressInteractionListener {
        void onAdClick();

        void onAdRenderSuccess(View view, float width, float height);

        void onAdRenderFail(View view, String reason, int code);

        void onAdExposed();

        void onAdUnionClick();
    }

    private final Context context;
    private ExpressInteractionListener listener;
    private int width;
    private int height;

    ExpressResponse(Context context) {
        this.context = context;
    }

    public int getStyleType() {
        return 0;
    }

    public void setExpectedSizePixel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setInteractionListener(ExpressInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds with a placeholder view at the requested size; the real SDK renders its own
     * ad view.
     */
    public void render() {
        ExpressInteractionListener l = listener;
        StubAds.post(() -> {
            if (l == null) return;
            l.onAdRenderSuccess(StubAds.placeholder(context), width, height);
            l.onAdExposed();
        });
    }
}
