/** Stand-in for the YLH (GDT) ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.Collections;

import sdkstub.StubAds;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StubAds.post(() -> {
            if (StubAds.blank(posId)) {
                listener.onError(AdError.invalidPosId());
                return;
            }
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    /** Plays through: show, video complete, reward, close. */
    public void showAD(Activity activity) {
        // Rewards and closes at once; the real SDK plays the video and waits for the user.
        StubAds.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            listener.onReward(Collections.emptyMap());
            listener.onADClose();
        });
    }
}
