/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import sdkstub.StubAds;

public class KsSplashScreenAd {

    public interface SplashScreenAdInteractionListener {
        void onAdShowStart();

        void onAdShowEnd();

        void onAdClicked();

        void onSkippedAd();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogCancel();

        void onDownloadTipsDialogDismiss();

        void onAdShowError(int code, String msg);
    }

    public View getView(Context context, SplashScreenAdInteractionListener listener) {
        // Ends at once; the real splash runs a countdown or waits for a skip first.
        StubAds.post(() -> {
            listener.onAdShowStart();
            listener.onAdShowEnd();
        });
        return StubAds.placeholder(context);
    }
}
