/*
 * Brings up crash reporting, analytics, push and several ad SDKs once per process, and reports
 * each ad SDK's readiness to AdManager. initWithConsent and initWithAppContext lead into
 * initAllSdks, which runs each SDK step in turn, each inside its own try/catch so that one failure
 * does not stop the rest. The KsAdSDK path is the most involved. Its init is retried on the main
 * thread, start() is guarded by two compare-and-set gates chosen by whether the init callback has
 * arrived, a token-checked poll confirms readiness, and selfHealKs reopens the gates and restarts
 * after error 40013. The static atomic flags are the state shared between these callbacks, timers
 * and the getters at the end.
 */
package app.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.ralretec.ad.AdManager;
import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Bugly、友盟、推送与各家广告 SDK 的初始化入口（日志 tag 为 AnalyticsManager）。 */
public abstract class AdSdkInitializer {

    /**
     * Set inside the synchronized initAllSdks before any SDK call, so a repeat call returns at
     * once even if some SDK step failed; nothing in this class clears it, and volatile lets other
     * threads read it without the lock.
     */
    public static volatile boolean initDone = false;

    /** 是否已成功向优量汇 SDK 提交启动。 */
    public static final AtomicBoolean YLH_START_CALLED = new AtomicBoolean(false);

    /** 是否已成功向快手联盟 SDK 提交启动。 */
    public static final AtomicBoolean KS_START_CALLED = new AtomicBoolean(false);

    /** 快手 init 回调（KsInitCallback.onSuccess）是否已到达。 */
    public static final AtomicBoolean KS_INIT_OK = new AtomicBoolean(false);

    /** 优量汇 SDK start 是否已成功回调。 */
    public static final AtomicBoolean YLH_START_OK = new AtomicBoolean(false);
    /** init 回调到达后补调 start() 的一次性门闩，独立于 {@link #KS_START_CALLED}。 */
    public static final AtomicBoolean KS_START_AFTER_INIT = new AtomicBoolean(false);
    /** 快手 start 回调（ksStartCallback.onSuccess）到达后置位。 */
    public static final AtomicBoolean KS_START_OK = new AtomicBoolean(false);
    /** 快手 40013 自愈调度护栏：同一时刻仅放行一个自愈定时器。 */
    public static final AtomicBoolean KS_RECOVERY_PENDING = new AtomicBoolean(false);

    /** 快手就绪轮询调度 token：每次调度递增一次，旧轮询回调见 token 不符即静默退出。 */
    public static final AtomicInteger KS_POLL_SEQ = new AtomicInteger(0);

    /** 快手就绪轮询：每 1250ms 检查一次，最多 36 次。 */
    public static void pollKsReady(final int pollSeq, final Handler ksHandler, final int attempt) {
        // Each call posts exactly one check, and the chain continues only when this runnable
        // schedules the next attempt, so every return below ends the chain; each attempt runs as a
        // fresh main-looper message, so the stack does not grow.
        ksHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A newer scheduleKsPoll has bumped the token: a chain carrying token 1 exits at
                // its next tick once a restart sets the token to 2, so only the latest chain can
                // confirm readiness.
                if (pollSeq != KS_POLL_SEQ.get()) {
                    // 已被新一轮调度接管，静默退出
                    return;
                }
                // If start() has not gone through, because it failed or selfHealKs cleared the
                // flag, the chain stops without confirming or rescheduling; the next successful
                // startKs begins a fresh chain.
                if (!KS_START_CALLED.get()) {
                    Log.w("AnalyticsManager", "快手联盟 SDK start() 未成功，不确认就绪");
                    return;
                }
                // 以 ksStartCallback.onSuccess 为主判据；前 24 次严格等回调，之后才用 sHasInit 补判。
                boolean ready = KS_START_OK.get();
                String src = "ksStartCallback";
                // Attempts 1 to 23 accept only the start callback flag. Counting the 2000 ms
                // lead-in from scheduleKsPoll, attempt 24 runs about 2000 + 24 × 1250 = 32000 ms
                // after start() and is the first attempt that also reads the SDK's static
                // sHasInit.
                if (!ready && attempt >= 24) {
                    try {
                        // Any Throwable from reading the field leaves ready false, so polling
                        // simply carries on.
                        ready = com.kwad.sdk.api.KsAdSDK.sHasInit.get();
                        if (ready) {
                            src = "sHasInit(弱判据兜底)";
                        }
                    } catch (Throwable e) {
                        Log.w("AnalyticsManager", "读取 KsAdSDK.sHasInit 异常，按未就绪处理: " + e);
                    }
                }
                if (ready) {
                    // The logged time counts only the poll delays (attempt × 1250 ms), not the
                    // 2000 ms lead-in before attempt 1.
                    logging.AppLogger.d("AnalyticsManager",
                            "快手联盟 SDK 就绪确认：来源=" + src
                                    + "（轮询第 " + attempt + " 次，约 " + (attempt * 1250L) + "ms），放行快手广告请求");
                    try {
                        // Wrapped so that an AdManager failure cannot escape the main-thread
                        // runnable; the chain ends either way.
                        AdManager.getInstance().updateKsInited(true);
                    } catch (Throwable t) {
                        Log.e("AnalyticsManager", "联动 AdManager.updateKsInited(true) 异常", t);
                    }
                    return;
                }
                // Attempt 36 runs about 2000 + 36 × 1250 = 47000 ms after start(). At that point
                // ad requests are released anyway, tagged with a timeout reason, and a later 40013
                // error is left to selfHealKs.
                if (attempt >= 36) {
                    Log.w("AnalyticsManager", "快手联盟 SDK 就绪轮询超时（" + attempt + " 次）："
                            + "sHasInit 仍为 false，按兼容策略放行，"
                            + "交由 40013 自愈兜底");
                    try {
                        AdManager.getInstance().updateKsInited(true, "ks_ready_poll_timeout");
                    } catch (Throwable t) {
                        Log.e("AnalyticsManager", "联动 AdManager.updateKsInited(true,timeout) 异常", t);
                    }
                    return;
                }
                pollKsReady(pollSeq, ksHandler, attempt + 1);
            }
        }, 1250L);
    }

    /** 递增轮询 token 后，2s 后在主线程启动新一轮就绪轮询。 */
    public static void scheduleKsPoll() {
        // The increment retires every older poll chain, and the new value is the token this chain
        // carries.
        final int seq = KS_POLL_SEQ.incrementAndGet();
        // All checks of the chain run on the main thread through this one handler.
        final Handler ksHandler = new Handler(Looper.getMainLooper());
        // The first readiness check therefore lands 2000 + 1250 = 3250 ms after this call.
        ksHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollKsReady(seq, ksHandler, 1);
            }
        }, 2000L);
    }

    /**
     * 快手收到 40013 后的自愈：先回退就绪状态，12s 后重置启动标志并重新 start()。
     * 自愈等待期间的重复触发直接跳过。
     */
    public static void selfHealKs() {
        // Only the caller that flips the flag from false to true schedules a recovery; triggers
        // during the 12000 ms wait are dropped.
        if (!KS_RECOVERY_PENDING.compareAndSet(false, true)) {
            logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK 自愈已在等待中，跳过本次重复触发");
            return;
        }
        Log.w("AnalyticsManager", "快手联盟 SDK 收到 40013，安排自愈：回退就绪标志，12000ms 后重新 start()");
        // Marks KsAdSDK not ready in AdManager right away, so ad requests are held during the
        // wait.
        reportKsInitError("ks_40013_self_heal");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Released before the restart, so a 40013 raised by the restarted SDK can schedule
                // another recovery.
                KS_RECOVERY_PENDING.set(false);
                // Both gates are reopened, so startKs can pass whichever one applies. KS_INIT_OK
                // is kept, so if the init callback arrived earlier, the restart goes through the
                // after-init gate. The start callback flag is cleared, so the new poll waits for
                // the restart's callback.
                KS_START_CALLED.set(false);
                KS_START_AFTER_INIT.set(false);
                KS_START_OK.set(false);
                logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK 自愈重试：重新调用 start()");
                // Goes through the normal start path, so the gates, failure rollback and a fresh
                // token-checked poll all apply.
                startKsSdk("self_heal");
            }
        }, 12000L);
    }

    /**
     * 调用 KsAdSDK.start()，由 CAS 门闩防止重复调用；成功后启动就绪轮询。
     *
     * @param source 调用来源（如 "init_onSuccess"、"already_inited"、"self_heal"）。
     */
    public static void startKs(String source) {
        // init 回调已到时走补调门闩，否则走首次 start 门闩
        boolean afterInit = KS_INIT_OK.get();
        // There are two separate gates. Before the init callback, KS_START_CALLED admits the first
        // start. Once KS_INIT_OK is true, KS_START_AFTER_INIT admits one more start even though
        // KS_START_CALLED is already set. For example, the 2000 ms fallback may fire before the
        // callback and pass the first gate, and a later onSuccess then passes the second gate.
        if (afterInit) {
            if (!KS_START_AFTER_INIT.compareAndSet(false, true)) {
                return;
            }
        } else if (!KS_START_CALLED.compareAndSet(false, true)) {
            return;
        }
        try {
            com.kwad.sdk.api.KsAdSDK.start();
            // The after-init path never touched this flag, so it is set here; this makes pending
            // init retries return early and lets the poll pass its start check.
            KS_START_CALLED.set(true);
            logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK start() 已调用（来源=" + source + "，init回调已到=" + afterInit + "）");
            // Every successful start() starts a new poll chain and retires older ones.
            scheduleKsPoll();
        } catch (Throwable e) {
            // Only the gate this call claimed is reopened, so a later trigger on the same path can
            // try start() again.
            if (afterInit) {
                KS_START_AFTER_INIT.set(false);
            } else {
                KS_START_CALLED.set(false);
            }
            Log.e("AnalyticsManager", "快手联盟 SDK start() 异常（来源=" + source + "，仅日志，不崩溃）", e);
            reportKsFailure("ks_start_exception: " + e.getMessage());
        }
    }

    /**
     * 快手 init 单次尝试的入口。
     *
     * @param ksAppId 快手 AppId。
     */
    public static void initKsAttempt(Context context, String ksAppId, int attempt) {
        // Delayed init retries and the first main-thread post re-enter the attempt logic through
        // this pass-through.
        initKsSdkAttempt(context, ksAppId, attempt);
    }

    /**
     * 快手 init 失败上报入口。
     *
     * @param reason 失败原因。
     */
    public static void reportKsInitError(String reason) {
        reportKsFailure(reason);
    }

    /** 通知 AdManager 快手 SDK 未就绪，并附带原因。 */
    public static void reportKsFailure(String reason) {
        try {
            // Passing false marks KsAdSDK not ready in AdManager with the reason; failures here
            // are only logged.
            AdManager.getInstance().updateKsInited(false, reason);
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "联动 AdManager.updateKsInited(false) 异常", t);
        }
    }

    /**
     * 快手就绪轮询入口。
     *
     * @param seq      就绪轮询调度 token。
     * @param handler  执行轮询的 Handler。
     * @param attempt  轮询计数。
     */
    public static void pollKs(int seq, Handler handler, int attempt) {
        pollKsReady(seq, handler, attempt);
    }

    /**
     * 快手 start() 入口。
     *
     * @param source  调用来源。
     */
    public static void startKsSdk(String source) {
        // The init callback, the 2000 ms fallback and selfHealKs all reach startKs through this
        // wrapper.
        startKs(source);
    }

    /** 广告 SDK init 状态快照，用于诊断展示。 */
    public static String describeState() {
        // Includes the YLH flags, the first KS gate and BaiduAds state; KS_START_OK, KS_INIT_OK
        // and the recovery flag are not part of the snapshot.
        return "ylhStartCalled=" + YLH_START_CALLED.get()
                + ", ylhStartOk=" + YLH_START_OK.get()
                + ", ksStartCalled=" + KS_START_CALLED.get()
                + ", baiduInitRequested=" + com.ralretec.ad.BaiduAds.isInitStarted()
                + ", baiduAdsReady=" + com.ralretec.ad.BaiduAds.isSdkReady();
    }

    /**
     * 初始化优量汇广告 SDK 并调用 {@link com.qq.e.comm.managers.GDTAdSdk#start} 启动。
     * 采用 {@code initWithoutStart} + {@code start(OnStartListener)} 以获得启动完成回调，
     * 在主线程执行，全链路 try/catch(Throwable)。
     *
     * @return 是否已提交到主线程
     */
    public static boolean startYlhSdk(Context context) {
        if (context == null) {
            Log.w("AnalyticsManager", "优量汇 SDK 初始化入参 Context 为空，跳过");
            return false;
        }
        // Claimed before posting, so repeated or concurrent calls return false at once. The flag
        // is released if posting throws or the init block throws, which allows a later call to
        // retry. An onStartFailed result keeps it set, so later calls still skip.
        if (!YLH_START_CALLED.compareAndSet(false, true)) {
            logging.AppLogger.d("AnalyticsManager", "优量汇 SDK 已提交启动（YLH_START_CALLED=true），跳过重复 initWithoutStart/start");
            return false;
        }
        // The application context is what the posted work keeps, rather than the caller's context.
        final Context appContext = context.getApplicationContext();
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Returning true below means only that the work is queued; the start result arrives
            // later through the listener.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        com.qq.e.comm.managers.GDTAdSdk.initWithoutStart(
                                appContext, "YOUR_YLH_APP_ID");
                        // initWithoutStart followed by start with a listener. The listener's
                        // results go to YLH_START_OK and AdManager.updateYlhInited.
                        com.qq.e.comm.managers.GDTAdSdk.start(new com.qq.e.comm.managers.GDTAdSdk.OnStartListener() {
                            @Override
                            public void onStartSuccess() {
                                YLH_START_OK.set(true);
                                logging.AppLogger.d("AnalyticsManager", "优量汇 SDK 启动完成：GDTAdSdk.start onStartSuccess（appId=YOUR_YLH_APP_ID）");
                                AdManager.getInstance().updateYlhInited(true);
                            }

                            @Override
                            public void onStartFailed(Exception e) {
                                YLH_START_OK.set(false);
                                // A null exception is reported as "unknown".
                                String reason = "gdt_start_failed: " + (e == null ? "unknown" : e.getMessage());
                                Log.e("AnalyticsManager", "优量汇 SDK 启动失败：GDTAdSdk.start onStartFailed - " + reason);
                                AdManager.getInstance().updateYlhInited(false, reason);
                            }
                        });
                        logging.AppLogger.d("AnalyticsManager", "优量汇 SDK initWithoutStart + start 已调用（appId=YOUR_YLH_APP_ID，YLH_START_CALLED=true）");
                    } catch (Throwable t) {
                        Log.e("AnalyticsManager", "优量汇 SDK 初始化失败（仅日志，不崩溃）", t);
                        YLH_START_OK.set(false);
                        YLH_START_CALLED.set(false);
                        // Nested so that a reporting failure cannot escape the main-thread
                        // runnable.
                        try {
                            AdManager.getInstance().updateYlhInited(false, "gdt_init_exception: " + t.getMessage());
                        } catch (Throwable r) {
                            // 上报失败时忽略，不崩溃
                        }
                    }
                }
            });
            logging.AppLogger.d("AnalyticsManager", "优量汇 SDK initWithoutStart+start 已提交到主线程（YLH_APP_ID 就绪）");
            return true;
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "优量汇 SDK 初始化调度失败（仅日志，不崩溃）", t);
            YLH_START_CALLED.set(false);
            return false;
        }
    }

    // ====================== 隐私政策同意拦截 ======================

    /**
     * 用户是否已同意隐私政策（决定 Bugly/友盟 SDK 的启用时机）。
     * 委托 {@link util.AppPrefs#hasPrivacyConsent}。
     */
    public static boolean hasPrivacyConsent(Context context) {
        return util.AppPrefs.hasPrivacyConsent(context);
    }

    /**
     * 根据隐私政策同意状态启动 SDK：
     * <ul>
     *   <li>已同意 → 立即调用 {@link #initAllSdks}</li>
     *   <li>未同意 → 跳过并记录日志</li>
     * </ul>
     */
    public static void initWithConsent(Context context) {
        // Called on a null context, this throws a NullPointerException before any consent check.
        Context appContext = context.getApplicationContext();
        if (hasPrivacyConsent(appContext)) {
            initAllSdks(appContext);
        } else {
            // Nothing records this deferral; the SDKs start only when an init entry point is
            // called again.
            logging.AppLogger.d("AnalyticsManager", "用户尚未同意隐私政策，Bugly/友盟 延迟初始化，等待用户同意");
        }
    }

    /** 以 applicationContext 执行统一初始化。 */
    public static void initWithAppContext(Context context) {
        initAllSdks(context.getApplicationContext());
    }

    /**
     * 初始化广告 SDK（优量汇 + 快手联盟 + 百青藤）。
     */
    public static void initAdSdks(Context context) {
        // initYlh and initKsSdk only post work to the main looper, so initBaiduSdk is called
        // before either posted block runs.
        initYlh(context);
        initKsSdk(context);
        initBaiduSdk(context);
    }

    /** 初始化优量汇 SDK（委托 {@link #startYlhSdk}）。 */
    public static void initYlh(Context context) {
        startYlhSdk(context);
    }

    /** 记录支付宝 SDK 已配置的日志。 */
    public static void logAlipayConfigured() {
        logging.AppLogger.d("AnalyticsManager",
                "支付宝 SDK 已配置（ALIPAY_APPID 就绪），支付时经 PayTask 发起");
    }

    /** 微信 SDK 本期不接入，仅记录跳过日志。 */
    public static void skipWeChatInit(Context context) {
        Log.w("AnalyticsManager", "本期不接入微信（WX_APP_ID 为空），跳过微信 SDK 初始化");
    }

    /**
     * 百青藤 SDK 初始化，委托给 BaiduAds；就绪状态由其回调联动。
     *
     * @param context Context
     */
    public static void initBaiduSdk(Context context) {
        // The request and ready state are kept by BaiduAds and read back in describeState.
        com.ralretec.ad.BaiduAds.initIfNeeded(context, "YOUR_BAIDU_APP_ID");
        logging.AppLogger.d("AnalyticsManager",
                "百青藤 SDK 初始化已委托 BaiduAdLoader.init（BAIDU_APP_ID 就绪，就绪状态由 "
                        + "BDAdInitListener 回调联动）");
    }

    /**
     * 个推推送 SDK 初始化；异常只打日志不崩溃。
     */
    public static void initPushSdk(Context context) {
        try {
            PushManager.getInstance().initialize(context);
            logging.AppLogger.d("AnalyticsManager", "个推推送 SDK 初始化完成");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "个推推送 SDK 初始化失败", t);
        }
    }

    /**
     * 华为推送：显式获取 HCM token，并向 AdManager 上报初始化结果。
     */
    public static void initHuaweiPush(Context context) {
        try {
            // Any Throwable, including one from getToken, is reported to AdManager as a failure; a
            // null or empty token still counts as success.
            String token = com.huawei.hms.aaid.HmsInstanceId.getInstance(context).getToken("YOUR_HMS_APP_ID", "HCM");
            logging.AppLogger.d("AnalyticsManager", "华为推送已初始化，HCM token 获取成功"
                    + ((token != null && !token.isEmpty()) ? "（长度 " + token.length() + "）" : "（返回为空，稍后可由 onNewToken 回调补齐）"));
            AdManager.getInstance().reportInitResult("huawei_push", "push", true, "");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "华为推送初始化失败", t);
            AdManager.getInstance().reportInitResult("huawei_push", "push", false, "init_exception:" + t.getMessage());
        }
    }

    /**
     * 初始化快手联盟 SDK：在主线程发起第 1 次 init 尝试。
     * 异常只打日志不崩溃。
     *
     * @param context Context
     */
    public static void initKsSdk(Context context) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posting keeps every init attempt on the main thread, and the retries below post to
            // the main looper too.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only attempt 1 checks whether the SDK is already initialised.
                    initKsAttempt(context, "YOUR_KS_APP_ID", 1);
                }
            });
            logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK init 已提交到主线程（KS_APP_ID 就绪）");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "快手联盟 SDK 初始化调度失败（仅日志，不崩溃）", t);
        }
    }

    /**
     * 快手联盟 SDK init 单次尝试；init 返回 false 时重试，最多 3 次（间隔 5s/10s）。
     * 第 1 次尝试时若 SDK 已初始化，则直接补调 start()。
     */
    public static void initKsSdkAttempt(final Context context, final String ksAppId, final int attempt) {
        // start 已调用则无需再 init
        if (KS_START_CALLED.get()) {
            // Checked first on every attempt, so once start() has gone through, any pending retry
            // does nothing.
            return;
        }
        try {
            // On the first attempt only, an already initialised SDK skips init and starts at once;
            // KS_INIT_OK is still false, so startKs takes the first gate.
            if (attempt == 1 && com.kwad.sdk.api.KsAdSDK.haseInit()) {
                logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK 已处于初始化状态（haseInit=true），补调 start()");
                startKs("already_inited");
                return;
            }
            // init returns a boolean immediately, and the two callbacks below arrive later.
            boolean sdkResult = com.kwad.sdk.api.KsAdSDK.init(context,
                    new com.kwad.sdk.api.SdkConfig.Builder()
                            .appId(ksAppId)
                            .appName("沐礼助手")
                            .showNotification(true)
                            .debug(false)
                            .setInitCallback(new com.kwad.sdk.api.KsInitCallback() {
                                @Override
                                public void onFail(int code, String msg) {
                                    Log.e("AnalyticsManager", "快手联盟 SDK 初始化失败: code=" + code + ", msg=" + msg);
                                    reportKsInitError("ks_init_callback_fail: code=" + code + " " + msg);
                                }

                                @Override
                                public void onSuccess() {
                                    logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK 初始化成功（KsInitCallback.onSuccess）");
                                    // Set before starting, so startKs takes the after-init gate.
                                    KS_INIT_OK.set(true);
                                    // init 完成后补调 start
                                    startKsSdk("init_onSuccess");
                                }
                            })
                            .setStartCallback(new com.kwad.sdk.api.KsInitCallback() {
                                // Only logs: no flag changes, so the poll keeps waiting until
                                // sHasInit is read as true or the timeout is reached.
                                @Override
                                public void onFail(int code, String msg) {
                                    // start 失败只打日志不崩溃
                                    Log.e("AnalyticsManager", "快手联盟 SDK start 回调失败: code=" + code + ", msg=" + msg);
                                }

                                @Override
                                public void onSuccess() {
                                    // start 回调到达，SDK 可受理广告请求，同步就绪状态给 AdManager
                                    logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK start 生效（ksStartCallback.onSuccess），此刻起可受理广告请求");
                                    // This is the primary signal pollKsReady looks for, and
                                    // readiness is also pushed straight to AdManager, so AdManager
                                    // can receive true from both here and the poll.
                                    KS_START_OK.set(true);
                                    try {
                                        AdManager.getInstance().updateKsInited(true);
                                    } catch (Throwable t) {
                                        Log.e("AnalyticsManager", "start 回调联动 updateKsInited(true) 异常", t);
                                    }
                                }
                            })
                            .build());
            // A true result ends the retry chain and relies on the callback or the delayed
            // fallback to start.
            if (sdkResult) {
                logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK init 返回 true（第 " + attempt + " 次，KS_APP_ID=" + ksAppId + "）");
                // init 回调是异步的，2s 后兜底调一次 start()（由 CAS 门闩保证幂等）
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only logs. startKsSdk runs either way, and if the callback already
                        // started the SDK, the after-init gate turns this call into a no-op.
                        if (!KS_INIT_OK.get()) {
                            Log.w("AnalyticsManager", "快手联盟 SDK init 回调 2000ms 内未到达，兜底补调 start()");
                        }
                        startKsSdk("init_ok_delayed");
                    }
                }, 2000L);
                return;
            }
            Log.e("AnalyticsManager", "快手联盟 SDK init 返回 false（第 " + attempt + "/3 次）");

            // Three attempts in total before giving up.
            if (attempt >= 3) {
                reportKsFailure("ks_init_false_after_" + attempt + "_attempts");
                return;
            }
            final int nextAttempt = attempt + 1;
            // The delay grows with the attempt: 5000 ms after attempt 1 and 10000 ms after attempt
            // 2. After attempt 3 fails, the reason "ks_init_false_after_3_attempts" is reported
            // and no retry follows.
            final long delayMs = attempt * 5000L;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initKsAttempt(context, ksAppId, nextAttempt);
                }
            }, delayMs);
            logging.AppLogger.d("AnalyticsManager", "快手联盟 SDK 将在 " + delayMs + "ms 后重试 init（第 " + nextAttempt + " 次）");
        } catch (Throwable t) {
            // An exception ends this attempt chain without a retry and reports the failure.
            Log.e("AnalyticsManager", "快手联盟 SDK 初始化异常（第 " + attempt + " 次，仅日志，不崩溃）", t);
            reportKsFailure("ks_init_exception: " + t.getMessage());
        }
    }

    /**
     * 统一初始化入口：Bugly + 友盟 U-App + 支付宝/微信日志 + 个推 + 广告 SDK + 华为推送 + TaKu。
     * 每个进程只执行一次。
     */
    public static synchronized void initAllSdks(Context context) {
        // The lock plus this flag make the body run once per process, even across threads. The
        // flag is set before any SDK call, so a failed SDK step is not retried here.
        if (initDone) {
            return;
        }
        initDone = true;
        try {
            // Each SDK step has its own try/catch, so a failure in one still lets the later steps
            // run.
            com.tencent.bugly.crashreport.CrashReport.initCrashReport(
                    context, "YOUR_BUGLY_APP_ID", false);
            logging.AppLogger.d("AnalyticsManager", "Bugly 初始化完成");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "Bugly 初始化失败", t);
        }
        try {
            UMConfigure.init(context, "YOUR_UMENG_APP_KEY",
                    "RalreTec", UMConfigure.DEVICE_TYPE_PHONE, null);
            com.umeng.analytics.MobclickAgent.setPageCollectionMode(
                    com.umeng.analytics.MobclickAgent.PageMode.AUTO);
            UMConfigure.setLogEnabled(false);
            logging.AppLogger.d("AnalyticsManager", "友盟 U-App 初始化完成");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "友盟 U-App 初始化失败", t);
        }
        logAlipayConfigured();
        skipWeChatInit(context);
        initPushSdk(context);
        // Ad SDKs are initialised after the push SDK and before Huawei push and the TaKu SDK.
        initAdSdks(context);
        initPushChannels(context);
        initTakuSdk(context);
    }

    /**
     * 初始化 TaKu 塔酷聚合 SDK，并通过回调把就绪状态同步给 AdManager。
     * 全链路 try/catch(Throwable)。
     */
    public static void initTakuSdk(Context context) {
        try {
            com.smartdigimkt.sdk.api.SDMInitConfig config = new com.smartdigimkt.sdk.api.SDMInitConfig.Builder(
                    "YOUR_TAKU_APP_KEY", "YOUR_TAKU_APP_SECRET")
                    .build();
            com.smartdigimkt.sdk.api.SDMSDK.getInstance().init(context, config);
            // The start callback result is forwarded to AdManager, with each forwarding call
            // wrapped so that it cannot throw out of the callback.
            com.smartdigimkt.sdk.api.SDMSDK.getInstance().start(new com.smartdigimkt.sdk.api.SDMSDK.InitCallBack() {
                @Override
                public void success() {
                    logging.AppLogger.d("AnalyticsManager", "TaKu 塔酷聚合 SDK 初始化成功（SDMSDK.InitCallBack.success）");
                    try {
                        AdManager.getInstance().updateTakuInited(true);
                    } catch (Throwable t) {
                        Log.e("AnalyticsManager", "联动 AdManager.updateTakuInited(true) 异常", t);
                    }
                }

                @Override
                public void fail(String msg) {
                    Log.e("AnalyticsManager", "TaKu 塔酷聚合 SDK 初始化失败: " + msg);
                    try {
                        AdManager.getInstance().updateTakuInited(false, "taku_init_fail: " + msg);
                    } catch (Throwable t) {
                        Log.e("AnalyticsManager", "联动 AdManager.updateTakuInited(false) 异常", t);
                    }
                }
            });
            // Logged once init and start have been called, not once they succeed; success or
            // failure arrives through the callback.
            logging.AppLogger.d("AnalyticsManager", "TaKu 塔酷聚合 SDK init 调用完成");
        } catch (Throwable t) {
            Log.e("AnalyticsManager", "TaKu 塔酷聚合 SDK 初始化失败", t);
        }
    }

    /**
     * 推送渠道初始化：华为推送。
     */
    public static void initPushChannels(Context context) {
        initHuaweiPush(context);
    }

    /** {@link #KS_POLL_SEQ}：快手就绪轮询 token。*/
    public static AtomicInteger getKsPollSeq() {
        // Returns the shared object itself, so callers read and change the live state; the same
        // holds for every getter below.
        return KS_POLL_SEQ;
    }

    /** {@link #KS_INIT_OK}：快手 init 回调已到达位。*/
    public static AtomicBoolean getKsInitOk() {
        return KS_INIT_OK;
    }

    /** {@link #KS_RECOVERY_PENDING}：快手 40013 自愈已排队位。*/
    public static AtomicBoolean getKsRecoveryPending() {
        return KS_RECOVERY_PENDING;
    }

    /** {@link #KS_START_CALLED}：快手 start() 已调用标记。*/
    public static AtomicBoolean getKsStartCalled() {
        return KS_START_CALLED;
    }

    /** {@link #KS_START_AFTER_INIT}：init 回调后补调 start() 的门闩。*/
    public static AtomicBoolean getKsStartAfterInit() {
        return KS_START_AFTER_INIT;
    }

    /** {@link #KS_START_OK}：快手 ksStartCallback 就绪回调位。*/
    public static AtomicBoolean getKsStartOk() {
        return KS_START_OK;
    }

    /** {@link #YLH_START_CALLED}：优量汇已提交启动标记。*/
    public static AtomicBoolean getYlhStartCalled() {
        return YLH_START_CALLED;
    }

    /** {@link #YLH_START_OK}：优量汇启动结果位。*/
    public static AtomicBoolean getYlhStartOk() {
        return YLH_START_OK;
    }
}
