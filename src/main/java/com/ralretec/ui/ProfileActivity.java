/*
 * Drives the profile screen. onCreate binds the views and wires the click listeners. Each onResume
 * redraws name, balance, payout account, KYC, level, unread count and cache size from local state,
 * then starts worker threads that fetch check-in, account, KYC and task data from ApiClient. Every
 * worker posts its result back through mainHandler or runOnUiThread before any view is touched.
 * The "user_profile" prefs and the wallet, KYC and device singletons are shared by all flows, and
 * both sign-out and account deletion wipe local prefs and restart at LoginActivity in a fresh
 * task.
 */
package com.ralretec.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import app.ads2.CoinRewardUi;
import app.ads2.InterstitialLauncher;
import app.core.ApiClient;
import app.core.DeviceManager;
import app.core.UpdateManager;
import app.kyc.KycManager;
import messagecenter.MessageCenterStore;
import app.ads.AdTrace;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutIds;

import wallet.CoinWallet;
import data.LevelInfo;

import logging.AppLogger;
import util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";

    /**
     * These views are assigned in onCreate. The listener-wired ones are dereferenced without
     * checks in setupClickListeners and refreshContent, so the layout must contain them;
     * versionText, newbieButton, rewardGrid, levelStatusText, messageUnreadText, taskStatusText
     * and kycStatusText are null-checked before use.
     */
    public TextView usernameText;
    public TextView balanceText;
    public TextView alipayStatusText;
    public TextView kycStatusText;

    public TextView cacheSizeText;
    public TextView versionText;
    public Button editProfileButton;
    public View aboutButton, privacyButton, clearCacheButton;
    public View userAgreementButton, contactUsButton;
    public View checkUpdateButton;
    public Button logoutButton;
    public Button deleteAccountButton;

    // 入口行（View 类型，兼容 LinearLayout 点击）
    public View withdrawButton;
    public View coinDetailButton;
    public View rewardRecordButton;
    public View withdrawRecordButton;
    public View bindAlipayButton;
    public View kycAuthButton;
    public View levelButton;
    // 每日签到网格
    public TextView streakText;
    public ViewGroup rewardGrid;

    // 等级入口状态文字
    public TextView levelStatusText;

    // 消息中心
    public View messageCenterButton;
    public TextView messageUnreadText;

    // 新手任务入口及任务状态文字
    public View newbieButton;
    public TextView taskStatusText;
    /**
     * Supplies the device id sent with every server request, and its isVerified flag decides where
     * the newbie-task entry leads.
     */
    public DeviceManager deviceSession;

    /**
     * Backed by the "user_profile" file; holds the "username" and "alipay_account" keys, and is
     * wiped by clearLocalData on sign-out or deletion.
     */
    public SharedPreferences prefs;
    public CoinWallet coinWallet;
    public KycManager kycManager;
    /**
     * Worker threads post results here so that all view updates run on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** dp→px */
    private int dp(int value) {
        // Scales by screen density and rounds to the nearest pixel; for example, with density
        // 2.75, dp(78) is 214.5, which rounds to 215.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_profile);

        // prefs and the singletons must be set here, before onResume's refreshContent reads them.
        prefs = getSharedPreferences("user_profile", MODE_PRIVATE);
        deviceSession = DeviceManager.getInstance(this);
        coinWallet = CoinWallet.getInstance(this);
        kycManager = KycManager.getInstance(this);

        // 绑定视图
        usernameText = findViewById(IdRes.tv_profile_username);
        balanceText = findViewById(IdRes.tv_profile_balance);
        alipayStatusText = findViewById(IdRes.tv_alipay_status);
        kycStatusText = findViewById(IdRes.tv_kyc_status);
        kycAuthButton = findViewById(IdRes.btn_kyc_auth);
        levelButton = findViewById(IdRes.btn_level);
        levelStatusText = findViewById(IdRes.tv_level_status);
        streakText = findViewById(IdRes.tv_streak_days);
        rewardGrid = findViewById(IdRes.ll_reward_grid);
        newbieButton = findViewById(IdRes.btn_newbie_task);
        taskStatusText = findViewById(IdRes.tv_task_status);

        cacheSizeText = findViewById(IdRes.tv_cache_size);
        versionText = findViewById(IdRes.tv_profile_version);
        // The version label is optional in the layout, so it is set only when present.
        if (versionText != null) {
            versionText.setText("v2.2.6");
        }
        editProfileButton = findViewById(IdRes.btn_edit_profile);
        // 入口行（View 类型，兼容 LinearLayout 点击）
        withdrawButton = findViewById(IdRes.btn_withdraw);
        coinDetailButton = findViewById(IdRes.btn_coin_detail);
        rewardRecordButton = findViewById(IdRes.btn_reward_record);
        withdrawRecordButton = findViewById(IdRes.btn_withdraw_record);
        bindAlipayButton = findViewById(IdRes.btn_bind_alipay);
        messageCenterButton = findViewById(IdRes.btn_message_center);
        messageUnreadText = findViewById(IdRes.tv_message_unread);
        clearCacheButton = findViewById(IdRes.btn_clear_cache);
        checkUpdateButton = findViewById(IdRes.btn_check_update);
        contactUsButton = findViewById(IdRes.btn_contact_us);
        privacyButton = findViewById(IdRes.btn_privacy);
        userAgreementButton = findViewById(IdRes.btn_user_agreement);
        aboutButton = findViewById(IdRes.btn_about);
        logoutButton = findViewById(IdRes.btn_logout);
        deleteAccountButton = findViewById(IdRes.btn_delete_account);

        // 设置 ActionBar 返回按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("我的");
        }

        // 设置点击监听
        setupClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made in the withdraw, KYC or check-in
        // screens show up. Each call starts fresh background fetches.
        refreshContent();
        loadCheckinStatus();        // 拉签到状态刷新网格
        refreshTaskStatus();         // 刷新任务状态文字
    }

    /** 刷新页面内容（用户名、余额、支付宝、KYC、缓存等） */
    private void refreshContent() {
        String username = prefs.getString("username", "");
        // An empty name shows a default display name, but that default is not written back to
        // prefs.
        if (TextUtils.isEmpty(username)) {
            username = "沐礼用户";
        }
        usernameText.setText(username);
        // The balance comes from the local wallet only; no server call is made here.
        balanceText.setText(String.valueOf(coinWallet.getBalance()));

        refreshAlipayStatus();
        refreshCacheSize();
        refreshKycStatus();
        refreshLevel();
        refreshMessageUnread();
    }

    /* ========== 点击监听 ========== */

    public final void setupClickListeners() {
        // Listeners for the entries that the layout must provide; each either opens another screen
        // or calls one of the handlers below.
        editProfileButton.setOnClickListener(this::onEditProfileClick);
        withdrawButton.setOnClickListener(this::openWithdraw);
        coinDetailButton.setOnClickListener(this::onCoinDetailClick);
        // 历史记录
        rewardRecordButton.setOnClickListener(v ->
                startActivity(new Intent(this, RewardRecordActivity.class)));
        withdrawRecordButton.setOnClickListener(v ->
                startActivity(new Intent(this, WithdrawRecordActivity.class)));

        // 消息
        messageCenterButton.setOnClickListener(v ->
                startActivity(new Intent(this, MessageCenterActivity.class)));

        // 支付宝
        bindAlipayButton.setOnClickListener(v -> showBindAlipayDialog());
        // KYC
        kycAuthButton.setOnClickListener(v ->
                startActivity(new Intent(this, KycActivity.class)));
        // 等级入口
        levelButton.setOnClickListener(v ->
                startActivity(new Intent(this, LevelActivity.class)));
        // 新手任务入口（未验证跳转邀请页，否则进入任务列表）
        if (newbieButton != null) {
            // An unverified device is sent to InviteActivity instead of the task list.
            newbieButton.setOnClickListener(v -> {
                if (!deviceSession.isVerified()) {
                    startActivity(new Intent(this, InviteActivity.class));
                    return;
                }
                startActivity(new Intent(this, NewbieTaskActivity.class));
            });
        }
        // 签到网格：点击进入签到页
        if (rewardGrid != null) {
            // 跟踪：注册点击监听
            AdTrace.writeTrace(this, "checkin", "grid_earn_card_click");
            // Only taps on the grid's own background reach this listener. Each cell added by
            // renderCheckinGrid has its own click listener, so a tap on a cell checks in instead
            // of opening CheckInActivity.
            rewardGrid.setOnClickListener(v -> {
                // 跟踪：点击触发
                AdTrace.writeTrace(this, "checkin", "grid_earn_card_listener_fire");
                startActivity(new Intent(this, CheckInActivity.class));
            });
        }

        // === 通用 ===
        clearCacheButton.setOnClickListener(this::onClearCacheClick);
        checkUpdateButton.setOnClickListener(this::onCheckUpdateClick);
        contactUsButton.setOnClickListener(this::onContactUsClick);
        privacyButton.setOnClickListener(this::onPrivacyClick);
        userAgreementButton.setOnClickListener(this::onUserAgreementClick);
        aboutButton.setOnClickListener(this::onAboutClick);
        logoutButton.setOnClickListener(this::onLogoutClick);
        deleteAccountButton.setOnClickListener(this::onDeleteAccountClick);
    }

    public final void onEditProfileClick(View v) {
        showEditUsernameDialog();
    }

    public final void openWithdraw(View v) {
        startActivity(new Intent(this, WithdrawActivity.class));
    }

    public final void onCoinDetailClick(View v) {
        startActivity(new Intent(this, CoinManagerActivity.class));
    }

    /**
     * Wired only to alipayStatusText in refreshAlipayStatus. With no saved account it opens the
     * bind dialog; otherwise it asks for confirmation before unbinding.
     */
    public final void onAlipayClick(View v) {
        String saved = prefs.getString("alipay_account", "");
        if (TextUtils.isEmpty(saved)) {
            showBindAlipayDialog();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("解绑支付宝")
                    .setMessage("解绑后将无法提现，确认解绑当前支付宝账号？")
                    .setPositiveButton("确认解绑", (dialog, which) -> {
                        startUnbindAlipay();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    public final void onClearCacheClick(View v) {
        clearCache();
    }

    public final void onCheckUpdateClick(View v) {
        // Disabling the view blocks repeated taps while the check runs; it is re-enabled on the UI
        // thread whatever the result.
        v.setEnabled(false);
        new Thread(() -> {
            // The network check runs off the main thread, and the result's hasUpdate is read
            // directly on the UI thread.
            UpdateManager.UpdateInfo info = UpdateManager.checkUpdate(this);
            runOnUiThread(() -> {
                v.setEnabled(true);
                if (info.hasUpdate) {
                    UpdateManager.submitUpdate(this, info);
                } else {
                    Toast.makeText(this, "当前已是最新版本 v2.2.6", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    public final void onContactUsClick(View v) {
        openCustomerService();
    }

    public final void onPrivacyClick(View v) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    public final void onUserAgreementClick(View v) {
        startActivity(new Intent(this, UserAgreementActivity.class));
    }

    public final void onAboutClick(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public final void onLogoutClick(View v) {
        showLogoutConfirmDialog();
    }

    public final void onDeleteAccountClick(View v) {
        showLogoutDialog();
    }

    /* ========== 签到（每日奖励） ========== */

    /** 从服务端拉取签到状态并刷新网格 */
    public final void loadCheckinStatus() {
        // The device id is read on the main thread and handed to the worker by value.
        final String deviceId = deviceSession.getDeviceId();
        new Thread(() -> fetchCheckinStatus(deviceId)).start();
    }

    /**
     * 拉取签到状态（子线程）
     */
    public final void fetchCheckinStatus(String deviceId) {
        try {
            // Missing fields fall back to streak 0 and not checked today. Rewards are copied into
            // a fixed array of seven, zero-padded and truncated, so [10,20,30] becomes
            // [10,20,30,0,0,0,0]. Any exception is only logged, and the grid keeps whatever it
            // showed before.
            JSONObject resp = ApiClient.getCheckinStatus(deviceId);
            int streak = resp.optInt("streak_days", 0);
            boolean today = resp.optBoolean("today_checked", false);
            JSONArray rewardsArr = resp.optJSONArray("rewards");
            int[] rewards = new int[7];
            if (rewardsArr != null) {
                for (int i = 0; i < rewardsArr.length() && i < 7; i++) {
                    rewards[i] = rewardsArr.optInt(i, 0);
                }
            }
            mainHandler.post(() -> renderCheckinGrid(streak, today, rewards));
        } catch (Exception e) {
            Log.w(TAG, "拉取签到状态失败", e);
        }
    }

    /** 动态构建 7 格签到网格 */
    public final void renderCheckinGrid(int streak, boolean today, int[] rewards) {
        if (rewardGrid == null) return; // 防御：布局中不存在该容器时跳过
        // The label shows the full streak, but at most seven cells are filled; a streak of 9
        // prints "9" and fills all seven.
        int filledCount = Math.min(streak, 7);
        streakText.setText("已签" + streak + "天");
        // Clearing first keeps repeated reloads, such as the one after each check-in, from
        // appending a second row of cells.
        rewardGrid.removeAllViews();

        // Zero width with weight 1 splits the row equally among the seven cells; one params object
        // is reused for all of them.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(78), 1f);
        cellParams.setMargins(dp(2), dp(2), dp(2), dp(2));

        for (int i = 0; i < 7; i++) {
            int dayNum = i + 1;
            boolean isFilled = dayNum <= filledCount;
            // The next unclaimed day is highlighted only while today is unchecked. With streak 3
            // and today false, day 4 is highlighted; with today true, no cell is. With a streak of
            // 7 or more, no day 8 exists, so nothing is highlighted.
            boolean isToday = (dayNum == filledCount + 1 && !today);

            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);

            if (isFilled) {
                cell.setBackgroundResource(DrawableRes.bg_slot_claimed);
            } else if (isToday) {
                cell.setBackgroundResource(DrawableRes.bg_slot_today);
            } else {
                cell.setBackgroundResource(DrawableRes.bg_slot_normal);
            }

            // Day 7 shows a tinted gift icon instead of a number, so rewards[6] is never
            // displayed.
            if (dayNum == 7) { // 第7天礼盒
                ImageView gift = new ImageView(this);
                gift.setImageResource(DrawableRes.ic_gift_box);
                gift.setColorFilter(Color.parseColor("#E6C36A"), PorterDuff.Mode.SRC_IN);
                LinearLayout.LayoutParams giftP = new LinearLayout.LayoutParams(dp(24), dp(24));
                cell.addView(gift, giftP);
            } else {
                TextView card = new TextView(this);
                card.setText(String.valueOf(rewards[i]));
                card.setTextSize(13);
                card.setTypeface(null, android.graphics.Typeface.BOLD);
                card.setTextColor(isFilled ? Color.parseColor("#BBBBBB") : Color.parseColor("#E6C36A"));
                cell.addView(card);
            }

            TextView daySub = new TextView(this);
            daySub.setTextSize(10);
            if (isFilled) {
                daySub.setText("已领");
                daySub.setTextColor(Color.parseColor("#BBBBBB"));
            } else {
                daySub.setText(dayNum + "天");
                daySub.setTextColor(Color.parseColor("#999999"));
            }
            cell.addView(daySub);

            // Every cell, claimed ones included, starts a check-in; the server response decides
            // the outcome.
            cell.setOnClickListener(v -> {
                doCheckin();
            });

            rewardGrid.addView(cell, cellParams);
        }
    }

    /** 执行签到 */
    public final void doCheckin() {
        String deviceId = deviceSession.getDeviceId();
        // 跟踪：进入签到
        AdTrace.writeTrace(this, "checkin", "doCheckin_enter device=" + deviceId);
        new Thread(() -> requestCheckin(deviceId)).start();
    }

    public final void requestCheckin(String deviceId) {
        // The request runs on the worker thread, with no try/catch in this method. Missing fields
        // default to failure, an empty message and zero coins.
        JSONObject resp = ApiClient.checkIn(deviceId);
        boolean success = resp.optBoolean("success", false);
        String msg = resp.optString("message", "");
        int coins = resp.optInt("reward_coins", 0);
        mainHandler.post(() -> onCheckinResult(success, coins, msg));
    }

    /**
     * On success the server's reward_coins are added to the local wallet, then a badge, a toast,
     * the new balance and an interstitial follow. Both branches reload the grid so that it matches
     * the server's state.
     */
    public final void onCheckinResult(boolean success, int coins, String msg) {
        if (success) {
            AdTrace.writeTrace(this, "checkin", "doCheckin_success coins=" + coins);
            coinWallet.addCoins(coins, "每日签到");
            CoinRewardUi.showCoinBadge(this, coins, "每日签到");
            Toast.makeText(this, "签到成功，+" + coins + " 金币", Toast.LENGTH_SHORT).show();
            balanceText.setText(String.valueOf(coinWallet.getBalance()));
            InterstitialLauncher.showInterstitial(this, "checkin_profile");
            loadCheckinStatus();
        } else {
            AdTrace.writeTrace(this, "checkin", "doCheckin_fail msg=" + msg);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            loadCheckinStatus();
        }
    }

    public final void refreshCacheSize() {
        // Runs on the calling thread. Bytes are shown in megabytes to two decimals, so 3,145,728
        // bytes gives "3.00MB". Locale.CHINA keeps "." as the decimal separator.
        long size = getDirSize(getCacheDir());
        cacheSizeText.setText(String.format(Locale.CHINA, "%.2fMB", size / 1024f / 1024f));
    }

    /**
     * Recursively sums the sizes of regular files. A null or non-directory argument gives 0, and a
     * directory whose listFiles returns null adds nothing.
     */
    public final long getDirSize(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    size += getDirSize(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    /** 清除缓存 */
    public final void clearCache() {
        // Deletes only the top-level entries of the cache directory. File.delete removes a
        // directory only when it is empty, so non-empty subdirectories stay and are not counted in
        // deleted.
        try {
            File cacheDir = getCacheDir();
            File[] files = cacheDir.listFiles();
            int deleted = 0;
            if (files != null) {
                for (File f : files) {
                    if (f.delete()) {
                        deleted++;
                    }
                }
            }
            refreshCacheSize();
            Toast.makeText(this, "已清除缓存（" + deleted + " 个文件）", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "清除缓存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /* ========== 支付宝绑定 ========== */

    public final void refreshAlipayStatus() {
        // Shows the locally saved account (masked) straight away, then asks the server. The
        // status-text listener is re-attached on each call.
        String account = prefs.getString("alipay_account", "");
        if (TextUtils.isEmpty(account)) {
            alipayStatusText.setText("未绑定");
        } else {
            alipayStatusText.setText(maskAccount(account));
        }
        alipayStatusText.setOnClickListener(v -> onAlipayClick(v));

        // 尝试从服务端查询最新绑定状态
        String deviceId = deviceSession.getDeviceId();
        new Thread(() -> fetchAlipayStatus(deviceId)).start();
    }

    /**
     * 从服务端查询支付宝绑定状态（子线程）
     */
    public final void fetchAlipayStatus(String deviceId) {
        try {
            // The account counts as bound if the server says so or returns a non-empty account; a
            // missing "data" object counts as unbound. On an exception only a log line is written,
            // and the local display stays.
            JSONObject resp = ApiClient.getAlipayStatus(deviceId);
            JSONObject data = resp.optJSONObject("data");
            String serverAccount = data != null ? data.optString("alipay_account", "") : "";
            final boolean bound = data != null && (data.optBoolean("bound", false) || !TextUtils.isEmpty(serverAccount));
            final String account = serverAccount;
            mainHandler.post(() -> onAlipayStatusResult(bound, account));
        } catch (Exception e) {
            Log.w(TAG, "查询支付宝绑定状态失败，回退本地缓存", e);
        }
    }

    /**
     * The server answer changes only the label, never prefs. If the account is bound but the
     * server gives no account, the local label is left as it is. Values that already contain
     * "****" are shown unchanged.
     */
    public final void onAlipayStatusResult(boolean bound, String account) {
        if (!bound) {
            alipayStatusText.setText("未绑定");
        } else if (!TextUtils.isEmpty(account)) {
            String display = account.contains("****") ? account : maskAccount(account);
            alipayStatusText.setText(display);
        }
    }

    /** 脱敏支付宝账号：保留前 3 位和后 2 位 */
    public final String maskAccount(String account) {
        // Accounts of three characters or fewer are returned as they are. "13812345678" becomes
        // "138****78".
        if (account.length() <= 3) return account;
        return account.substring(0, 3) + "****" + account.substring(account.length() - 2);
    }

    /** 绑定支付宝 */
    public final void showBindAlipayDialog() {
        final EditText input = new EditText(this);
        input.setHint("请输入支付宝账号（手机号或邮箱）");
        // Pre-filled with the saved account, so the dialog also serves to edit it.
        input.setText(prefs.getString("alipay_account", ""));

        new AlertDialog.Builder(this)
                .setTitle("绑定支付宝")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> onAlipayAccountEntered(input, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 输入支付宝账号后的回调：非空则发起绑定 */
    public final void onAlipayAccountEntered(EditText input, DialogInterface dialog, int which) {
        // The input is trimmed, and a blank entry only shows a toast without sending a request.
        String account = input.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "支付宝账号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        bindAlipay(account);
    }

    /** 在子线程发起解绑 */
    public final void startUnbindAlipay() {
        String deviceId = deviceSession.getDeviceId();
        // The unbind request needs network access, so it runs off the main thread.
        new Thread(() -> unbindAlipay(deviceId)).start();
    }

    /** 解绑失败回调 */
    public final void onUnbindFailed() {
        Toast.makeText(this, "解绑失败，请检查网络", Toast.LENGTH_SHORT).show();
    }

    /** 解绑结果回调：提示并刷新状态 */
    public final void onUnbindSuccess(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        refreshAlipayStatus();
    }

    /** 解绑支付宝（子线程） */
    public final void unbindAlipay(String deviceId) {
        try {
            // The local account is removed only when the server reports success. A server-reported
            // failure still goes through onUnbindSuccess, which shows the server's message or a
            // default and re-queries; onUnbindFailed handles thrown exceptions only.
            JSONObject resp = ApiClient.unbindAlipay(deviceId);
            boolean success = resp.optBoolean("success", false);
            String msg = resp.optString("message", success ? "已解绑" : "解绑失败");
            if (success) {
                prefs.edit().remove("alipay_account").apply();
            }
            mainHandler.post(() -> onUnbindSuccess(msg));
        } catch (Exception e) {
            Log.w(TAG, "解绑支付宝失败", e);
            mainHandler.post(() -> onUnbindFailed());
        }
    }

    public final void bindAlipay(String account) {
        String deviceId = deviceSession.getDeviceId();
        new Thread(() -> bindAlipayRequest(deviceId, account)).start();
    }

    /** 绑定支付宝发起的网络请求（子线程） */
    public final void bindAlipayRequest(String deviceId, String account) {
        try {
            // The account is saved to prefs only on success. As with unbinding, onBindSuccess
            // receives both outcomes that the server reports, and onBindFailed receives only
            // exceptions.
            JSONObject resp = ApiClient.bindAlipay(deviceId, account, "");
            boolean success = resp.optBoolean("success", false);
            String msg = resp.optString("message", success ? "绑定成功" : "绑定失败");
            if (success) {
                prefs.edit().putString("alipay_account", account).apply();
            }
            mainHandler.post(() -> onBindSuccess(msg));
        } catch (Exception e) {
            Log.w(TAG, "绑定支付宝失败", e);
            mainHandler.post(() -> onBindFailed());
        }
    }

    /** 绑定失败回调 */
    public final void onBindFailed() {
        Toast.makeText(this, "绑定失败，请检查网络", Toast.LENGTH_SHORT).show();
    }

    /** 绑定结果回调：提示并刷新状态 */
    public final void onBindSuccess(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        refreshAlipayStatus();
    }

    public final void refreshKycStatus() {
        // Shows the KYC manager's cached label at once, then syncs on a named worker thread.
        setKycStatus(kycManager.getStatusLabel());
        String deviceId = deviceSession.getDeviceId();
        new Thread(() -> fetchKycStatus(deviceId), "profile-kyc-sync").start();
    }

    public final void fetchKycStatus(String deviceId) {
        JSONObject resp = ApiClient.fetchKycStatus(deviceId);
        // syncFromResponse both updates the manager and reports whether the server data was
        // accepted; false makes the label carry a local-cache suffix.
        boolean serverOk = kycManager.syncFromResponse(resp);
        mainHandler.post(() -> onKycStatusResult(serverOk));
    }

    public final void onKycStatusResult(boolean serverOk) {
        if (serverOk) {
            setKycStatus(kycManager.getStatusLabel());
        } else {
            setKycStatus(kycManager.getStatusLabel() + "（本地缓存）");
        }
    }

    public final void setKycStatus(String label) {
        if (kycStatusText == null) return;
        kycStatusText.setText(label);
        // The color depends only on isApproved, not on the label text.
        if (kycManager.isApproved()) {
            kycStatusText.setTextColor(0xFF07C160);
        } else {
            kycStatusText.setTextColor(0xFF999999);
        }
    }

    public final void refreshLevel() {
        // Reads only the local LevelInfo; no network call is made.
        if (levelStatusText == null) return;
        LevelInfo li = LevelInfo.getInstance(this);
        levelStatusText.setText("Lv." + li.getLevel() + " " + li.getLevelName());
    }

    public final void refreshMessageUnread() {
        // Both the badge and its entry row must exist. A count of zero hides the badge instead of
        // showing 0.
        if (messageUnreadText == null || messageCenterButton == null) return;
        int unread = MessageCenterStore.getInstance(this).getUnreadCount();
        if (unread > 0) {
            messageUnreadText.setText(String.valueOf(unread));
            messageUnreadText.setVisibility(View.VISIBLE);
        } else {
            messageUnreadText.setVisibility(View.GONE);
        }
    }

    /** 刷新任务状态文字（可领数量 / 全部已领 / 已领进度） */
    public final void refreshTaskStatus() {
        if (taskStatusText == null) return;
        String deviceId = deviceSession.getDeviceId();
        // With no status label or no device id, no request is made and the label keeps its layout
        // text.
        if (deviceId == null || deviceId.isEmpty()) return;
        new Thread(() -> fetchTasks(deviceId)).start();
    }

    public final void fetchTasks(String deviceId) {
        // The task request runs off the main thread, and the raw response, null included, is
        // passed to onTasksLoaded.
        JSONObject resp = ApiClient.getTasks(deviceId);
        mainHandler.post(() -> onTasksLoaded(resp));
    }

    public final void onTasksLoaded(JSONObject resp) {
        // A null response or a missing "data" array leaves the label unchanged.
        JSONArray data = resp == null ? null : resp.optJSONArray("data");
        if (data == null) return;
        int claimable = 0;
        int total = data.length();
        int claimed = 0;
        for (int i = 0; i < total; i++) {
            JSONObject t = data.optJSONObject(i);
            if (t == null) continue;
            boolean done = t.optBoolean("claimed", false);
            boolean canClaim = t.optBoolean("can_claim", false);
            // can_claim wins over claimed, so a task flagged both counts only as claimable.
            if (canClaim) {
                claimable++;
            } else if (done) {
                claimed++;
            }
        }
        // With 5 tasks, 2 claimable and 3 claimed, the label reads "可领 2 个". With none claimable
        // and 5 of 5 claimed, it reads "全部已领". With 2 of 5 claimed, it reads "已领 2/5". A
        // non-object entry counts in total but never as claimed, and an empty array gives "已领
        // 0/0".
        if (claimable > 0) {
            taskStatusText.setText("可领 " + claimable + " 个");
            taskStatusText.setTextColor(Color.parseColor("#E6C36A"));
        } else if (claimed >= total && total > 0) {
            taskStatusText.setText("全部已领");
            taskStatusText.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            taskStatusText.setText("已领 " + claimed + "/" + total);
            taskStatusText.setTextColor(Color.parseColor("#999999"));
        }
    }

    /** 清除本地数据 */
    public final void clearLocalData() {
        // Wipes the app's named preference files, including "user_profile", which prefs points to,
        // so the username and payout account go too. The wallet is not cleared here; only the
        // deletion path also calls coinWallet.clear.
        getSharedPreferences("device_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("coin_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("server_config", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ad_limits", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("checkin_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("user_profile", MODE_PRIVATE).edit().clear().apply();
        // 清除 pangle_prefs
        getSharedPreferences("pangle_prefs", MODE_PRIVATE).edit().clear().apply();
        // 清除 AppPrefs 提供的存储
        try {
            // Any Throwable from the AppPrefs storage is swallowed, so sign-out still proceeds.
            AppPrefs.getPrefs(this).edit().clear().apply();
        } catch (Throwable t) { /* ignore */ }
    }

    /* ========== 客服中心 ========== */

    /** 拉取客服信息并展示（子线程 + 主线程回调） */
    public final void openCustomerService() {
        // The toast gives feedback at once, while the config fetch runs on a worker thread.
        Toast.makeText(this, "正在加载客服信息…", Toast.LENGTH_SHORT).show();
        new Thread(this::fetchServiceInfo).start();
    }

    /** 拉取客服配置（子线程） */
    public final void fetchServiceInfo() {
        JSONObject info;
        try {
            // Any Throwable leaves info null, which makes the dialog fall back to the bundled
            // asset or text.
            info = ApiClient.getServiceInfo();
        } catch (Throwable e) {
            Log.w(TAG, "客服二维码配置拉取异常，降级 assets 兜底", e);
            info = null;
        }
        final JSONObject finalInfo = info;
        runOnUiThread(() -> showServiceDialog(finalInfo));
    }

    /**
     * 展示客服弹窗：WebView 渲染二维码（远端地址或 assets 本地图）或提示文字，
     * 有客服链接时显示链接并提供"复制客服链接"按钮。
     */
    public final void showServiceDialog(JSONObject info) {
        // 字段为空时降级到 assets 本地图（并写诊断日志）
        String url = info == null ? "" : info.optString("service_qr_url", "").trim();
        String link = info == null ? "" : info.optString("service_qr_link", "").trim();
        String source = info == null ? "" : info.optString("source", "").trim();
        String fallbackAsset = info == null ? "" : info.optString("fallback_asset", "").trim();
        String fallbackText = info == null ? "" : info.optString("fallback_text", "").trim();
        String assetPath = fallbackAsset.isEmpty() ? "kefu_qr.png" : fallbackAsset;

        // 相对路径补成绝对 URL（WebView baseUrl=null 不能相对寻址）
        String absUrl = "";
        if (!url.isEmpty()) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // A relative path is joined to the API base with exactly one slash:
                // "static/qr.png" and "/static/qr.png" both become base + "/static/qr.png".
                absUrl = ApiClient.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
            } else {
                absUrl = url;
            }
        }

        // 远端地址为空时读取 assets 本地图，转成 base64 data URI 内联 HTML
        String dataUriFallback = "";
        if (absUrl.isEmpty()) {
            // The asset is read only when no remote URL exists, so a remote image always wins.
            dataUriFallback = loadAssetAsDataUri(assetPath);
        }
        // If both sources are empty, the dialog shows a text tip instead of an image.
        String finalSrc = !absUrl.isEmpty() ? absUrl : dataUriFallback;

        AppLogger.debug(TAG, "客服二维码渲染：source=" + source
                + ", 远端=" + !absUrl.isEmpty()
                + ", assets兜底=" + !dataUriFallback.isEmpty()
                + ", 链接=" + !link.isEmpty());

        StringBuilder html = new StringBuilder();
        html.append("<html><body style='text-align:center;padding:24px;'>");
        if (!finalSrc.isEmpty()) {
            html.append("<p style='font-size:15px;color:#333;'>扫码添加客服（企业微信）</p>");
            // htmlEncode escapes quotes and angle brackets, so server-supplied values stay inside
            // the attribute or text and cannot change the markup.
            html.append("<img src='").append(TextUtils.htmlEncode(finalSrc)).append("' style='width:220px;height:220px;'/>");
        } else {
            String tip = fallbackText.isEmpty() ? "客服二维码素材制作中（请先通过应用内「意见反馈」留言，我们将在工作时间回复）" : fallbackText;
            html.append("<p style='font-size:15px;color:#333;'>").append(TextUtils.htmlEncode(tip)).append("</p>");
        }
        if (!link.isEmpty()) {
            html.append("<p style='font-size:12px;color:#666;word-break:break-all;'>客服链接：").append(TextUtils.htmlEncode(link)).append("</p>");
        }
        html.append("<p style='font-size:12px;color:#999;'>客服工作时间：工作日 9:00-18:00</p>");
        html.append("</body></html>");

        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient());
        // The page is static HTML, so scripts are switched off.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("联系我们")
                .setView(wv)
                .setPositiveButton("关闭", null);
        if (!link.isEmpty()) {
            // The copy button is added only when the server supplied a link.
            b.setNeutralButton("复制客服链接", (d, w) -> copyServiceLink(link, d, w));
        }
        b.show();
    }

    /**
     * 把 assets 下的图片转成 base64 data URI,用于服务器拉不到图时的本地兜底。
     * 返回 data:image/png;base64,... 可直接塞进 HTML <img src="..."> 内联渲染。
     * 读取失败或内容为空返回空串,外层自动降级到纯文字提示。
     */
    public final String loadAssetAsDataUri(String assetPath) {
        // Reads the asset in 8 KB chunks until read returns -1. The result is always labelled
        // image/png whatever the bytes are, and NO_WRAP keeps the base64 on one line so the data
        // URI has no breaks.
        try (InputStream in = getAssets().open(assetPath)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            byte[] bytes = bos.toByteArray();
            if (bytes.length == 0) return "";
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return "data:image/png;base64," + b64;
        } catch (Exception e) {
            AppLogger.debug(TAG, "客服二维码素材未就绪: " + assetPath);
            return "";
        }
    }

    /** 复制客服链接 */
    public final void copyServiceLink(String link, DialogInterface dialog, int which) {
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("客服链接", link));
            Toast.makeText(this, "客服链接已复制", Toast.LENGTH_SHORT).show();
        }
    }

    /** 修改用户名 */
    public final void showEditUsernameDialog() {
        // Edits the local username only; no server call is made.
        EditText input = new EditText(this);
        input.setHint("请输入用户名（3-20 个字符）");
        input.setText(prefs.getString("username", ""));

        new AlertDialog.Builder(this)
                .setTitle("修改用户名")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> onUsernameEntered(input, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 输入新用户名后的回调：非空则保存并提示 */
    public final void onUsernameEntered(EditText input, DialogInterface dialog, int which) {
        String newName = input.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The label is set directly instead of through refreshContent, which would also restart
        // the network fetches.
        prefs.edit().putString("username", newName).apply();
        usernameText.setText(newName);
        Toast.makeText(this, "用户名已更新", Toast.LENGTH_SHORT).show();
    }

    /** 注销确认的回调 */
    public final void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        // The dialog callback arguments are unused; deletion needs only the device id.
        deleteAccount();
    }

    /** 注销前确认对话框 */
    public final void showLogoutDialog() {
        // Shows the account-deletion confirmation, and is reached from deleteAccountButton.
        new AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后账号将无法登录，金币余额、签到/奖励/提现记录等数据均会被清空且不可恢复。\n\n确认继续注销吗？")
                .setPositiveButton("确认注销", (dialog, which) -> onDeleteAccountConfirmed(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 注销账号：请求服务端注销，成功后清空本地数据并返回登录页 */
    public final void deleteAccount() {
        String deviceId = deviceSession.getDeviceId();
        // The deletion request needs network access, so it runs on a worker thread.
        new Thread(() -> requestLogout(deviceId)).start();
    }

    /** 发起账号注销请求（子线程） */
    public final void requestLogout(String deviceId) {
        // ApiClient.logout, called with the device id, is the deletion request here. The response
        // is read with defaults of failure and an empty message.
        JSONObject resp = ApiClient.logout(deviceId);
        boolean success = resp.optBoolean("success", false);
        String msg = resp.optString("message", "");
        mainHandler.post(() -> onLogoutResult(success, msg));
    }

    /** 注销结果回调 */
    public final void onLogoutResult(boolean success, String msg) {
        // Only on success are the wallet and local prefs cleared. CLEAR_TASK with NEW_TASK starts
        // login in an empty task so that Back cannot return here. On failure the screen stays and
        // shows the server message or a default.
        if (success) {
            coinWallet.clear();
            clearLocalData();
            Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, TextUtils.isEmpty(msg) ? "注销失败，请稍后重试" : msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** 退出登录 */
    public final void showLogoutConfirmDialog() {
        // Sign-out confirmation, reached from logoutButton.
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setPositiveButton("退出", (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 退出确认的回调 */
    public final void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Sign-out is local only: no server call and no separate wallet clear, just the prefs wipe
        // and a restart at login in a cleared task.
        clearLocalData();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
