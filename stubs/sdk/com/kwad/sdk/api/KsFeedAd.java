/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import sdkstub.StubAds;

public class KsFeedAd {

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onDislikeClicked();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();
    }

    private AdInteractionListener listener;

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getFeedView(Context context) {
        AdInteractionListener l = listener;
        // This stub fires onAdShow even if the view is never put on screen, unlike the real feed
        // ad.
        StubAds.post(() -> {
            if (l != null) l.onAdShow();
        });
        return StubAds.placeholder(context);
    }
}
