/** Stand-in for the Kuaishou ad SDK, which can't be had here: see sdkstub.StubAds. */
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

import sdkstub.StubAds;

public class KsLoadManager {

    /** The stand-in's error for a missing position id. */
    public static final int ERROR_INVALID_POS_ID = 40003;
    private static final String INVALID = "posId is invalid";

    public interface BannerAdListener {
        void onBannerAdLoad(KsBannerAd ad);

        void onError(int code, String msg);
    }

    public interface SplashScreenAdListener {
        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);

        void onError(int code, String msg);
    }

    public interface InterstitialAdListener {
        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);

        void onError(int code, String msg);
    }

    public interface FeedAdListener {
        void onFeedAdLoad(List<KsFeedAd> ads);

        void onError(int code, String msg);
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);

        void onRewardVideoResult(List<KsRewardVideoAd> ads);

        void onError(int code, String msg);
    }

    public void loadBannerAd(KsScene scene, BannerAdListener listener) {
        StubAds.post(() -> {
            // In this stub, any posId above zero always fills and each load gives exactly one ad;
            // the real network can also fail with no fill.
            if (scene.posId <= 0) listener.onError(ERROR_INVALID_POS_ID, INVALID);
            else listener.onBannerAdLoad(new KsBannerAd());
        });
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        StubAds.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_INVALID_POS_ID, INVALID);
                return;
            }
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(new KsSplashScreenAd());
        });
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        StubAds.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_INVALID_POS_ID, INVALID);
                return;
            }
            listener.onRequestResult(1);
            listener.onInterstitialAdLoad(Collections.singletonList(new KsInterstitialAd()));
        });
    }

    public void loadFeedAd(KsScene scene, FeedAdListener listener) {
        StubAds.post(() -> {
            if (scene.posId <= 0) listener.onError(ERROR_INVALID_POS_ID, INVALID);
            else listener.onFeedAdLoad(Collections.singletonList(new KsFeedAd()));
        });
    }

    /** A filled request answers twice, as the network does: the result, then the cached ad. */
    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        StubAds.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_INVALID_POS_ID, INVALID);
                return;
            }
            List<KsRewardVideoAd> ads = Collections.singletonList(new KsRewardVideoAd());
            listener.onRewardVideoResult(ads);
            listener.onRewardVideoAdLoad(ads);
        });
    }
}
