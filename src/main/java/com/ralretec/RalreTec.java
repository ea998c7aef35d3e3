/*
 * Starts the app process and gates third-party SDK setup behind stored privacy consent and the
 * main-process check. onCreate installs an uncaught-exception recorder, initialises networking and
 * auth, and runs the signature gate. In the main process with consent, it brings up the ad, push
 * and DJX SDKs; without consent, onPrivacyConsented does this later. Every resumed Activity is
 * kept in a static weak reference, which feeds crash headers and a main-thread check that finishes
 * non-host Activities whose class names match landing-page patterns. Update checks are throttled
 * on resume and also fired, with a withdraw-config sync, 500 ms after the home page renders.
 */
package com.ralretec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.ralretec.ad.AdManager;
import com.ralretec.push.VivoPushManager;
import com.ralretec.security.AppSignatureVerifier;
import com.ralretec.security.SecurityGate;

import app.core.ApiClient;
import app.core.AuthSession;
import app.core.UpdateManager;
import app.init.AdSdkInitializer;
import app.security.CheatDetector;
import app.security.RewardWatchdog;
import app.unlock.DramaDjxManager;
import app.unlock.UnlockTransactions;
import logging.AppLogger;
import util.AppPrefs;
import wallet.CoinWallet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * 穿山甲 SDK 初始化 Application
 * App 全局入口：崩溃兜底、按隐私同意状态初始化第三方 SDK、前台 Activity 追踪与广告落地页收口守护。
 *
 * 主进程判定优先采用「真实运行进程名比对」(/proc/self/cmdline)：
 * 仅当进程名 == 包名 时才视为主进程。
 */
public class RalreTec extends MultiDexApplication {
    private static final String TAG = "RalreTec";

    /**
     * Volatile so background threads see the value assigned in onCreate. It stays null until
     * onCreate runs, so onHomeRendered and getInstance callers get nothing before then.
     */
    private static volatile RalreTec sInstance;

    /** 当前应用内最前台可见的 Activity（弱引用，避免内存泄漏） */
    private static WeakReference<Activity> sFrontActivityRef = new WeakReference<>(null);

    /**
     * 广告落地页收口守护：在主线程定时巡检前台 Activity，
     * 命中第三方广告落地页 / 空壳页特征时将其 finish。
     */
    private static final Handler sGuardHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first startAdLandingGuard call and never cleared, so every later call returns at
     * once and the heartbeat is posted only from that first call.
     */
    private static boolean sAdLandingGuardStarted = false;
    private static final long AD_LANDING_GUARD_INTERVAL_MS = 5000L; // 5 秒巡检
    /**
     * The runnable reposts itself after every run, even when the check throws, so once posted it
     * repeats every 5 s for the life of the process. Nothing here removes it apart from the
     * removeCallbacks in startAdLandingGuard.
     */
    private static final Runnable sAdLandingGuardRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                closeForeignAdLandingPageIfAny();
            } catch (Throwable t) {
                AppLogger.error(TAG, "广告落地页守护异常（已忽略，不影响宿主）: " + t.getMessage());
            }
            // 保持心跳，持续巡检
            sGuardHandler.postDelayed(this, AD_LANDING_GUARD_INTERVAL_MS);
        }
    };

    /** 上次检查更新的时间戳（毫秒） */
    private long mLastUpdateCheckMs = 0;
    /** 更新检查间隔：5 分钟（毫秒） */
    private static final long UPDATE_CHECK_INTERVAL_MS = 5L * 60_000L;

    /**
     * [in-app 更新] 后台线程检查一次更新；
     * 仅在服务器判定有新版本时 submitUpdate，不阻塞调用方。
     */
    private void checkAppUpdate() {
        // Runs on a new thread for each call. A null result or hasUpdate == false ends the thread
        // without submitting anything.
        new Thread(() -> {
            UpdateManager.UpdateInfo info = UpdateManager.checkUpdate(this);
            if (info != null && info.hasUpdate) UpdateManager.submitUpdate(this, info);
        }).start();
    }

    /** 回前台节流检查更新：距上次检查不足 5 分钟则跳过 */
    public void maybeCheckUpdateOnResume() {
        // The timestamp starts at 0, so the first call always passes the gate below. Example: a
        // check at time T, then a resume at T+4 min, returns early; a resume at T+5 min passes,
        // because the difference equals the interval rather than being below it.
        long now = System.currentTimeMillis();
        if (now - mLastUpdateCheckMs < UPDATE_CHECK_INTERVAL_MS) return;
        // Recorded before the thread starts, so the 5-minute window counts from the attempt, not
        // from a successful response.
        mLastUpdateCheckMs = now;
        checkAppUpdate();
    }

    /** 首页渲染完成后延迟 500ms：同步提现配置并检查更新 */
    public static void onHomeRendered() {
        // Read once into a local so the delayed task uses the same instance. If onCreate has not
        // run yet, nothing is scheduled.
        final RalreTec instance = sInstance;
        if (instance == null) return;
        // Posted to the main looper 500 ms later. Each step has its own try, so a failing config
        // sync never skips the update check. This path calls checkAppUpdate directly, so it
        // neither consults nor updates the resume throttle timestamp.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                instance.syncWithdrawConfig();
            } catch (Throwable ignored) { }
            try {
                instance.checkAppUpdate();
            } catch (Throwable ignored) { }
        }, 500L);
    }

    /** 后台拉取提现配置，成功时写入钱包配置；失败沿用本地缓存 */
    private void syncWithdrawConfig() {
        new Thread(() -> {
            try {
                JSONObject resp = ApiClient.fetchWithdrawConfig();
                // The config is applied only when the response is present and its success flag is
                // true. optJSONObject passes null onward if "data" is missing or not an object.
                if (resp != null && resp.optBoolean("success", false)) {
                    CoinWallet.getInstance(this).applyWithdrawConfig(resp.optJSONObject("data"));
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "提现配置拉取失败，沿用本地缓存/兜底: " + e.getMessage());
            }
        }, "withdraw-cfg-sync").start();
    }

    /* ===== 守护看门狗：全进程崩溃兜底（仅记录 + 交还系统）===== */

    /**
     * 安装进程级未捕获异常兜底：记录崩溃性质与异常栈到本地，
     * 然后交还原有的默认处理器由系统处置退出。
     */
    private void installCrashGuard() {
        // Captured before the replacement is installed so that the new handler can chain to it
        // after recording. The handler works in three steps: watchdog record, local file append,
        // then delegation.
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // 1) 记录崩溃性质
            try {
                RewardWatchdog.recordCrash(this, classifyCrash(throwable, thread),
                        (thread == null ? "unknown-thread" : thread.getName()) + " | "
                                + Log.getStackTraceString(throwable));
            } catch (Throwable ignored) { }
            // 2) 追加写本地 crash_trace.txt（超过 256KB 先清空），绝不抛异常
            try {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                // Each entry header holds the wall-clock time, the crashing thread's name and the
                // toString of the last resumed Activity, or "null" if none is tracked.
                String header = "\n=== " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date())
                        + " | thread=" + (thread == null ? "null" : thread.getName())
                        + " | front=" + getFrontActivity() + " ===\n";
                java.io.File f = new java.io.File(getFilesDir(), "crash_trace.txt");
                // Keeps the file bounded: once it exceeds 262144 bytes it is deleted. If deletion
                // fails, opening it in non-append mode truncates it to zero before the append
                // below.
                if (f.exists() && f.length() > 256 * 1024 && !f.delete()) { java.io.FileOutputStream t = new java.io.FileOutputStream(f, false); t.close(); }
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f, true);
                fos.write((header + sw.toString()).getBytes("UTF-8"));
                fos.flush(); fos.close();
                Log.e(TAG, "[CrashGuard] 崩溃已留痕 -> " + f.getAbsolutePath() + header);
            } catch (Throwable ignored) { }
            // 3) 交还系统处置
            if (systemHandler != null) {
                systemHandler.uncaughtException(thread, throwable);
            }
        });
        // 异步扫一次系统记录的进程退出原因（native ANR/LMK 等不经过 Java handler）
        collectExitReasonsAsync();
    }

    /** 崩溃分类（OOM/ANR/Java，无异常对象时为 unknown；native_anr_or_lmk 由 collectExitReasonsAsync 留痕） */
    private String classifyCrash(Throwable t, Thread thread) {
        // OOM is tested before the null check, which is harmless because instanceof is false for
        // null. String.valueOf turns a null message into the text "null", so the contains checks
        // never see null.
        if (t instanceof OutOfMemoryError) return "oom";
        if (t == null) return "unknown";
        String msg = String.valueOf(t.getMessage());
        if (msg.contains("ANR") || msg.contains("Application Not Responding")) return "anr";
        return "java";
    }

    /**
     * 异步读取系统级进程退出原因（ApplicationExitInfo，Android 11+，经反射调用）。
     * native ANR / LMK 等退出不经过 Java UncaughtExceptionHandler，需靠系统记录反查。
     * 只记录自上次检查之后新增的条目，避免重复上报；任何反射异常统一捕获记录。
     */
    private void collectExitReasonsAsync() {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30, so older
        // devices skip the scan entirely.
        if (android.os.Build.VERSION.SDK_INT < 30) return; // ApplicationExitInfo 从 API 30 起
        new Thread(() -> {
            try {
                ActivityManager am =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) return;
                java.lang.reflect.Method m = ActivityManager.class
                        .getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);
                // A null package means the caller's own package, and pid 0 means all processes. At
                // most 5 of the most recent exit records are returned.
                Object result = m.invoke(am, null, 0, 5);
                if (!(result instanceof List)) return;
                SharedPreferences sp = getSharedPreferences("reward_watchdog_v1", Context.MODE_PRIVATE);
                // The stored timestamp is a watermark of the newest entry already recorded.
                // Example: last=1000, with entries ts 900 reason 3, ts 1200 reason 1 and ts 1500
                // reason 6. 900 is skipped as already seen, 1200 is skipped by reason, and only
                // 1500 is recorded, so maxTs becomes 1500.
                long last = sp.getLong("exit_reason_checked_at", 0L);
                long maxTs = last;
                StringBuilder sb = new StringBuilder();
                for (Object info : (List<?>) result) {
                    if (info == null) continue;
                    long ts = (long) info.getClass().getMethod("getTimestamp").invoke(info);
                    if (ts <= last) continue; // 已记录过，跳过
                    int reason = (int) info.getClass().getMethod("getReason").invoke(info);
                    // Only low-memory kills, native crashes and ANRs are recorded; normal exits are not.
                    if (reason != 3 && reason != 5 && reason != 6) continue; // REASON_LOW_MEMORY / CRASH_NATIVE / ANR
                    CharSequence desc = (CharSequence) info.getClass().getMethod("getDescription").invoke(info);
                    // The watermark advances only over entries that pass the reason filter, so
                    // skipped newer entries are re-read on each scan but still filtered out.
                    if (ts > maxTs) maxTs = ts;
                    sb.append("ts=").append(ts)
                            .append(" | reason=").append(reason)
                            .append(" | desc=").append(desc)
                            .append('\n');
                }
                if (sb.length() > 0) {
                    // The watermark is persisted only when at least one entry was recorded, and
                    // only after the full list is processed.
                    sp.edit().putLong("exit_reason_checked_at", maxTs).apply();
                    RewardWatchdog.recordCrash(this, "native_anr_or_lmk", sb.toString());
                    UpdateManager.trace("进程退出原因已留痕: " + sb);
                }
            } catch (Throwable t) {
                AppLogger.error(TAG, "读取进程退出原因失败: " + t.getMessage());
            }
        }, "exit-reason-scan").start();
    }

    public static RalreTec getInstance() {
        return sInstance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached, before the
        // consent read and ad init below run.
        MultiDex.install(this);

        // [穿山甲合规·强制延迟]：仅读已存的同意状态决定是否早期 init；
        // 未同意或非主进程则跳过，待 onPrivacyConsented() 再统一初始化。各步独立防护。
        boolean consented = false;
        try {
            // Any failure reading the stored flag leaves consented false, so early ad init is
            // skipped rather than risked.
            consented = AppPrefs.getPrefs(base).getBoolean("has_consented", false);
        } catch (Throwable t) {
            AppLogger.warn(TAG, "[RalreTec] 加密存储读取失败，按未同意处理（跳过早期 init）: " + t);
        }
        // Early ad init needs both conditions. A secondary process with consent, or the main
        // process without it, both take the skip branch.
        if (isMainProcess(base) && consented) {
            try {
                // 在宿主冷启动最早期初始化穿山甲 SDK，失败不影响主流程
                AdManager.getInstance().initPangleEarly(base);
            } catch (Throwable t) {
                AppLogger.warn(TAG, "[RalreTec] 穿山甲早期 init 失败（不影响其他初始化）: " + t);
            }
        } else {
            AppLogger.info(TAG, "[RalreTec] 非主进程或未同意，跳过穿山甲早期 init（合规延迟）");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that static helpers and lifecycle callbacks registered below can reach
        // the instance.
        sInstance = this;

        UpdateManager.init(this);
        UpdateManager.trace("RalreTec.onCreate 进入");
        AppLogger.info(TAG, "RalreTec 启动...");

        // 全进程崩溃兜底：早于其他初始化安装
        installCrashGuard();

        // 初始化统一网络层
        ApiClient.init(this);

        // 前台 Activity 追踪 + 回前台检查更新 + 广告落地页收口
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The front reference is updated before the landing-page check below, so that
                // check inspects the Activity being resumed.
                updateFrontActivity(activity);
                UpdateManager.onActivityResumed(activity);
                // [in-app 更新] 回前台节流检查一次更新（5 分钟内不重复请求）
                if (getInstance() != null) { getInstance().maybeCheckUpdateOnResume(); }
                // This check runs on every resume in every process, independent of consent and of
                // whether the 5-second heartbeat has been started.
                closeForeignAdLandingPageIfAny();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });

        // [签名自校验] 校验失败则停用核心业务并留痕
        if (!AppSignatureVerifier.isSignatureValid(this)) {
            // The gate is set on both branches before any SDK or business initialisation below, so
            // later code sees a decided state.
            SecurityGate.blockCoreBusiness();
            UpdateManager.trace("签名校验失败：核心业务（发币/提现/KYC）已禁用，留痕");
            try {
                RewardWatchdog.recordSignatureFailure(getApplicationContext());
            } catch (Throwable ignored) { }
        } else {
            SecurityGate.allowCoreBusiness();
            UpdateManager.trace("签名校验通过");
        }

        // 仅主进程才初始化第三方 SDK
        final boolean mainProcess = isMainProcess(this);
        // Only logs. Execution continues, so auth, the watchdog, cheat reporting and transaction
        // replay still run in secondary processes; only the SDK block below is skipped.
        if (!mainProcess) {
            AppLogger.info(TAG, "[RalreTec] 非主进程，跳过 AnalyticsManager / 广告 SDK 初始化");
        }

        // [穿山甲合规·强制延迟] 隐私尚未同意前，不初始化任何第三方 SDK
        boolean alreadyConsented = false;
        try {
            // As in attachBaseContext, a read failure is treated as not consented.
            alreadyConsented = AppPrefs.getPrefs(this).getBoolean("has_consented", false);
        } catch (Throwable t) {
            AppLogger.error(TAG, "[RalreTec] 隐私同意状态读取失败（按未同意处理）: " + t.getMessage());
        }

        // Initialised in every process, regardless of consent.
        AuthSession.init(this);

        if (mainProcess) {
            if (alreadyConsented) {
                // 耗时的 SDK 初始化放到后台线程 sdk-init-bg，不阻塞冷启动
                new Thread(() -> {
                    try { AdSdkInitializer.initWithConsent(this); } catch (Throwable t) { AppLogger.error(TAG, "[RalreTec] 后台初始化统计 SDK 失败: " + t.getMessage()); }
                    try { DramaDjxManager.getInstance().init(this); } catch (Throwable t) { AppLogger.error(TAG, "[RalreTec] 后台初始化 DJX SDK 失败: " + t.getMessage()); }
                    // Called from the background thread, but sGuardHandler is bound to the main
                    // looper, so the heartbeat still runs on the main thread.
                    try { startAdLandingGuard(); } catch (Throwable t) { AppLogger.error(TAG, "[RalreTec] 后台启动落地页守护失败: " + t.getMessage()); }
                }, "sdk-init-bg").start();
                // The ad SDK and push init run on the main thread while the sdk-init-bg thread is
                // working. Each step has its own try, so one failure does not stop the others.
                try { AdManager.getInstance().init(this); } catch (Throwable t) { AppLogger.error(TAG, "[RalreTec] 广告 SDK 初始化失败(已兜底): " + t.getMessage()); }
                try { VivoPushManager.init(this); } catch (Throwable t) { AppLogger.error(TAG, "[RalreTec] 推送初始化失败(已兜底): " + t.getMessage()); }
                new Thread(ApiClient::warmUpServer, "srv-warmup").start();
                AppLogger.info(TAG, "[RalreTec] 已同意隐私政策，第三方 SDK 初始化完成");
            } else {
                AppLogger.info(TAG, "[RalreTec] 用户尚未同意隐私政策，第三方 SDK 全部延迟初始化");
            }
        }

        // [守护看门狗] 后台巡检
        RewardWatchdog.startInBackground(getApplicationContext());
        CheatDetector.reportAsync(getApplicationContext());

        // 冷启动时将闪退前遗留的在飞解锁事务归位；扫描异常不阻塞启动
        int replayed = -1;
        try {
            // replayed stays -1 if the scan throws, and is traced only when at least one
            // transaction was restored.
            replayed = UnlockTransactions.replayStaleAdFlows(getApplicationContext());
            if (replayed > 0) {
                UpdateManager.trace("冷启动归位陈旧在飞解锁事务 " + replayed + " 条");
            }
        } catch (Throwable t) {
            AppLogger.error(TAG, "陈旧在飞解锁事务归位失败: " + t.getMessage());
        }

        AppLogger.info(TAG, "穿山甲 SDK 初始化完成");
    }

    /**
     * 判断当前进程是否为 App 主进程。
     *
     * 判定方式：读取 {@code /proc/self/cmdline} 取真实运行进程名，仅当其等于包名
     * 时才视为主进程；读不到时退回 ActivityManager 按 pid 查进程名。
     *
     * 两种方式都无法判定时按主进程放行。
     */
    public static boolean isMainProcess(Context context) {
        // A null context cannot be checked, so it is treated as the main process, the same as the
        // final fallback.
        if (context == null) return true;
        String pkg = context.getPackageName();
        // 优先读 /proc/self/cmdline 取真实进程名
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/cmdline")));
            String line = br.readLine();
            br.close();
            if (line != null && line.length() > 0) {
                // cmdline 可能带 \0 尾字符，按 \0 截断
                int nul = line.indexOf(0);
                String name = (nul > 0) ? line.substring(0, nul) : line;
                name = name.trim();
                // The method returns here only for a non-empty name. An empty result falls through
                // to the ActivityManager lookup.
                if (name.length() > 0) return name.equals(pkg);
            }
        } catch (Throwable ignored) {
            // /proc 读失败：兜底用 ActivityManager
        }
        // 兜底：/proc 读不到时用 ActivityManager
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs != null) {
                    for (ActivityManager.RunningAppProcessInfo p : procs) {
                        // The first entry with the current pid decides the result. If no entry
                        // matches, the loop ends and the default below applies.
                        if (p.pid == myPid) return pkg.equals(p.processName);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /* ===== 全局前台 Activity 追踪 ===== */

    /** 获取当前前台可见 Activity（可能为 null，按需判空） */
    public static Activity getFrontActivity() {
        // get() returns null before any Activity has resumed, or once the referenced Activity has
        // been garbage-collected.
        return sFrontActivityRef == null ? null : sFrontActivityRef.get();
    }

    /**
     * 隐私同意后调用一次：统一初始化第三方 SDK 并启动广告落地页收口守护。
     * 各步独立防护，一处失败不影响其它步骤。
     */
    public static void onPrivacyConsented(Context appContext) {
        // Each step swallows its own failure silently, so a failing SDK never blocks the rest. The
        // process check used by onCreate is not applied on this path.
        try {
            AdSdkInitializer.initWithAppContext(appContext);
        } catch (Throwable t) { }
        try { AdManager.getInstance().onPrivacyConsented(appContext); } catch (Throwable t) { }
        try { DramaDjxManager.getInstance().init(appContext); } catch (Throwable t) { }
        try { VivoPushManager.init(appContext); } catch (Throwable t) { }
        try {
            startAdLandingGuard();
        } catch (Throwable t) { }
        // 异步预热后端连接（不阻塞主线程）
        try { new Thread(ApiClient::warmUpServer, "srv-warmup").start(); } catch (Throwable t) { }
        AppLogger.info(TAG, "[RalreTec] 隐私同意完成，第三方 SDK 已统一初始化");
    }

    /** 启动广告落地页收口守护心跳（进程内一次，幂等），在主线程 Handler 上定时巡检 */
    public static void startAdLandingGuard() {
        if (sAdLandingGuardStarted) return;
        sAdLandingGuardStarted = true;
        // Removes any pending copy before posting, so at most one heartbeat is queued by this
        // call. The first run comes 5 s later, not immediately.
        sGuardHandler.removeCallbacks(sAdLandingGuardRunnable);
        sGuardHandler.postDelayed(sAdLandingGuardRunnable, AD_LANDING_GUARD_INTERVAL_MS);
        AppLogger.info(TAG, "广告落地页全局收口守护已启动");
    }

    /**
     * 若当前前台 Activity 命中第三方广告落地页 / 空壳页特征，
     * 立即 finish()，收回宿主前台。
     * 宿主自身页面(包名前缀 com.ralretec.)永不收口。只收口 Activity，不碰进程。
     */
    public static void closeForeignAdLandingPageIfAny() {
        Activity front = getFrontActivity();
        // An Activity already finishing is left alone, so repeated checks do not call finish
        // twice.
        if (front == null || front.isFinishing()) return;
        if (isForeignAdLandingPage(front)) {
            String cls = front.getClass().getName();
            AppLogger.info(TAG, "广告落地页抢占前台，主动收口回宿主: " + cls);
            UpdateManager.trace("广告落地页抢占前台，主动收口: " + cls);
            try {
                // Only the Activity is finished; the process and other Activities in the task are
                // untouched.
                front.finish();
            } catch (Throwable t) {
                AppLogger.error(TAG, "收口广告落地页失败: " + t.getMessage());
            }
        }
    }

    /**
     * 判定一个 Activity 是否是第三方广告落地页 / 空壳页(待清除目标)。
     *
     * 特征(命名空间 + 类名关键字)：
     *  - 类名含 TTWebsiteActivity / TTWebViewActivity / LandingPage / AdLandingPage / LandingActivity /
     *    WebViewActivity / H5Activity / H5Page；
     *  - com.byazt 开头(Stub_Standard_Portrait / Stub_Standard_Landscape 除外)；
     *  - com.bytedance.sdk.djx 开头。
     * 宿主自身 com.ralretec.** Activity 绝不收口。
     */
    public static boolean isForeignAdLandingPage(Activity a) {
        // A null or finishing Activity is never a target, which also lets direct callers skip the
        // front-activity checks.
        if (a == null || a.isFinishing()) return false;
        String cls = a.getClass().getName();
        // 宿主自身 Activity：包名固定
        if (cls.startsWith("com.ralretec.")) return false;

        // 1) 广告落地页常见类名关键字
        boolean landingKeyword =
                cls.contains("TTWebsiteActivity")
                        || cls.contains("TTWebViewActivity")
                        || cls.contains("LandingPage")
                        || cls.contains("AdLandingPage")
                        || cls.contains("LandingActivity")
                        || cls.contains("WebViewActivity")
                        || cls.contains("H5Activity")
                        || cls.contains("H5Page");

        // 2) com.byazt 下的页面（两个 Stub_Standard 页除外）
        boolean byaztPage = cls.startsWith("com.byazt")
                && !(cls.contains("Stub_Standard_Portrait") || cls.contains("Stub_Standard_Landscape"));

        // 3) DJX SDK 的页面（com.bytedance.sdk.djx.*）
        boolean djxAdActivity = cls.startsWith("com.bytedance.sdk.djx");

        // Any single rule is enough. For instance, every class under com.bytedance.sdk.djx matches
        // here, whatever its name.
        return landingKeyword || byaztPage || djxAdActivity;
    }

    private static void updateFrontActivity(Activity a) {
        // A new reference is created on each resume and never cleared on pause or destroy. It
        // therefore keeps pointing at the last resumed Activity until another one resumes or the
        // old one is collected.
        sFrontActivityRef = new WeakReference<>(a);
    }

}
