/*
 * Starts the vivo push client once per process, but only after checking that the build-time
 * credentials and the matching manifest meta-data are both present. Each outcome (not configured,
 * meta-data missing, started, or exception) is reported through AdManager under one platform tag.
 * The registration ID is not read here; it arrives later through the receiver callback. sInited is
 * set only after initialize returns without throwing, so a skipped or failed attempt can be
 * retried by calling init again.
 */
package com.ralretec.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralretec.ad.AdManager;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;

import logging.AppLogger;

/**
 * vivo 推送初始化管理器。
 *
 * <p>封装 {@link PushClient} 的初始化与初始化结果上报；凭据或 Manifest 元数据缺失时
 * 跳过 SDK 初始化。</p>
 *
 * <p>regId 获取：vivo SDK 初始化完成后，会异步回调到
 * {@link VivoPushMessageReceiver#onReceiveRegId(Context, String)}，由该回调负责上报；
 * 本类只负责触发初始化。</p>
 */
public final class VivoPushManager {

    private static final String TAG = "VivoPushManager";
    /** 初始化结果上报使用的平台标识 */
    private static final String PLATFORM = "vivo_push";

    /** 是否已完成初始化 */
    private static volatile boolean sInited = false;

    /** Manifest 元数据键名：vivo appId / apiKey */
    private static final String META_APP_ID = "com.vivo.push.app_id";
    private static final String META_API_KEY = "com.vivo.push.api_key";

    private VivoPushManager() {
    }

    /**
     * 判断 Manifest 中指定的 meta-data 是否存在且非空。
     */
    private static boolean hasManifestMeta(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // ApplicationInfo.metaData is null when the application declares no meta-data at all;
            // that case counts as missing.
            Bundle meta = ai == null ? null : ai.metaData;
            if (meta == null) {
                return false;
            }
            Object val = meta.get(key);
            // Manifest meta-data values can be non-string, such as an Integer for a numeric ID.
            // String.valueOf turns the value into text before the emptiness check.
            return val != null && !TextUtils.isEmpty(String.valueOf(val));
        } catch (Throwable t) {
            Log.w(TAG, "读取 Manifest 元数据失败: " + key + " -> " + t.getMessage());
            return false;
        }
    }

    /**
     * 初始化 vivo 推送。无凭据时安全跳过，只打印一条日志不崩溃。
     *
     * @param context 任意上下文
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // 已初始化：幂等跳过
        if (sInited) {
            AppLogger.d(TAG, "vivo 推送已初始化，跳过重复调用");
            return;
        }

        // 1) 编译期凭据（appId / apiKey）缺失：上报未配置并跳过 SDK 初始化
        if (TextUtils.isEmpty(BuildConfig.VIVO_PUSH_APP_ID)
                || TextUtils.isEmpty(BuildConfig.VIVO_PUSH_API_KEY)) {
            Log.w(TAG, "vivo 推送凭据未配置（VIVO_PUSH_APP_ID / VIVO_PUSH_API_KEY 为空），"
                    + "跳过 vivo 通道；请在 local.properties 回填 muli.vivo.push.app.id / "
                    + "muli.vivo.push.api.key 后重新构建");
            report(false, "vivo_not_configured");
            return;
        }

        // 2) 检查 Manifest meta-data 是否已注入
        if (!hasManifestMeta(context, META_APP_ID)
                || !hasManifestMeta(context, META_API_KEY)) {
            Log.w(TAG, "Manifest 缺少 com.vivo.push.app_id / com.vivo.push.api_key"
                    + "（占位符为空或未注入），跳过 vivo 通道");
            report(false, "vivo_manifest_meta_missing");
            return;
        }

        // 3) 初始化 SDK；异常时只记录并上报
        try {
            // The config always passes privacy agreement as true; no consent state is read here.
            PushConfig config = new PushConfig.Builder()
                    // 告知 vivo SDK 已同意隐私协议
                    .agreePrivacyStatement(true)
                    .build();
            PushClient.getInstance(context).initialize(config);
            sInited = true;
            AppLogger.d(TAG, "vivo 推送初始化完成，等待 VivoPushMessageReceiver#onReceiveRegId 回调 regId");
            report(true, "");
        } catch (Throwable t) {
            Log.e(TAG, "vivo 推送初始化失败", t);
            // If the exception has no message, the reported text becomes "init_exception:null".
            report(false, "init_exception:" + t.getMessage());
        }
    }

    /** 统一上报通道初始化结果 */
    private static void report(boolean success, String message) {
        // Reporting errors are logged and swallowed, so reporting never changes what init does.
        try {
            AdManager.getInstance().reportInitResult(PLATFORM, "push", success, message);
        } catch (Throwable t) {
            Log.w(TAG, "初始化结果上报失败（忽略）: " + t.getMessage());
        }
    }
}
