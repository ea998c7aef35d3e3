/*
 * Runs one rewarded-video viewing, from loading the ad to reporting the reward. onCreate reads the
 * intent extras, flushes queued reports and calls startRewardLoad. That method fetches the ad slot
 * config on a worker thread, and decideFlow then either simulates a view (passthrough 1), treats
 * an uninitialised ad component as a load failure, or loads the real ad. SDK callbacks drive
 * main-thread flags (adShown, videoCompleted, watchdogTimedOut, settling, settled), with delayed
 * Handler tasks acting as load and show watchdogs and as grace windows. A view counts as earned
 * after the completion signal or 15 s of display, and settleReward posts the watch record from a
 * worker thread, queueing it in FailedReportQueue when the report fails. onRewardResult shows the
 * outcome, passes it back through setResult, and the page finishes or returns to MainActivity.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralretec.R;
import com.ralretec.ad.AdManager;
import com.ralretec.ad.FailedReportQueue;

import wallet.CoinWallet;
import data.LevelInfo;

import app.core.ApiClient;
import app.core.DeviceManager;

import app.security.RewardWatchdog;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import reward.AdSessionTracker;
import app.ads2.CoinRewardUi;

import app.ads.AdTrackingKeys;

/**
 * 观看激励视频页：加载并展示激励视频，按观看结果结算并上报奖励。
 */
public class RewardVideoActivity extends AppCompatActivity {

    private static final String TAG = "RewardVideoActivity";

    /** 自动重试次数：只重试 1 次，之后弹出重试对话框 */
    private static final int MAX_RETRY = 1;

    /**
     * Every watchdog, grace window and countdown is posted here, so they run on the main thread
     * and each cancel helper can remove its task by reference.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 超时/拦截标记：为 true 时忽略后续 SDK 回调；
     * 之后若收到广告真实回调，可由 cancelWatchdogAndSettle 撤销。
     */
    private boolean watchdogTimedOut = false;
    /**
     * Counts automatic retries since the last manual retry; compared with MAX_RETRY in
     * handleLoadFailure and reset to 0 by the dialog's retry button.
     */
    private int retryCount = 0;

    /**
     * The load watchdog only reposts itself every 30 s through rescheduleLoadTimeout; it never
     * ends the flow by itself.
     */
    private Runnable loadTimeoutTask;
    /**
     * Runs onShowWatchdogTimeout SHOW_WATCHDOG_MS after a show, or after a restart in onAdError or
     * cancelWatchdogAndSettle.
     */
    private Runnable showWatchdogTask;
    /** 播放完成后的兜底结算任务 */
    private Runnable completionFallbackTask;
    /**
     * Kept so cancelWatchdogAndSettle can dismiss it when a real ad callback arrives after a load
     * failure.
     */
    private AlertDialog retryDialog;

    /**
     * Seconds left on the on-screen countdown, from 15 down to 0; it only drives the label, while
     * the reward decision uses shownAtMillis.
     */
    private int countdownSeconds;
    private Runnable countdownTask;

    /**
     * Falls back to "A" when the intent has no non-empty ad_type; used for reporting, the
     * RewardWatchdog marks and the initial scene.
     */
    private String adType = "A";
    /** 是否从做题页跳转而来；为 true 时结果通过 setResult 回传给做题页 */
    private boolean quizFlow = false;
    /**
     * Sent with every watch report and passed to pickRewardSceneKey; 0 when the intent has no
     * task_no.
     */
    private int taskNo = 0;
    /**
     * Set on show, or forced by isRewardEarned and cancelWatchdogAndSettle; once true it stops
     * load-timeout rescheduling and automatic retries.
     */
    private volatile boolean adShown = false;
    /** 展示看门狗时长：广告展示后在此时间内没有奖励/关闭回调则收口 */
    private static final long SHOW_WATCHDOG_MS = 75_000L;
    /**
     * Start of display in epoch ms; 0 means not shown yet, which makes getElapsedShownMillis
     * return 0.
     */
    private volatile long shownAtMillis = 0L;

    /**
     * True from the start of settleReward until onRewardResult runs on the UI thread, so
     * onAdClosed and tryUnifiedSettle don't begin a second settlement while the report is in
     * flight.
     */
    private volatile boolean settling = false;
    /**
     * One-shot guard for the round: it is set both by a real settlement and by an unrewarded
     * close-out, and loadAndShowRewardAd resets it.
     */
    private volatile boolean settled = false;
    /** 是否已收到广告视频播放完成信号。 */
    private volatile boolean videoCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_video);
        
        String type = getIntent().getStringExtra("ad_type");
        adType = (type != null && !type.isEmpty()) ? type : "A";
        
        taskNo = getIntent().getIntExtra("task_no", 0);
        
        // 做题激励模式标记
        quizFlow = getIntent().getBooleanExtra("quiz_flow", false);
        
        TextView reward = findViewById(R.id.tv_rv_reward_desc);
        if (reward != null) {
            CoinWallet wallet = CoinWallet.getInstance(this);
            // Shows the wallet's base and plus values as the advertised range; the coins actually
            // granted come from the server's report response.
            reward.setText("完整观看视频可得 " + wallet.getBase() + "~" + wallet.getPlus() + " 金币（按广告实际收益动态发放）\n中途退出不发放奖励");
        }

        // Shows the 15 s label before any ad appears; startCountdownTimer later restarts the count
        // from 15.
        updateCountdownLabel(15);

        View back = findViewById(R.id.btn_rv_back);
        if (back != null) {
            back.setOnClickListener(v -> {
                // Leaves without settling; if nothing called setResult, the caller gets the
                // activity's default canceled result.
                if (!isFinishing()) finish();
            });
        }

        // 补报之前失败的上报
        try { FailedReportQueue.flush(getApplicationContext(), null); } catch (Throwable ignored) {}
        // Runs before the new load, and each round is then marked started again in
        // loadAndShowRewardAd.
        RewardWatchdog.replayInterruptedFlow(this);

        // Only starts the config fetch; nothing ad-related runs until decideFlow is called back on
        // the UI thread.
        startRewardLoad(adType);
    }

    /**
     * passthrough=1 时不加载真实广告，本地模拟一次观看。
     */
    private void simulateReward(String scene) {
        TextView hint = findViewById(R.id.tv_rv_hint);
        if (hint != null) hint.setText("广告播放中，即将发放奖励...");
        Toast.makeText(this, "广告暂未开放，已模拟完成一次观看", Toast.LENGTH_SHORT).show();
        // The countdown is only for display: runRewardPromptOnUi fires after 1.5 s, long before it
        // reaches zero, and grants experience but no coins.
        startCountdownTimer();
        new Handler(Looper.getMainLooper()).postDelayed(this::runRewardPromptOnUi, 1500);
    }

    /**
     * 加载并展示真实激励视频，挂上加载看门狗并处理 SDK 回调。
     */
    private void loadAndShowRewardAd(String scene) {
        TextView hint = findViewById(R.id.tv_rv_hint);
        if (hint != null) hint.setText("广告加载中...");

        // The result is discarded here; settleReward reads the device id again when it builds the
        // report.
        DeviceManager.getInstance(this).getDeviceId();

        // 新一轮观看开始：中止上一轮未结算的播放链，并重置本轮状态。
        AdManager.getInstance().abortRewardChain("开始新一轮观看");
        AdManager.getInstance().resetRewardEcpm();
        // Reset per round so the new ad's callbacks start unshown and unsettled; watchdogTimedOut
        // is cleared by retryLoad or the dialog's retry before startRewardLoad, not here.
        adShown = false;
        settled = false;
        videoCompleted = false;
        cancelLoadTimeoutTask();
        cancelShowWatchdogTask();
        cancelCompletionFallbackTask();
        // Fires every 30 s until the ad shows, the round settles or watchdogTimedOut is set;
        // onAdShow swaps it for the show watchdog.
        loadTimeoutTask = () -> rescheduleLoadTimeout();
        mainHandler.postDelayed(loadTimeoutTask, 30_000L);
        // Paired with markFlowSettled in settleReward and returnToMainActivity.
        RewardWatchdog.markFlowStarted(getApplicationContext(), adType);
        AdManager.getInstance().setRewardAdType(scene);
        AdManager.getInstance().loadAndShowRewardVideo(RewardVideoActivity.this, new AdManager.RewardListener() {

            // Runs 700 ms after a close with the view already earned; if onRewarded arrived
            // meanwhile, settled is true and tryUnifiedSettle returns false, so the reward is
            // settled only once.
            private void onAdCloseFallback() {
                if (!watchdogTimedOut && !isFinishing()) {
                    Log.e(TAG, "关闭后仍未收到奖励回调，按完整观看兜底结算");
                    tryUnifiedSettle("onAdClose(宽限窗口)", "");
                }
            }

            private void returnToMainIfAlive() {
                if (!isFinishing()) returnToMainActivity();
            }

            private void onShowWatchdogExpired() {
                onShowWatchdogTimeout();
            }

            @Override
            public void onAdError(int code, String msg) {
                // watchdogTimedOut doubles as the ignore-later-callbacks flag; interception, load
                // failure and settlement all set it.
                if (watchdogTimedOut) return;

                // code=-2：间隔预检拦下本次请求，提示后返回首页
                if (code == -2) {
                    // Marked timed out so further SDK callbacks are ignored while the toast shows
                    // and the page returns home 900 ms later.
                    watchdogTimedOut = true;
                    Log.e(TAG, "间隔预检拦下本次请求：" + msg);
                    cancelLoadTimeoutTask();
                    cancelCountdownTask();
                    Toast.makeText(RewardVideoActivity.this,
                        (msg != null && !msg.isEmpty()) ? msg : "观看太快啦，请稍等片刻再试",
                        Toast.LENGTH_SHORT).show();
                    mainHandler.postDelayed(() -> returnToMainIfAlive(), 900);
                    return;
                }

                // 观看已达标：忽略错误，按完整观看结算
                if (isRewardEarned()) {
                    Log.e(TAG, "展示后收到错误回调(code=" + code + ", msg=" + msg + ")，但观看已达标，忽略失败判定并按完整观看结算");
                    cancelShowWatchdogTask();
                    tryUnifiedSettle("onAdError", "(code=" + code + ", msg=" + msg + ")");
                    return;
                }
                // 已展示但未达标：重启展示看门狗，继续等待真实回调
                if (adShown) {
                    Log.w(TAG, "展示期收到错误回调(code=" + code + ", msg=" + msg + ", shownMs=" + getElapsedShownMillis() + ")，观看未达标但不断链，重启展示看门狗(75000ms)继续等待真实回调");
                    cancelShowWatchdogTask();
                    showWatchdogTask = () -> onShowWatchdogExpired();
                    mainHandler.postDelayed(showWatchdogTask, SHOW_WATCHDOG_MS);
                    return;
                }

                // Reached only when the ad never showed; the flag mutes this request's later
                // callbacks until a retry clears it, or until cancelWatchdogAndSettle revives the
                // round because the ad showed after all.
                watchdogTimedOut = true;
                Log.e(TAG, "广告未展示即出错(code=" + code + ", msg=" + msg + ")，按未完成收口");
                handleLoadFailure(scene, msg);
            }

            @Override
            public void onRewarded() {
                // The real reward callback settles at once without checking watch time;
                // settleReward ignores repeats and first revives a round that was marked timed
                // out.
                settleReward(false);
            }

            @Override
            public void onVideoComplete() {
                // A completion after a timeout revives the round first; the return value isn't
                // needed because the next check reads watchdogTimedOut again.
                cancelWatchdogAndSettle();
                if (watchdogTimedOut || settled) return;
                // From here isRewardEarned is true, so the 1.5 s window settles through
                // tryUnifiedSettle unless onRewarded sets settled first.
                videoCompleted = true;
                Log.e(TAG, "收到播放完成信号，开启兜底结算窗口 1500ms");
                cancelCompletionFallbackTask();
                completionFallbackTask = () -> onVideoCompleteFallback();
                mainHandler.postDelayed(completionFallbackTask, 1500L);
            }

            private void onVideoCompleteFallback() {
                Log.e(TAG, "播放完成后未收到奖励回调，按完整观看兜底结算一次");
                tryUnifiedSettle("播放完成兜底窗口", "");
            }

            @Override
            public void onAdShow() {
                // A show that follows a load failure clears watchdogTimedOut here; the show
                // watchdog posted by that call is replaced by the one below.
                cancelWatchdogAndSettle();
                if (watchdogTimedOut) return;
                // 进入已展示态，开始统计观看时长
                adShown = true;
                // Start of the 15 s threshold: a close 16 000 ms later passes hasWatchedEnough,
                // while one at 9 000 ms does not.
                shownAtMillis = System.currentTimeMillis();
                cancelLoadTimeoutTask();
                cancelShowWatchdogTask();
                showWatchdogTask = () -> onShowWatchdogExpired();
                mainHandler.postDelayed(showWatchdogTask, SHOW_WATCHDOG_MS);
                TextView hint = findViewById(R.id.tv_rv_hint);
                if (hint != null) hint.setText("广告播放中，完整观看后发放奖励");
                startCountdownTimer();
                Log.e(TAG, "广告已展示，加载看门狗切换为展示看门狗(" + SHOW_WATCHDOG_MS + "ms)");
            }

            @Override
            public void onAdClosed() {
                // Both watchdogs are dropped on close; the rest decides between a delayed
                // settlement and an unrewarded close-out.
                cancelLoadTimeoutTask();
                cancelShowWatchdogTask();
                if (watchdogTimedOut || settled || settling) return;

                // 关闭时观看已达标：给奖励回调 700ms 宽限，之后兜底结算
                if (isRewardEarned()) {
                    Log.e(TAG, "广告已关闭且观看已达标(videoCompleted=" + videoCompleted
                            + ", shownMs=" + getElapsedShownMillis() + ")，等待奖励结算 700ms");
                    mainHandler.postDelayed(() -> onAdCloseFallback(), 700);
                    return;
                }

                // 未达标关闭：按未完成收口（不发放）
                if (!isFinishing()) {
                    // Quiz callers get rewarded=false with 0 coins; no watch report is sent for an
                    // unearned view.
                    setRewardResult(false, 0);
                    returnToMainIfAlive();
                }
            }
        });
    }

    /** 加载等待期间每 30 秒重新挂一次，直到广告展示、结算或被拦截 */
    private void rescheduleLoadTimeout() {
        // Reposts the same runnable while still waiting; once any of the three flags changes, the
        // chain stops without failing the load.
        if (!watchdogTimedOut && !adShown && !settled) {
            mainHandler.postDelayed(loadTimeoutTask, 30_000L);
        }
    }

    /** 做题模式下把观看结果回传给做题页 */
    private void setRewardResult(boolean rewarded, int coins) {
        // Outside quiz mode nothing is set here; onRewardResult sets a result in both modes after
        // a report.
        if (!quizFlow) return;
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("rewarded", rewarded);
            resultIntent.putExtra("reward_coins", rewarded ? coins : 0);
            setResult(rewarded ? RESULT_OK : RESULT_CANCELED, resultIntent);
        } catch (Throwable t) {
            Log.w(TAG, "答题结果回传失败", t);
        }
    }

    /**
     * 统一收口：未结算且观看已达标时按完整观看结算并返回 true。
     */
    private boolean tryUnifiedSettle(String reason, String detail) {
        // Returns false while a settlement is running or done, or when the view isn't earned yet,
        // so onShowWatchdogTimeout and handleLoadFailure fall through to their unrewarded
        // close-out.
        if (settled || settling) return false;
        if (!isRewardEarned()) return false;
        Log.e(TAG, "统一收口[" + reason + "]：广告已展示且观看达标(videoCompleted=" + videoCompleted
                + ", shownMs=" + getElapsedShownMillis() + ", adShown=" + adShown
                + ")，按完整观看结算上报 " + detail);
        // A fallback settlement, using the same one-shot path as the reward callback.
        settleReward(true);
        return true;
    }

    /**
     * 奖励结算：只执行一次，取消所有任务后在后台线程上报。
     * @param fallback true=兜底结算，false=收到奖励回调
     */
    private void settleReward(boolean fallback) {
        // Read before the guard, on the UI thread, and captured for the worker thread below.
        String callerDeviceId = DeviceManager.getInstance(this).getDeviceId();

        if (settled) {
            return;
        }
        // 已超时时只有撤销失败判定成功才继续结算
        if (watchdogTimedOut) {
            // settled was already checked above, so this revival always succeeds here; the show
            // watchdog it schedules is removed by the cancels below.
            if (!cancelWatchdogAndSettle()) return;
        }
        // All three flags are set before any work so that callbacks arriving during or after this
        // call are ignored; onRewardResult clears settling, and the other two stay set until a new
        // round resets them.
        watchdogTimedOut = true;
        settling = true;
        settled = true;
        cancelCompletionFallbackTask();
        cancelLoadTimeoutTask();
        cancelShowWatchdogTask();
        cancelCountdownTask();

        Log.e(TAG, "开始奖励结算与上报（fallback=" + fallback + ", currentAdType=" + adType + "）");
        RewardWatchdog.markFlowSettled(getApplicationContext(), adType);

        // Built once per settlement and passed both to the report and, on failure, to the retry
        // queue, so both carry the same impression id.
        String impressionId = AdTrackingKeys.build("watch", adType);
        final long submitRewardHttpTime = System.currentTimeMillis();
        TextView hint = findViewById(R.id.tv_rv_hint);
        if (hint != null) hint.setText("奖励发放中...");

        // The network report runs off the UI thread; its result comes back through runOnUiThread
        // to onRewardResult.
        new Thread(() -> uploadRewardRecord(callerDeviceId, impressionId, submitRewardHttpTime)).start();
    }

    /**
     * 观看是否达标：收到播放完成信号，或已展示且观看时长达到阈值。
     */
    private boolean isRewardEarned() {
        if (videoCompleted) {
            // The completion signal forces the shown state and, if no show time was recorded,
            // backdates it by PLAY_TIMEOUT_MS: with shownAtMillis at 0 it becomes now minus 15
            // 000, so getElapsedShownMillis later reads at least 15 000.
            adShown = true;
            if (shownAtMillis <= 0L) shownAtMillis = System.currentTimeMillis() - PLAY_TIMEOUT_MS;
            return true;
        }
        // Without the completion signal, the ad must have been on screen for at least 15 s.
        return adShown && hasWatchedEnough();
    }

    /** 加载失败对话框：「重试」重新加载，「取消」回到首页。 */
    private void showLoadFailureDialog(String scene, String msg) {
        TextView hint = findViewById(R.id.tv_rv_hint);
        if (hint != null) hint.setText("广告加载失败，可点击「重试」重新加载");
        // The hint is updated even while the page closes, but no dialog is built then.
        if (isFinishing() || isDestroyed()) return;

        String showMsg = (msg == null || msg.trim().isEmpty())
                ? "网络或广告源暂时不可用，请稍后重试"
                : msg.trim();
        try {
            retryDialog = new AlertDialog.Builder(this)
                    .setTitle("广告加载失败")
                    .setMessage(showMsg + "\n\n点击下方「重试」可重新加载广告。")
                    .setPositiveButton("重试", (d, w) -> {
                        retryDialog = null;
                        // A manual retry resets the automatic-retry budget and clears
                        // watchdogTimedOut, so the new request's callbacks count and the next
                        // failure gets one automatic retry again.
                        retryCount = 0;
                        watchdogTimedOut = false;
                        startRewardLoad(scene);
                    })
                    .setNegativeButton("取消", (d, w) -> {
                        retryDialog = null;
                        setRewardResult(false, 0);
                        if (!isFinishing()) returnToMainActivity();
                    })
                    .setCancelable(true)
                    .show();
        } catch (Throwable t) {
            Log.e(TAG, "展示重试对话框失败", t);
            Toast.makeText(this, "广告加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            // If the dialog can't be shown, the page closes rather than stay stuck with no retry
            // path.
            finish();
        }
    }

    /** 完整观看阈值：已展示 15s 视为达标 */
    private static final long PLAY_TIMEOUT_MS = 15000L;

    private boolean hasWatchedEnough() {
        return adShown && getElapsedShownMillis() >= PLAY_TIMEOUT_MS;
    }

    private long getElapsedShownMillis() {
        // Returns 0 before a show so the threshold can't be met early; with shownAtMillis at 10
        // 000 and the clock at 26 000 it gives 16 000.
        return shownAtMillis > 0 ? (System.currentTimeMillis() - shownAtMillis) : 0;
    }

    private void updateCountdownLabel(int countdownSeconds) {
        TextView countdownLabel = findViewById(R.id.tv_rv_reward_countdown);
        if (countdownLabel == null) return;
        // Zero or below switches to the verifying text, which the countdown reaches on its last
        // tick.
        if (countdownSeconds > 0) {
            countdownLabel.setText("再看 " + countdownSeconds + " 秒可得奖励");
        } else {
            countdownLabel.setText("观看时长已满足，正在核验奖励…");
        }
    }

    /** 已超时但收到广告真实回调：撤销失败判定，转入展示看门狗，只对未结算的页面生效 */
    private boolean cancelWatchdogAndSettle() {
        // Acts only on a round marked timed out and not yet settled, and returns true when it
        // revives it.
        if (!watchdogTimedOut || settled) return false;
        watchdogTimedOut = false;
        // Forces the shown state but leaves shownAtMillis as it is, so a revived round with no
        // recorded show time still needs the completion signal to count as earned.
        adShown = true;
        cancelLoadTimeoutTask();
        cancelShowWatchdogTask();
        // A retry dialog left from the earlier failure would otherwise stay over the playing ad
        // and could start a second load.
        dismissRetryDialog();
        showWatchdogTask = () -> onShowWatchdogTimeout();
        mainHandler.postDelayed(showWatchdogTask, SHOW_WATCHDOG_MS);
        Log.w(TAG, "加载看门狗已超时但收到广告真实回调，撤销失败判定并转入奖励结算");
        return true;
    }

    /**
     * 展示看门狗超时：观看已达标则按完整观看结算，否则按未完成收口（不发放）。
     */
    private void onShowWatchdogTimeout() {
        if (settled || isFinishing()) return;
        if (tryUnifiedSettle("onShowWatchdogTimeout", "(展示看门狗超时 75000ms，已远超完整观看阈值 15s)")) return;
        // Marked settled and timed out before the chain is aborted, so later callbacks for this ad
        // are ignored.
        settled = true;
        watchdogTimedOut = true;
        cancelCountdownTask();
        Log.e(TAG, "广告已展示但 " + SHOW_WATCHDOG_MS + "ms 内无奖励/关闭回调，按未完成收口");
        AdManager.getInstance().abortRewardChain("奖励回调缺失");
        setRewardResult(false, 0);
        Toast.makeText(this, "广告观看未完成，未发放奖励", Toast.LENGTH_SHORT).show();
        if (!isFinishing()) returnToMainActivity();
    }

    /**
     * 加载失败处理：
     * - 广告已展示：达标则结算，否则按未完成收口；
     * - 未展示：先自动重试一次，仍失败则弹出重试对话框。
     */
    private void handleLoadFailure(String scene, String msg) {
        cancelLoadTimeoutTask();
        cancelCountdownTask();
        if (adShown) {
            if (tryUnifiedSettle("handleFlowFailure", "(reason=" + msg + ")")) return;
            settled = true;
            cancelShowWatchdogTask();
            Log.e(TAG, "广告已展示但未达标，忽略加载失败判定，按未完成收口：" + msg);
            AdManager.getInstance().abortRewardChain(msg);
            setRewardResult(false, 0);
            Toast.makeText(this, "广告播放未完成，未发放奖励", Toast.LENGTH_SHORT).show();
            mainHandler.postDelayed(() -> returnToMainAfterFailure(), 800);
            return;
        }
        // With MAX_RETRY at 1, the first failure schedules one retry 6 s later and the second
        // failure shows the dialog; retryLoad drops the retry if the ad showed or settled in
        // between.
        if (retryCount < MAX_RETRY) {
            retryCount++;
            Log.w(TAG, "广告加载失败，自动重试 " + retryCount + "/" + MAX_RETRY + "，原因=" + msg);
            TextView hint = findViewById(R.id.tv_rv_hint);
            if (hint != null) hint.setText("广告加载失败，正在重试...");
            mainHandler.postDelayed(() -> retryLoad(scene), 6000);
            return;
        }
        showLoadFailureDialog(scene, msg);
    }

    /** 解析本轮场景，后台拉取广告位配置后决定走哪条流程 */
    private void startRewardLoad(String scene) {
        String callerScene = AdManager.pickRewardSceneKey(taskNo, scene);
        String adScene = AdManager.adWatchSceneKey(scene);
        // Only used for logging in decideFlow: equal keys log one name, and different keys log as
        // caller → ad key.
        String recordedScene = callerScene.equals(adScene) ? callerScene : (callerScene + " → " + adScene);
        new Thread(() -> uploadOrResolve(adScene, callerScene, recordedScene, scene)).start();
    }

    /** 在配置列表中按 slot_key 查找广告位 */
    private static JSONObject findSlotByKey(JSONArray slots, String key) {
        // A null list or a null or empty key returns null; when several entries share a slot_key,
        // the first match wins.
        if (slots != null && key != null && !key.isEmpty()) {
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.optJSONObject(i);
                if (slot != null && key.equals(slot.optString("slot_key", ""))) {
                    return slot;
                }
            }
        }
        return null;
    }

    /** 后台线程：拉取广告开关配置，取出场景、slot_id 和 passthrough，回到主线程决定流程 */
    private void uploadOrResolve(String adScene, String callerScene, String sceneChain, String scene) {
        String slotId = "";
        int passthrough = 0;
        try {
            JSONObject config = ApiClient.fetchAdSwitchConfig();
            if (config != null && config.optBoolean("success", false)) {
                JSONArray slots = config.optJSONArray("data");
                if (slots != null) {
                    JSONObject slot = findSlotByKey(slots, callerScene);
                    // The caller's key is tried first and the ad key only when it differs, so a
                    // slot set up for the caller scene takes precedence.
                    if (slot == null && !callerScene.equals(adScene)) {
                        slot = findSlotByKey(slots, adScene);
                    }
                    if (slot != null) {
                        // The matched slot's own slot_key becomes the scene given to the ad
                        // component, even when the match was on callerScene.
                        adScene = slot.optString("slot_key", adScene);
                        passthrough = slot.optInt("passthrough", 0);
                        slotId = slot.optString("slot_id", "");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any fetch or parse failure leaves slotId empty and passthrough 0, so decideFlow then
        // takes the real-ad path or the not-ready failure path.
        final String resolvedScene = adScene;
        final String resolvedSlotId = slotId;
        final int resolvedPassthrough = passthrough;
        runOnUiThread(() -> decideFlow(resolvedScene, resolvedSlotId, sceneChain, resolvedPassthrough, scene));
    }

    /** passthrough=1 → 模拟观看；SDK 未就绪 → 按加载失败处理；否则加载真实广告 */
    private void decideFlow(String scene, String slotId, String sceneChain, int passthrough, String originalScene) {
        // The config fetch can finish after the page closed; nothing is loaded then.
        if (!isFinishing() && !isDestroyed()) {
            // Scene and slot id are set on the ad component before the branch, including for the
            // simulated view.
            AdManager.getInstance().setRewardScene(scene, slotId);
            AppLogger.d(TAG, "场景取值链 " + sceneChain + "，实际场景 = " + scene
                    + "，后端位号 = " + (slotId.isEmpty() ? "(未下发)" : slotId)
                    + "，passthrough = " + passthrough);
            if (passthrough == 1) {
                simulateReward(originalScene);
            } else if (!AdManager.getInstance().isInited()) {
                handleLoadFailure(originalScene, "广告组件尚未就绪");
            } else {
                loadAndShowRewardAd(originalScene);
            }
            return;
        }
        Log.w(TAG, "decideFlow 回调到达时页面已销毁，跳过本轮广告加载");
    }

    /** 取消正在显示的重试对话框 */
    private void dismissRetryDialog() {
        try {
            if (retryDialog != null && retryDialog.isShowing()) {
                retryDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if dismiss threw, so later calls never touch a stale dialog.
        retryDialog = null;
    }

    /** 回到主页面并关闭本页 */
    private void returnToMainActivity() {
        // Called on every return home, rewarded or not, matching the markFlowStarted call at the
        // start of each round.
        RewardWatchdog.markFlowSettled(getApplicationContext(), adType);
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "清理 SDK 容器并回退主界面失败: " + t);
        }
        if (!isFinishing()) finish();
    }

    private void startCountdownTimer() {
        // Cancelled first so a second start, such as a revived round showing again, doesn't leave
        // two countdown chains running.
        cancelCountdownTask();
        countdownSeconds = 15;
        updateCountdownLabel(countdownSeconds);
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Ticks once a second: from 15 it reaches 0 after 15 ticks, shows the verifying
                // text and stops reposting.
                if (countdownSeconds <= 0) return;
                countdownSeconds--;
                updateCountdownLabel(countdownSeconds);
                if (countdownSeconds > 0 && !isFinishing()) {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        mainHandler.postDelayed(countdownTask, 1000);
    }

    private void runRewardPromptOnUi() {
        // Simulated views grant 10 experience and no coins in both modes; quiz callers get
        // RESULT_OK with reward_coins 0, and the page finishes 1.4 s later.
        if (quizFlow) {
            // 做题模式：模拟观看直接回传结果给做题页
            AdSessionTracker.reset();
            LevelInfo.getInstance(getApplicationContext()).addExperience(getApplicationContext(), 10, "观看激励视频");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("reward_coins", 0);
            setResult(RESULT_OK, resultIntent);
            mainHandler.postDelayed(() -> { if (!isFinishing()) finish(); }, 1400);
            return;
        }
        AdSessionTracker.reset();
        LevelInfo.getInstance(getApplicationContext()).addExperience(getApplicationContext(), 10, "观看激励视频");
        CoinRewardUi.showRewardDialogWithCallback(RewardVideoActivity.this, 0, "看视频领金币",
                "广告暂未开放，模拟观看不计金币", () -> scheduleReturnToMain());
    }

    private void retryLoad(String scene) {
        if (isFinishing() || isDestroyed()) return;
        // The 6 s delay can overlap a late show or a settlement, in which case this retry is
        // dropped.
        if (adShown || settled) {
            Log.w(TAG, "自动重试前检测到广告已展示/已结算，取消本次重试");
            return;
        }
        // Cleared so the callbacks of the new request are not ignored.
        watchdogTimedOut = false;
        startRewardLoad(scene);
    }

    /**
     * Each cancel helper removes its runnable and nulls the field, so calling it twice or before
     * anything was scheduled does nothing.
     */
    private void cancelShowWatchdogTask() {
        if (showWatchdogTask != null) {
            mainHandler.removeCallbacks(showWatchdogTask);
            showWatchdogTask = null;
        }
    }

    private void cancelCompletionFallbackTask() {
        if (completionFallbackTask != null) {
            mainHandler.removeCallbacks(completionFallbackTask);
            completionFallbackTask = null;
        }
    }

    private void cancelCountdownTask() {
        if (countdownTask != null) {
            mainHandler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
    }

    private void cancelLoadTimeoutTask() {
        if (loadTimeoutTask != null) {
            mainHandler.removeCallbacks(loadTimeoutTask);
            loadTimeoutTask = null;
        }
    }

    private void onRewardResult(boolean uploadSuccess, int coins, String reasonCode, String message) {
        // Runs on the UI thread after every report attempt; the tracker is reset and released
        // whether the report succeeded or not.
        AdSessionTracker.reset();
        AdSessionTracker.release();
        // Ends the in-flight state, while settled stays true so no second settlement starts.
        settling = false;
        if (uploadSuccess) {
            LevelInfo.getInstance(getApplicationContext()).addExperience(getApplicationContext(), 10, "观看激励视频");
            if (quizFlow) {
                // 做题模式：把奖励结果回传给做题页
                Intent resultIntent = new Intent();
                resultIntent.putExtra("reward_coins", coins);
                setResult(RESULT_OK, resultIntent); 
                mainHandler.postDelayed(() -> { if (!isFinishing()) finish(); }, 1400);
                return;
            }
            if (!quizFlow) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("reward_coins", coins);
                setResult(RESULT_OK, resultIntent);
            }
            // Outside quiz mode the dialog shows the server's reward_coins, and its callback
            // returns home 200 ms later.
            CoinRewardUi.showRewardDialog(RewardVideoActivity.this, coins, "看视频领金币", () -> scheduleReturnAfterReward());
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("reason_code", reasonCode);
            resultIntent.putExtra("message", message);
            // On failure the page simply finishes after the dialog instead of going home; the
            // report has already been queued.
            setResult(RESULT_CANCELED, resultIntent);
            CoinRewardUi.showRewardDialogWithCallback(RewardVideoActivity.this,
                    0,  // 不展示金币数字
                    "看视频领金币",
                    ApiClient.reasonText(reasonCode),
                    () -> scheduleFinishAfterFailure());
        }
    }

    /** 后台线程：上报观看记录，失败时进入补报队列，结果回到主线程展示 */
    private void uploadRewardRecord(String deviceId, String impressionId, long submitRewardHttpTime) {
        boolean uploadSuccess = false;
        int actualDirectCoins = 0;
        String reasonCode = "";
        String message = "已记录";
        try {
            JSONObject reportResult = ApiClient.reportAdWatch(deviceId,
                    adType,
                    "reward",
                    impressionId,
                    submitRewardHttpTime,
                    AdManager.getInstance().getLastRewardEcpmCents(),
                    AdManager.getInstance().getLastRewardPlatform(),
                    taskNo);
            boolean success = reportResult != null && reportResult.optBoolean("success", false);
            if (success) {
                // Coins default to 0 when the response lacks reward_coins.
                actualDirectCoins = reportResult.optInt("reward_coins", 0);
                // -1 marks a missing field: the wallet is updated only with a non-negative
                // balance, and withdrawable is included only when it is present too.
                int serverBalance = reportResult.optInt("server_balance", -1);
                int actualWithdrawable = reportResult.optInt("withdrawable_amount", -1);
                if (serverBalance >= 0) {
                    if (actualWithdrawable >= 0) {
                        CoinWallet.getInstance(getApplicationContext()).syncBalance(serverBalance, actualWithdrawable);
                    } else {
                        CoinWallet.getInstance(getApplicationContext()).setBalance(serverBalance);
                    }
                }
            } else {
                if (reportResult != null) message = reportResult.optString("message", "已记录");
                reasonCode = ApiClient.parseReasonCode(reportResult);
            }
            uploadSuccess = success;
        } catch (Exception e) {
            Log.e(TAG, "观看上报异常", e);
            // An exception counts as a failed report with an empty reason code and the default
            // message.
            reasonCode = "";
        }

        if (!uploadSuccess) {
            // Queued with the same fields that were passed to reportAdWatch, except the device id;
            // onCreate calls FailedReportQueue.flush on later visits.
            FailedReportQueue.enqueue(getApplicationContext(), adType, submitRewardHttpTime, impressionId,
                    "reward",
                    AdManager.getInstance().getLastRewardEcpmCents(),
                    AdManager.getInstance().getLastRewardPlatform(),
                    taskNo);
        }

        // 回到主线程展示结果
        final boolean resultSuccess = uploadSuccess;
        final int resultCoins = actualDirectCoins;
        final String resultReasonCode = reasonCode;
        final String resultMessage = message;
        runOnUiThread(() -> onRewardResult(resultSuccess, resultCoins, resultReasonCode, resultMessage));
    }

    /**
     * Each schedule helper posts its target 200 ms later, and each target checks isFinishing again
     * before closing the page.
     */
    private void scheduleReturnToMain() {
        mainHandler.postDelayed(() -> returnToMainAfterReward(), 200);
    }

    private void returnToMainAfterReward() {
        if (!isFinishing()) returnToMainActivity();
    }

    private void scheduleFinishAfterFailure() {
        mainHandler.postDelayed(() -> finishAfterFailure(), 200);
    }

    private void finishAfterFailure() {
        if (!isFinishing()) finish();
    }

    private void returnToMainAfterFailure() {
        if (!isFinishing()) returnToMainActivity();
    }

    private void scheduleReturnAfterReward() {
        mainHandler.postDelayed(() -> returnAfterReward(), 200);
    }

    private void returnAfterReward() {
        if (!isFinishing()) returnToMainActivity();
    }

    @Override
    protected void onDestroy() {
        // Removes the four tracked tasks so none of them fires after the page is gone.
        cancelLoadTimeoutTask();
        cancelShowWatchdogTask();
        cancelCompletionFallbackTask();
        cancelCountdownTask();
        super.onDestroy();
    }
}
