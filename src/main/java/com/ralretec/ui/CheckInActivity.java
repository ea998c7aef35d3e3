/*
 * Daily check-in screen that shows the current streak, the LevelTables multiplier, today's
 * expected reward and a seven-cell calendar, and submits the check-in. The check-in request and
 * the config fetch each run on a new thread and post their results to mainHandler. This means
 * every view and field update happens on the main thread. refreshUi is the central redraw, called
 * from onCreate, after every check-in result and after config is applied. Server config can
 * replace the seven reward tiers and supply a fixed today reward. That fixed reward takes
 * precedence over the local base × multiplier estimate.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

import wallet.CoinWallet;
import data.LevelInfo;

import org.json.JSONObject;

import p9.RecordDatabase;

import app.core.ApiClient;
import app.core.DeviceManager;

import app.ads2.CoinRewardUi;
import app.ads2.InterstitialLauncher;

import app.init.LevelTables;

public class CheckInActivity extends AppCompatActivity {

    // 每日签到界面
    // 默认 7 天签到奖励，可由服务端配置覆盖
    public static final int[] DEFAULT_REWARDS = {10, 15, 20, 25, 30, 40, 50};

    public TextView streakDaysView;
    public TextView todayRewardView;
    public TextView multiplierView;           // 到账倍数
    public TextView multiplierProgressView;    // 倍数升级进度文案
    public TextView todayRewardHintView;       // 到账口径提示（是否含倍、是否服务端下发）
    public Button checkInButton;
    public GridLayout calendarGrid;

    /**
     * Shared wallet singleton that holds the streak, the checked-in-today flag and the coin
     * balance. onCreate attaches a RecordDatabase to it before the first redraw.
     */
    public CoinWallet coinManager;
    /**
     * Bound to the main looper so results from the worker threads can update views.
     */
    public Handler mainHandler;
    public DeviceManager configManager;

    /**
     * A copy, so replacing tiers never touches DEFAULT_REWARDS. applyConfig swaps in a whole new
     * array rather than editing this one.
     */
    public int[] rewards = DEFAULT_REWARDS.clone();
    // 服务端配置下发的今日奖励；-1 表示未确认，按本地算。
    public int serverTodayReward = -1;
    // 配置拉取成功后置 true，避免每次 refreshUi 都重复请求。
    public boolean configLoaded = false;

    private void onCheckInClicked(View v) {
        startCheckIn();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_checkin);
        setTitle("每日签到");

        mainHandler = new Handler(Looper.getMainLooper());
        coinManager = CoinWallet.getInstance(this);
        // Attached to the wallet before refreshUi makes the first wallet reads.
        RecordDatabase rec = new RecordDatabase(this);
        coinManager.setRecordDatabase(rec);
        configManager = DeviceManager.getInstance(this);

        initViews();
        refreshUi();
    }

    private void initViews() {
        streakDaysView = findViewById(IdRes.tv_streak_days);
        todayRewardView = findViewById(IdRes.tv_today_reward);
        multiplierView = findViewById(IdRes.tv_checkin_multiplier);
        multiplierProgressView = findViewById(IdRes.tv_checkin_multiplier_progress);
        todayRewardHintView = findViewById(IdRes.tv_today_reward_hint);
        checkInButton = findViewById(IdRes.btn_checkin_do);
        calendarGrid = findViewById(IdRes.grid_checkin_calendar);

        checkInButton.setOnClickListener(view -> onCheckInClicked(view));
    }

    public final void refreshUi() {
        int streak = coinManager.getCheckInStreak();
        streakDaysView.setText(String.valueOf(streak));

        // 到账倍数（按连续签到天数）
        int multiplier = LevelTables.getMultiplier(streak);
        // Read on every redraw; the multiplier and progress texts depend only on the wallet's
        // streak.
        multiplierView.setText(multiplier + "x");

        // 升级进度：当前周期已签天数/7，还需多少天升级到下一档。
        int progressInCycle = LevelTables.getStreakProgress(streak);
        int needToUpgrade = LevelTables.getDaysToUpgrade(streak);
        // A positive day count gets a progress text that predicts the next multiplier, multiplier
        // + 1. Zero or less shows the top-tier message.
        if (needToUpgrade > 0) {
            multiplierProgressView.setText(
                    "连续签到 " + progressInCycle + "/7 天，再签 " + needToUpgrade + " 天升级至 " + (multiplier + 1) + "x");
        } else {
            multiplierProgressView.setText("已达成最高倍数 " + multiplier + "x");
        }

        // 今日到账：优先用服务端下发值；否则本地按「基础 × 倍数」预估。
        int base = rewardForDay(streak);
        // Example with the default tiers: a streak of 2 gives rewardForDay = rewards[2] = 20, and
        // a multiplier of 2 would show 40. Any positive server value replaces the estimate
        // completely.
        int todayReward = serverTodayReward > 0 ? serverTodayReward : base * multiplier;
        todayRewardView.setText(String.valueOf(todayReward));
        todayRewardHintView.setText(serverTodayReward > 0
                ? "（服务端实发口径，签到即到账）"
                : "（含 " + multiplier + "x 翻倍预估，以实际到账为准）");

        // 签到按钮
        if (coinManager.hasCheckedInToday()) {
            // Whether today is done is decided by the wallet's local flag. The button stays
            // disabled and dimmed until that flag changes.
            checkInButton.setText("今日已签到");
            checkInButton.setEnabled(false);
            checkInButton.setAlpha(0.5f);
        } else {
            // The button offers the same todayReward that the label shows. requestCheckIn falls
            // back to this same calculation when the reply has no reward_coins.
            checkInButton.setText("签到领 " + todayReward + " 金币");
            checkInButton.setEnabled(true);
            checkInButton.setAlpha(1.0f);
        }

        // The config sync that follows this redraw starts a new fetch on every refreshUi until a
        // fetch succeeds. applyConfig then sets configLoaded before it calls refreshUi, so that
        // call does not fetch again.
        renderCalendar();
        // 尚未成功同步过时，后台拉一次服务端签到配置。
        if (!configLoaded) syncConfig();
    }

    /**
     * Always draws seven cells. Cells with index below the streak count as done, so a streak of 7
     * or more marks all of them. Each cell has width 0 and column weight 1f to share the row
     * evenly. Padding and margins are raw pixels, not dp.
     */
    public final void renderCalendar() {
        calendarGrid.removeAllViews();

        int streak = coinManager.getCheckInStreak();
        String[] dayTitles = {"第1天", "第2天", "第3天", "第4天", "第5天", "第6天", "第7天"};
        // Reads the current tiers, so the labels change once applyConfig installs server values.
        int[] localRewards = rewards;

        for (int i = 0; i < 7; i++) {
            TextView dayView = new TextView(this);
            String label = dayTitles[i] + "\n+" + localRewards[i];
            dayView.setText(label);
            dayView.setGravity(android.view.Gravity.CENTER);
            dayView.setPadding(8, 16, 8, 16);
            dayView.setTextSize(12);
            dayView.setTypeface(null, android.graphics.Typeface.BOLD);

            if (i < streak) {
                // 已签到
                dayView.setBackgroundColor(android.graphics.Color.parseColor("#4CAF50"));
                dayView.setTextColor(android.graphics.Color.WHITE);
                // A checked cell replaces its day title and reward with "Day n" and a tick.
                dayView.setText("Day " + (i + 1) + "\n✓");
            } else {
                // 未签到
                dayView.setBackgroundColor(android.graphics.Color.parseColor("#E0E0E0"));
                dayView.setTextColor(android.graphics.Color.parseColor("#9E9E9E"));
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(i, 1f);
            params.setMargins(4, 4, 4, 4);
            dayView.setLayoutParams(params);

            calendarGrid.addView(dayView);
        }
    }

    /**
     * The index is clamped to 1..7. A streak of 0 gives rewards[0] = 10, a streak of 6 or more
     * gives rewards[6] = 50, and a negative streak also maps to day 1.
     */
    public final int rewardForDay(int streak) {
        // 下一次签到（第 streak+1 天）的奖励，第 7 天及以后按第 7 天
        int dayIndex = Math.min(streak + 1, 7);
        if (dayIndex < 1) dayIndex = 1;
        return rewards[dayIndex - 1];
    }

    public final void startCheckIn() {
        // Disabled right away so a second tap cannot start another request while this one runs.
        // Only the refreshUi after the result sets the button again.
        checkInButton.setEnabled(false);
        checkInButton.setText("签到中...");

        // The device id is read on the main thread before the worker thread starts.
        final String deviceId = configManager.getDeviceId();
        new Thread(() -> requestCheckIn(deviceId)).start();
    }

    /**
     * Runs on the worker thread. Every value it needs is gathered into local variables, and only
     * the post touches the UI.
     */
    public final void requestCheckIn(String deviceId) {
        JSONObject result = ApiClient.checkIn(deviceId);
        boolean success = result.optBoolean("success", false);
        int streak = coinManager.getCheckInStreak();
        // Without reward_coins, the amount the button offers: the server's, else base × multiplier.
        int reward = result.optInt("reward_coins",
                serverTodayReward > 0 ? serverTodayReward : rewardForDay(streak) * LevelTables.getMultiplier(streak));
        String message = result.optString("message", "");

        // Hands the three values back to the main thread, where views and the wallet are updated.
        mainHandler.post(() -> onCheckInResult(success, message, reward));
    }

    public final void onCheckInResult(boolean success, String message, int reward) {
        // A message containing "成功" counts as success even when the success flag is false or
        // missing.
        if (success || message.contains("成功")) {
            coinManager.addCoins(reward);
            LevelInfo.getInstance(this).addExperience(this, 20, "每日签到");
            CoinRewardUi.showCoinBadge(this, reward, "每日签到");
            Toast.makeText(this, "签到成功，获得 " + reward + " 金币！", Toast.LENGTH_SHORT).show();
            // The interstitial is shown only on this online success path and not for the offline
            // credit below.
            InterstitialLauncher.showInterstitial(this, "checkin");
        } else {
            // 可能已签到或网络错误降级
            if (coinManager.hasCheckedInToday()) {
                Toast.makeText(this, "今日已签到", Toast.LENGTH_SHORT).show();
            } else if (!ApiClient.NETWORK_FAILED.equals(message)) {
                // 服务端拒绝：不在本地发放
                Toast.makeText(this, message.isEmpty() ? "签到失败，请稍后重试" : message, Toast.LENGTH_SHORT).show();
            } else {
                // On network failure the reward and the 20 experience points are credited locally,
                // the same as an online success.
                coinManager.addCoins(reward);
                LevelInfo.getInstance(this).addExperience(this, 20, "每日签到");
                CoinRewardUi.showCoinBadge(this, reward, "每日签到");
                Toast.makeText(this, "签到成功（离线），获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
            }
        }
        // Sets the button again from the wallet flag: disabled if today now counts as done,
        // otherwise back to a tappable offer.
        refreshUi();
    }

    /**
     * 后台拉一次服务端签到配置，按返回的 rewards[] 校准本地奖励档。
     * 网络失败静默降级，沿用本地默认档。
     */
    public final void syncConfig() {
        final String deviceId = configManager.getDeviceId();
        // Without a device id nothing is fetched. configLoaded stays false, so a later refreshUi
        // tries again.
        if (deviceId == null || deviceId.isEmpty()) return;
        new Thread(() -> fetchConfig(deviceId), "checkin-config-sync").start();
    }

    public final void fetchConfig(String deviceId) {
        JSONObject cfg = null;
        // Any Throwable is swallowed and leaves cfg null, which applyConfig ignores.
        try { cfg = ApiClient.getCheckInConfig(deviceId); } catch (Throwable ignored) {}
        final JSONObject finalCfg = cfg;
        mainHandler.post(() -> applyConfig(finalCfg));
    }

    public final void applyConfig(JSONObject cfg) {
        // A null config or a false success flag returns before configLoaded is set, so a retry
        // stays possible.
        if (cfg == null || !cfg.optBoolean("success", false)) return;
        configLoaded = true;
        // 服务端下发 7 档奖励：校准本地 rewards
        org.json.JSONArray server = cfg.optJSONArray("rewards");
        // The tiers are replaced only when at least seven entries arrive. Extra entries are
        // ignored, and a shorter array keeps the current tiers.
        if (server != null && server.length() >= 7) {
            int[] fresh = new int[7];
            for (int i = 0; i < 7; i++) {
                // An element that optInt cannot read as an int falls back to the default tier for
                // that day.
                fresh[i] = server.optInt(i, DEFAULT_REWARDS[i]);
            }
            rewards = fresh;
        }
        // 服务端下发的今日奖励，无效时置 -1 走本地预估
        int todayRewardCfg = cfg.optInt("today_reward", -1);
        // A missing, zero or negative value becomes -1, so the redraw uses the local estimate
        // again. Every successful apply overwrites the previous value.
        serverTodayReward = todayRewardCfg > 0 ? todayRewardCfg : -1;
        // 重绘按钮文案以反映新的档（不改变已签/未签的可点状态）
        refreshUi();
    }
}
