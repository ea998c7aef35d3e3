/*
 * Wraps the Baidu ad SDK with a one-time SDK initialisation and four loaders, for splash, rewarded
 * video, feed and interstitial ads. initIfNeeded posts attempt 1 to the main thread. initSdk calls
 * init and arms an 8000ms confirmation timeout. A success callback sets adsReady and tells
 * AdManager, while a fail callback or the timeout marks failedAttempt and hands off to
 * retryInitAfterDelay, which waits 5000ms × attempt before the next try and gives up after attempt
 * 3. The loaders post their SDK work through the shared main-thread handler and report outcomes
 * through listeners or overridable hooks. The rewarded path can credit coins locally and then
 * report them to the server on a background thread.
 */
package com.ralretec.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import wallet.CoinWallet;
import logging.AppLogger;
import app.core.ApiClient;
import app.core.DeviceManager;
import app.ads.AdEventReporter;
import app.ads.AdTrackingKeys;

/**
 * 百度广告适配：开屏 / 激励视频 / 信息流 / 插屏。
 */
public abstract class BaiduAds {

    private static final String TAG = "BaiduAdLoader";

    /**
     * Shared by init, retries, timeouts and every loader, so each SDK call and each posted
     * callback here runs on the UI thread in the order posted.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by initIfNeeded, and nothing in this class clears it, so after the first valid call
     * any later initIfNeeded call returns early whatever the init outcome.
     */
    public static volatile boolean initStarted = false;
    /**
     * True after an SDK success callback and false after a fail callback; volatile because the SDK
     * callbacks, the main-thread timeout and the loaders' log lines may read and write it on
     * different threads.
     */
    public static volatile boolean adsReady = false;
    /**
     * Number of the attempt most recently started by initSdk, which is 1, 2 or 3; it stays 0 until
     * the posted first attempt has actually run.
     */
    public static volatile int initAttempt = 0;
    /** Latest attempt already counted as failed, by its fail callback or its timeout. */
    public static volatile int failedAttempt = 0;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isAdsReady() {
        return adsReady;
    }

    /**
     * Writes the flag only; the init callbacks pair it with notifyAdManager so that AdManager sees
     * the same state.
     */
    public static void setAdsReady(boolean ready) {
        adsReady = ready;
    }

    /**
     * Runs initSdk at once on the caller's thread, with no posting; every caller in this class
     * already runs inside a main-handler runnable.
     */
    public static void scheduleInit(Context context, String appId, int attempt) {
        initSdk(context, appId, attempt);
    }

    public static void notifyAdManager(boolean ready, String reason) {
        updateAdManagerState(ready, reason);
    }

    /**
     * Used by FeedLoader. onRendered receives the rendered view on the main thread, and onError
     * receives SDK codes, -3 for an empty result or -2 for an exception.
     */
    public interface ExpressAdCallback {
        void onRendered(View adView);
        void onError(int code, String message);
    }

    /**
     * The attempt passed is the one that just failed; retryInitAfterDelay adds one when it
     * schedules the next try.
     */
    public static void retryInit(Context context, String appId, int nextAttempt, String reason) {
        retryInitAfterDelay(context, appId, nextAttempt, reason);
    }

    /**
     * Builds and initializes the Baidu ad SDK for one attempt, then schedules the confirmation timeout.
     */
    public static void initSdk(final Context context, final String appId, final int attempt) {
        // Recorded before the SDK is touched, so initIfNeeded's log reports this attempt even if
        // build or init throws.
        initAttempt = attempt;
        try {
            // The init listener captures this call's attempt number, so a late callback from an
            // older attempt is judged against its own number, not the current one.
            BDAdConfig config = new BDAdConfig.Builder()
                    .setAppName("沐礼助手")
                    .setAppsid(appId)
                    .setDebug(false)
                    .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                        @Override
                        public void success() {
                            // Success leaves failedAttempt alone; the pending timeout for this
                            // attempt then sees isAdsReady() and does nothing.
                            setAdsReady(true);
                            AppLogger.d(TAG, "[Baidu] 百青藤 SDK 初始化成功（BDAdInitListener.success），adsReady=true（第 " + attempt + " 次）");
                            notifyAdManager(true, "");
                        }

                        @Override
                        public void fail() {
                            setAdsReady(false);
                            Log.e(TAG, "[Baidu] 百青藤 SDK 初始化回调 fail（第 " + attempt + " 次）");
                            // Keeps one retry per attempt. Example: attempt 2 times out at 8000ms,
                            // so failedAttempt=2 and a retry is posted; if fail then arrives for
                            // attempt 2, 2>=2 and it returns. A fail from an older attempt that
                            // arrives after a newer one failed is dropped the same way.
                            if (failedAttempt >= attempt) return; // 超时已按失败重试
                            failedAttempt = attempt;
                            retryInit(context, appId, attempt, "baidu_init_listener_fail");
                        }
                    })
                    .build(context);

            // The timeout on the next lines is armed only after init() returns normally, so an
            // attempt that throws is retried solely by the catch block.
            config.init();
            AppLogger.d(TAG, "[Baidu] BDAdConfig.build + init 已调用（appId=" + appId + "，第 " + attempt + " 次）");
            scheduleInitTimeout(context, appId, attempt);
        } catch (Throwable t) {
            Log.e(TAG, "[Baidu] 百青藤初始化异常（仅日志，不崩溃）", t);
            // failedAttempt is not set on this path, because no timeout was armed for this
            // attempt, so no second retry can come from it.
            retryInitAfterDelay(context, appId, attempt, "baidu_init_exception: " + t.getMessage());
        }
    }

    /**
     * Public entry point: it checks the id, skips when the SDK is ready or an init is already
     * underway, and otherwise posts attempt 1 to the main thread.
     */
    public static void initIfNeeded(final Context context, final String appId) {
        // A null, empty or whitespace-only id reports not-ready to AdManager and leaves
        // initStarted false, so a later call with a valid id can still start the init.
        if (appId == null || appId.trim().isEmpty()) {
            Log.w(TAG, "[Baidu] AppId 未配置，跳过初始化");
            updateAdManagerState(false, "baidu_app_id_missing");
            return;
        }

        // Checked before initStarted so the log can tell a finished init apart from one still in
        // progress.
        if (adsReady) {
            AppLogger.d(TAG, "[Baidu] SDK 已就绪（adsReady=true），跳过重复初始化");
            return;
        }

        // Once an init is posted (initAttempt becomes non-zero only when it has run), retries come
        // from the fail and timeout paths, not from further calls here.
        if (initStarted) {
            AppLogger.d(TAG, "[Baidu] SDK 初始化已提交过（幂等，attempt=" + initAttempt + "，adsReady=" + adsReady + "）");
            return;
        }

        // Set before the post, so a call that comes after this line returns early even though
        // attempt 1 has not run yet.
        initStarted = true;
        // The application context is what the posted init, its 8000ms timeout and every delayed
        // retry capture, since these can run many seconds after this call.
        final Context appCtx = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Attempt numbers start at 1; retryInitAfterDelay stops retrying once attempt 3
                // has failed.
                scheduleInit(appCtx, appId, 1);
            }
        });
    }

    public static boolean isInitStarted() {
        return initStarted;
    }

    /**
     * Both flags must hold. adsReady alone can be true if initSdk or scheduleInit was called
     * directly, or setAdsReady was used, without going through initIfNeeded.
     */
    public static boolean isSdkReady() {
        return initStarted && adsReady;
    }

    /**
     * Ready uses the one-argument AdManager update and not-ready passes the reason. Any throwable
     * is logged and swallowed, so the init callbacks and the retry scheduling go on regardless.
     */
    public static void updateAdManagerState(boolean ready, String reason) {
        try {
            if (ready) {
                AdManager.getInstance().updateBaiduInited(true);
            } else {
                AdManager.getInstance().updateBaiduInited(false, reason);
            }
        } catch (Throwable t) {
            Log.e(TAG, "[Baidu] 联动 AdManager 就绪状态异常", t);
        }
    }

    /**
     * Matches the first run of up to six digits with an optional leading minus; six digits keep
     * the value well inside int range, and a longer run yields only its first six digits.
     */
    public static final Pattern NUM_PATTERN =
            Pattern.compile("(-?\\d{1,6})");

    /**
     * Returns the first number found in the message. For example, "load failed 3001" gives 3001
     * and "no fill" gives -1. Null or empty text also gives -1, so -1 cannot be told apart from a
     * message that really contains "-1".
     */
    public static int parseErrorCode(String msg) {
        if (msg == null || msg.isEmpty()) return -1;
        Matcher m = NUM_PATTERN.matcher(msg);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * Arms the per-attempt check 8000ms after init(); it is the only retry trigger when the SDK
     * never calls either listener method.
     */
    public static void scheduleInitTimeout(final Context context, final String appId, final int attempt) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A success callback within 8000ms makes this a no-op, as does adsReady already
                // set by an earlier attempt, or this attempt's fail callback, which retries itself.
                if (isAdsReady() || failedAttempt >= attempt) {
                    return;
                }
                // Marked before retrying, so if this attempt's fail callback arrives late it stops
                // at its failedAttempt check instead of starting a second retry.
                failedAttempt = attempt;
                Log.w(TAG, "[Baidu] 初始化确认超时 8000ms（第 " + attempt + " 次未收到 BDAdInitListener 回调）");
                retryInit(context, appId, attempt, "baidu_init_confirm_timeout");
            }
        }, 8000L);
    }

    /**
     * 激励视频发币后向服务端上报，成功时按服务端余额同步本地金币。
     *
     * @param rewardTag 业务场景标签
     */
    public static void reportRewardCoins(final Activity activity, final String rewardTag) {
        // A null activity means nothing is reported; by this point the caller has already credited
        // the coins locally.
        if (activity == null) return;
        // The event key and the request time are taken on the calling thread, so reqTs is the
        // reward time rather than the time the network thread started.
        final String eventKey = AdTrackingKeys.build("watch", rewardTag);
        final long reqTs = System.currentTimeMillis();
        // 上报前读取最近一次激励展示的收益与平台。
        final int rewardEcpm = AdManager.getInstance().getLastRewardEcpmCents();
        final String rewardPlatform = AdManager.getInstance().getLastRewardPlatform();
        // The network report runs on a new thread named "ad-coin-report", because Android does not
        // allow network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceManager dm = DeviceManager.getInstance(activity);
                    JSONObject resp = ApiClient.reportAdCoins(dm.getDeviceId(), rewardTag,
                            "reward", eventKey, reqTs, rewardEcpm, rewardPlatform);
                    // The wallet changes only when the response has success=true and a
                    // server_balance of zero or more; a missing balance defaults to -1 and is
                    // skipped, so the locally credited coins stay as they are.
                    if (resp != null && resp.optBoolean("success", false)) {
                        int serverBalance = resp.optInt("server_balance", -1);
                        if (serverBalance >= 0) {
                            // The same server value is passed as both arguments and replaces the
                            // local balance, including the amount just added locally.
                            CoinWallet.getInstance(activity).syncBalance(serverBalance, serverBalance);
                        }
                    }
                } catch (Throwable t) {
                    // Failures are only logged: there is no retry, and coins already credited
                    // locally are not taken back.
                    Log.w(TAG, "广告金币上报失败: " + t.getMessage());
                }
            }
        }, "ad-coin-report").start();
    }

    /**
     * The attempt passed is the one that just failed; the next attempt is attempt + 1.
     */
    public static void retryInitAfterDelay(final Context context, final String appId,
                                           final int attempt, final String reason) {
        // At most three attempts in all. Example: attempt 1 fails, wait 5000ms; attempt 2 fails,
        // wait 10000ms; attempt 3 fails and lands here, leaving AdManager not-ready with the last
        // reason.
        if (attempt >= 3) {
            Log.e(TAG, "[Baidu] 初始化重试 " + attempt + " 次仍失败，按未就绪处理（原因：" + reason + "）");
            updateAdManagerState(false, reason);
            return;
        }

        // Linear backoff: 5000ms after attempt 1 and 10000ms after attempt 2.
        final long delayMs = 5000L * attempt;
        AppLogger.d(TAG, "[Baidu] " + delayMs + "ms 后重试初始化（第 " + (attempt + 1)
                + " 次，原因：" + reason + "）");
        // AdManager is told not-ready on every failed attempt, not just the last; a later success
        // switches it back through notifyAdManager(true).
        updateAdManagerState(false, reason);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The next attempt runs inside this main-thread runnable, and initSdk then arms
                // that attempt's own 8000ms timeout.
                scheduleInit(context, appId, attempt + 1);
            }
        }, delayMs);
    }

    /**
     * One-shot splash flow. loadAndShow posts creation of the SplashAd, arms a 3500ms fallback and
     * loads. The first of timeout (-9), SDK failure (-1), exception (-2) or dismissal or skip
     * reaches the listener, and later outcomes are ignored. Subclasses supply onSplashReady, which
     * runs just before the ad is shown in the container.
     */
    public static abstract class SplashLoader {
        public final Activity activity;
        public final ViewGroup container;
        public final String adPlaceId;
        /**
         * May be null; every call on it is null-checked, so outcomes are dropped when no listener
         * is set.
         */
        public SplashListener listener;
        /**
         * Non-null from creation in loadAndShow until destroyAd; while set, further loadAndShow
         * calls do nothing.
         */
        public SplashAd splashAd;
        /**
         * Set by whichever outcome comes first and not cleared in this class, so a loader instance
         * delivers at most one onAdDismissed or onAdError.
         */
        public boolean finished = false;
        /**
         * Fires 3500ms after load() unless presentation, dismissal or failure cancelled it, and
         * reports code -9 if nothing else finished first.
         */
        public final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    finished = true;
                    Log.w(TAG, "[Baidu] 开屏超时兜底（3500ms 无回调），触发 onAdError");
                    if (listener != null) listener.onAdError(-9, "Baidu splash timeout");
                }
            }
        };

        public SplashLoader(Activity activity, ViewGroup container, String adPlaceId) {
            this.activity = activity;
            this.container = container;
            this.adPlaceId = adPlaceId;
        }

        public interface SplashListener {
            void onAdDismissed();
            void onAdError(int code, String msg);
        }

        public abstract void onSplashReady();

        public void setListener(SplashListener listener) {
            this.listener = listener;
        }

        /**
         * Releases the SDK ad, then empties the container. Each step catches its own exception, so
         * the container is still cleared when destroy() throws, and splashAd is null afterwards.
         * Repeated calls only clear the container again.
         */
        public void destroyAd() {
            if (splashAd != null) {
                try {
                    splashAd.destroy();
                } catch (Throwable t) {
                    Log.w(TAG, "[Baidu] 开屏释放异常: " + t.getMessage());
                }
                splashAd = null;
            }
            if (container != null) {
                try {
                    container.removeAllViews();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Logs on the caller's thread; all SDK work is posted to the main handler.
         */
        public void loadAndShow() {
            AppLogger.d(TAG, "[Baidu] 开屏 loadAndShow，adPlaceId=" + adPlaceId + "，adsReady=" + isAdsReady());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the posted runnable, so two quick calls both post, and the
                    // second finds the ad created by the first and returns.
                    if (splashAd != null) {
                        return;
                    }
                    try {
                        // The SDK request timeout of 3500ms equals the delay of the handler
                        // fallback armed below.
                        RequestParameters parameters = new RequestParameters.Builder()
                                .addExtra("timeout", String.valueOf(3500L))
                                .build();

                        splashAd = new SplashAd(activity, adPlaceId, parameters, new SplashInteractionListener() {
                            // onSplashReady runs before show(container); splashAd is null-checked
                            // because destroyAd clears it.
                            public void onADLoaded() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onADLoaded -> show(container)");
                                onSplashReady();
                                if (splashAd != null) {
                                    splashAd.show(container);
                                }
                            }

                            public void onAdCacheFailed() {
                                Log.w(TAG, "[Baidu] 开屏 onAdCacheFailed");
                            }

                            public void onAdCacheSuccess() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdCacheSuccess");
                            }

                            public void onAdClick() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdClick");
                            }

                            // Guarded by finished. It cancels the fallback, then destroyAd empties
                            // the container before the listener's onAdDismissed runs.
                            public void onAdDismissed() {
                                if (finished) return;
                                finished = true;
                                mainHandler.removeCallbacks(timeoutRunnable);
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdDismissed");
                                destroyAd();
                                if (listener != null) listener.onAdDismissed();
                            }

                            public void onAdExposed() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdExposed");
                            }

                            // The SDK reason text is passed through unparsed with code -1; the
                            // guard drops it if the timeout has already reported.
                            public void onAdFailed(String reason) {
                                if (finished) return;
                                finished = true;
                                mainHandler.removeCallbacks(timeoutRunnable);
                                Log.e(TAG, "[Baidu] 开屏 onAdFailed: " + reason);
                                if (listener != null) listener.onAdError(-1, reason);
                            }

                            public void onAdPresent() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdPresent");
                                // The ad is on screen: the load timeout no longer applies, and
                                // dismissal ends the show.
                                mainHandler.removeCallbacks(timeoutRunnable);
                                try {
                                    // Show reporting runs on every present callback; exceptions
                                    // from either reporter are swallowed so they cannot break the
                                    // SDK callback.
                                    AdEventReporter.reportShow(
                                            activity,
                                            "baidu",
                                            "splash",
                                            "splash_ad",
                                            adPlaceId
                                    );
                                    ChannelRouter.getInstance().noteShowMeasured(
                                            activity,
                                            "splash_ad",
                                            "splash",
                                            AdManager.AdPlatform.BAIDU,
                                            adPlaceId
                                    );
                                } catch (Throwable ignored) {
                                }
                            }

                            // A skip goes through onAdDismissed, so skip and close share the
                            // finished guard and the cleanup.
                            public void onAdSkip() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onAdSkip，视为关闭");
                                onAdDismissed();
                            }

                            public void onLpClosed() {
                                AppLogger.d(TAG, "[Baidu] 开屏 onLpClosed");
                            }
                        });

                        // Armed before load() so a load that never calls back still ends.
                        // onAdPresent, onAdDismissed and onAdFailed cancel it. removeCallbacks
                        // first keeps at most one pending timeout.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        mainHandler.postDelayed(timeoutRunnable, 3500L);
                        // load() follows the arming of the fallback, so even a synchronous failure
                        // inside load() finds the timeout already posted and cancels it.
                        splashAd.load();
                    } catch (Throwable t) {
                        Log.e(TAG, "[Baidu] 开屏加载异常", t);
                        // If load() throws after the fallback was posted, finished becomes true
                        // here, so the fallback later does nothing and the listener sees only -2.
                        if (!finished) {
                            finished = true;
                            if (listener != null) listener.onAdError(-2, "Baidu splash exception");
                        }
                    }
                }
            });
        }
    }

    /**
     * Rewarded-video flow. The SDK's load callback checks 24h material dedup, calls onReadyToShow
     * and shows when ready. Failures before display go to the onFailure hook, and failures after
     * display go to listener.onAdError. A verified reward goes to the listener, or, with no
     * listener, coins are credited here and reported through reportRewardCoins.
     */
    public static class RewardVideoLoader {
        public final Activity activity;
        public final String adPlaceId;
        /**
         * When null, the loader credits and reports reward coins itself; when set, reward handling
         * is left to the listener.
         */
        public RewardListener listener;
        /**
         * Once assigned, loadAndShow returns early and this class never clears it, so an instance
         * loads at most once.
         */
        public RewardVideoAd rewardVideoAd;
        /**
         * Business scene tag passed to the reward coin report; defaults to "A".
         */
        public volatile String rewardTag = "A";

        public RewardVideoLoader(Activity activity, String adPlaceId) {
            this.activity = activity;
            this.adPlaceId = adPlaceId;
        }

        public interface RewardListener {
            void onAdShown();
            void onAdClosed();
            void onVideoCompleted();
            void onRewardVerified();
            void onAdError(int code, String msg);
        }

        /** Hook called before the ad is shown; no-op by default. */
        public void onReadyToShow(Object ad) {
        }

        /** Hook called on load or show failure; no-op by default. */
        public void onFailure(int code, String msg) {
        }

        /**
         * Null or blank tags are ignored and the previous tag kept; others are trimmed. The tag is
         * read when the reward is verified, so any change made before that point is used.
         */
        public void setRewardTag(String tag) {
            if (tag != null && !tag.trim().isEmpty()) {
                this.rewardTag = tag.trim();
            }
        }

        public void setListener(RewardListener listener) {
            this.listener = listener;
        }

        public void loadAndShow() {
            AppLogger.d(TAG, "[Baidu] 激励视频 loadAndShow，adPlaceId=" + adPlaceId + "，adsReady=" + isAdsReady());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the posted runnable, so back-to-back calls create only one
                    // ad.
                    if (rewardVideoAd != null) {
                        return;
                    }
                    try {
                        rewardVideoAd = new RewardVideoAd(activity, adPlaceId, new RewardVideoAd.RewardVideoAdListener() {
                            // Becomes true in onAdShow and decides where onAdFailed routes the
                            // error.
                            public boolean shown = false;

                            public void onAdLoaded() {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onAdLoaded, isReady="
                                        + (rewardVideoAd != null && rewardVideoAd.isReady()));
                                // A duplicate within 24h reports -1201 through onFailure and the
                                // ad is not shown.
                                if (rewardVideoAd != null
                                        && MaterialDeduplicator.getInstance(activity).shouldSkipImpression(activity, AdManager.AdPlatform.BAIDU, rewardVideoAd)) {
                                    // 24h 内素材去重：跳过本次展示
                                    RewardVideoLoader.this.onFailure(-1201, "material_dup_24h");
                                    return;
                                }
                                // The hook runs before the isReady check, so it is called even
                                // when the next step reports "not ready".
                                RewardVideoLoader.this.onReadyToShow(rewardVideoAd);
                                try {
                                    // A not-ready ad and an exception thrown by show() both end in
                                    // onFailure with code -1.
                                    if (rewardVideoAd != null && rewardVideoAd.isReady()) {
                                        rewardVideoAd.show();
                                    } else {
                                        RewardVideoLoader.this.onFailure(-1, "baidu reward not ready");
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "Baidu show 异常", t);
                                    RewardVideoLoader.this.onFailure(-1, "baidu show exception: " + t.getMessage());
                                }
                            }

                            public void onAdFailed(String reason) {
                                // The numeric code is taken from the reason text. An empty reason
                                // is replaced by "code=-1", so the message is never blank.
                                int numericCode = parseErrorCode(reason);
                                String displayReason = (reason == null || reason.isEmpty()) ? "code=" + numericCode : reason;
                                Log.e(TAG, "[Baidu] 激励视频 onAdFailed code=" + numericCode + ", reason=" + displayReason);
                                // Before display, or with no listener, the error goes only to the
                                // onFailure hook; the listener hears onAdError only after
                                // onAdShow.
                                if (shown && listener != null) {
                                    listener.onAdError(numericCode, displayReason);
                                } else {
                                    RewardVideoLoader.this.onFailure(numericCode, displayReason);
                                }
                            }

                            public void onVideoDownloadSuccess() {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onVideoDownloadSuccess");
                            }

                            public void onVideoDownloadFailed() {
                                Log.w(TAG, "[Baidu] 激励视频 onVideoDownloadFailed");
                            }

                            // Completion is forwarded as is; reward crediting depends on
                            // onRewardVerify, not on this callback.
                            public void playCompletion() {
                                AppLogger.d(TAG, "[Baidu] 激励视频 playCompletion");
                                if (listener != null) listener.onVideoCompleted();
                            }

                            // Records the eCPM resolved for this ad, and the impression that the
                            // shouldSkipImpression check in onAdLoaded consults on later loads,
                            // before the listener's onAdShown.
                            public void onAdShow() {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onAdShow");
                                // 记录本次展示的 eCPM，供金币上报使用
                                AdManager am = AdManager.getInstance();
                                AdManager.AdPlatform baidu = AdManager.AdPlatform.BAIDU;
                                am.noteRewardEcpm(baidu, AdManager.getInstance().resolveRewardEcpmCents(baidu, rewardVideoAd));
                                MaterialDeduplicator.getInstance(activity).recordImpression(activity, baidu, rewardVideoAd);
                                shown = true;
                                if (listener != null) listener.onAdShown();
                            }

                            public void onAdClick() {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onAdClick");
                            }

                            // success=false is ignored and the extra map is not read. With a
                            // listener, only onRewardVerified is called and nothing is credited
                            // here; without one, coins are credited locally and reported.
                            public void onRewardVerify(boolean success, Map extra) {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onRewardVerify success=" + success);
                                if (success) {
                                    if (listener != null) {
                                        listener.onRewardVerified();
                                        return;
                                    }
                                    try {
                                        // Coins are added locally first, so the balance rises at
                                        // once; the server report may later overwrite it with
                                        // server_balance.
                                        CoinWallet.getInstance(activity).addCoins(CoinWallet.getInstance(activity).getRewardCoins(), "激励视频");
                                        AppLogger.d(TAG, "[Baidu] 激励视频金币已发放 +" + CoinWallet.getInstance(activity).getRewardCoins());
                                        // rewardTag is read at this moment, so the last
                                        // setRewardTag before verification wins.
                                        reportRewardCoins(activity, rewardTag);
                                    } catch (Throwable t) {
                                        // Any exception from the wallet or the report setup is
                                        // logged only; the ad flow goes on.
                                        Log.e(TAG, "[Baidu] 发币调用异常", t);
                                    }
                                }
                            }

                            public void onAdSkip(float playRatio) {
                                Log.w(TAG, "[Baidu] 激励视频 onAdSkip, playRatio=" + playRatio);
                            }

                            public void onAdClose(float playRatio) {
                                AppLogger.d(TAG, "[Baidu] 激励视频 onAdClose, playRatio=" + playRatio);
                                // The close is forwarded whatever the playRatio; whether a reward
                                // was earned is decided by onRewardVerify.
                                if (listener != null) listener.onAdClosed();
                            }
                        });
                        rewardVideoAd.load();
                    } catch (Throwable t) {
                        Log.e(TAG, "[Baidu] 激励视频加载异常", t);
                        // Creation or load exceptions go to the onFailure hook, not the listener,
                        // with code -1.
                        onFailure(-1, "Baidu reward exception: " + t.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Each loadAndShow requests express feed ads at the given size, renders the first one and
     * passes its view to the callback on the main thread. There is no guard against repeated
     * calls; each call uses a new native manager. Errors carry SDK codes, -3 for an empty list or
     * -2 for an exception.
     */
    public static class FeedLoader {
        public final Activity activity;
        public final String adPlaceId;
        public final int width;
        public final int height;
        /**
         * May be null, in which case results and errors are dropped.
         */
        public ExpressAdCallback callback;

        public FeedLoader(Activity activity, String adPlaceId, int width, int height) {
            this.activity = activity;
            this.adPlaceId = adPlaceId;
            this.width = width;
            this.height = height;
        }

        public void setCallback(ExpressAdCallback callback) {
            this.callback = callback;
        }

        public void loadAndShow() {
            AppLogger.d(TAG, "[Baidu] 信息流(模板) loadAndShow，adPlaceId=" + adPlaceId
                    + "，size=" + width + "x" + height + "，adsReady=" + isAdsReady());
            final int finalWidth = width;
            final int finalHeight = height;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new manager is created for each call, so concurrent calls run
                        // independent requests.
                        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(activity, adPlaceId);
                        // The same width and height are later passed to setExpectedSizePixel, so
                        // callers supply pixel values.
                        RequestParameters requestParameters = new RequestParameters.Builder()
                                .setWidth(finalWidth)
                                .setHeight(finalHeight)
                                .build();

                        baiduNativeManager.loadExpressAd(requestParameters, new BaiduNativeManager.ExpressAdListener() {
                            public void onLpClosed() {
                                AppLogger.d(TAG, "[Baidu] 信息流 onLpClosed");
                            }

                            public void onNativeFail(int errorCode, String errorMsg, ExpressResponse res) {
                                Log.e(TAG, "[Baidu] 信息流 onNativeFail code=" + errorCode + ", msg=" + errorMsg);
                                if (callback != null) {
                                    callback.onError(errorCode, errorMsg);
                                }
                            }

                            public void onNativeLoad(List<ExpressResponse> ads) {
                                // A null or empty list is reported as -3 rather than passed on.
                                if (ads == null || ads.isEmpty()) {
                                    Log.w(TAG, "[Baidu] 信息流 onNativeLoad 为空列表");
                                    if (callback != null) {
                                        callback.onError(-3, "Baidu feed empty");
                                    }
                                    return;
                                }
                                // Only the first response is rendered; any others in the list are
                                // ignored.
                                ExpressResponse response = ads.get(0);
                                AppLogger.d(TAG, "[Baidu] 信息流 onNativeLoad size=" + ads.size()
                                        + ", styleType=" + response.getStyleType());
                                response.setExpectedSizePixel(finalWidth, finalHeight);
                                response.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
                                    public void onAdClick() {
                                        AppLogger.d(TAG, "[Baidu] 信息流 onAdClick");
                                    }

                                    // The width and height parameters here shadow the fields and
                                    // carry the rendered size. onRendered is re-posted to the main
                                    // handler, so the callback always runs on the UI thread.
                                    public void onAdRenderSuccess(View view, float width, float height) {
                                        AppLogger.d(TAG, "[Baidu] 信息流渲染成功 size=" + width + "x" + height);
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onRendered(view);
                                                }
                                            }
                                        });
                                    }

                                    // The SDK error code and message are passed through unchanged.
                                    public void onAdRenderFail(View view, String errorMsg, int errorCode) {
                                        Log.e(TAG, "[Baidu] 信息流渲染失败 code=" + errorCode + ", msg=" + errorMsg);
                                        if (callback != null) {
                                            callback.onError(errorCode, errorMsg);
                                        }
                                    }

                                    // Exposure reporting mirrors the splash path; reporter
                                    // exceptions are swallowed.
                                    public void onAdExposed() {
                                        AppLogger.d(TAG, "[Baidu] 信息流 onAdExposed");
                                        try {
                                            AdEventReporter.reportShow(
                                                    activity,
                                                    "baidu",
                                                    "feed",
                                                    "feed_ad",
                                                    adPlaceId
                                            );
                                            ChannelRouter.getInstance().noteShowMeasured(
                                                    activity,
                                                    "feed_ad",
                                                    "feed",
                                                    AdManager.AdPlatform.BAIDU,
                                                    adPlaceId
                                            );
                                        } catch (Throwable ignored) {
                                        }
                                    }

                                    public void onAdUnionClick() {
                                        AppLogger.d(TAG, "[Baidu] 信息流 onAdUnionClick");
                                    }
                                });
                                // Called after the interaction listener is set, so the render
                                // success or failure callbacks reach it.
                                response.render();
                            }

                            // No fill is handled like onNativeFail, passing the SDK code and
                            // message.
                            public void onNoAd(int errorCode, String errorMsg, ExpressResponse res) {
                                Log.w(TAG, "[Baidu] 信息流 onNoAd code=" + errorCode + ", msg=" + errorMsg);
                                if (callback != null) {
                                    callback.onError(errorCode, errorMsg);
                                }
                            }

                            public void onVideoDownloadSuccess() {
                                AppLogger.d(TAG, "[Baidu] 信息流 onVideoDownloadSuccess");
                            }

                            public void onVideoDownloadFailed() {
                                Log.w(TAG, "[Baidu] 信息流 onVideoDownloadFailed");
                            }
                        });
                    } catch (Throwable t) {
                        // Exceptions from manager creation or the load call become code -2.
                        Log.e(TAG, "[Baidu] 信息流加载异常", t);
                        if (callback != null) {
                            callback.onError(-2, "Baidu feed exception");
                        }
                    }
                }
            });
        }
    }

    /**
     * Interstitial flow. Each loadAndShow checks the place id, destroys any previous ad and loads
     * a new one. On load it calls the onInterstitialLoaded hook and shows the ad at once, or
     * re-checks readiness once after 300ms. All failures go through dispatchFailure: -1 invalid
     * id, -4 exception, -5 not ready, or SDK codes.
     */
    public static abstract class InterstitialLoader {
        /**
         * Used to create the ad; showing needs the Activity passed to loadAndShow.
         */
        public final Context context;
        public final String adPlaceId;
        public InterstitialListener listener;
        /**
         * Replaced on every loadAndShow, after the previous instance has been destroyed.
         */
        public ExpressInterstitialAd interstitialAd;
        /**
         * Holds the latest 300ms readiness re-check.
         */
        public Runnable showRetryTask;

        public InterstitialLoader(Context context, String adPlaceId) {
            this.context = context;
            this.adPlaceId = adPlaceId;
        }

        public interface InterstitialListener {
            void onAdDismissed();
            void onAdError(int code, String msg);
        }

        public abstract void onInterstitialLoaded();

        /**
         * final, so every failure path reaches the listener the same way; with no listener the
         * error is dropped.
         */
        public final void dispatchFailure(int code, String msg) {
            if (listener != null) {
                listener.onAdError(code, msg);
            }
        }

        public void setListener(InterstitialListener listener) {
            this.listener = listener;
        }

        public void loadAndShow(final Activity activity) {
            AppLogger.d(TAG, "[Baidu] 插屏(模板) loadAndShow，adPlaceId=" + adPlaceId + "，adsReady=" + isAdsReady());
            // Null, blank or "0" ids fail at once on the caller's thread with -1, and nothing is
            // posted.
            if (adPlaceId == null || adPlaceId.trim().isEmpty() || "0".equals(adPlaceId.trim())) {
                Log.e(TAG, "[Baidu] 插屏广告位无效，直接通知宿主失败");
                dispatchFailure(-1, "baidu interstitial posId invalid");
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Destroying the previous ad first keeps at most one live interstitial per
                        // loader.
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                        // The listener is set on the new ad before load(), so no load callback is
                        // missed.
                        interstitialAd = new ExpressInterstitialAd(context, adPlaceId);
                        interstitialAd.setLoadListener(new ExpressInterstitialListener() {
                            public void onAdCacheSuccess() {
                                AppLogger.d(TAG, "[Baidu] 插屏 onAdCacheSuccess");
                            }

                            public void onAdCacheFailed() {
                                Log.w(TAG, "[Baidu] 插屏 onAdCacheFailed");
                            }

                            // Same show reporting as the other formats; reporter exceptions are
                            // swallowed.
                            public void onADExposed() {
                                AppLogger.d(TAG, "[Baidu] 插屏 onADExposed");
                                try {
                                    AdEventReporter.reportShow(
                                            activity,
                                            "baidu",
                                            "interstitial",
                                            "interstitial_ad",
                                            adPlaceId
                                    );
                                    ChannelRouter.getInstance().noteShowMeasured(
                                            activity,
                                            "interstitial_ad",
                                            "interstitial",
                                            AdManager.AdPlatform.BAIDU,
                                            adPlaceId
                                    );
                                } catch (Throwable ignored) {
                                }
                            }

                            public void onADExposureFailed() {
                                Log.w(TAG, "[Baidu] 插屏 onADExposureFailed");
                            }

                            public void onADLoaded() {
                                // The hook runs before the readiness check, whether the ad is
                                // shown now or after the re-check.
                                onInterstitialLoaded();
                                if (interstitialAd != null && interstitialAd.isReady()) {
                                    interstitialAd.show(activity);
                                } else {
                                    // 加载回调到达时尚未 ready：300ms 后再检查一次，仍未 ready 则通知失败。
                                    showRetryTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the field when it runs, so if loadAndShow
                                            // replaced the ad within those 300ms the check applies
                                            // to the newer ad. It shows on success; otherwise it
                                            // fails with -5.
                                            if (interstitialAd != null && interstitialAd.isReady()) {
                                                interstitialAd.show(activity);
                                            } else {
                                                Log.e(TAG, "[Baidu] 插屏加载成功但 300ms 内未 ready，通知宿主失败");
                                                dispatchFailure(-5, "baidu interstitial not ready");
                                            }
                                        }
                                    };
                                    mainHandler.postDelayed(showRetryTask, 300L);
                                }
                            }

                            public void onLpClosed() {
                                AppLogger.d(TAG, "[Baidu] 插屏 onLpClosed");
                            }

                            public void onAdFailed(int errorCode, String errorMessage) {
                                Log.e(TAG, "[Baidu] 插屏 onAdFailed code=" + errorCode + ", msg=" + errorMessage);
                                // The SDK code and message are passed through unchanged.
                                dispatchFailure(errorCode, errorMessage);
                            }

                            public void onAdClose() {
                                AppLogger.d(TAG, "[Baidu] 插屏 onAdClose");
                                // A close maps to onAdDismissed with no further cleanup; the ad is
                                // destroyed on the next loadAndShow.
                                if (listener != null) listener.onAdDismissed();
                            }

                            public void onAdClick() {
                                AppLogger.d(TAG, "[Baidu] 插屏 onAdClick");
                            }

                            public void onNoAd(int errorCode, String errorMessage) {
                                Log.w(TAG, "[Baidu] 插屏 onNoAd code=" + errorCode + ", msg=" + errorMessage);
                                // No fill is reported the same way as onAdFailed.
                                dispatchFailure(errorCode, errorMessage);
                            }
                        });
                        interstitialAd.load();
                    } catch (Throwable t) {
                        Log.e(TAG, "[Baidu] 插屏加载异常", t);
                        // Exceptions from destroy, creation or load become code -4, with the
                        // exception message appended.
                        dispatchFailure(-4, "baidu interstitial exception: " + t.getMessage());
                    }
                }
            });
        }
    }

}
