/*
 * Holds per-device identity and invite state in a private preferences file and sends the heartbeat
 * report. A random UUID device ID is created when the object is built and again if it is ever read
 * back blank. sendHeartbeat gathers the wallet balance and ad counts and reports them through
 * ApiClient. Only on success does it refresh the ad cache, mark the wallet active and flush queued
 * failed reports.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralretec.ad.FailedReportQueue;

import java.util.UUID;

import app.ads.AdCache;
import app.ads.AdEventReporter;
import app.ads.AdTypeCountStore;

import wallet.CoinWallet;

import org.json.JSONObject;

import logging.AppLogger;

public class DeviceManager {
    private static final String TAG = "DeviceManager";
    private static final String PREFS_NAME = "device_prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_AGENT_ID = "agent_id";
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String KEY_IS_VERIFIED = "is_verified";
    public static DeviceManager instance;
    public final SharedPreferences prefs;
    public final Context appContext;

    public DeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ensureDeviceId();
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still build one object; it keeps only
     * the application context.
     */
    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    public final void ensureDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, "");
        // An ID that is empty or only whitespace counts as missing and is replaced.
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            AppLogger.log(TAG, "生成新设备ID(空值兜底): " + id);
        }
    }

    public String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, "");
        // Covers an ID removed after construction: a new one is generated, then read back from
        // preferences.
        if (id == null || id.trim().isEmpty()) {
            ensureDeviceId();
            id = prefs.getString(KEY_DEVICE_ID, "");
        }
        return id;
    }

    public String getAgentId() {
        return prefs.getString(KEY_AGENT_ID, "");
    }

    public void setAgentId(String agentId) {
        prefs.edit().putString(KEY_AGENT_ID, agentId).apply();
        AppLogger.log(TAG, "设置代理商ID: " + agentId);
    }

    public boolean isVerified() {
        return prefs.getBoolean(KEY_IS_VERIFIED, false);
    }

    public void saveInviteCode(String code) {
        // The code and the verified flag share one apply, so isVerified becomes true together with
        // the stored code.
        prefs.edit()
                .putString(KEY_INVITE_CODE, code)
                .putBoolean(KEY_IS_VERIFIED, true)
                .apply();
        AppLogger.log(TAG, "邀请码验证成功: " + code);
    }

    public void sendHeartbeat() {
        try {
            CoinWallet wallet = CoinWallet.getInstance(appContext);
            int coinBalance = wallet.getBalance();
            int rewardVideoCount = wallet.getRewardVideoCount();
            int feedCount = wallet.getFeedCount();
            // Counts are clamped to zero or more before alignFloor. This runs before snapshot, so
            // the snapshot includes any change it makes; a failure here is ignored and the report
            // still goes out.
            try {
                AdTypeCountStore.alignFloor(appContext, "reward_video", Math.max(0, rewardVideoCount));
                AdTypeCountStore.alignFloor(appContext, "feed", Math.max(0, feedCount));
            } catch (Throwable ignored) {}
            JSONObject adTypeCounts = AdTypeCountStore.snapshot(appContext);
            JSONObject adEventCounts = AdEventReporter.collect(appContext);
            String deviceId = getDeviceId();
            String agentId = getAgentId();
            // A false result only logs a warning, and none of the follow-up steps run.
            boolean success = ApiClient.reportHeartbeat(deviceId, agentId, coinBalance, adTypeCounts, adEventCounts);
            if (success) {
                AppLogger.log(TAG, "心跳上报成功 - 金币:" + coinBalance + " 激励视频:" + rewardVideoCount + " 信息流:" + feedCount + " ad_type_counts:" + adTypeCounts);
                // The cache refresh and the queue flush are each guarded, so their failures stop
                // nothing else; markActive is not guarded, and an Exception from it skips the
                // flush and is logged by the outer catch.
                try {
                    AdCache.refresh(appContext, null);
                } catch (Throwable ignored) {}
                wallet.markActive(deviceId, "heartbeat");
                try {
                    FailedReportQueue.flush(appContext, null);
                } catch (Throwable ex) {
                    Log.w(TAG, "待补报观看补报异常: " + ex.getMessage());
                }
            } else {
                Log.w(TAG, "心跳上报失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "心跳上报异常", e);
        }
    }
}
