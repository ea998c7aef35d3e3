/** Stand-in for the Taku ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.smartdigimkt.sdk.api.format;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.smartdigimkt.sdk.api.AdError;

import sdkstub.StubAds;

public class SDMBannerView extends TextView {
    private String placementId;
    private SDMBannerListener listener;

    public SDMBannerView(Context context) {
        super(context);
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#3A4A6B"));
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setListener(SDMBannerListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Loads and shows at once, without the network request a real ad load makes.
        StubAds.post(() -> {
            SDMBannerListener l = listener;
            if (l == null) return;
            if (StubAds.blank(placementId)) {
                l.onAdLoadFail(AdError.invalidPlacement());
                return;
            }
            l.onAdLoaded();
            l.onAdShow();
        });
    }

    public void destroy() {
        listener = null;
    }
}
