/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import sdkstub.StubAds;

public class UnifiedBannerView extends TextView {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#3A4A6B"));
    }

    public void loadAD() {
        // Receive and exposure fire at once, without the network request the real SDK makes.
        StubAds.post(() -> {
            if (StubAds.blank(posId)) {
                listener.onNoAD(AdError.invalidPosId());
                return;
            }
            listener.onADReceive();
            listener.onADExposure();
        });
    }
}
