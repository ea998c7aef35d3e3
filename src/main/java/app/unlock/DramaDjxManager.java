/*
 * Sets up the DJX short-drama SDK once per process through a lazily created singleton. init takes
 * the application context and picks the first SDK_Setting_*.json in the assets root. It checks
 * that file for license entries, then calls DJXSdk.init and startSdk. The start listener records
 * the outcome in started. whenReady lets a caller register one callback, which runs on the main
 * thread at once if the SDK is already ready, or otherwise when the start succeeds. readyCallback
 * and started are read and written together under the instance lock, so the two paths agree.
 */
package app.unlock;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.DJXSdkConfig;
import com.bytedance.sdk.djx.IDJXPrivacyController;
import com.bytedance.sdk.djx.model.DJXError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;

/**
 * DJX 短剧 SDK 管理器（单例）：在 assets 中查找 SDK_Setting 配置文件、校验 license 配置，
 * 然后初始化并启动 SDK。
 */
public class DramaDjxManager {

    private static final String TAG = "DramaDjxManager";

    /**
     * Volatile so the double-checked lock in getInstance never hands out a reference to a partly
     * built object.
     */
    public static volatile DramaDjxManager instance;

    /**
     * Set at the start of init from the application context, so the long-lived singleton holds no
     * shorter-lived context.
     */
    public Context appContext;
    /**
     * Asset name chosen by findSettingFile, or null when none matched; startSdk refuses to run
     * while it is null.
     */
    public String settingFile;

    /**
     * Holds only the latest callback given to whenReady; the start listener posts whatever it
     * holds at the moment a start succeeds.
     */
    public volatile Runnable readyCallback;

    /**
     * Becomes true only after DJXSdk.init returns without throwing.
     */
    public boolean initDone = false;
    /**
     * Mirrors the success flag of the last start completion, so a failed start leaves it false and
     * a later startSdk call may try again.
     */
    public volatile boolean started = false;

    /**
     * Returns the first argument that is non-null and not blank, trimmed, or an empty string; for
     * example (null, "  ", " abc ") gives "abc".
     */
    public static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v == null) continue;
            String s = v.trim();
            if (!s.isEmpty()) return s;
        }
        return "";
    }

    public static DramaDjxManager getInstance() {
        if (instance == null) {
            synchronized (DramaDjxManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (instance == null) {
                    instance = new DramaDjxManager();
                }
            }
        }
        return instance;
    }

    public final void validateLicense(Context ctx, String settingFileName) {
        String content = null;
        // Lines are joined without separators, which is enough for JSON parsing; any read failure
        // leaves content null and is handled just below.
        try (InputStream is = ctx.getAssets().open(settingFileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            content = sb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "读取 " + settingFileName + " 失败，无法校验 license 配置", t);
        }
        if (content == null || content.trim().isEmpty()) {
            EventTracker.reportError(ctx, "djx_license_missing",
                "配置文件为空或读取失败: " + settingFileName);
            return;
        }
        try {
            JSONObject root = new JSONObject(content);
            // The three key spellings are tried in this order and the first non-blank value wins.
            String legacyLicense = firstNonBlank(
                root.optString("license", ""),
                root.optString("license_key", ""),
                root.optString("licenseKey", "")
            );
            JSONArray licenseConfig = root.optJSONArray("license_config");
            boolean hasLicenseArray = licenseConfig != null && licenseConfig.length() > 0;
            boolean hasLegacyLicense = !legacyLicense.isEmpty();
            // A license counts if license_config is a non-empty array or any of the string keys is
            // set; only if neither holds is license_config tried as a non-empty object.
            boolean hasLicense = hasLicenseArray || hasLegacyLicense;
            if (!hasLicense) {
                JSONObject legacyLicenseConfig = root.optJSONObject("license_config");
                hasLicense = legacyLicenseConfig != null && legacyLicenseConfig.length() > 0;
            }
            if (!hasLicense) {
                EventTracker.reportError(ctx, "djx_license_missing",
                    "SDK_Setting 缺 license 配置（license/license_key/license_config 均为空）: " + settingFileName);
            } else {
                // The count covers only the array form, so a license found through a string key or
                // the object form logs 0.
                int licenseCount = licenseConfig == null ? 0 : licenseConfig.length();
                AppLogger.d(TAG, "license 配置校验通过（license_config 条目数=" + licenseCount + "，文件=" + settingFileName + "）");
            }
        } catch (Throwable e) {
            // content is non-null here because the blank case returned earlier; a 300-character
            // file is cut to its first 120 characters plus "...".
            String preview = content.length() > 120 ? content.substring(0, 120) + "..." : content;
            EventTracker.reportError(ctx, "djx_license_missing",
                "SDK_Setting 解析失败，无法确认 license: " + e.getMessage() + " | preview=" + preview);
        }
    }

    /** 在 assets 根目录查找 `SDK_Setting_*.json`（取第一个匹配）。 */
    public final String findSettingFile() {
        // Needs appContext, which init sets just before calling this; the match is the first name
        // in the order the asset manager lists them, and a listing failure is logged and yields
        // null.
        try {
            AssetManager am = appContext.getAssets();
            String[] list = am.list("");
            if (list == null) return null;
            for (String name : list) {
                if (name.startsWith("SDK_Setting_") && name.endsWith(".json")) {
                    return name;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "读取 assets 失败", t);
        }
        return null;
    }

    /** 初始化 DJX SDK，成功后接着启动。 */
    public void init(Context context) {
        // Must come first because findSettingFile reads appContext.
        this.appContext = context.getApplicationContext();
        this.settingFile = findSettingFile();
        if (settingFile == null) {
            Log.w(TAG, "assets 未找到 SDK_Setting_*.json，跳过 DJXSdk.init。"
                + "【待审核通过后从穿山甲「内容输出→接入管理→下载SDK参数配置」下载 SDK_Setting.json 放入 app/src/main/assets 并编译验证】");
            EventTracker.reportError(appContext, "djx_setting_missing",
                "assets 缺 SDK_Setting_*.json，DJX 短剧链路不可用");
            return;
        }
        // Only reports problems; init goes on to DJXSdk.init whatever the license check finds.
        validateLicense(appContext, settingFile);
        try {
            // Grants the SDK use of the Android ID, OAID and operator info.
            IDJXPrivacyController controller = new IDJXPrivacyController() {
                @Override public boolean isCanUseAndroidId() { return true; }
                @Override public boolean isCanUseOAID() { return true; }
                @Override public boolean isCanUseOperatorInfo() { return true; }
            };
            DJXSdkConfig sdkConfig = new DJXSdkConfig.Builder()
                .privacyController(controller)
                .debug(false)
                .build();
            DJXSdk.init(appContext, settingFile, sdkConfig);
            // Set only after init returns normally; if it throws, the catch below logs it,
            // initDone stays false and startSdk is never reached.
            initDone = true;
            AppLogger.d(TAG, "DJXSdk.init 完成，配置文件=" + settingFile);
            startSdk();
        } catch (Throwable t) {
            Log.e(TAG, "DJXSdk.init 异常（待下载配置文件后重新验证）", t);
        }
    }

    public boolean isReady() {
        // All three must hold: this class's own init and start flags plus the SDK's own report of
        // a successful start.
        return initDone && started && DJXSdk.isStartSuccess();
    }

    public void whenReady(Runnable runnable) {
        boolean ready;
        // Set and checked under the lock the start listener holds, so only one of the two posts.
        synchronized (this) {
            this.readyCallback = runnable;
            ready = isReady();
        }
        // Posted rather than run directly so the callback always runs on the main thread, even
        // when whenReady is called from another thread.
        if (ready && runnable != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void startSdk() {
        // Guards against a call before a successful init; the skip is reported with both values so
        // the cause shows in the event report.
        if (!initDone || settingFile == null) {
            Log.w(TAG, "DJXSdk 未完成 init（缺 SDK_Setting 配置），start 跳过");
            EventTracker.reportError(appContext, "djx_start_skipped",
                "djxInitDone=" + initDone + ", settingFile=" + settingFile);
            return;
        }
        // Returns once a start has succeeded; after a failure started is false, so a repeat call
        // starts again.
        if (started) return;
        try {
            DJXSdk.start(new DJXSdk.StartListener() {
                @Override
                public void onStartComplete(boolean success, String message, DJXError djxError) {
                    Runnable cb;
                    synchronized (DramaDjxManager.this) {
                        started = success;
                        cb = readyCallback;
                    }
                    // The listener thread is not fixed by this code, so the callback is handed to
                    // the main looper.
                    if (success) {
                        AppLogger.d(TAG, "DJXSdk.start 成功: " + message);
                        EventTracker.reportInfo(appContext, "djx_start_success",
                            "msg=" + message);
                        // The field was read once above, so the null check and the post use the
                        // same callback.
                        if (cb != null) new Handler(Looper.getMainLooper()).post(cb);
                    } else {
                        // Each error field is guarded because djxError may be null; the same text
                        // goes to both the log and the event report.
                        Log.e(TAG, "DJXSdk.start 失败: message=" + message
                            + ", code=" + (djxError != null ? djxError.code : "null")
                            + ", msg=" + (djxError != null ? djxError.msg : "null")
                            + ", subCode=" + (djxError != null ? djxError.subCode : "null")
                            + ", requestId=" + (djxError != null ? djxError.requestId : "null"));
                        EventTracker.reportError(appContext, "djx_start_failed",
                            "message=" + message
                                + ", code=" + (djxError != null ? djxError.code : "null")
                                + ", msg=" + (djxError != null ? djxError.msg : "null")
                                + ", subCode=" + (djxError != null ? djxError.subCode : "null")
                                + ", requestId=" + (djxError != null ? djxError.requestId : "null"));
                    }
                }
            });
        } catch (Throwable t) {
            // Exceptions thrown synchronously by DJXSdk.start land here, and started stays false.
            Log.e(TAG, "DJXSdk.start 异常", t);
            EventTracker.reportError(appContext, "djx_start_failed",
                "start 异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
