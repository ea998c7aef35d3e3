/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADReceive();

    void onNoAD(AdError error);
}
