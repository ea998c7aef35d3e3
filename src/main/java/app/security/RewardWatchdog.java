/*
 * Keeps a record of reward displays and crashes in SharedPreferences and a local trace file, so
 * the record outlives the process, then settles it on the next cold start. markFlowStarted and
 * markFlowSettled bracket a reward display by setting and clearing a flag, recordCrash stores one
 * report with a pending flag, and appendTrace adds timestamped entries to crash_trace.txt. At
 * startup, runStartupTasks (called directly or on the thread from startInBackground) settles a
 * stale flow, then uploads a pending crash, then flushes FailedReportQueue. uploadCrash posts the
 * trace file's tail, or the stored report, as JSON; pending is cleared only after a 2xx reply for
 * a report that has not changed since.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralretec.ad.FailedReportQueue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.DeviceManager;
import app.core.ServerUrlProvider;
import logging.AppLogger;

/**
 * 奖励链路看门狗（无UI容器）：
 *  1) 冷启动重放：若上一轮激励展示未收口且已超时，冷启动时补做收口，并触发补发队列。
 *  2) 崩溃记录：把崩溃信息写入 SharedPreferences 并标记 pending，
 *     冷启动时补传服务端，上报成功后才清 pending。
 *
 * 全局状态存 SharedPreferences（进程被杀后依然可读）。
 */
public abstract class RewardWatchdog {

    /**
     * All keys live in this one private preferences file, reached through getPreferences via the
     * application context, so any Context passed in maps to the same store.
     */
    private static final String PREF = "reward_watchdog_v1";
    private static final String KEY_FLOW_STARTED = "flow_started";     /* 本轮激励是否已展示出 */
    private static final String KEY_FLOW_AD_TYPE = "flow_ad_type";     /* 本轮激励的广告类型 */
    private static final String KEY_LAST_CRASH = "last_crash";         /* 上一次崩溃记录 */
    private static final String KEY_CRASH_PENDING = "crash_pending";   /* 冷启动是否需补传崩溃 */

    /* 本轮激励开始时间 */
    private static final String KEY_FLOW_STARTED_AT = "flow_started_at";
    /* 展示未收口超时上限：超过此时长仍未收口，冷启动时补做收口 */
    private static final long FLOW_SETTLE_TIMEOUT_MS = 180000L;          /* 3分钟 */

    /**
     * Sent in the X-Api-Key header of every crash upload.
     */
    private static final String CRASH_KEY = "YOUR_CRASH_API_KEY";

    /* 本地痕迹文件超过 256KB 时清空旧内容，避免无限膨胀 */
    private static final long TRACE_MAX_BYTES = 256L * 1024L;

    /* 写本地痕迹文件（不依赖网络/配置）。任何失败只记日志，不影响主流程。 */
    public static synchronized void appendTrace(Context ctx, String tag, String text) {
        try {
            Context appContext = ctx.getApplicationContext();
            // The name crash_trace.txt is also used by resumePendingCrash, which deletes the file,
            // and by uploadCrash, which reads it, so all three must change together.
            File f = new File(appContext.getFilesDir(), "crash_trace.txt");
            /* 超过上限就直接删除或清空，避免文件无限长 */
            if (f.exists() && f.length() > TRACE_MAX_BYTES) {
                // If delete fails, reopening with append=false truncates the file to zero length,
                // so either way the append below starts a fresh file; for example, a 300 KB file
                // is dropped before the next entry.
                if (!f.delete()) {
                    new java.io.FileOutputStream(f, false).close();
                }
            }
            // Each entry is a header line holding the time and tag, then the text; the whole
            // method is synchronized on the class, so entries from different threads do not
            // interleave.
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true);
            String line = "\n=== " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                    .format(new java.util.Date()) + " | " + tag + " ===\n"
                    + text + "\n";
            try {
                fos.write(line.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Throwable t) {
            // A null ctx also ends here, because getApplicationContext throws
            // NullPointerException.
            Log.w("RewardWatchdog", "痕迹写入失败: " + t.getMessage());
        }
    }

    /** 冷启动：补传上次崩溃。 */
    public static void resumePendingCrash(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = getPreferences(context);
            boolean pending = prefs.getBoolean(KEY_CRASH_PENDING, false);
            if (!pending) return;
            // This copy is compared again after the upload. appendTrace runs before uploadCrash,
            // so the resume entry is itself part of the trace that gets sent.
            String report = prefs.getString(KEY_LAST_CRASH, "");
            /* 补传前再写一条痕迹，证明「补传被执行」 */
            appendTrace(context, "crash_resume", "上次异常退出，启动时补传痕迹：" + report);
            /* 上报到服务端，成功才清 pending */
            if (uploadCrash(context, report)) {
                /*
                 * 竞态保护：清 pending 前先核对 last_crash 是否仍等于刚上报的那份。
                 * 若上报期间又触发新崩溃（recordCrash 覆盖了 last_crash），此处不清 pending，
                 * 否则会把刚发生但还没上报的崩溃静默吞掉。
                 */
                String current = prefs.getString(KEY_LAST_CRASH, "");
                if (report != null && report.equals(current)) {
                    // commit is synchronous, so the cleared flag is on disk before the trace file
                    // is deleted.
                    prefs.edit().putBoolean(KEY_CRASH_PENDING, false).commit();
                    /* 上报成功后删掉 crash_trace.txt，清空本地痕迹堆积 */
                    try {
                        // After deletion, the next upload holds only entries written from here on;
                        // a failed delete returns false and is ignored.
                        new File(context.getApplicationContext().getFilesDir(), "crash_trace.txt").delete();
                    } catch (Throwable ignored) {}
                    Log.w("RewardWatchdog", "上次异常退出痕迹已上报服务端并清本地待办");
                } else {
                    Log.w("RewardWatchdog", "上报期间检测到新崩溃，保留 pending 下轮继续补传");
                }
            } else {
                /* 失败不清 pending，下次启动继续重试 */
                Log.w("RewardWatchdog", "崩溃上报服务端失败，保留 pending 待下次启动重试");
            }
        } catch (Throwable t) {
            // A throwable leaves pending set, so the next cold start retries.
            Log.w("RewardWatchdog", "崩溃痕迹补传失败: " + t.getMessage());
        }
    }

    /** 在后台线程执行冷启动任务。 */
    public static void startInBackground(Context context) {
        if (context == null) return;
        // The caller returns at once and gets no result; failures are only logged inside
        // runStartupTasks.
        new Thread(() -> runStartupTasks(context), "reward-watchdog-start").start();
    }

    public static void runStartupTasks(Context context) {
        try {
            // replayInterruptedFlow also calls FailedReportQueue.flush when it settles a flow, so
            // one startup can flush twice.
            replayInterruptedFlow(context);
            resumePendingCrash(context);
            FailedReportQueue.flush(context);
        } catch (Throwable t) {
            // replayInterruptedFlow and resumePendingCrash catch their own throwables, so this
            // mainly guards the final flush.
            Log.w("RewardWatchdog", "启动重放任务异常: " + t.getMessage());
        }
    }

    /**
     * 记录崩溃：同步写入 SharedPreferences 并标记 pending，上报留到下次冷启动。
     */
    public static void recordCrash(Context context, String title, String detail) {
        if (context == null) return;
        try {
            String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.CHINA).format(new java.util.Date());
            // The "kind=" segment is what uploadCrash parses back out, and detail is capped at
            // 2000 characters plus a suffix. A title containing '|' cuts the parsed kind short.
            String report = time + " | kind=" + title + " | " + truncate(detail, 2000);
            // One commit writes the report and the flag together. A newer crash overwrites any
            // unsent report, so only the latest is kept.
            SharedPreferences prefs = getPreferences(context);
            /* 记录和 pending 标记一起 commit 落盘 */
            prefs.edit()
                    .putBoolean(KEY_CRASH_PENDING, true)
                    .putString(KEY_LAST_CRASH, report)
                    .commit();
        } catch (Throwable ignored) {
            /* 崩溃路径自身失败，对外完全静默 */
        }
    }

    /**
     * 记录 APK 签名校验未通过：保存时间并写一条本地痕迹。
     */
    public static void recordSignatureFailure(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = getPreferences(context);
            prefs.edit().putLong("signature_check_failed_at", System.currentTimeMillis()).commit();
            appendTrace(context, "signature_check_failed",
                    "APK 签名校验未通过：已记录并降级继续初始化（不再静默跳过广告/推送/埋点初始化）");
        } catch (Throwable ignored) {
        }
    }

    /**
     * 标记开始展示激励 → 登记 FLOW_STARTED、开始时间和广告类型，立即 commit 落盘。
     */
    public static void markFlowStarted(Context context, String adType) {
        if (context == null) return;
        // A null adType is stored as "". The start time is what replayInterruptedFlow measures its
        // timeout against.
        try {
            /* 写入当前激励展示状态和开始时间，用于冷启动识别“展示刚开始”还是“展示中断”。 */
            getPreferences(context).edit()
                    .putBoolean(KEY_FLOW_STARTED, true)
                    .putLong(KEY_FLOW_STARTED_AT, System.currentTimeMillis())
                    .putString(KEY_FLOW_AD_TYPE, adType == null ? "" : adType)
                    .commit();
        } catch (Throwable t) {
            Log.w("RewardWatchdog", "记录展示开始失败: " + t.getMessage());
        }
    }

    /**
     * 收口激励展示 → 清 FLOW_STARTED 标记，避免冷启动误判为未收口。
     */
    public static void markFlowSettled(Context context, String adType) {
        if (context == null) return;
        // Only the flag is cleared; the old start time and ad type stay behind but are ignored
        // while the flag is false.
        try {
            /* 立即落盘，让下次启动知道本轮已收口。 */
            getPreferences(context).edit()
                    .putBoolean(KEY_FLOW_STARTED, false)
                    .putLong("flow_settled_at", System.currentTimeMillis())
                    .commit();
            AppLogger.d("RewardWatchdog", "本轮激励流程已收口 adType=" + adType);
        } catch (Throwable t) {
            Log.w("RewardWatchdog", "记录收口失败: " + t.getMessage());
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        // A null context throws here, which is why callers check for null first or catch the
        // throwable.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * 冷启动：检查上一轮激励是否展示出但未收口，未收口且已超时则补做收口并触发补发队列。
     */
    public static boolean replayInterruptedFlow(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences prefs = getPreferences(context);
            boolean started = prefs.getBoolean(KEY_FLOW_STARTED, false);
            if (!started) return false; /* 上一轮已正常收口，无需重放 */

            /*
             * 3 分钟内的开始记录先视为“可能仍在展示”，本次不重放。
             */
            long startedAt = prefs.getLong(KEY_FLOW_STARTED_AT, 0L);
            // Example: started 60 s ago gives elapsed 60000 < 180000, so it is skipped; started
            // 200 s ago gives a replay. If startedAt is 0 (no time saved), the window is skipped
            // and the flow is settled at once. A clock moved backwards gives a negative elapsed,
            // which counts as still running.
            long elapsed = System.currentTimeMillis() - startedAt;
            if (startedAt > 0L && elapsed < FLOW_SETTLE_TIMEOUT_MS) {
                AppLogger.d("RewardWatchdog", "上一轮激励展示仍在进行中（" + (elapsed / 1000L) + "s），本次不重放");
                return false;
            }

            /* 未收口：清标记并记录收口时间 */
            String adType = prefs.getString(KEY_FLOW_AD_TYPE, "");
            // replay_count adds one to the stored value, starting from 0 when the key is missing.
            getPreferences(context).edit()
                    .putBoolean(KEY_FLOW_STARTED, false)
                    .putLong("flow_settled_at", System.currentTimeMillis())
                    .putInt("replay_count", prefs.getInt("replay_count", 0) + 1) /* 累计补发次数诊断用 */
                    .commit();   /* 立即落盘，避免补做中途再次闪退反复重放 */
            /* 补做痕迹留档进 crash_trace.txt */
            appendTrace(context, "reward_watchdog_replay",
                    "上一轮激励展示中断（adType=" + adType + "，已过 " + (elapsed / 1000L) + "s），冷启动补收口");

            Log.w("RewardWatchdog", "冷启动重放：上一轮激励展示未收口（adType=" + adType + "），已补做收口");

            /* 触发补发队列 */
            FailedReportQueue.flush(context);
            // true only when a stale, unsettled flow was settled on this call.
            return true;
        } catch (Throwable t) {
            Log.w("RewardWatchdog", "冷启动重放异常: " + t.getMessage());
            return false;
        }
    }

    public static String truncate(String s, int max) {
        if (s == null) return "";
        // Example: truncate("abcdef", 4) returns "abcd" plus the suffix, so the result can be
        // longer than max.
        return s.length() > max ? s.substring(0, max) + "...(截断)" : s;
    }

    /**
     * 读 crash_trace.txt（为空则用 lastCrash）封装成 JSON，POST 到 /api/client/crash。
     * 返回 true 仅当服务端应答 2xx，或没有可上报的内容。
     * 异常一律记日志后返回 false。
     */
    public static boolean uploadCrash(Context context, String lastCrash) {
        try {
            Context app = context.getApplicationContext();
            /* 尝试读 crash_trace.txt 作为原始正文 */
            File traceFile = new File(app.getFilesDir(), "crash_trace.txt");
            String trace = "";
            try {
                if (traceFile.exists() && traceFile.length() > 0) {
                    long flen = traceFile.length();
                    // Only the last 64 KB of the file is sent, so the newest entries win over
                    // the oldest.
                    long readLen = Math.min(flen, 64 * 1024);
                    java.io.FileInputStream fis = new java.io.FileInputStream(traceFile);
                    fis.getChannel().position(flen - readLen);
                    byte[] buf = new byte[(int) readLen];
                    // A single read may return fewer bytes than asked, so rd, not buf.length,
                    // bounds the decoded text; any read error leaves trace empty.
                    int rd = fis.read(buf);
                    fis.close();
                    if (rd > 0) {
                        trace = new String(buf, 0, rd, "UTF-8");
                    }
                }
            } catch (Throwable ignored) {}
            if (trace.trim().isEmpty()) {
                trace = lastCrash != null ? lastCrash : "";
            }
            if (trace.trim().isEmpty()) {
                // Returning true here lets resumePendingCrash clear pending when nothing exists to
                // send.
                return true; /* 无内容，视为成功处理，清空 pending */
            }

            /* 提取 kind：lastCrash 形如 "yyyy-MM-dd HH:mm:ss | kind=XXX | detail"；
               解析不到就用 java */
            String kind = "java";
            try {
                if (lastCrash != null) {
                    int kIdx = lastCrash.indexOf("kind=");
                    if (kIdx >= 0) {
                        int eIdx = lastCrash.indexOf('|', kIdx);
                        if (eIdx <= kIdx) {
                            eIdx = Math.min(lastCrash.length(), kIdx + 24);
                        }
                        // Example: "... | kind=native | x" gives the text between "kind=" and the
                        // next '|', trimmed to "native". With no later '|', at most 19 characters
                        // after "kind=" are taken.
                        kind = lastCrash.substring(kIdx + 5, eIdx).trim();
                    }
                }
            } catch (Throwable ignored) {}

            org.json.JSONObject body = new org.json.JSONObject();
            body.put("device_id", DeviceManager.getInstance(app).getDeviceId());
            body.put("app_version", "2.2.6(126)");
            body.put("model", android.os.Build.BRAND + " " + android.os.Build.MODEL);
            body.put("os_version", "Android " + android.os.Build.VERSION.RELEASE);
            body.put("kind", kind);
            body.put("trace", trace);

            /* 走可配置域名，拿不到兜底固定地址 */
            String base = ServerUrlProvider.getInstance(app).loadCachedUrl();
            // The cached base URL wins; the fixed address is used only when it is null or empty.
            if (base == null || base.isEmpty()) base = "https://crash-reports.example";
            URL url = new URL(base + "/api/client/crash");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Api-Key", CRASH_KEY);
            conn.setDoOutput(true);
            // getOutputStream opens the connection, so the 10 s connect timeout applies here.
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.flush();
            os.close();
            // Blocks until the status arrives or the 15 s read timeout throws into the outer
            // catch.
            int code = conn.getResponseCode();
            /* 关闭响应流 */
            try {
                // The error stream is used for codes of 400 and above, because getInputStream
                // throws for them.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (is != null) is.close();
            } catch (Throwable ignored) {}
            conn.disconnect();
            Log.w("RewardWatchdog", "崩溃上报响应 code=" + code);
            // Any non-2xx code, including 3xx and 4xx, returns false and keeps pending for the
            // next start.
            return code >= 200 && code < 300;
        } catch (Throwable t) {
            Log.w("RewardWatchdog", "崩溃上报异常: " + t.getMessage());
            return false;
        }
    }
}
