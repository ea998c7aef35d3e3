/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.List;

import sdkstub.StubAds;

public class NativeExpressAD {

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> views);

        void onADClosed(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);
    }

    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The count is ignored and one view always comes back; the real SDK asks for count ads.
     */
    public void loadAD(int count) {
        StubAds.post(() -> {
            if (StubAds.blank(posId)) listener.onNoAD(AdError.invalidPosId());
            else listener.onADLoaded(Collections.singletonList(new NativeExpressADView(context, listener)));
        });
    }
}
