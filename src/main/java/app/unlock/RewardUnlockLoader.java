/*
 * Runs one rewarded-ad attempt to unlock an episode. loadRewardAd starts AdManager's
 * load-and-show, and its listener forwards load error, reward, show, close and video-complete
 * events to this object's methods. Results go to two parties. listener gets onAdCompleted or
 * onUnlockFailed, gated by rewarded and finished. callback gets onRewardVerify or onError, gated
 * by verified and errorSent. When the ad shows, a 75 s watchdog is posted that settles as
 * complete. A load failure before the ad shows gets one full retry after 1.2 s and is then
 * aborted.
 */
package app.unlock;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.ralretec.RalreTec;
import com.ralretec.ad.AdManager;
import com.ralretec.ad.AdReporter;

import logging.AppLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 播放期聚合解锁激励广告加载器。
 *
 * <ul>
 *     <li>通过 AdManager 的多 ADN 链加载并展示激励视频：PANGLE → TAKU → YLH → KUAISHOU → BAIDU。</li>
 *     <li>链路加载失败：整链重试至多 {@link #MAX_CHAIN_RETRY} 次，仍失败则 {@link #abortUnlock()}。</li>
 *     <li>激励到账 / 展示达标 → {@link #completeUnlock()}（{@code onRewardVerify(verify=true)}）。</li>
 *     <li>失败 / 提前关闭 → {@link #failUnlock()}（{@code onError()}）。</li>
 * </ul>
 * {@link #verified} / {@link #errorSent} 各自 compareAndSet 保证两个出口各只触发一次，且完成后不再报错。
 */
public class RewardUnlockLoader {

    public final Activity activity;
    /**
     * callback receives the DJX-facing signals (onShow, onRewardVerify, onError), while listener
     * receives the flow outcome (onAdCompleted, onUnlockFailed).
     */
    public final IDJXDramaUnlockListener.CustomAdCallback callback;
    public final DramaUnlockListener.UnlockFlowCallback listener;

    /** 整链重试次数上限。 */
    private static final int MAX_CHAIN_RETRY = 1;

    /** 展示时长阈值（毫秒）：展示后达到该时长即视为达标。 */
    private static final long PLAY_ESTIMATE_MS = 15_000L;
    /** 展示后看门狗延时（毫秒），到点尝试按达标结算。 */
    private static final long PLAY_WATCHDOG_MS = 75_000L;

    /** 展示起点（毫秒），在 onAdShow 时记录。 */
    public volatile long showStartTime = 0L;

    /**
     * rewarded is set only on the success path in reportReward. finished is set by either outcome,
     * and once it is set, retryChain and reportFailure do nothing.
     */
    public final AtomicBoolean rewarded = new AtomicBoolean(false);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AtomicBoolean verified = new AtomicBoolean(false);

    /** 是否已投递过 onError。 */
    public final AtomicBoolean errorSent = new AtomicBoolean(false);

    /** 已发起的整链重试次数。 */
    public int retryCount = 0;

    /**
     * This handler carries only the watchdog. cancelWatchdog clears everything on it, which is why
     * the retry and leftover-close runnables use their own Handlers.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * showing becomes true in onAdShown and is never reset here. It decides whether a load error
     * is a play failure or leads to a retry, and whether a close fails the unlock.
     */
    public volatile boolean showing = false;
    /** 激励视频播放完成标志。 */
    public volatile boolean rewardEarnedFlag = false;

    public RewardUnlockLoader(Activity activity, IDJXDramaUnlockListener.CustomAdCallback callback,
                              DramaUnlockListener.UnlockFlowCallback listener) {
        this.activity = activity;
        this.callback = callback;
        this.listener = listener;
    }

    /** 取最近一次激励展示的平台，无法解析时回退 PANGLE。 */
    public final AdManager.AdPlatform resolveRewardPlatform() {
        // valueOf throws for a name outside the enum, for example an unknown network. The catch
        // then falls through to the PANGLE default. A name like " taku " becomes TAKU.
        try {
            String lastPlatform = AdManager.getInstance().getLastRewardPlatform();
            if (lastPlatform != null && !lastPlatform.trim().isEmpty()) {
                return AdManager.AdPlatform.valueOf(lastPlatform.trim().toUpperCase());
            }
        } catch (Throwable ignored) {
        }
        return AdManager.AdPlatform.PANGLE;
    }

    public void loadRewardAd() {
        try {
            String slotId = AdManager.getInstance().dramaUnlockSlotId();
            // The earlier eCPM is cleared before requesting, so that a value from a previous ad is
            // not read back when this one shows.
            AdManager.getInstance().setRewardScene("drama_unlock", null);
            // 请求前重置上次展示 eCPM
            AdManager.getInstance().resetRewardEcpm();
            AdReporter.reportRequest(activity, "reward", slotId, "pangle");
            EventTracker.reportInfo(activity, "djx_unlock_ad_request",
                    "slot=" + slotId + " chain=PANGLE>TAKU>YLH>KUAISHOU>BAIDU");
            // The anonymous listener only forwards events. onVideoComplete just raises
            // rewardEarnedFlag, which isUnlockReached reads.
            AdManager.getInstance().loadAndShowRewardVideo(activity, new AdManager.RewardListener() {
                @Override
                public void onLoadError(int code, String message) {
                    onAdLoadError(code, message, slotId);
                }

                @Override
                public void onReward() {
                    onRewardEarned();
                }

                @Override
                public void onAdClosed() {
                    handleAdClosed();
                }

                @Override
                public void onAdShow() {
                    onAdShown();
                }

                @Override
                public void onVideoComplete() {
                    rewardEarnedFlag = true;
                }
            });
        } catch (Throwable t) {
            // A synchronous exception during setup is treated like a load failure before display:
            // it is reported and then handed to retryChain.
            Log.e("DjxRewardVideoLoader", "多 ADN 解锁广告加载异常", t);
            String slotId = AdManager.getInstance().dramaUnlockSlotId();
            AdReporter.reportFail(activity, "reward", slotId, -1, "load exception: " + t.getMessage(), "pangle");
            EventTracker.reportError(activity, "djx_unlock_ad_failed",
                    "load exception: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            retryChain(-1, "load exception: " + t.getMessage(), slotId);
        }
    }

    public final void onAdLoadError(int code, String message, String slotId) {
        // Once the ad has shown, an error is final. It is reported with code 2 and sent as
        // onError, without any retry.
        if (showing) {
            AdReporter.reportFail(activity, "reward", slotId, code, "shown_error: " + message, "pangle");
            EventTracker.reportError(activity, "djx_unlock_ad_failed",
                    "play error code=" + code + " msg=" + message);
            reportFailure(2);
            failUnlock();
            return;
        }
        AdReporter.reportFail(activity, "reward", slotId, code, message, "pangle");
        EventTracker.reportError(activity, "djx_unlock_ad_failed",
                "chain load failed code=" + code + " msg=" + message + " slot=" + slotId);
        retryChain(code, message, slotId);
    }

    public final void onRewardEarned() {
        AppLogger.i("DjxRewardVideoLoader", "解锁广告激励到账（多 ADN 链）");
        reportReward(true);
        completeUnlock();
    }

    /** 激励广告关闭：已达标则按完成结算；已展示但未达标按未完成收口。 */
    public final void handleAdClosed() {
        // A close that follows a normal reward lands here and does nothing.
        if (rewarded.get()) return;
        // A close after at least 15 s on screen, or after the video completed, still counts as
        // success. Example: shown at t=0 and closed at t=16 s, so settleOnShow completes the
        // unlock.
        if (isUnlockReached(false)) {
            settleOnShow();
            return;
        }
        // A close before onAdShown reports nothing here, and such failures go through the
        // load-error path. After showing, an early close fails with code 3.
        if (showing) {
            AppLogger.i("DjxRewardVideoLoader", "解锁广告已展示但未达标（提前关闭/跳过），按未完成收口");
            reportFailure(3);
            failUnlock();
        }
    }

    public final void onAdShown() {
        showing = true;
        showStartTime = System.currentTimeMillis();
        // The watchdog fires 75 s after display, well beyond the 15 s threshold, so it completes
        // the unlock unless it was cancelled or a reward already arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                settleOnShow();
            }
        }, PLAY_WATCHDOG_MS);
        AdManager.AdPlatform platform = resolveRewardPlatform();
        int shownEcpm = resolveEcpmCents(platform);
        AdManager.getInstance().noteRewardEcpm(platform, shownEcpm);
        // An eCPM of 0 or less is passed to onShow and logged as an empty string.
        String cpm = shownEcpm > 0 ? String.valueOf(shownEcpm) : "";
        AppLogger.i("DjxRewardVideoLoader", "解锁广告已展示 platform=" + platform + " cpm=" + cpm);
        EventTracker.reportInfo(activity, "djx_unlock_ad_fill",
                "shown platform=" + platform + " cpm=" + cpm);
        if (callback != null) callback.onShow(cpm);
    }

    /**
     * 解析展示时刻的 eCPM（分）：优先 {@code AdManager.getLastRewardEcpmCents}，
     * 否则取 {@code pricingEcpmCentsFor}；异常时返回 0。
     */
    public final int resolveEcpmCents(AdManager.AdPlatform platform) {
        try {
            int sdkCents = AdManager.getInstance().getLastRewardEcpmCents();
            // The SDK-reported value wins only when it is positive. Otherwise the platform's
            // pricing value is used, and 0 is used if either call throws.
            if (sdkCents > 0) return sdkCents;
            return AdManager.getInstance().pricingEcpmCentsFor(platform);
        } catch (Throwable t) {
            Log.w("DjxRewardVideoLoader", "解析展示 eCPM 失败", t);
            return 0;
        }
    }

    /** 展示已达标时按完成结算，并收掉残留的广告页。 */
    public final void settleOnShow() {
        if (rewarded.get()) return;
        if (isUnlockReached(false)) {
            AppLogger.d("DjxRewardVideoLoader",
                    "展示已达标，按完成结算（静态图文素材无回调兜底）");
            reportReward(true);
            completeUnlock();
            // The unlock is completed first, and the ad page, which may still be open, is closed
            // afterwards.
            closeLeftoverAdPage();
        }
    }

    /** 是否应按完成结算：已展示且（播放完成或展示时长达到阈值）。 */
    public final boolean isUnlockReached(boolean force) {
        // force=true skips every check, while all callers in this class pass false.
        if (force) return true;
        if (!showing) return false;
        // When showStartTime is unset, elapsed is 0. Example: 14.9 s after display with no
        // completed video, this returns false, and at 15.0 s it returns true.
        long elapsed = showStartTime > 0 ? (System.currentTimeMillis() - showStartTime) : 0;
        return rewardEarnedFlag || elapsed >= PLAY_ESTIMATE_MS;
    }

    /**
     * 延迟 1 秒检查前台页面：若仍是广告 SDK 的页面（且不是本 activity），主动 finish。
     */
    public final void closeLeftoverAdPage() {
        final Activity activity = this.activity;
        if (activity == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity top = RalreTec.getFrontActivity();
                    // Nothing is closed when there is no front page, when it is this activity, or
                    // when it is already finishing.
                    if (top == null || top == activity || top.isFinishing()) return;
                    String cls = top.getClass().getName();
                    // This check runs before the suffix tests. Pages under com.ralretec are never
                    // finished, even ones named AdActivity.
                    if (cls.startsWith("com.ralretec.")) return;
                    // Only pages from the listed ad SDK packages, or classes ending in .AdActivity
                    // or .RewardVideoActivity, are finished.
                    if (!(cls.startsWith("com.kwad") || cls.startsWith("com.bytedance.sdk.openadsdk")
                            || cls.startsWith("com.byazt") || cls.startsWith("com.bytedance.sdk.djx")
                            || cls.startsWith("com.qq.e") || cls.startsWith("com.mobidea")
                            || cls.startsWith("com.taku") || cls.startsWith("com.baidu.mobads")
                            || cls.endsWith(".AdActivity") || cls.endsWith(".RewardVideoActivity"))) return;
                    AppLogger.d("DjxRewardVideoLoader",
                            "兜底结算后广告页仍未关闭，主动收口: " + cls);
                    EventTracker.reportInfo(activity, "djx_unlock_ad_leftover_close",
                            "watchdog settled, finish leftover ad page: " + cls);
                    top.finish();
                } catch (Throwable t) {
                    Log.w("DjxRewardVideoLoader", "收口残留广告页失败: " + t.getMessage());
                }
            }
        }, 1000L);
    }

    /** 向流程监听方报告一次失败（带失败码），未到账且未结束时只报一次。 */
    public final void reportFailure(int code) {
        if (rewarded.get()) return;
        // The compareAndSet makes the first failure code win. Example: code 2 followed later by
        // code 3 delivers only 2. It also keeps failures from being reported after success.
        if (!finished.compareAndSet(false, true)) return;
        if (listener != null) listener.onUnlockFailed(code);
    }

    /** 记一次结果：success 为 false 时按失败码 3 报告；为 true 时标记到账并通知监听方（只一次）。 */
    public final void reportReward(boolean success) {
        if (!success) {
            reportFailure(3);
            return;
        }
        // Setting finished here also stops any later retryChain and reportFailure.
        if (!rewarded.compareAndSet(false, true)) return;
        finished.set(true);
        if (listener != null) listener.onAdCompleted();
    }

    /**
     * DJX 完成回调出口之一：verify=true。
     * {@link #verified} 原子闩保证只发一次。
     */
    public final void completeUnlock() {
        if (!verified.compareAndSet(false, true)) {
            AppLogger.i("DjxRewardVideoLoader", "DJX 完成回调已发过，忽略重复收口");
            return;
        }
        // The pending watchdog is dropped once a verify has been sent.
        cancelWatchdog();
        if (callback != null) {
            callback.onRewardVerify(new DJXRewardAdResult(true, null));
        }
    }

    /**
     * DJX 完成回调出口之二：onError。
     * 已完成时不再报错；{@link #errorSent} 原子闩保证只报错一次。
     */
    public final void failUnlock() {
        // A failure that arrives after onRewardVerify has been sent is suppressed.
        if (verified.get()) return;
        if (!errorSent.compareAndSet(false, true)) return;
        cancelWatchdog();
        if (callback != null) callback.onError();
    }

    /** 彻底放弃本单：以失败码 1 报告并投递 onError。 */
    public final void abortUnlock() {
        // reportFailure runs first and sets finished, so a retry that is already scheduled returns
        // without reloading.
        reportFailure(1);
        failUnlock();
    }

    /**
     * 整链失败重试——延迟 1.2s 重跑 {@link #loadRewardAd()}。
     * 已结束 / 已到账时不处理；超出 {@link #MAX_CHAIN_RETRY} 或 activity 失效时调 {@link #abortUnlock()}。
     */
    public final void retryChain(int code, String message, String slotId) {
        if (rewarded.get() || finished.get()) return;
        // With MAX_CHAIN_RETRY = 1, the first failure raises retryCount to 1 and reloads after 1.2
        // s. The second failure finds 1 >= 1 and aborts.
        if (retryCount >= MAX_CHAIN_RETRY || activity == null || activity.isFinishing()) {
            abortUnlock();
            return;
        }
        retryCount++;
        Log.w("DjxRewardVideoLoader", "多 ADN 解锁链加载失败，整链重试 " + retryCount
                + "/" + MAX_CHAIN_RETRY + " code=" + code + " msg=" + message + " slot=" + slotId);
        EventTracker.reportInfo(activity, "djx_unlock_ad_request",
                "retry " + retryCount + "/" + MAX_CHAIN_RETRY + " slot=" + slotId + " lastCode=" + code);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The state is checked again because a reward, a failure or the activity finishing
                // may have happened during the 1.2 s delay.
                if (rewarded.get() || finished.get()) return;
                if (activity == null || activity.isFinishing()) {
                    abortUnlock();
                    return;
                }
                loadRewardAd();
            }
        }, 1200L);
    }

    public final void cancelWatchdog() {
        // The null token removes every pending callback and message on this handler, which means
        // the watchdog.
        handler.removeCallbacksAndMessages(null);
    }
}
