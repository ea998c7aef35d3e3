/*
 * Keeps the coin balance, withdrawable coins, exchange and withdrawal settings, and counters in
 * coin_prefs; the check-in streak and its last date live in checkin_prefs. Credits, check-ins and
 * withdrawals update the preferences first, then write a row through a lazily created
 * RecordDatabase. Server values replace the local ones through the two-argument syncBalance, which
 * both setBalance and the background fetch end in. One shared instance, built on the application
 * context, serialises its preference updates through synchronized methods.
 */
package wallet;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralretec.db.TeamMember;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.ApiClient;
import logging.AppLogger;
import p9.RecordDatabase;
import p9.WithdrawRecord;

/**
 * 金币钱包：余额与可提现金币（"coin_prefs"），签到连签（"checkin_prefs"），
 * 流水与提现记录写入 {@link RecordDatabase}。服务端下发的余额为准（syncBalance / setBalance）。
 */
public class CoinWallet {
    private static final String TAG = "CoinWallet";
    private static final String PREFS_NAME = "coin_prefs";
    private static final String CHECKIN_PREFS = "checkin_prefs";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_WITHDRAWABLE = "withdrawable";
    private static final String KEY_RATE = "coins_per_yuan";
    private static final String KEY_TIERS = "withdraw_tiers";
    private static final String KEY_DAILY_LIMIT = "daily_withdraw_limit";
    private static final String KEY_REWARD_VIDEO_COUNT = "reward_video_count";
    private static final String KEY_FEED_COUNT = "feed_count";
    private static final String KEY_LAST_ACTIVE = "last_active_at";
    private static final String KEY_STREAK = "streak_days";
    private static final String KEY_LAST_CHECKIN = "last_checkin_date";

    /** 默认兑换比例：1000 金币 = 1 元。 */
    public static final int DEFAULT_COINS_PER_YUAN = 1000;
    public static final int DEFAULT_DAILY_WITHDRAW_LIMIT = 1;
    /** 每次激励视频的基础奖励与展示上限（实际按广告收益由服务端下发）。 */
    public static final int REWARD_BASE = 10;
    public static final int REWARD_PLUS = 50;

    /**
     * getInstance builds this on the first call and returns the same object afterwards while it
     * stays non-null.
     */
    public static CoinWallet instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final SharedPreferences checkInPrefs;
    /**
     * Null until setRecordDatabase injects a database or records() creates one on first use.
     */
    private RecordDatabase recordDatabase;

    private CoinWallet(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        checkInPrefs = appContext.getSharedPreferences(CHECKIN_PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CoinWallet getInstance(Context context) {
        if (instance == null) {
            instance = new CoinWallet(context);
        }
        return instance;
    }

    public synchronized void setRecordDatabase(RecordDatabase db) {
        recordDatabase = db;
    }

    /**
     * All record access goes through here, so a database is opened only when a row is first read
     * or written.
     */
    private synchronized RecordDatabase records() {
        if (recordDatabase == null) {
            recordDatabase = new RecordDatabase(appContext);
        }
        return recordDatabase;
    }

    // ==================== 余额 ====================

    public synchronized int getBalance() {
        return prefs.getInt(KEY_BALANCE, 0);
    }

    public synchronized int getWithdrawableCoins() {
        return prefs.getInt(KEY_WITHDRAWABLE, 0);
    }

    /** 可提现金币折合现金，如 "2.50"。 */
    public String getCashValue() {
        // Example: 2500 withdrawable coins at the default rate 1000 give "2.50". Locale.US keeps
        // the dot as the decimal separator.
        return String.format(Locale.US, "%.2f", (double) getWithdrawableCoins() / getExchangeRate());
    }

    /** 入账：余额与可提现同加，并写一条奖励流水。 */
    public synchronized void addCoins(int amount, String source) {
        // Non-positive amounts are dropped before any write, so they produce no counter change and
        // no reward row.
        if (amount <= 0) return;
        // Both balances rise by the same amount in one editor. The reads inside still see the
        // values from before this credit.
        prefs.edit()
                .putInt(KEY_BALANCE, getBalance() + amount)
                .putInt(KEY_WITHDRAWABLE, getWithdrawableCoins() + amount)
                .apply();
        // The source text doubles as a category. A source containing 激励视频 or 信息流 bumps the
        // matching counter; one containing both bumps both.
        if (source != null && source.contains("激励视频")) increment(KEY_REWARD_VIDEO_COUNT);
        if (source != null && source.contains("信息流")) increment(KEY_FEED_COUNT);
        records().insertReward(source, amount, now());
        AppLogger.d(TAG, "入账 +" + amount + " 来源=" + source + " 余额=" + getBalance());
    }

    /** 签到入账：同时维护连签天数与签到日期。 */
    public synchronized void addCoins(int amount) {
        // Streak rules work on date strings. A repeat on the same day keeps the stored streak, and
        // a check-in the day after the last one adds one. Any other gap, or no earlier check-in,
        // restarts at 1. Example: streak 5 last set two days ago resets to 1.
        String today = day(0);
        String last = checkInPrefs.getString(KEY_LAST_CHECKIN, "");
        int streak = 1;
        if (today.equals(last)) {
            // A same-day repeat still reaches the credit below; only the streak is left unchanged.
            streak = checkInPrefs.getInt(KEY_STREAK, 1);
        } else if (day(-1).equals(last)) {
            streak = checkInPrefs.getInt(KEY_STREAK, 0) + 1;
        }
        // The date becomes today even on a repeat. The reward row (source 每日签到) is then written
        // before the check-in row that carries the streak.
        checkInPrefs.edit().putInt(KEY_STREAK, streak).putString(KEY_LAST_CHECKIN, today).apply();
        addCoins(amount, "每日签到");
        records().insertCheckIn(today, amount, streak);
    }

    /** 连签天数：昨天或今天签过才算连续，断签归零。 */
    public synchronized int getCheckInStreak() {
        // A stored streak only counts if the last check-in was today or yesterday; older dates
        // read as 0. The stored count itself is left as is until the next check-in resets it.
        String last = checkInPrefs.getString(KEY_LAST_CHECKIN, "");
        if (last.equals(day(0)) || last.equals(day(-1))) {
            return checkInPrefs.getInt(KEY_STREAK, 0);
        }
        return 0;
    }

    public synchronized boolean hasCheckedInToday() {
        return day(0).equals(checkInPrefs.getString(KEY_LAST_CHECKIN, ""));
    }

    /** 以服务端余额与可提现金币为准。 */
    public synchronized void syncBalance(int balance, int withdrawable) {
        prefs.edit()
                .putInt(KEY_BALANCE, Math.max(0, balance))
                .putInt(KEY_WITHDRAWABLE, Math.max(0, withdrawable))
                .apply();
    }

    /** 后台向服务端拉取余额并以之为准（如切到赚钱页时）。 */
    public void syncBalance(String deviceId, String scene) {
        new Thread(() -> {
            // Runs on a new thread named wallet-sync. The data object is used only if it carries a
            // non-negative total_coins; otherwise nothing is changed.
            JSONObject data = ApiClient.fetchBalance(deviceId).optJSONObject("data");
            int total = data == null ? -1 : data.optInt("total_coins", -1);
            if (total >= 0) {
                // withdrawable_amount falls back to the total when absent and is rounded to the
                // nearest coin, so 1234.6 becomes 1235.
                syncBalance(total, (int) Math.round(data.optDouble("withdrawable_amount", total)));
                AppLogger.d(TAG, "余额已同步 scene=" + scene + " 余额=" + total);
            }
        }, "wallet-sync").start();
    }

    /** 仅以服务端余额为准；可提现不超过余额。 */
    public synchronized void setBalance(int balance) {
        // Withdrawable coins are clamped into 0..balance. Example: 800 withdrawable and a new
        // balance of 500 leave both at 500; a negative balance gives 0 for both.
        syncBalance(balance, Math.min(getWithdrawableCoins(), Math.max(0, balance)));
    }

    // ==================== 兑换与提现配置 ====================

    public synchronized int getExchangeRate() {
        // Stored rates below 1 read as 1, so callers can divide by the result.
        return Math.max(1, prefs.getInt(KEY_RATE, DEFAULT_COINS_PER_YUAN));
    }

    /** 下发的提现档位（元）；未下发时为空数组。 */
    public synchronized double[] getWithdrawTiers() {
        try {
            // Tiers are stored as JSON array text and a missing key parses as []. Any parse or
            // element error returns an empty array, never a partial one.
            JSONArray arr = new JSONArray(prefs.getString(KEY_TIERS, "[]"));
            double[] tiers = new double[arr.length()];
            for (int i = 0; i < tiers.length; i++) tiers[i] = arr.getDouble(i);
            return tiers;
        } catch (Exception e) {
            return new double[0];
        }
    }

    public synchronized int getDailyWithdrawLimit() {
        return prefs.getInt(KEY_DAILY_LIMIT, DEFAULT_DAILY_WITHDRAW_LIMIT);
    }

    /** 解析并保存服务端提现配置：coins_per_yuan、tiers（元）、daily_limit；缺失的字段保持原值。 */
    public synchronized void applyWithdrawConfig(JSONObject data) {
        if (data == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        // Missing keys, zero or negative values, and an empty tiers array all leave the stored
        // setting as it was.
        int rate = data.optInt(KEY_RATE, 0);
        if (rate > 0) editor.putInt(KEY_RATE, rate);
        JSONArray tiers = data.optJSONArray("tiers");
        if (tiers != null && tiers.length() > 0) editor.putString(KEY_TIERS, tiers.toString());
        int limit = data.optInt("daily_limit", 0);
        if (limit > 0) editor.putInt(KEY_DAILY_LIMIT, limit);
        editor.apply();
    }

    // ==================== 提现与记录 ====================

    /** 提现申请已受理：扣除金币并记一条待审核记录。 */
    public synchronized void recordWithdraw(String alipayAccount, int costCoins, String payeeName) {
        // Both balances drop by costCoins, floored at 0, before a pending row with channel alipay
        // is inserted.
        prefs.edit()
                .putInt(KEY_BALANCE, Math.max(0, getBalance() - costCoins))
                .putInt(KEY_WITHDRAWABLE, Math.max(0, getWithdrawableCoins() - costCoins))
                .apply();
        records().insertWithdraw(alipayAccount, costCoins, "pending", payeeName, "alipay");
    }

    public List<WithdrawRecord> getWithdrawRecords() {
        return records().getWithdrawRecords();
    }

    public void updateWithdrawStatus(long id, String status) {
        records().updateWithdrawStatus(id, status);
    }

    public List<String[]> getSettlementRecords() {
        return records().getAgentSettlements();
    }

    public List<TeamMember> getTeamMembers() {
        return records().getTeamMembers();
    }

    // ==================== 激励奖励与统计 ====================

    public int getRewardCoins() {
        // Fixed base reward; getRewardCoins and getBase return the same constant.
        return REWARD_BASE;
    }

    public int getBase() {
        return REWARD_BASE;
    }

    public int getPlus() {
        return REWARD_PLUS;
    }

    public synchronized int getRewardVideoCount() {
        return prefs.getInt(KEY_REWARD_VIDEO_COUNT, 0);
    }

    public synchronized int getFeedCount() {
        return prefs.getInt(KEY_FEED_COUNT, 0);
    }

    public synchronized void markActive(String deviceId, String reason) {
        // Only the timestamp is stored; deviceId and reason appear only in the log line.
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
        AppLogger.d(TAG, "活跃 device=" + deviceId + " reason=" + reason);
    }

    /** 注销账号：清零钱包与签到，清空本地记录。 */
    public synchronized void clear() {
        // Each preference file is cleared through its own editor, then the record tables are
        // cleared. The exchange rate, tiers and daily limit in coin_prefs are wiped too, so their
        // getters fall back to the defaults.
        prefs.edit().clear().apply();
        checkInPrefs.edit().clear().apply();
        records().clearAll();
    }

    private void increment(String key) {
        // Not synchronized itself; its only caller is addCoins, which already holds the instance
        // lock.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static String now() {
        // Local-time timestamp in yyyy-MM-dd HH:mm:ss form, using a new formatter on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Offset in days from today in local time; Calendar arithmetic makes day(-1) cross month and
     * year boundaries correctly. The streak checks rely on this exact yyyy-MM-dd form matching the
     * stored date string.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }
}
