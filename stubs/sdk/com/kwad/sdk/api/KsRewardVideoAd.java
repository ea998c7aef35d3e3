/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import android.app.Activity;

import java.util.Map;

import sdkstub.StubAds;

public class KsRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onVideoPlayStart();

        void onVideoPlayEnd();

        void onVideoPlayError(int what, int extra);

        void onRewardVerify(Map<String, Object> extra);

        void onRewardVerify();

        void onExtraRewardVerify(int style);

        void onPageDismiss();

        void onVideoSkipToEnd(long time);

        void onRewardStepVerify(int taskType, int currentSteps);
    }

    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isAdEnable() {
        return true;
    }

    /** Plays through: show, video complete, reward, close. */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        RewardAdInteractionListener l = listener;
        // Callbacks fire at once with no playback; the real SDK plays a full-screen video and
        // reports each step as it happens.
        StubAds.post(() -> {
            if (l == null) return;
            l.onVideoPlayStart();
            l.onVideoPlayEnd();
            l.onRewardVerify();
            l.onPageDismiss();
        });
    }
}
