/*
 * Reports one analytics event through MobclickAgent, with the label sent as the "detail"
 * parameter. The same text is also logged as "event | label", at error level for reportError and
 * at debug level for reportInfo. Logging always happens. Upload is skipped when no application
 * context is available, and any exception from it is swallowed.
 */
package app.unlock;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import logging.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件埋点工具——基于友盟 MobclickAgent 上报事件，参数 {@code detail} 携带说明文本。
 *
 * <p>上报失败不影响业务。
 */
public abstract class EventTracker {

    public static void reportInfo(Context context, String event, String label) {
        track(context, event, label, false);
    }

    public static void reportError(Context context, String event, String label) {
        track(context, event, label, true);
    }

    public static void track(Context context, String event, String label, boolean error) {
        // A null label becomes an empty string, both for the log line and for the "detail" value.
        String safeLabel = label == null ? "" : label;
        String line = event + " | " + safeLabel;
        if (error) {
            Log.e("DjxTracker", line);
        } else {
            AppLogger.d("DjxTracker", line);
        }
        try {
            // A null context, or a null application context, means only the log line is written.
            Context app = context == null ? null : context.getApplicationContext();
            if (app == null) return;
            Map<String, String> param = new HashMap<>();
            param.put("detail", safeLabel);
            MobclickAgent.onEvent(app, event, param);
        } catch (Throwable ignored) {
            // 上报失败时吞掉，保证不影响主流程
        }
    }
}
