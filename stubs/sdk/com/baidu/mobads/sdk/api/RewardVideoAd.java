/** Stand-in for the Baidu ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import sdkstub.StubAds;

public class RewardVideoAd {

    public interface RewardVideoAdListener {
        void onAdLoaded();

        void onAdFailed(String reason);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdShow();

        void onAdClick();

        void onRewardVerify(boolean success, Map extra);

        void onAdSkip(float playRatio);

        void onAdClose(float playRatio);
    }

    private final String placeId;
    private final RewardVideoAdListener listener;
    private boolean ready;

    public RewardVideoAd(Context context, String placeId, RewardVideoAdListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    /**
     * No video is fetched, yet download success is reported, unlike the real SDK.
     */
    public void load() {
        StubAds.post(() -> {
            if (StubAds.blank(placeId)) {
                listener.onAdFailed(BaiduStub.INVALID_PLACE);
                return;
            }
            ready = true;
            listener.onAdLoaded();
            listener.onVideoDownloadSuccess();
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Plays through: show, video complete, reward, close. */
    public void show() {
        ready = false;
        StubAds.post(() -> {
            listener.onAdShow();
            listener.playCompletion();
            // Always verified; the real SDK can report a failed verification.
            listener.onRewardVerify(true, Collections.emptyMap());
            listener.onAdClose(1f);
        });
    }
}
