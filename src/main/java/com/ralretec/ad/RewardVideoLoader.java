/*
 * Loads one rewarded video through the ad SDK, shows it as soon as it loads, and settles a coin
 * reward at most once. loadAndShow builds the slot; its load listener screens the ad for repeated
 * material and calls showRewardVideo. The interaction listener from showRewardVideo updates shared
 * flags (shown, videoCompleted, skipped, shownAtMillis, rewardGranted) as SDK events arrive. A
 * reward goes through grantReward from SDK verification, from a 1200 ms timer after completion, or
 * from checks at close and on play error. With a host callback the host is told; otherwise coins
 * are added locally and reported on a background thread.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.UUID;

import org.json.JSONObject;

import app.ads.AdTrackingKeys;
import app.core.ApiClient;
import app.core.DeviceManager;
import wallet.CoinWallet;
import logging.AppLogger;

/**
 * 激励视频广告加载器
 */
public abstract class RewardVideoLoader {

    /**
     * Host hooks fired from the SDK listeners. onLoadFailed here is called, alongside the subclass
     * method, only for SDK load errors, not for the duplicate-material or exception paths.
     */
    public interface RewardCallback {
        void onRewardGranted();
        void onAdShow();
        void onAdClosed();
        void onPlayFailed(int code, String message);
        void onLoadFailed(int code, String message);
        /** 视频播放完成 */
        void onVideoComplete();
    }

    private final Activity activity;
    private final String codeId;
    private TTRewardVideoAd rewardVideoAd;
    private RewardCallback callback;
    /**
     * Tag written into logs and the coin report; setAdType leaves it unchanged for blank input.
     */
    private volatile String adType = "A";
    /**
     * Guard that makes grantReward act at most once; it is never reset, so one instance settles at
     * most one reward even if loadAndShow runs again.
     */
    private boolean rewardGranted = false;
    /**
     * Set when the SDK reports a valid reward; a close-time fallback grant without it is recorded
     * as unverified.
     */
    private volatile boolean sdkVerified = false;
    /**
     * First 8 characters of a random UUID, used only to tie together the log lines of one viewing.
     */
    private final String watchId = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Main-looper handler, so the 1200 ms fallback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending fallback timer, or null when none is scheduled.
     */
    private Runnable delayedFallback;
    private volatile boolean shown = false;
    private volatile boolean videoCompleted = false;
    /**
     * Wall-clock start of display; 0 means unknown, and getShownDurationMillis then returns 0.
     */
    private volatile long shownAtMillis = 0L;
    /**
     * Blocks the close-time fallback and isFallbackEligible, but not the 1200 ms timer or
     * SDK-verified grants.
     */
    private volatile boolean skipped = false;

    public RewardVideoLoader(Activity activity, String codeId) {
        this.activity = activity;
        this.codeId = codeId;
    }

    /**
     * Trims the value, e.g. " B " becomes "B"; null or blank keeps the previous type.
     */
    public void setAdType(String adType) {
        if (adType == null || adType.trim().isEmpty()) {
            return;
        }
        this.adType = adType.trim();
    }

    /**
     * The callback is read each time an event fires, so set it before loadAndShow. Null makes
     * grantReward pay coins locally.
     */
    public void setCallback(RewardCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the synchronous setup is inside this try; errors raised later in SDK callbacks reach
     * only the inner catch around showRewardVideo.
     */
    public void loadAndShow() {
        // 加载或展示过程中的异常统一回调为加载失败
        try {
        TTAdManager ttAdManager = AdManager.getInstance().getTTAdManager();
        // Without a manager it fails with -1 before any SDK call.
        if (ttAdManager == null) {
            Log.e("RewardVideoAdLoader", "SDK未初始化");
            onLoadFailed(-1, "SDK未初始化");
            return;
        }

        TTAdNative ttAdNative = ttAdManager.createAdNative(activity);

        // Sound on and close button allowed; the reward amount is the wallet's reward coin setting
        // read at build time.
        MediationAdSlot mediationSlot = new MediationAdSlot.Builder()
            .setMuted(false)
            .setBidNotify(false)
            .setRewardName("金币")
            .setRewardAmount(CoinWallet.getInstance(activity).getRewardCoins())
            .setAllowShowCloseBtn(true)
            .build();

        // Requests a single ad in portrait orientation 1 with a 600x900 image size; the user id is
        // the trimmed device id or an empty string.
        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(1)
            .setImageAcceptedSize(600, 900)
            .setRewardName("金币")
            .setRewardAmount(CoinWallet.getInstance(activity).getRewardCoins())
            .setUserID(loadUserId())
            .setOrientation(1)
            .setMediationAdSlot(mediationSlot)
            .build();

        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("RewardVideoAdLoader", "激励视频加载失败: code=" + code + ", msg=" + message);
                // An SDK load error is passed to both the host callback and the subclass.
                if (callback != null) {
                    callback.onLoadFailed(code, message);
                }
                RewardVideoLoader.this.onLoadFailed(code, message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e("RewardVideoAdLoader", "激励视频加载成功");
                // An ad whose material repeats within the dedup window is discarded and reported
                // as -1201 to the subclass only.
                rewardVideoAd = ad;
                // 24h 内物料级去重
                if (MaterialDeduplicator.getInstance(activity).shouldSkipImpression(
                        activity, AdManager.AdPlatform.PANGLE, ad)) {
                    rewardVideoAd = null;
                    RewardVideoLoader.this.onLoadFailed(-1201, "material_dup_24h");
                    return;
                }
                // The subclass hook runs before showing; an exception while showing is reported
                // through onLoadFailed with -1.
                RewardVideoLoader.this.onRewardVideoLoaded(rewardVideoAd);
                try {
                    showRewardVideo();
                } catch (Throwable e) {
                    Log.e("RewardVideoAdLoader", "showRewardVideo 异常", e);
                    RewardVideoLoader.this.onLoadFailed(-1, "pangle show exception: " + e.getMessage());
                }
            }

            // Cache events are only logged; showing does not wait for them.
            @Override
            public void onRewardVideoCached() {
                AppLogger.d("RewardVideoAdLoader", "激励视频缓存完成");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                AppLogger.d("RewardVideoAdLoader", "激励视频缓存完成(带参)");
            }
        });
        } catch (Throwable t) {
            // Any Throwable from setup becomes onLoadFailed with -1 and the message appended.
            Log.e("RewardVideoAdLoader", "loadAndShowWithFallback 异常", t);
            onLoadFailed(-1, "pangle loadAndShow exception: " + t.getMessage());
        }
    }

    /**
     * 加载成功、展示之前调用；默认空实现，子类可覆盖。
     */
    public void onRewardVideoLoaded(Object ad) {
    }

    /**
     * 加载或展示失败时回调。
     */
    public abstract void onLoadFailed(int code, String message);

    /**
     * Returns silently when no ad is held, with no failure callback.
     */
    private void showRewardVideo() {
        if (rewardVideoAd == null) {
            Log.e("RewardVideoAdLoader", "广告实例为空，无法展示");
            return;
        }

        rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // 标记广告已展示，供关闭时兜底判断
                shown = true;

                // 记录本次展示的 eCPM
                int ecpm = AdManager.getInstance().resolveRewardEcpmCents(
                        AdManager.AdPlatform.PANGLE, rewardVideoAd);
                // The eCPM noted here is resolved from the ad that is being shown.
                AdManager.getInstance().noteRewardEcpm(AdManager.AdPlatform.PANGLE, ecpm);

                // 记录物料，供 24h 去重
                MaterialDeduplicator.getInstance(activity)
                        .recordImpression(activity, AdManager.AdPlatform.PANGLE, rewardVideoAd);

                // Start time for the 15000 ms viewing threshold checked by isFallbackEligible.
                shownAtMillis = System.currentTimeMillis();
                Log.e("RewardVideoAdLoader", "激励视频开始展示 watchId=" + watchId
                        + " adType=" + adType + " userID=" + loadUserId());
                if (callback != null) {
                    callback.onAdShow();
                }
            }

            @Override
            public void onAdVideoBarClick() {
                AppLogger.d("RewardVideoAdLoader", "激励视频点击 watchId=" + watchId);
            }

            @Override
            public void onAdClose() {
                // onAdShow 未回调时，用 onAdClose 补记展示
                if (!shown) {
                    // If close arrives with no show event, the start time is backdated 15000 ms,
                    // which alone meets the threshold: a close at t gives shownMs 15000, so an
                    // unskipped close still grants.
                    shown = true;
                    if (shownAtMillis <= 0L) {
                        shownAtMillis = System.currentTimeMillis() - 15000L;
                    }
                    Log.e("RewardVideoAdLoader", "onAdShow 未回调但 onAdClose 到达，补记展示证据 watchId=" + watchId
                            + " shownMs=" + getShownDurationMillis() + " skipped=" + skipped);
                }

                AppLogger.d("RewardVideoAdLoader", "激励视频关闭 watchId=" + watchId
                        + " videoCompleted=" + videoCompleted
                        + " rewardGranted=" + rewardGranted
                        + " shown=" + shown
                        + " shownMs=" + getShownDurationMillis()
                        + " skipped=" + skipped);

                // Cancels the timer before deciding, so the close check and the timer do not both
                // evaluate; grantReward also guards.
                cancelPendingFallback();

                // 奖励回调缺失且未跳过时，按播放完成或观看时长达标兜底发放
                if (!rewardGranted && !skipped
                        && (videoCompleted || isFallbackEligible())) {
                    Log.e("RewardVideoAdLoader", "关闭时奖励回调缺失，按完整观看兜底入账 watchId=" + watchId
                            + " videoCompleted=" + videoCompleted
                            + " shownMs=" + getShownDurationMillis()
                            + " skipped=" + skipped);
                    // SDK 未验证奖励时记录为未验证
                    if (!sdkVerified) {
                        // A failure to note unverified status is ignored, so the grant still
                        // proceeds.
                        try {
                            AdManager.getInstance().noteRewardSdkVerified(false);
                        } catch (Throwable ignore) {
                        }
                    }
                    grantReward();
                }

                // Drops the ad before notifying the host of the close.
                rewardVideoAd = null;
                if (callback != null) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onVideoComplete() {
                // Set before scheduling, since the timer re-checks this flag when it fires.
                videoCompleted = true;

                Log.e("RewardVideoAdLoader", "激励视频播放完成 watchId=" + watchId
                        + "（1200ms 内无奖励回调则按完整观看兜底入账）");
                // Gives SDK verification 1200 ms to arrive; if it does, grantReward cancels this
                // timer.
                scheduleFallbackReward();

                if (callback != null) {
                    callback.onVideoComplete();
                }
            }

            @Override
            public void onVideoError() {
                Log.e("RewardVideoAdLoader", "激励视频播放出错 watchId=" + watchId
                        + " videoCompleted=" + videoCompleted
                        + " shownMs=" + getShownDurationMillis());

                // 观看已达标时忽略播放错误，按完整观看结算
                if (videoCompleted || isFallbackEligible()) {
                    // On this path neither onPlayFailed nor the timer cancel runs; a pending timer
                    // then finds rewardGranted true and does nothing.
                    Log.e("RewardVideoAdLoader", "播放出错但观看已达标，忽略失败判定，按完整观看结算 watchId=" + watchId);
                    if (!rewardGranted) {
                        grantReward();
                    }
                    rewardVideoAd = null;
                    return;
                }

                // 观看未达标：取消兜底并回调播放失败
                cancelPendingFallback();
                rewardVideoAd = null;
                if (callback != null) {
                    callback.onPlayFailed(-1, "广告播放中断");
                }
            }

            @Override
            public void onSkippedVideo() {
                // Only sets the flag; a timer already scheduled after completion can still grant.
                skipped = true;
                Log.e("RewardVideoAdLoader", "激励视频跳过（未完整观看，不发放奖励）watchId=" + watchId);
            }

            /**
             * 奖励校验回调
             */
            @Override
            public void onRewardVerify(boolean verify, int amount, String rewardType,
                                       int errorCode, String errorMsg) {
                Log.e("RewardVideoAdLoader", "激励视频奖励验证: verify=" + verify
                        + ", amount=" + amount + ", name=" + rewardType
                        + ", errCode=" + errorCode + " watchId=" + watchId);
                // A false verify is only logged; the close-time fallback may still grant.
                if (verify) {
                    sdkVerified = true;
                    try {
                        AdManager.getInstance().noteRewardSdkVerified(true);
                    } catch (Throwable ignore) {
                    }
                    grantReward();
                }
            }

            /**
             * 奖励到账回调
             */
            @Override
            public void onRewardArrived(boolean isValid, int rewardType, Bundle extraInfo) {
                Log.e("RewardVideoAdLoader", "激励视频奖励到账: valid=" + isValid
                        + " watchId=" + watchId);
                // Both onRewardVerify and onRewardArrived may grant; the second call hits the
                // guard in grantReward.
                if (isValid) {
                    sdkVerified = true;
                    try {
                        AdManager.getInstance().noteRewardSdkVerified(true);
                    } catch (Throwable ignore) {
                    }
                    grantReward();
                }
            }
        });

        // Shown only after the listener is attached, so no event is missed.
        rewardVideoAd.showRewardVideoAd(activity);
    }

    private long getShownDurationMillis() {
        // Example: start 1000, now 17000 gives 16000; an unknown start gives 0.
        return shownAtMillis > 0L ? System.currentTimeMillis() - shownAtMillis : 0L;
    }


    private boolean isFallbackEligible() {
        // Needs a recorded show, no skip and at least 15000 ms of display.
        return shown && !skipped && getShownDurationMillis() >= 15000L;
    }

    private void scheduleFallbackReward() {
        // Replaces any earlier timer, so repeated completion events keep only one pending.
        cancelPendingFallback();
        delayedFallback = new Runnable() {
            @Override
            public void run() {
                // Re-checks at fire time, since a grant may have happened during the delay.
                if (!rewardGranted && videoCompleted) {
                    Log.e("RewardVideoAdLoader", "播放完成 1200ms 内未收到服务端奖励回调，按完整观看兜底入账 watchId=" + watchId);
                    grantReward();
                }
            }
        };
        handler.postDelayed(delayedFallback, 1200L);
    }

    private void cancelPendingFallback() {
        if (delayedFallback != null) {
            handler.removeCallbacks(delayedFallback);
            delayedFallback = null;
        }
    }

    /**
     * 奖励入账（只执行一次）：有宿主回调时交给宿主，否则本地发币并上报。
     */
    private void grantReward() {
        // Repeat callbacks from verify, arrival, timer or close end here.
        if (rewardGranted) {
            Log.e("RewardVideoAdLoader", "奖励已入账，忽略重复回调");
            return;
        }
        // Set before paying, so a re-entrant call from the host callback is ignored.
        rewardGranted = true;
        cancelPendingFallback();

        // 区分宿主回调与本地兜底
        String source = (callback != null) ? "host-callback" : "local-fallback";
        Log.e("RewardVideoAdLoader", "奖励入账 watchId=" + watchId
                + " adType=" + adType + " source=" + source);

        // The host owns payment; no local coins are added and no report is sent.
        if (callback != null) {
            callback.onRewardGranted();
            return;
        }

        // 未注册宿主回调：本地发币并上报
        try {
            // The report runs only after coins are added; an exception skips it and is only
            // logged.
            CoinWallet.getInstance(activity).addCoins(CoinWallet.getInstance(activity).getRewardCoins(),"激励视频");
            AppLogger.d("RewardVideoAdLoader", "激励视频金币已发放（本地兜底） +" + CoinWallet.getInstance(activity).getRewardCoins());
            reportRewardCoins(adType);
        } catch (Throwable t) {
            Log.e("RewardVideoAdLoader", "发币调用异常", t);
        }
    }

    /**
     * 在后台线程上报广告金币事件。
     * - 成功（success）：用服务端返回的 server_balance/withdrawable_amount 校准本地钱包。
     * - 失败：写入失败队列。
     */
    private void reportRewardCoins(final String adType) {
        // With no activity nothing is reported or queued.
        if (activity == null) {
            return;
        }
        // Same normalisation as setAdType, with "A" for blank input.
        final String safeAdType = (adType == null || adType.trim().isEmpty()) ? "A" : adType.trim();
        // Time, request id, eCPM and platform are captured on the calling thread, so they describe
        // the grant moment, not when the thread runs.
        final long eventTime = System.currentTimeMillis();
        final String requestId = AdTrackingKeys.build("watch", safeAdType);
        final int ecpm = AdManager.getInstance().getLastRewardEcpmCents();
        final String platform = AdManager.getInstance().getLastRewardPlatform();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean granted = false;
                try {
                    JSONObject r = ApiClient.reportAdCoins(
                            DeviceManager.getInstance(activity).getDeviceId(),
                            safeAdType, "reward", requestId, eventTime, ecpm, platform);
                    // Success needs a non-null response whose "success" field is true.
                    granted = r != null && r.optBoolean("success", false);
                    if (granted) {
                        int serverBalance = r.optInt("server_balance", -1);
                        int withdrawable = r.optInt("withdrawable_amount", -1);
                        // The -1 defaults mark absent fields; a server balance of 0 or more
                        // overrides the local one, together with the withdrawable amount when that
                        // is also present.
                        if (serverBalance >= 0) {
                            if (withdrawable >= 0) {
                                CoinWallet.getInstance(activity).syncBalance(serverBalance, withdrawable);
                            } else {
                                CoinWallet.getInstance(activity).setBalance(serverBalance);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w("RewardVideoAdLoader", "广告金币上报失败: " + t.getMessage());
                }
                // Any failure, including an exception, is queued with the same request id and
                // event time.
                if (!granted) {
                    FailedReportQueue.enqueue(activity, safeAdType, eventTime, requestId, "reward");
                }
            }
        }, "reward-coin-report").start();
    }

    /**
     * Returns the trimmed device id, or an empty string if it is null, blank or throws.
     */
    private String loadUserId() {
        try {
            String deviceId = DeviceManager.getInstance(activity).getDeviceId();
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                return deviceId.trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
