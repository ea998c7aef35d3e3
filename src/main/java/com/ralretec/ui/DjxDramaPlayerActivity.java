/*
 * Hosts the drama SDK's detail widget full-screen and adds host rules on top of its playback.
 * Episodes above the free limit may play only when UnlockTransactions reports state 2 or 3;
 * otherwise the host switches back and launches a reward ad. SDK callbacks in DramaEventListener
 * update shared fields (episodeIndex, playing, lastPlayTime) that the watch-time poller,
 * auto-next, stall monitor and exit path all read. Timed work is posted to mainHandler on the UI
 * thread, and server reports run one at a time on unlockExecutor. Reflection patches the SDK
 * player views and AB config, and exit saves the resume point, may show a quota'd interstitial,
 * then finishes.
 */
package com.ralretec.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.absdk.EMABManager;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.ralretec.ad.AdManager;
import com.ralretec.config.AdConfig;
import com.ralretec.ui.widget.RatioFrameLayout;
import com.ss.ttvideoengine.Resolution;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import res.IdRes;
import res.LayoutIds;

import wallet.CoinWallet;

import org.json.JSONObject;

import app.unlock.AspectRatioMeasureHelper;
import app.unlock.DramaCoverStore;
import app.unlock.EventTracker;
import app.unlock.DramaUnlockListener;
import app.unlock.UnlockPolicy;
import app.unlock.UnlockTransactions;
import app.unlock.ResumeStore;

import app.core.ApiClient;
import app.core.DeviceManager;

import app.ads2.CoinRewardUi;

import logging.AppLogger;

/**
 * 短剧全屏播放页：承载短剧 SDK 的详情组件，负责未解锁剧集拦截、自动连播、卡播兜底、
 * 画面修复以及看剧/解锁金币上报。
 */
public class DjxDramaPlayerActivity extends AppCompatActivity {

    private static final String TAG = "DjxDramaPlayerActivity";

    /**
     * Drives hideSdkTopBars: one hiding pass at 150 ms and then every 1500 ms while the delay
     * stays within 60000 ms. That gives 150 + 1500k for k = 0..39, which is 40 passes with the
     * last at 58650 ms.
     */
    private static final int TOP_BAR_REPAIR_MAX_MS = 60000;
    private static final int TOP_BAR_REPAIR_INTERVAL_MS = 1500;
    private static final int TOP_BAR_REPAIR_INITIAL_DELAY_MS = 150;

    /**
     * Stall sampling runs every 3 s. Six consecutive identical samples (about 18 s after the
     * baseline frame) reload the episode. After a reload the baseline is rebuilt, and twelve
     * further identical samples (about 36 s) skip to the next episode.
     */
    private static final long STALL_CHECK_INTERVAL_MS = 3000L;
    private static final int  STALL_STILL_RELOAD      = 6;
    private static final int  STALL_STILL_SKIP        = 12;

    /**
     * Filled from the intent in onCreate. episodeIndex stays -1 until the first play or switch
     * callback, so code that needs "current or starting episode" falls back to startIndex while it
     * is not positive.
     */
    public long   dramaId;
    public String dramaTitle;
    public int    startIndex;
    public int    episodeIndex = -1;
    public String userToken;
    /**
     * Cumulative whole seconds watched per episode. accumulateWatchTime adds each new slice to the
     * stored value, so the number kept is a running total, not a delta.
     */
    public final Map<Integer, Long>    watchSeconds = new HashMap<>();

    /**
     * Null until initDramaWidget succeeds and again after onDestroy; every path that drives the
     * SDK checks it first.
     */
    public IDJXWidget widget;
    public boolean    playing = false;
    public long       lastPlayTime = 0L;
    /**
     * Every delayed task in this activity is posted here, which lets onDestroy cancel them all
     * with one removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so unlock and watch reports reach ApiClient one at a time, in the
     * order they were queued.
     */
    public final ExecutorService unlockExecutor = Executors.newSingleThreadExecutor();

    /**
     * balanceToastShown limits showCoinToast to one toast per activity instance. statsReported
     * keeps the session summary to one showing, although both exitPlayer and onDestroy ask for it.
     * pendingEpisode is the target that autoNextRunnable consumes.
     */
    public boolean balanceToastShown = false;
    public int  sessionCoins  = 0;
    public int  todayCoins    = 0;
    public boolean statsReported = false;
    public int  pendingEpisode = -1;
    private static final long AUTO_NEXT_DELAY_MS = 1200L;

    /**
     * lastLegitEpisode is the last episode that passed the unlock gate and is the preferred
     * fallback when a locked episode is intercepted. hostBlockArmed and lastInterceptTime debounce
     * repeated interceptions.
     */
    public int  lastLegitEpisode = -1;
    public boolean hostBlockArmed = false;
    public long lastInterceptTime = 0L;

    /**
     * autoNextAdRunning stops a second reward ad from starting while one is open. autoNextRewarded
     * is set by onReward and read in onAdClosed to decide whether to switch.
     */
    public boolean autoNextAdRunning = false;
    public boolean autoNextRewarded = false;

    /**
     * Holds the episode that was last given a host retry; scheduleHostRetry compares against it so
     * each episode is retried once unless the user resets it.
     */
    public int  retryEpisode = -1;
    private static final long HOST_RETRY_DELAY_MS = 1500L;

    public boolean exitHandled = false;

    /**
     * sessionEpisodeCount rises on every play or switch callback, including blocked ones, and
     * picks which exit-interstitial quota applies. exitInterstitialShown lets only the first ad
     * outcome finish the activity.
     */
    public int  sessionEpisodeCount = 0;
    public boolean exitInterstitialShown = false;

    private static final long PROGRESS_POLL_INTERVAL_MS = 15000L;
    /**
     * Reposts itself every 15 s for the activity's lifetime and is cancelled only by onDestroy's
     * handler purge. While playing it flushes elapsed time, so long viewing is reported in slices
     * instead of only at pause or exit.
     */
    public final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (isPlayingState(DjxDramaPlayerActivity.this)
                && getEpisode(DjxDramaPlayerActivity.this) > 0) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            getHandler(DjxDramaPlayerActivity.this).postDelayed(this, PROGRESS_POLL_INTERVAL_MS);
        }
    };

    public int switchTargetEpisode = -1;

    /**
     * Consumes pendingEpisode before checking anything, so a stale repost cannot replay the same
     * target. It skips when the SDK has already moved to or past the target. A locked target goes
     * to the reward ad instead of a direct switch.
     */
    public final Runnable autoNextRunnable = new Runnable() {
        @Override
        public void run() {
            int target = getPendingEpisode(DjxDramaPlayerActivity.this);
            setPendingEpisode(DjxDramaPlayerActivity.this, -1);
            if (target <= 0 || isFinishing() || getWidget(DjxDramaPlayerActivity.this) == null) {
                return;
            }
            if (getEpisode(DjxDramaPlayerActivity.this) >= target) {
                AppLogger.d(TAG, "SDK 已自行连播至第 " + target + " 集，跳过宿主切换");
                return;
            }
            // Example: with a free limit of 5 and a target of 6 in state 0, the ad flow starts for
            // 6 and no switch happens now. It will only happen later, from onAdClosed, if a reward
            // was granted.
            if (target > readFreeEpisodeLimit(DjxDramaPlayerActivity.this)) {
                int s = UnlockTransactions.getAdState(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), target);
                if (s != 3 && s != 2) {
                    startUnlockBeforeNext(DjxDramaPlayerActivity.this, target);
                    return;
                }
            }
            try {
                EventTracker.reportInfo(DjxDramaPlayerActivity.this, "djx_auto_next", "from=" + getEpisode(DjxDramaPlayerActivity.this) + " to=" + target + ", dramaId=" + getDramaId(DjxDramaPlayerActivity.this));
                getWidget(DjxDramaPlayerActivity.this).setCurrentDramaIndex(target);
                AppLogger.d(TAG, "自动连播：切换到第 " + target + " 集");
            } catch (Throwable t) {
                Log.w(TAG, "自动连播切换失败 target=" + target, t);
            }
        }
    };

    /**
     * Re-requests the stored episode from the widget so the SDK runs its own unlock flow again
     * after an ad load or playback failure. Nothing here clears retryEpisode, which is what keeps
     * scheduleHostRetry from looping.
     */
    public final Runnable hostRetryRunnable = new Runnable() {
        @Override
        public void run() {
            int target = getRetryEpisode(DjxDramaPlayerActivity.this);
            if (target <= 0 || isFinishing() || getWidget(DjxDramaPlayerActivity.this) == null) {
                return;
            }
            try {
                EventTracker.reportInfo(DjxDramaPlayerActivity.this, "djx_unlock_ad_request", "hostRetry episode=" + target + ", dramaId=" + getDramaId(DjxDramaPlayerActivity.this));
                getWidget(DjxDramaPlayerActivity.this).setCurrentDramaIndex(target);
                AppLogger.d(TAG, "解锁广告加载失败，宿主兜底重试第 " + target + " 集");
            } catch (Throwable t) {
                Log.w(TAG, "宿主兜底重试失败 target=" + target, t);
            }
        }
    };

    /**
     * Fallback switch armed after a successful unlock. onDJXVideoPlay cancels it and resets the
     * volatile episode, so it only fires when no play callback arrives within 2500 ms.
     */
    public final Runnable pendingSwitchRunnable = () -> applyPendingSwitch();
    public volatile int pendingSwitchEpisode = -1;
    private static final long PENDING_SWITCH_DELAY_MS = 2500L;

    /**
     * Static pass-through accessors used by the inner callback classes; they hold no logic and
     * simply read or write the matching field or call the matching instance method.
     */
    private static int getMapInt(Map map, String key){ return readMapInt(map, key); }
    private static String getMapString(Map map, String key){ return readMapString(map, key); }
    private static Handler getHandler(DjxDramaPlayerActivity a){ return a.mainHandler; }
    private static IDJXWidget getWidget(DjxDramaPlayerActivity a){ return a.widget; }
    private static Runnable getPendingSwitchRunnable(DjxDramaPlayerActivity a){ return a.pendingSwitchRunnable; }
    private static Runnable getAutoNextRunnable(DjxDramaPlayerActivity a){ return a.autoNextRunnable; }

    private static boolean isPlayingState(DjxDramaPlayerActivity a){ return a.playing; }

    private static int getEpisode(DjxDramaPlayerActivity a){ return a.episodeIndex; }
    private static void setEpisode(DjxDramaPlayerActivity a, int v){ a.episodeIndex = v; }
    private static void setPlaying(DjxDramaPlayerActivity a, boolean b){ a.playing = b; }
    private static void setLastPlayTime(DjxDramaPlayerActivity a, long v){ a.lastPlayTime = v; }
    private static void setPendingEpisode(DjxDramaPlayerActivity a, int v){ a.pendingEpisode = v; }
    private static void setLastLegitEpisode(DjxDramaPlayerActivity a, int v){ a.lastLegitEpisode = v; }
    private static void setHostBlockArmed(DjxDramaPlayerActivity a, boolean v){ a.hostBlockArmed = v; }
    private static void setAutoNextAdRunning(DjxDramaPlayerActivity a, boolean v){ a.autoNextAdRunning = v; }
    private static void setAutoNextRewarded(DjxDramaPlayerActivity a, boolean v){ a.autoNextRewarded = v; }
    private static boolean isAutoNextRewarded(DjxDramaPlayerActivity a){ return a.autoNextRewarded; }
    private static void setSessionEpisodeCount(DjxDramaPlayerActivity a, int v){ a.sessionEpisodeCount = v; }
    private static int getSessionEpisodeCount(DjxDramaPlayerActivity a){ return a.sessionEpisodeCount; }
    private static String getDramaTitle(DjxDramaPlayerActivity a){ return a.dramaTitle; }
    private static int getPendingEpisode(DjxDramaPlayerActivity a){ return a.pendingEpisode; }
    private static int getRetryEpisode(DjxDramaPlayerActivity a){ return a.retryEpisode; }
    private static int getStartIndex(DjxDramaPlayerActivity a){ return a.startIndex; }
    private static int readFreeEpisodeLimit(DjxDramaPlayerActivity a){ return a.getFreeEpisodeLimit(); }
    private static long getDramaId(DjxDramaPlayerActivity a){ return a.dramaId; }

    private static void startStallMonitorNow(DjxDramaPlayerActivity a){ a.startStallMonitor(); }
    private static void hideLoadingIndicator(DjxDramaPlayerActivity a){ a.hideLoadingView(); }
    private static void repairPlayerViewsNow(DjxDramaPlayerActivity a){ a.repairPlayerViews(); }
    private static void reportUnlock(DjxDramaPlayerActivity a, int ep){ a.reportUnlockIfNeeded(ep); }
    private static void hideSdkTopBarNow(DjxDramaPlayerActivity a){ a.hideSdkTopBar(); }
    private static void triggerAutoNext(DjxDramaPlayerActivity a, int from){ a.handleAutoNext(from); }

    private static void recordWatchTime(DjxDramaPlayerActivity a, int episode){ a.accumulateWatchTime(episode); }
    private static void notifyEpisodeChanged(DjxDramaPlayerActivity a, int ep){ a.onEpisodeChanged(ep); }
    private static void refreshEpisodeLabel(DjxDramaPlayerActivity a){ a.updateEpisodeLabel(); }
    private static void scheduleHostRetryNow(DjxDramaPlayerActivity a){ a.scheduleHostRetry(); }
    private static void scheduleSwitch(DjxDramaPlayerActivity a, int ep){ a.schedulePendingSwitch(ep); }
    private static void startUnlockBeforeNext(DjxDramaPlayerActivity a, int t){ a.unlockBeforeNext(t); }
    private static void switchAfterUnlockNow(DjxDramaPlayerActivity a, int t){ a.switchAfterUnlock(t); }
    private static void showLockedMessage(DjxDramaPlayerActivity a, String msg, int r){ a.showLockedDialog(msg, r); }
    private static void blockSwitch(DjxDramaPlayerActivity a, int prev, int target){ a.interceptUnlockedSwitch(prev, target); }
    private static void requestExit(DjxDramaPlayerActivity a){ a.exitPlayer(); }
    private static void setPendingSwitch(DjxDramaPlayerActivity a, int v){ a.pendingSwitchEpisode = v; }

    /**
     * Climbs the class hierarchy until Object, using the exception from getDeclaredField as the
     * signal to try the superclass. Returns the first match, made accessible, or null.
     */
    public static Field findField(Class<?> c, String name){
        while (c != null && c != Object.class){
            try { Field f=c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (Throwable t){ c=c.getSuperclass(); }
        }
        return null;
    }
    /**
     * Returns def when the field is missing, holds a non-Integer value, or reflection throws. A
     * zero default lets callers treat 0 as "unknown".
     */
    public static int readIntField(Object o, String name, int def){
        try { Field f=findField(o.getClass(), name); if (f==null) return def;
              Object v=f.get(o); return (v instanceof Integer)?(Integer)v:def;
        } catch (Throwable t){ return def; }
    }
    /**
     * Matches the declared type's exact class name, so fields typed as a subclass or interface are
     * not found. Subclass fields are searched before superclass fields, in the order
     * getDeclaredFields reports.
     */
    public static Field findFieldByType(Class<?> c, String typeName){
        while (c != null && c != Object.class){
            for (Field f : c.getDeclaredFields()){
                if (typeName.equals(f.getType().getName())){
                    try { f.setAccessible(true); return f; } catch (Throwable ignored){}
                }
            }
            c=c.getSuperclass();
        }
        return null;
    }
    /**
     * Needs exact parameter types, since getDeclaredMethod does not widen or box arguments; for
     * example int.class will not match an Integer parameter.
     */
    public static Method findMethod(Class<?> c, String name, Class<?>... params){
        while (c != null && c != Object.class){
            try { Method m=c.getDeclaredMethod(name, params); m.setAccessible(true); return m; }
            catch (Throwable t){ c=c.getSuperclass(); }
        }
        return null;
    }
    /**
     * Null map or missing key gives null; any other value is stringified, so a numeric value comes
     * back as its decimal text.
     */
    public static String readMapString(Map map, String key){
        if (map == null) return null;
        Object v=map.get(key); return (v==null)?null:String.valueOf(v);
    }
    /**
     * Returns -1 for a null map, a missing key or an unparsable string. Numbers are truncated
     * through intValue, so 3.9 gives 3, and the string "12" gives 12.
     */
    public static int readMapInt(Map map, String key){
        if (map == null) return -1;
        Object v=map.get(key);
        if (v instanceof Number) return ((Number)v).intValue();
        if (v instanceof String) { try { return Integer.parseInt((String)v); } catch (NumberFormatException ignored){} }
        return -1;
    }

    /**
     * Daily exit-interstitial bookkeeping. All keys are cleared when the stored day changes. Quota
     * A allows 3 ads a day for sessions under 5 plays, at most once per drama; quota B allows 2 a
     * day for sessions with 5 or more plays. The ad gets 12 s before the activity finishes anyway.
     */
    private static final String EXIT_IX_PREFS = "djx_exit_ix";
    private static final String EXIT_IX_DAY = "day";
    private static final String EXIT_IX_CNT_A = "cnt_a";
    private static final String EXIT_IX_CNT_B = "cnt_b";
    private static final String EXIT_IX_DRAMAS = "dramas";
    private static final int EXIT_IX_QUOTA_A = 3;
    private static final int EXIT_IX_QUOTA_B = 2;
    private static final int EXIT_IX_EP_B = 5;
    private static final long EXIT_IX_TIMEOUT_MS = 12000L;

    private static final String PREFS_COIN_STAT = "djx_coin_stat";

    /**
     * Kept so switchEpisode can dismiss the picker once a cell or the jump button has chosen an
     * episode.
     */
    public AlertDialog episodeDialog = null;

    /**
     * Makes interceptUnlockedSwitch schedule the follow-up unlock ad once per distinct blocked
     * episode.
     */
    public int lastBlockedEpisode = -1;

    public int stillSamples;
    public int[] lastFramePixels;
    public boolean frameCheckRunning;
    public boolean reloaded;

    /**
     * player and playingMethod are cached by bindPlayerController. hookedEngines records engines
     * already tuned by enableSharpness. frameBitmap is reused for every 48x96 sample, and
     * capturing blocks overlapping PixelCopy requests.
     */
    public Object player;
    public Method playingMethod;
    public final Set<Object> hookedEngines = new HashSet<>();
    public Bitmap frameBitmap;
    public boolean capturing;

    /**
     * Startup order matters: layout and insets first, then intent parsing and the resume override,
     * then validation. Only a valid drama id reaches SDK initialisation, either directly or
     * through waitForSdk polling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws edge to edge behind transparent system bars; setupTopBarInsets then pads the host
        // title bar so it stays below the status bar.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(LayoutIds.activity_djx_player);

        // Fades and slides the host title bar in, from alpha 0 and 24 px up, over 420 ms after a
        // 120 ms delay. Its elevation keeps it above the SDK fragment.
        View topBar = findViewById(IdRes.djx_title_bar);
        if (topBar != null) {
            topBar.setVisibility(View.VISIBLE);
            topBar.setElevation(10f);
            topBar.setAlpha(0f);
            topBar.setTranslationY(-24f);
            topBar.animate().alpha(1f).translationY(0f).setStartDelay(120).setDuration(420)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }

        View container = findViewById(IdRes.djx_fragment_container);
        if (container instanceof RatioFrameLayout) {
            ((RatioFrameLayout) container).setMode(1);
        }

        // Back arrives through the dispatcher callback, onBackPressed, dispatchKeyEvent and the
        // decor key listener. All of them end in exitPlayer, whose exitHandled flag turns every
        // call after the first into a no-op.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { DjxDramaPlayerActivity.requestExit(DjxDramaPlayerActivity.this); }
        });
        getWindow().getDecorView().setOnKeyListener((v, keyCode, event) -> onKeyAction(v, keyCode, event));

        AdManager.getInstance().setSplashSceneActive(false);
        setupTopBarInsets(findViewById(IdRes.djx_title_bar));

        // Removes the loading view after 5 s even if no play callback has arrived; a normal first
        // play hides it sooner.
        mainHandler.postDelayed(() -> DjxDramaPlayerActivity.this.hideLoadingView(), 5000);

        TextView tvTitle = findViewById(IdRes.tv_title);
        View btnBack = findViewById(IdRes.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackClicked(v));
        }
        View btnEpisode = findViewById(IdRes.btn_episode);
        if (btnEpisode != null) {
            btnEpisode.setOnClickListener(v -> onEpisodeButtonClicked(v));
        }

        // Without an intent, dramaId becomes 0 and the activity finishes at the parameter check
        // below.
        Intent intent = getIntent();
        dramaId    = intent == null ? 0L : intent.getLongExtra("drama_id", 0L);
        startIndex = intent == null ? 1  : intent.getIntExtra("drama_index", 1);
        dramaTitle = intent == null ? null : intent.getStringExtra("title");
        if (tvTitle != null) {
            tvTitle.setText(dramaTitle == null ? "短剧" : dramaTitle);
        }

        // Resume applies when a record exists and either the intent asks for it or the stored
        // drama matches. Example: intent index 1 with a stored episode 7 for the same drama starts
        // at 7. The stored title is used only when the intent gave none.
        final boolean hasResume = ResumeStore.getDramaId(this) > 0;
        final boolean sameResume = hasResume && ResumeStore.getDramaId(this) == dramaId;
        final boolean resumeMode = hasResume && (intent.getBooleanExtra("resume_from_store", false) || sameResume);
        if (resumeMode) {
            int resumeIdx = ResumeStore.getEpisode(this);
            if (resumeIdx > 0) {
                AppLogger.d(TAG, "[任务后继续看/返回恢复] 自动恢复上次观看集数继续播放 dramaId=" + dramaId
                        + " episode=" + resumeIdx + " (原传入 index=" + startIndex + ")");
                startIndex = resumeIdx;
                if (dramaTitle == null || dramaTitle.isEmpty()) {
                    dramaTitle = ResumeStore.getTitle(this);
                }
            }
        }

        if (dramaId <= 0) {
            Toast.makeText(this, "剧集参数错误", Toast.LENGTH_SHORT).show();
            EventTracker.reportError(this, "djx_player_param_invalid", "drama_id=" + dramaId + ", index=" + startIndex);
            finish();
            return;
        }

        // The device id serves as the user token; reportUnlockIfNeeded and reportWatchTime skip
        // everything when it is null.
        userToken = DeviceManager.getInstance(this).getDeviceId();
        todayCoins = loadTodayCoins();
        refreshCoinHud();
        updateEpisodeLabel();

        if (DJXSdk.isStartSuccess()) {
            initDramaWidget();
        } else {
            waitForSdk(0);
        }
    }

    @Override
    public void onDestroy() {
        // Flushes pending watch time before playing is cleared, then saves the resume point and
        // shows the summary. The handler purge cancels the poller, stall sampling, top-bar passes
        // and any pending switches before the widget is destroyed.
        if (playing && episodeIndex > 0) { accumulateWatchTime(episodeIndex); }
        playing = false;
        if (episodeIndex > 0) {
            ResumeStore.saveResume(this, dramaId, episodeIndex, dramaTitle);
        }
        reportSessionStats();
        stopStallMonitor();
        mainHandler.removeCallbacksAndMessages(null);
        if (widget != null) {
            try { widget.destroy(); } catch (Throwable ignore) { }
            widget = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { exitPlayer(); }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) { exitPlayer(); }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final boolean onKeyAction(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitPlayer();
            return true;
        }
        return false;
    }

    public final void onBackClicked(View v) {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        exitPlayer();
    }

    public final void onEpisodeButtonClicked(View v) {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        showEpisodePicker();
    }

    public final void onHideBackClicked(View v) {
        exitPlayer();
    }

    // 轮询等待短剧 SDK 就绪，超过 6 秒放弃并退出
    public final void waitForSdk(int waitedMs) {
        if (isFinishing()) { return; }
        if (DJXSdk.isStartSuccess()) {
            initDramaWidget();
            return;
        }
        // Polls every 400 ms, so the checks fall at 0, 400, …, 6000 ms. If the SDK is not ready at
        // the 6000 ms check, which is the sixteenth, the activity gives up and finishes.
        if (waitedMs >= 6000) {
            Toast.makeText(this, "短剧内容加载超时，请稍后重试", Toast.LENGTH_SHORT).show();
            EventTracker.reportError(this, "djx_player_not_ready", "等待 DJXSdk 就绪超时 dramaId=" + dramaId + ", waitMs=" + waitedMs);
            finish();
            return;
        }
        mainHandler.postDelayed(() -> waitForSdk(waitedMs + 400), 400);
    }

    public final void initDramaWidget() {
        try {
            // Runs before the widget is created so the new player reads the overridden AB value;
            // refreshRepairs applies it again later.
            forceDisableSrAbOverride();
            IDJXDramaListener listener = new DramaEventListener();
            // Failure reasons 1 and 2 get a dialog with a retry button plus an automatic host
            // retry; any other reason only shows a toast. A success reports coins and arms the
            // fallback switch.
            DramaUnlockListener unlockListener = new DramaUnlockListener(this,
                new DramaUnlockListener.UnlockFlowCallback() {
                    @Override public void onUnlockedWithoutAd(boolean alreadyWatched) {
                        AppLogger.d(TAG, "未拉起新广告直接放行解锁 alreadyWatched=" + alreadyWatched);
                        String message = alreadyWatched
                                ? "广告此前已看完，本次直接解锁本集（不重复看广告）"
                                : "本集已解锁，继续观看";
                        runOnUiThread(() -> showUnlockedToast(message));
                    }
                    @Override public void onUnlockFailed(int reason) {
                        Log.w(TAG, "解锁广告失败 reason=" + reason + " startIndex="
                                + getStartIndex(DjxDramaPlayerActivity.this) + " curIndex="
                                + getEpisode(DjxDramaPlayerActivity.this));
                        String message = reason == 1 ? "广告加载失败，本集未解锁"
                                : reason == 2 ? "广告播放异常，本集未解锁"
                                : "广告未看完，本集未解锁，无金币奖励";
                        runOnUiThread(() -> handleUnlockFailure(reason, message));
                        if (reason == 1 || reason == 2) {
                            scheduleHostRetryNow(DjxDramaPlayerActivity.this);
                        }
                    }
                    @Override public void onAdCompleted() {
                        AppLogger.d(TAG, "解锁广告已完成，等待剧集解锁与解锁金币到账");
                        runOnUiThread(() -> showAdCompletedToast());
                    }
                    @Override public void onUnlockSucceeded(long unlockedDramaId, int index) {
                        AppLogger.d(TAG, "第 " + index + " 集解锁事务已提交，准备上报解锁金币");
                        reportUnlock(DjxDramaPlayerActivity.this, index);
                        scheduleSwitch(DjxDramaPlayerActivity.this, index);
                    }
                    public final void handleUnlockFailure(int reason, String message) {
                        if (isFinishing()) { return; }
                        if (reason != 2 && reason != 1) {
                            Toast.makeText(DjxDramaPlayerActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            showLockedMessage(DjxDramaPlayerActivity.this, message, reason);
                        }
                    }
                    public final void showAdCompletedToast() {
                        if (!isFinishing()) {
                            Toast.makeText(DjxDramaPlayerActivity.this, "广告已完成，正在解锁本集", Toast.LENGTH_SHORT).show();
                        }
                    }
                    public final void showUnlockedToast(String message) {
                        if (!isFinishing()) {
                            Toast.makeText(DjxDramaPlayerActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                () -> readSdkEpisodeIndex());
            // The lock threshold comes from the same UnlockPolicy value that getFreeEpisodeLimit
            // uses, except that value is clamped to at least 1 there. The SDK's own back, title,
            // more and reward dialog are hidden; its hidden back action still routes to
            // exitPlayer.
            DJXDramaDetailConfig config = DJXDramaDetailConfig
                    .obtain(DJXDramaUnlockAdMode.MODE_SPECIFIC, UnlockPolicy.get(this).getMinLockSet(), unlockListener)
                    .hideRewardDialog(true)
                    .hideBack(true, v -> onHideBackClicked(v))
                    .hideTopInfo(true)
                    .hideMore(true)
                    .infiniteScrollEnabled(true)
                    .listener(listener);
            DJXWidgetDramaDetailParams params = DJXWidgetDramaDetailParams
                    .obtain(dramaId, startIndex, config)
                    .from(DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DRAMA_CARD);

            widget = DJXSdk.factory().createDramaDetail(params);

            if (widget == null) {
                Toast.makeText(this, "短剧组件创建失败", Toast.LENGTH_SHORT).show();
                EventTracker.reportError(this, "djx_player_widget_null", "createDramaDetail 返回 null dramaId=" + dramaId + ", index=" + startIndex);
                finish();
                return;
            }

            Fragment f = widget.getFragment();
            // commitAllowingStateLoss avoids an IllegalStateException if this runs from a
            // waitForSdk post after state was saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(IdRes.djx_fragment_container, f)
                    .commitAllowingStateLoss();
            // Starts the top-bar hiding passes and the player repairs, starts the watch-time
            // poller, and resubmits any unlock reports left pending from earlier sessions.
            hideSdkTopBars();

            scheduleInitialRepairs();
            mainHandler.post(progressPoller);
            retryUnlockReports();

        } catch (Throwable t) {
            Log.e(TAG, "初始化 DJX 播放组件失败", t);
            EventTracker.reportError(this, "djx_player_init_failed", "播放组件初始化异常: " + t.getClass().getSimpleName() + ": " + t.getMessage() + " dramaId=" + dramaId);
            Toast.makeText(this, "短剧组件初始化失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Turns SDK playback callbacks into host state. Play and switch pass through the unlock gate,
     * pause, over and completion flush watch time, and completion schedules auto-next.
     */
    public class DramaEventListener extends IDJXDramaListener {
        @Override
        public void onDJXClose() {
            requestExit(DjxDramaPlayerActivity.this);
        }

        @Override
        public void onDJXVideoPlay(Map map) {
            int index = getMapInt(map, "index");
            // Any play cancels a pending post-unlock fallback switch, because the SDK has started
            // playing on its own.
            getHandler(DjxDramaPlayerActivity.this).removeCallbacks(getPendingSwitchRunnable(DjxDramaPlayerActivity.this));
            setPendingSwitch(DjxDramaPlayerActivity.this, -1);
            String url = getMapString(map, "url");
            // An empty source is only tracked; playback handling continues with whatever index was
            // read, which can be -1.
            if (index <= 0 || (url != null && url.isEmpty())) {
                EventTracker.reportError(DjxDramaPlayerActivity.this, "djx_play_source_empty", "播放回调片源异常: index=" + index + ", url=" + url + ", keys=" + (map == null ? "null" : map.keySet()));
            }
            // The previous episode is captured before it is overwritten, since blockSwitch uses it
            // as a fallback target.
            int prev = getEpisode(DjxDramaPlayerActivity.this);
            // Time for the old episode is flushed only when the index changes; lastPlayTime is
            // reset just after, so the new episode starts counting from now.
            if (getEpisode(DjxDramaPlayerActivity.this) > 0 && getEpisode(DjxDramaPlayerActivity.this) != index) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            setEpisode(DjxDramaPlayerActivity.this, index);
            setSessionEpisodeCount(DjxDramaPlayerActivity.this, getSessionEpisodeCount(DjxDramaPlayerActivity.this) + 1);
            setPlaying(DjxDramaPlayerActivity.this, true);
            setLastPlayTime(DjxDramaPlayerActivity.this, System.currentTimeMillis());
            notifyEpisodeChanged(DjxDramaPlayerActivity.this, index);
            startStallMonitorNow(DjxDramaPlayerActivity.this);
            // Only state 0 is blocked here, while canWatchEpisode admits only states 2 and 3. The
            // early return skips the legit-episode update, the resume save and the unlock report.
            if (index > readFreeEpisodeLimit(DjxDramaPlayerActivity.this)
                    && UnlockTransactions.getAdState(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), index) == 0) {
                blockSwitch(DjxDramaPlayerActivity.this, prev, index);
                return;
            }
            setLastLegitEpisode(DjxDramaPlayerActivity.this, index);
            setHostBlockArmed(DjxDramaPlayerActivity.this, false);
            refreshEpisodeLabel(DjxDramaPlayerActivity.this);
            ResumeStore.saveResume(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), index, getDramaTitle(DjxDramaPlayerActivity.this));
            setPendingEpisode(DjxDramaPlayerActivity.this, -1);
            getHandler(DjxDramaPlayerActivity.this).removeCallbacks(getAutoNextRunnable(DjxDramaPlayerActivity.this));
            hideLoadingIndicator(DjxDramaPlayerActivity.this);
            repairPlayerViewsNow(DjxDramaPlayerActivity.this);
            // Commits the transaction when play confirms an unlock that was never committed, then
            // reports coins for the episode whatever the result.
            if (UnlockTransactions.confirmUnlockedByPlayback(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), index)) {
                EventTracker.reportInfo(DjxDramaPlayerActivity.this, "djx_unlock_tx_recovered", "第 " + index + " 集由播放回调确认解锁（广告已完成、此前未提交）dramaId=" + getDramaId(DjxDramaPlayerActivity.this));
            }
            reportUnlock(DjxDramaPlayerActivity.this, index);
            hideSdkTopBarNow(DjxDramaPlayerActivity.this);
            AdManager.getInstance().prefetchDramaUnlockReward(DjxDramaPlayerActivity.this);
        }

        @Override
        public void onDJXVideoPause(Map map) {
            if (isPlayingState(DjxDramaPlayerActivity.this) && getEpisode(DjxDramaPlayerActivity.this) > 0) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            setPlaying(DjxDramaPlayerActivity.this, false);
            stillSamples = 0; lastFramePixels = null;
        }

        @Override
        public void onDJXVideoContinue(Map map) {
            setPlaying(DjxDramaPlayerActivity.this, true);
            setLastPlayTime(DjxDramaPlayerActivity.this, System.currentTimeMillis());
        }

        @Override public void onDJXVideoOver(Map map) {
            // Cancels any scheduled auto-next as well as flushing time, while completion below
            // schedules one. Which of the two arrives last decides whether the jump happens.
            if (isPlayingState(DjxDramaPlayerActivity.this) && getEpisode(DjxDramaPlayerActivity.this) > 0) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            setPlaying(DjxDramaPlayerActivity.this, false);
            stillSamples = 0; lastFramePixels = null; reloaded = false;
            setPendingEpisode(DjxDramaPlayerActivity.this, -1);
            getHandler(DjxDramaPlayerActivity.this).removeCallbacks(getAutoNextRunnable(DjxDramaPlayerActivity.this));
        }

        @Override public void onDJXVideoCompletion(Map map) {
            // Flushes time, stops playback state and asks handleAutoNext to queue the episode
            // after the one just finished.
            if (isPlayingState(DjxDramaPlayerActivity.this) && getEpisode(DjxDramaPlayerActivity.this) > 0) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            setPlaying(DjxDramaPlayerActivity.this, false);
            stillSamples = 0; lastFramePixels = null; reloaded = false;
            triggerAutoNext(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
        }

        @Override public void onDramaSwitch(Map map) {
            // The gate runs before episodeIndex changes, so a blocked switch leaves the previous
            // episode current. A passing switch does not update lastLegitEpisode or report an
            // unlock; those happen in onDJXVideoPlay.
            if (isPlayingState(DjxDramaPlayerActivity.this) && getEpisode(DjxDramaPlayerActivity.this) > 0) {
                recordWatchTime(DjxDramaPlayerActivity.this, getEpisode(DjxDramaPlayerActivity.this));
            }
            int prev = getEpisode(DjxDramaPlayerActivity.this);
            int target = getMapInt(map, "index");
            if (target > readFreeEpisodeLimit(DjxDramaPlayerActivity.this)
                    && UnlockTransactions.getAdState(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), target) == 0) {
                blockSwitch(DjxDramaPlayerActivity.this, prev, target);
                return;
            }
            setEpisode(DjxDramaPlayerActivity.this, target);
            setSessionEpisodeCount(DjxDramaPlayerActivity.this, getSessionEpisodeCount(DjxDramaPlayerActivity.this) + 1);
            setPlaying(DjxDramaPlayerActivity.this, true);
            setLastPlayTime(DjxDramaPlayerActivity.this, System.currentTimeMillis());
            notifyEpisodeChanged(DjxDramaPlayerActivity.this, target);
            startStallMonitorNow(DjxDramaPlayerActivity.this);
            if (getEpisode(DjxDramaPlayerActivity.this) > 0) {
                ResumeStore.saveResume(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), getEpisode(DjxDramaPlayerActivity.this), getDramaTitle(DjxDramaPlayerActivity.this));
            }
            setPendingEpisode(DjxDramaPlayerActivity.this, -1);
            getHandler(DjxDramaPlayerActivity.this).removeCallbacks(getAutoNextRunnable(DjxDramaPlayerActivity.this));
            refreshEpisodeLabel(DjxDramaPlayerActivity.this);
            hideSdkTopBarNow(DjxDramaPlayerActivity.this);
        }
    }

    /**
     * Idempotent while sampling is running. The first sample comes 3 s after the start.
     */
    public final void startStallMonitor() {
        if (frameCheckRunning) { return; }
        frameCheckRunning = true;
        stillSamples = 0; lastFramePixels = null;
        mainHandler.removeCallbacks(frameCheckRunnable);
        mainHandler.postDelayed(frameCheckRunnable, STALL_CHECK_INTERVAL_MS);
    }

    /**
     * Called only from onDestroy, so once started the sampling loop keeps posting itself;
     * checkFrameStall returns early whenever nothing is playing.
     */
    public final void stopStallMonitor() {
        frameCheckRunning = false;
        mainHandler.removeCallbacks(frameCheckRunnable);
        stillSamples = 0; lastFramePixels = null;
    }

    public final Runnable frameCheckRunnable = new Runnable() {
        // Reposts even when a sample throws, so one failed sample does not end monitoring.
        @Override public void run() {
            try { checkFrameStall(); } catch (Throwable ignored) { }
            getHandler(DjxDramaPlayerActivity.this).postDelayed(this, STALL_CHECK_INTERVAL_MS);
        }
    };

    // 用 PixelCopy 对窗口做小尺寸采样，连续多次画面完全相同视为卡播
    public final void checkFrameStall() {
        // PixelCopy from a window needs API 26. Any non-playing state resets the counter, so
        // pauses never count as stalls. The player is looked up to cache it, but the decision
        // itself rests only on the sampled pixels.
        if (Build.VERSION.SDK_INT < 26) { return; }
        if (!playing || episodeIndex <= 0 || isFinishing() || widget == null || capturing) {
            stillSamples = 0; return;
        }
        final Window window = getWindow();
        if (window == null) { return; }
        if (player == null) { bindPlayerController(); }
        if (frameBitmap == null || frameBitmap.isRecycled()) {
            frameBitmap = Bitmap.createBitmap(48, 96, Bitmap.Config.ARGB_8888);
        }
        capturing = true;
        try {
            PixelCopy.request(window, frameBitmap,
                result -> onPixelCopyResult(result), mainHandler);
        } catch (Throwable t) {
            capturing = false;
            Log.w(TAG, "[卡播兜底] 画面采样失败: " + t);
        }
    }

    /**
     * The result arrives on mainHandler. A failed copy only clears capturing and leaves the
     * baseline and counter as they were.
     */
    public final void onPixelCopyResult(int result) {
        capturing = false;
        if (result == PixelCopy.SUCCESS) {
            compareFrames();
        }
    }

    /**
     * Frames count as identical only when every pixel matches. Example: baseline A gives 0, then
     * A, A gives 1, 2; the sixth repeat, the seventh sample, reaches the reload threshold. Any
     * difference, or a size mismatch, replaces the baseline and resets the count.
     */
    public final void compareFrames() {
        if (!playing || isFinishing()) { stillSamples = 0; return; }
        try {
            int w = frameBitmap.getWidth(), h = frameBitmap.getHeight();
            int[] cur = new int[w * h];
            frameBitmap.getPixels(cur, 0, w, 0, 0, w, h);
            if (lastFramePixels != null && lastFramePixels.length == cur.length) {
                boolean same = true;
                for (int i = 0; i < cur.length; i++) {
                    if (cur[i] != lastFramePixels[i]) { same = false; }
                }
                if (same) { stillSamples++; checkStallReload(); return; }
            }
            lastFramePixels = cur; stillSamples = 0;
        } catch (Throwable t) {
            Log.w(TAG, "[卡播兜底] 画面比对失败: " + t);
        }
    }

    /**
     * Looks for the player inside the fragment's view, read through reflection, falling back to
     * the decor view. It caches the view and its public isPlaying method and returns false when
     * any step fails.
     */
    public final boolean bindPlayerController() {
        if (player != null && playingMethod != null) { return true; }
        try {
            IDJXWidget w = widget;
            if (w == null) { return false; }
            Fragment f = w.getFragment();
            View root = null;
            if (f != null) {
                try {
                    Object rv = f.getClass().getMethod("getView").invoke(f);
                    if (rv instanceof View) { root = (View) rv; }
                } catch (Throwable ignore) { }
            }
            if (root == null) {
                if (getWindow() != null) { root = getWindow().getDecorView(); }
            }
            if (root == null) { return false; }
            Object pv = findPlayerView(root, 0);
            if (pv == null) { return false; }
            player = pv;
            playingMethod = pv.getClass().getMethod("isPlaying");
            Log.w(TAG, "[卡播兜底] 已接管播放器 " + pv.getClass().getName() + "，开始画面采样");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "[卡播兜底] 播放器 isPlaying 不可用，退化为只比画面: " + t);
            return false;
        }
    }

    /**
     * Depth-first search capped at 20 levels. It returns the first view whose class name contains
     * "PlayerView" and that exposes a public isPlaying method.
     */
    public final Object findPlayerView(View v, int depth) {
        if (v == null || depth > 20) { return null; }
        if (v.getClass().getName().contains("PlayerView")) {
            try { v.getClass().getMethod("isPlaying"); return v; } catch (Throwable ok) { }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Object r = findPlayerView(g.getChildAt(i), depth + 1);
                if (r != null) { return r; }
            }
        }
        return null;
    }

    // 静止到一定次数先重载本集，重载后仍静止则跳下一集
    public final void checkStallReload() {
        // First stage: at 6 still samples, reload the current episode once. Clearing the baseline
        // restarts counting from 0. onEpisodeChanged resets reloaded only for a different episode,
        // so the reload's own play callback keeps the second stage armed.
        if (!reloaded) {
            if (stillSamples < STALL_STILL_RELOAD) { return; }
            reloaded = true;
            EventTracker.reportInfo(this, "djx_stall_reload", "episode=" + episodeIndex + ", stillSamples=" + stillSamples + ", dramaId=" + dramaId);
            Log.w(TAG, "[卡播兜底] 画面静止 " + stillSamples + " 次，重载第 " + episodeIndex + " 集");
            runOnUiThread(() -> showNetworkStallToast());
            lastFramePixels = null;
            try {
                widget.setCurrentDramaIndex(episodeIndex);
            } catch (Throwable t) {
                Log.w(TAG, "[卡播兜底] 重载本集失败: " + t);
            }
            return;
        }
        // Second stage: at 12 samples after a reload, queue the next episode and run
        // autoNextRunnable at once, so its unlock check still applies to the skip target.
        if (stillSamples < STALL_STILL_SKIP) { return; }
        EventTracker.reportInfo(this, "djx_stall_skip", "episode=" + episodeIndex + ", stillSamples=" + stillSamples + ", dramaId=" + dramaId);
        Log.w(TAG, "[卡播兜底] 重载后画面仍静止，跳第 " + (episodeIndex + 1) + " 集");
        runOnUiThread(() -> showStallSkipToast());
        lastFramePixels = null; stillSamples = 0; reloaded = false;
        setPendingEpisode(this, episodeIndex + 1);
        mainHandler.removeCallbacks(autoNextRunnable);
        mainHandler.post(autoNextRunnable);
    }

    /**
     * Free episodes pass outright; above the limit only transaction states 3 and 2 allow watching.
     */
    public final boolean canWatchEpisode(int episode) {
        int freeLimit = getFreeEpisodeLimit();
        if (episode <= freeLimit) { return true; }
        int state = UnlockTransactions.getAdState(this, dramaId, episode);
        return state == 3 || state == 2;
    }

    /**
     * Falls back to 1 when the policy throws or returns less than 1; for example a policy value of
     * 0 gives a free limit of 1.
     */
    public final int getFreeEpisodeLimit() {
        int locked;
        try { locked = UnlockPolicy.get(this).getMinLockSet(); } catch (Throwable t) { locked = 1; }
        return locked >= 1 ? locked : 1;
    }

    /**
     * Adds whole seconds since lastPlayTime. Example: 15.4 s elapsed adds 15 and moves
     * lastPlayTime to now. Calls under one second leave lastPlayTime alone, so short intervals add
     * up until a full second has passed. Locked episodes are never credited.
     */
    public final void accumulateWatchTime(int episode) {
        if (!canWatchEpisode(episode)) { return; }
        long now = System.currentTimeMillis();
        long sec = (now - lastPlayTime) / 1000L;
        if (sec > 0) {
            if (watchSeconds.containsKey(episode)) { sec += watchSeconds.get(episode); }
            watchSeconds.put(episode, sec); lastPlayTime = now;
            reportWatchTime(episode, sec);
        }
    }

    /**
     * reloaded is reset only when the episode differs from the last one seen, so reloading the
     * same episode keeps the stall logic in its skip stage.
     */
    public final void onEpisodeChanged(int episode) {
        stillSamples = 0; lastFramePixels = null;
        if (episode != switchTargetEpisode) {
            switchTargetEpisode = episode; reloaded = false;
        }
    }

    /**
     * Example: finishing episode 10 of 20 queues 11 and switches 1.2 s later. Finishing 10 of 10
     * shows the last-episode toast. A total of Integer.MAX_VALUE is logged as -1.
     */
    public final void handleAutoNext(int finishedEpisode) {
        if (finishedEpisode <= 0) { return; }
        int total = UnlockTransactions.getEpisodeLimit(this, dramaId);
        int next = finishedEpisode + 1;
        if (next > total) {
            EventTracker.reportInfo(this, "djx_auto_next", "reachLast from=" + finishedEpisode + ", total=" + (total == Integer.MAX_VALUE ? -1 : total) + ", dramaId=" + dramaId);
            runOnUiThread(() -> showLastEpisodeToast());
            return;
        }
        setPendingEpisode(this, next);
        mainHandler.removeCallbacks(autoNextRunnable);
        mainHandler.postDelayed(autoNextRunnable, AUTO_NEXT_DELAY_MS);
    }

    public final void unlockBeforeNext(int target) {
        // Runs at most one ad at a time. The reward marks the transaction rewarded at once, but
        // the switch waits for onAdClosed so the ad is never cut short by a new episode.
        if (autoNextAdRunning || isFinishing()) { return; }
        autoNextAdRunning = true;
        autoNextRewarded = false;
        EventTracker.reportInfo(this, "djx_auto_next", "unlock_before_next target=" + target + ", cur=" + episodeIndex + ", dramaId=" + dramaId);
        try {
            AdManager adm = AdManager.getInstance();
            adm.setRewardScene("drama_unlock", adm.dramaUnlockSlotId());
            adm.loadAndShowRewardVideo(this, new AdManager.RewardListener() {
                @Override public void onReward() {
                    setAutoNextRewarded(DjxDramaPlayerActivity.this, true);
                    UnlockTransactions.markAdRewarded(DjxDramaPlayerActivity.this, getDramaId(DjxDramaPlayerActivity.this), target);
                }
                @Override public void onAdClosed() {
                    setAutoNextAdRunning(DjxDramaPlayerActivity.this, false);
                    if (isFinishing()) { return; }
                    if (isAutoNextRewarded(DjxDramaPlayerActivity.this)) {
                        switchAfterUnlockNow(DjxDramaPlayerActivity.this, target);
                    } else {
                        Toast.makeText(DjxDramaPlayerActivity.this, "未看完广告，本集暂不能播放", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onAdError(int errorCode, String message) {
                    setAutoNextAdRunning(DjxDramaPlayerActivity.this, false);
                    EventTracker.reportError(DjxDramaPlayerActivity.this, "djx_auto_next_ad_failed", "target=" + target + ", code=" + errorCode + ", msg=" + message);
                    if (!isFinishing()) {
                        Toast.makeText(DjxDramaPlayerActivity.this, "广告加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Throwable t) {
            autoNextAdRunning = false;
            Log.w(TAG, "自动连播解锁广告拉起失败 target=" + target, t);
        }
    }

    public final void switchAfterUnlock(int target) {
        // Switches the widget straight to the target; the play callback that follows still applies
        // the unlock gate.
        if (widget == null || isFinishing()) { return; }
        try {
            widget.setCurrentDramaIndex(target);
            AppLogger.d(TAG, "解锁完成，切到第 " + target + " 集");
        } catch (Throwable t) {
            Log.w(TAG, "解锁后切集失败 target=" + target, t);
        }
    }

    public final void showLockedDialog(String message, int errorCode) {
        if (isFinishing() || isDestroyed()) { return; }
        // Only load (1) and playback (2) failures offer a retry. If the dialog cannot be shown,
        // the message falls back to a toast.
        boolean canRetryAd = errorCode == 2 || errorCode == 1;
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("本集未解锁")
                .setMessage(message + (canRetryAd ? "\n\n可以重新观看广告解锁本集" : ""))
                .setCancelable(true);
            if (canRetryAd) {
                b.setPositiveButton("重新解锁", (d, w) -> onRetryUnlockClicked(d, w));
                b.setNegativeButton("稍后再看", (d, w) -> {});
            } else {
                b.setPositiveButton("知道了", (d, w) -> {});
            }
            b.show();
        } catch (Throwable t) {
            AppLogger.e(TAG, "解锁失败弹窗异常，回退 Toast: " + t.getMessage());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void onRetryUnlockClicked(DialogInterface dialog, int which) {
        // Resetting retryEpisode lets scheduleHostRetry pass its once-per-episode check even for
        // the episode that was already retried.
        retryEpisode = 0;
        scheduleHostRetry();
    }

    public final void scheduleHostRetry() {
        // Example: the first failure on episode 8 schedules a retry in 1.5 s. A second failure on
        // 8 only logs, until the user taps retry, which resets the guard.
        int target = episodeIndex > 0 ? episodeIndex : startIndex;
        if (target > 0 && target != retryEpisode) {
            retryEpisode = target;
            mainHandler.removeCallbacks(hostRetryRunnable);
            mainHandler.postDelayed(hostRetryRunnable, HOST_RETRY_DELAY_MS);
            return;
        }
        AppLogger.info(TAG, "该集已兜底重试过或无有效集号，不再重试 target=" + target);
    }

    // SDK 直接播放了未解锁的集：切回上一合法集，并拉起解锁广告
    public final void interceptUnlockedSwitch(int prevEpisode, int target) {
        // Ignores re-entry while armed or within 3 s of the last interception. Fallback order is
        // the last legit episode, then prevEpisode, then startIndex. playing is cleared before
        // switching back so the locked episode earns no watch time.
        long now = System.currentTimeMillis();
        if (hostBlockArmed || now - lastInterceptTime < 3000) {
            EventTracker.reportInfo(this, "djx_unlock_host_block_reentry", "ep=" + target + " blocked again, skip switch");
            return;
        }
        hostBlockArmed = true;
        lastInterceptTime = now;
        EventTracker.reportError(this, "djx_unlock_host_block", "未解锁集被直接播放，宿主拦截 ep=" + target + " prev=" + prevEpisode + " lastLegit=" + lastLegitEpisode + " dramaId=" + dramaId);
        int fallback = lastLegitEpisode > 0 ? lastLegitEpisode
            : (prevEpisode > 0 ? prevEpisode : startIndex);
        if (fallback > 0) {
            episodeIndex = fallback;
            playing = false;
            try {
                widget.setCurrentDramaIndex(fallback);
                AppLogger.d(TAG, "拦截未解锁直播，切回第 " + fallback + " 集");
            } catch (Throwable t) {
                Log.w(TAG, "拦截回退切集失败 fallback=" + fallback, t);
            }
        }
        runOnUiThread(() -> showToast("第 " + target + " 集需观看广告解锁，正在为你加载…"));
        // The follow-up ad is scheduled once per distinct target. If the same target is blocked
        // again, no retryInterceptSwitch is posted, so hostBlockArmed stays set until a legit play
        // clears it.
        if (target > 0 && target != lastBlockedEpisode) {
            lastBlockedEpisode = target;
            mainHandler.postDelayed(() -> retryInterceptSwitch(target), 800);
        }
    }

    public final void retryInterceptSwitch(int target) {
        // Disarms first, then rechecks the lock, because the episode may have been unlocked during
        // the 800 ms delay.
        hostBlockArmed = false;
        if (isFinishing()) { return; }
        if (target > getFreeEpisodeLimit()
                && UnlockTransactions.getAdState(this, dramaId, target) != 3
                && UnlockTransactions.getAdState(this, dramaId, target) != 2) {
            unlockBeforeNext(target);
        }
    }

    public final WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Uses the status-bar dimension when the inset is 0, then clamps it, so the bar is never
        // padded by an implausible value.
        int candidate = insets.getSystemWindowInsetTop();
        if (candidate <= 0) {
            candidate = getStatusBarHeight();
        }
        candidate = clampTopInset(candidate);
        v.setPadding(v.getPaddingLeft(), candidate, v.getPaddingRight(), v.getPaddingBottom());
        return insets;
    }

    public final void applyTopPadding(View v) {
        // Fallback after the first layout, for when no usable inset was applied; padding that is
        // already positive is kept.
        if (v.getPaddingTop() <= 0) {
            int statusBarHeight = getStatusBarHeight();
            if (statusBarHeight > 0) {
                v.setPadding(v.getPaddingLeft(), statusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
            }
        }
    }

    public final void setupTopBarInsets(View topBar) {
        if (topBar == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> applyWindowInsets(v, insets));
        topBar.post(() -> applyTopPadding(topBar));
    }

    public final int clampTopInset(int candidate) {
        // Values above 120 dp are treated as invalid and give 0 rather than being capped. At
        // density 3 the limit is 360 px.
        if (candidate < 0) {
            return 0;
        }
        int maxPx = (int) (120 * getResources().getDisplayMetrics().density);
        if (candidate > maxPx) {
            return 0;
        }
        return candidate;
    }

    public final int getStatusBarHeight() {
        try {
            // Reads the framework status_bar_height dimension and returns 0 when it is absent or
            // the lookup throws.
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                return getResources().getDimensionPixelSize(resId);
            }
        } catch (Throwable ignore) {
        }
        return 0;
    }

    public final void hideLoadingView() {
        View v = findViewById(IdRes.djx_loading);
        if (v == null) { return; }
        if (v.getVisibility() != View.GONE) { v.setVisibility(View.GONE); }
    }

    public final Set<Integer> resolveSdkTopBarIds() {
        // Resolves the SDK's title-bar view ids by name in the app package; names that do not
        // exist are skipped, so the set may be empty.
        Set<Integer> ids = new HashSet<>();
        try {
            String[] names = {"djx_drama_detail_title_layout", "djx_drama_detail_close", "djx_drama_detail_title", "djx_drama_detail_more"};
            for (String n : names) {
                int id = getResources().getIdentifier(n, "id", getPackageName());
                if (id != 0) { ids.add(id); }
            }
        } catch (Throwable t) {
            Log.w(TAG, "解析 SDK 顶栏资源 ID 失败", t);
        }
        return ids;
    }

    public final void hideSdkTopBar() {
        // One immediate pass over the whole decor view, called after each legit play or switch
        // when the SDK may have rebuilt its views.
        if (getWindow() == null || getWindow().getDecorView() == null) { return; }
        hideTopBarViews(getWindow().getDecorView(), resolveSdkTopBarIds());
    }

    public final void hideSdkTopBars() {
        // Gives up early when no ids resolved. Otherwise it posts the 40 timed passes described by
        // the repair constants, all sharing the same id set.
        if (findViewById(IdRes.djx_fragment_container) == null) { return; }
        Set<Integer> ids = resolveSdkTopBarIds();
        if (ids.isEmpty()) {
            AppLogger.e(TAG, "[顶栏隐藏] resolveSdkTopBarIds 为空，无法隐藏 SDK 顶栏（将保留宿主标题栏）");
            return;
        }
        for (int delay = TOP_BAR_REPAIR_INITIAL_DELAY_MS; delay <= TOP_BAR_REPAIR_MAX_MS; delay += TOP_BAR_REPAIR_INTERVAL_MS) {
            mainHandler.postDelayed(() -> hideTopBarDelayed(ids), delay);
        }
    }

    public final void hideTopBarDelayed(Set<Integer> ids) {
        if (isFinishing()) { return; }
        if (getWindow() == null || getWindow().getDecorView() == null) { return; }
        hideTopBarViews(getWindow().getDecorView(), ids);
    }

    public final void hideTopBarViews(View v, Set<Integer> ids) {
        // A matched view is hidden, disabled and made unclickable, and its children are still
        // walked, so nested matches are logged too.
        if (v == null || ids == null) { return; }
        if (ids.contains(v.getId()) && v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
            try {
                v.setEnabled(false);
                v.setClickable(false);
            } catch (Throwable ignore) { }
            AppLogger.d(TAG, "[顶栏隐藏] 命中并隐藏 SDK 顶栏节点 id=0x" + Integer.toHexString(v.getId())
                    + " class=" + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { hideTopBarViews(g.getChildAt(i), ids); }
        }
    }

    // 通过反射把 SDK AB 配置中的 player_sr_option 改为 0，关闭超分
    public final void forceDisableSrAbOverride() {
        // Walks getInstance, mABPresenter and mABConfig, then reads getUID. With a uid only that
        // entry of mConfig is changed; without one, every JSONObject value in it is. mSetting is
        // changed as well. Any missing link ends the method silently.
        try {
            Class<?> cls = EMABManager.class;
            Object inst = cls.getMethod("getInstance").invoke(null);
            if (inst == null) { return; }
            Field mAbPresenterField = findField(inst.getClass(), "mABPresenter");
            if (mAbPresenterField == null) { return; }
            Object abPresenter = mAbPresenterField.get(inst);
            if (abPresenter == null) { return; }
            String uid = null;
            Field abConfigField = findField(abPresenter.getClass(), "mABConfig");
            if (abConfigField != null) {
                Object abConfig = abConfigField.get(abPresenter);
                if (abConfig != null) {
                    Method getUid = findMethod(abConfig.getClass(), "getUID");
                    if (getUid != null) {
                        Object u = getUid.invoke(abConfig);
                        if (u instanceof String) { uid = (String) u; }
                    }
                }
            }
            Field configField = findField(abPresenter.getClass(), "mConfig");
            if (configField != null) {
                Object cfg = configField.get(abPresenter);
                if (cfg instanceof Map) {
                    if (uid == null) {
                        for (Object v : ((Map<?, ?>) cfg).values()) {
                            if (v instanceof JSONObject) {
                                ((JSONObject) v).put("player_sr_option", 0);
                            }
                        }
                    } else {
                        Object jo = ((Map<?, ?>) cfg).get(uid);
                        if (jo instanceof JSONObject) {
                            ((JSONObject) jo).put("player_sr_option", 0);
                        }
                    }
                }
            }
            Field settingField = findField(abPresenter.getClass(), "mSetting");
            if (settingField != null) {
                Object s = settingField.get(abPresenter);
                if (s instanceof JSONObject) {
                    ((JSONObject) s).put("player_sr_option", 0);
                }
            }
            AppLogger.d(TAG, "[短剧SR] 已强制覆盖 AB player_sr_option=0（uid=" + uid + "），SR 关闭");
        } catch (Throwable t) {
            Log.w(TAG, "[短剧花屏] 强制关闭 SR AB 覆盖失败", t);
        }
    }

    public final void reportUnlockIfNeeded(int episodeIndex) {
        // Skips when there is no token, the episode is free, the state is neither 2 nor 3 or
        // higher, or the episode was already reported. Values are captured before the hand-off so
        // the worker does not read fields that may change later.
        if (userToken == null) { return; }
        if (episodeIndex <= readFreeEpisodeLimit(this)) { return; }
        int state = UnlockTransactions.getAdState(this, dramaId, episodeIndex);
        if (state < 3 && state != 2) {
            EventTracker.reportInfo(this, "djx_unlock_report_blocked", "ep=" + episodeIndex + " txState=" + state + " not unlocked, skip report");
            return;
        }
        if (UnlockTransactions.isReported(this, dramaId, episodeIndex)) {
            EventTracker.reportInfo(this, "djx_unlock_report_skip", "ep=" + episodeIndex + " already reported, skip");
            return;
        }
        final String sdkIdStr = String.valueOf(dramaId);
        final String title = dramaTitle;
        final int ep = episodeIndex;
        unlockExecutor.execute(() -> submitUnlockReport(sdkIdStr, ep, title));
    }

    public final void submitUnlockReport(String sdkIdStr, int ep, String title) {
        // Runs on unlockExecutor. Coins come from coins_awarded, else unlock_coins. Granted coins
        // mark the episode reported. A daily limit marks it pending for a later retry. Success
        // without coins marks it reported. A failed call marks nothing, so a later play can report
        // again.
        try {
            // An earlier queued report of this episode may have marked it since it was checked.
            if (UnlockTransactions.isReported(this, dramaId, ep)) return;
            JSONObject rs = ApiClient.reportUnlock(userToken, sdkIdStr, ep, title,
                AdManager.getInstance().getLastRewardEcpmCents(),
                AdManager.getInstance().getLastRewardPlatform(),
                getRequestSign(sdkIdStr));
            if (rs != null && rs.optBoolean("success", false)) {
                int grant = rs.optInt("coins_awarded", rs.optInt("unlock_coins", 0));
                if (grant > 0) {
                    UnlockTransactions.markReported(this, dramaId, ep);
                    onCoinsAwarded(grant, rs, "解锁剧集");
                } else if (rs.optBoolean("daily_limit_reached", false)) {
                    EventTracker.reportInfo(this, "djx_unlock_report_limit_pending", "ep=" + ep + " daily limit reached, keep pending for retry");
                    UnlockTransactions.unmarkReported(this, dramaId, ep);
                    showCoinToast(rs.optString("message", ""));
                } else {
                    UnlockTransactions.markReported(this, dramaId, ep);
                    EventTracker.reportInfo(this, "djx_unlock_report_no_coin", "ep=" + ep + " msg=" + rs.optString("message", ""));
                    showCoinToast(rs.optString("message", ""));
                }
            } else {
                EventTracker.reportError(this, "djx_unlock_report_failed", "ep=" + ep + " " + (rs == null ? "null response" : "success=false msg=" + rs.optString("message", "")));
                showCoinToast(rs != null ? rs.optString("message", "") : "");
            }
        } catch (Throwable t) {
            Log.w(TAG, "解锁发币上报失败 index=" + ep, t);
        }
    }

    public final void reportWatchTime(int episodeIndex, long sec) {
        // Skips non-positive durations and the missing-token case, then queues the server call on
        // unlockExecutor.
        if (sec <= 0 || userToken == null) { return; }
        final String sdkIdStr = String.valueOf(dramaId);
        final String title = dramaTitle;
        final int ep = episodeIndex;
        unlockExecutor.execute(() -> submitWatchReport(sec, sdkIdStr, ep, title));
    }

    public final void submitWatchReport(long sec, String sdkIdStr, int ep, String title) {
        // On success, a non-negative server_balance updates the wallet; withdrawable_amount is
        // synced along with it only when the response includes it.
        try {
            JSONObject rs = ApiClient.reportWatch(userToken, 0, 0, sec, sdkIdStr, ep,
                title, getRequestSign(sdkIdStr));
            if (rs != null && rs.optBoolean("success", false)) {
                int serverBalance = rs.optInt("server_balance", -1);
                int serverWithdrawable = rs.optInt("withdrawable_amount", -1);
                if (serverBalance >= 0) {
                    if (serverWithdrawable >= 0) {
                        CoinWallet.getInstance(getApplicationContext())
                            .syncBalance(serverBalance, serverWithdrawable);
                    } else {
                        CoinWallet.getInstance(getApplicationContext())
                            .setBalance(serverBalance);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "看剧上报失败 index=" + ep, t);
        }
    }

    public final void showToast(String msg) { if (!isFinishing()) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); } }
    public final void showStallSkipToast() { if (!isFinishing()) { Toast.makeText(this, "这段片源卡住了，已为你跳到下一集", Toast.LENGTH_SHORT).show(); } }
    public final void showNetworkStallToast() { if (!isFinishing()) { Toast.makeText(this, "网络卡顿，正在重试本集…", Toast.LENGTH_SHORT).show(); } }
    public final void showLastEpisodeToast() { if (!isFinishing()) { Toast.makeText(this, "已是最后一集", Toast.LENGTH_SHORT).show(); } }

    public final void reportSessionStats() {
        // Shown at most once per activity and only when this session actually earned coins.
        if (!statsReported && sessionCoins > 0) {
            statsReported = true;
            CoinRewardUi.showWatchRewardToast(this, sessionCoins, todayCoins);
        }
    }

    public final void onCoinsAwarded(int coins, JSONObject rs, String source) {
        // coins_today from the server wins. Otherwise the local total is the larger of the field
        // and the stored value plus the new coins; for example field 30, stored 40 and 10 new
        // coins give 50. Runs on the worker thread, so the UI update is posted.
        if (coins <= 0) { return; }
        sessionCoins += coins;
        int server = rs == null ? -1 : rs.optInt("coins_today", -1);
        if (server >= 0) { todayCoins = server; }
        else { todayCoins = Math.max(todayCoins, loadTodayCoins()) + coins; }
        saveTodayCoins(todayCoins);
        EventTracker.reportInfo(this, "djx_coin_arrived", "source=" + source + ", coins=" + coins + ", session=" + sessionCoins + ", today=" + todayCoins + ", dramaId=" + dramaId);
        final int session = sessionCoins;
        final int today = todayCoins;
        runOnUiThread(() -> pushCoinUpdate(coins, session, today, source));
    }

    public final void pushCoinUpdate(int coins, int sessionTotal, int todayTotal, String source) {
        if (isFinishing()) { return; }
        refreshCoinHud();
        CoinRewardUi.showCoinToast(this, coins, sessionTotal, todayTotal, source);
    }

    /**
     * Posts to the UI thread because it is also reached from the worker thread through
     * onCoinsAwarded.
     */
    public final void refreshCoinHud() { runOnUiThread(() -> updateCoinHud()); }

    public final void updateCoinHud() {
        View v = findViewById(IdRes.tv_coin_hud);
        if (!(v instanceof TextView)) { return; }
        TextView tv = (TextView) v;
        // Hidden while both totals are zero; when only session coins exist, the daily total shows
        // as "--".
        if (sessionCoins <= 0 && todayCoins <= 0) { tv.setVisibility(View.GONE); return; }
        tv.setText("本次 +" + sessionCoins + " · 今日 " + (todayCoins > 0 ? String.valueOf(todayCoins) : "--"));
        tv.setVisibility(View.VISIBLE);
    }

    public final SharedPreferences getCoinPrefs() { return getApplicationContext().getSharedPreferences(PREFS_COIN_STAT, MODE_PRIVATE); }
    /**
     * Date key in the device's default time zone, so both the daily coin total and the exit-ad
     * quota roll over at local midnight.
     */
    public static String getTodayDateKey() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }
    public final int loadTodayCoins() {
        // A stored day that differs from today counts as zero, so yesterday's total never carries
        // over.
        try { SharedPreferences p = getCoinPrefs(); return getTodayDateKey().equals(p.getString("coin_day", "")) ? p.getInt("coin_today", 0) : 0; }
        catch (Throwable t) { return 0; }
    }
    public final void saveTodayCoins(int coins) {
        // Saves today's key with the total, clamped to at least 0.
        try { getCoinPrefs().edit().putString("coin_day", getTodayDateKey()).putInt("coin_today", Math.max(0, coins)).apply(); }
        catch (Throwable ignore) { }
    }
    public final void retryUnlockReports() {
        try {
            // Up to 20 pending episodes for this drama go back through reportUnlockIfNeeded, so
            // each one still has to pass its lock and duplicate checks.
            UnlockTransactions.migrateReportedOnce(this);
            List<Integer> pending = UnlockTransactions.pendingReports(this, dramaId, 20);
            if (pending != null && !pending.isEmpty()) {
                EventTracker.reportInfo(this, "djx_unlock_report_retry", "补报解锁金币 pending=" + pending + ", dramaId=" + dramaId);
                for (Integer ep : pending) { if (ep != null && ep > getFreeEpisodeLimit()) { reportUnlockIfNeeded(ep); } }
            }
        } catch (Throwable t) { Log.w(TAG, "补报解锁金币失败", t); }
    }

    // 每次会话只提示一次；后端消息不含中文时使用默认提示
    public final void showCoinToast(String backendMessage) {
        // The pattern looks for any character in the CJK range 4e00–9fa5. Example: an English-only
        // message is replaced by the default text.
        if (balanceToastShown) { return; }
        balanceToastShown = true;
        String msg = backendMessage == null ? "" : backendMessage.trim();
        if (!msg.matches(".*[\\u4e00-\\u9fa5].*")) {
            msg = "本次观看未产生金币（今日金币可能已达上限）";
        }
        final String display = msg;
        runOnUiThread(() -> {
            if (!isFinishing()) { Toast.makeText(DjxDramaPlayerActivity.this, display, Toast.LENGTH_SHORT).show(); }
        });
    }

    public final void exitPlayer() {
        // Order: flush watch time, save the resume point, show the summary, broadcast the exit,
        // then try the interstitial. When the ad starts, finishing is left to its callbacks or to
        // the 12 s timeout.
        if (exitHandled) { return; }
        exitHandled = true;
        if (playing && episodeIndex > 0) {
            accumulateWatchTime(episodeIndex);
        }
        if (episodeIndex > 0) {
            ResumeStore.saveResume(this, dramaId, episodeIndex, dramaTitle);
        }
        reportSessionStats();
        try {
            getApplicationContext().sendBroadcast(new Intent("com.ralretec.action.DRAMA_PLAYER_EXITED"));
        } catch (Throwable ignore) { }
        if (tryShowExitInterstitial()) { return; }
        finish();
    }

    // 退出插屏按天限次：少量观看每部剧一次，观看较多集数时单独计数
    public final boolean tryShowExitInterstitial() {
        // The counters are consumed before the ad loads, so a failed load still uses up quota.
        // Example: a light session's third exit of the day for a new drama raises cntA to 3; the
        // next light exit gets no ad. The string set is copied because the one SharedPreferences
        // returns must not be modified.
        try {
            if (isFinishing() || !AdConfig.isInterstitialSlotConfigured()) {
                return false;
            }
            SharedPreferences sp = getSharedPreferences(EXIT_IX_PREFS, MODE_PRIVATE);
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            if (!today.equals(sp.getString(EXIT_IX_DAY, ""))) {
                sp.edit().clear().putString(EXIT_IX_DAY, today).apply();
            }
            boolean multiEp = sessionEpisodeCount >= EXIT_IX_EP_B;
            int cntA = sp.getInt(EXIT_IX_CNT_A, 0);
            int cntB = sp.getInt(EXIT_IX_CNT_B, 0);
            Set<String> dramas =
                    new HashSet<>(sp.getStringSet(EXIT_IX_DRAMAS, new HashSet<>()));
            String dramaKey = "d_" + dramaId;
            if (multiEp ? cntB >= EXIT_IX_QUOTA_B
                        : (cntA >= EXIT_IX_QUOTA_A || dramas.contains(dramaKey))) {
                return false;
            }
            if (multiEp) {
                sp.edit().putInt(EXIT_IX_CNT_B, cntB + 1).apply();
            } else {
                dramas.add(dramaKey);
                sp.edit().putInt(EXIT_IX_CNT_A, cntA + 1)
                        .putStringSet(EXIT_IX_DRAMAS, dramas).apply();
            }
            exitInterstitialShown = true;
            AppLogger.d(TAG, "[断点插屏] 展示退出插屏 heavy=" + multiEp
                    + " sessionEp=" + sessionEpisodeCount + " dramaId=" + dramaId);
            mainHandler.postDelayed(() -> onInterstitialTimeout(), EXIT_IX_TIMEOUT_MS);
            AdManager.getInstance().loadAndShowInterstitialAd(this,
                new AdManager.AdLifecycleCallback() {
                    @Override public void onAdDismissed() {
                        finishAfterExitAd("dismissed");
                    }
                    @Override public void onAdError(int errorCode, String message) {
                        finishAfterExitAd("error:" + errorCode);
                    }
                });
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "[断点插屏] 展示异常，直接退出: " + t);
            return false;
        }
    }

    public final void finishAfterExitAd(String reason) {
        // Whichever comes first of dismissed, error or timeout finishes the activity; the cleared
        // flag turns the later ones into no-ops.
        if (!exitInterstitialShown) { return; }
        exitInterstitialShown = false;
        AppLogger.d(TAG, "[断点插屏] 退出收尾 " + reason);
        runOnUiThread(() -> finish());
    }

    public final void onInterstitialTimeout() {
        finishAfterExitAd("timeout");
    }

    public final String getRequestSign(String sdkIdStr) {
        // Passes the value DramaCoverStore caches for the drama id as the request's sign argument,
        // or an empty string when the id cannot be parsed or the lookup throws.
        try {
            return DramaCoverStore.getCachedCover(this, Long.parseLong(sdkIdStr.trim()));
        } catch (Throwable t) {
            return "";
        }
    }

    // 解锁后若 SDK 迟迟未起播，由宿主兜底切到目标集
    public final void schedulePendingSwitch(int episode) {
        // A newer unlock replaces the earlier target and restarts the 2500 ms timer.
        pendingSwitchEpisode = episode;
        mainHandler.removeCallbacks(pendingSwitchRunnable);
        mainHandler.postDelayed(pendingSwitchRunnable, PENDING_SWITCH_DELAY_MS);
    }

    public final void applyPendingSwitch() {
        // The target is cleared before switching so the runnable acts once. Nothing happens when
        // that episode is already current or the widget has gone.
        if (isFinishing()) { return; }
        int target = pendingSwitchEpisode;
        if (target <= 0) { return; }
        pendingSwitchEpisode = -1;
        if (episodeIndex == target || widget == null) { return; }
        AppLogger.d(TAG, "解锁后 " + PENDING_SWITCH_DELAY_MS + "ms 仍未起播，宿主兜底切到第 " + target + " 集");
        try { widget.setCurrentDramaIndex(target); } catch (Throwable t) { Log.w(TAG, "兜底重放失败", t); }
    }

    public final int readSdkEpisodeIndex() {
        // Calls a public getCurrentDramaIndex on the fragment through reflection and returns -1
        // for non-positive values or any failure, so an unreliable value is never used to override
        // anything.
        try {
            IDJXWidget w = widget;
            if (w != null) {
                Fragment f = w.getFragment();
                if (f != null) {
                    Object v = f.getClass().getMethod("getCurrentDramaIndex").invoke(f);
                    if (v instanceof Integer && (Integer) v > 0) {
                        AppLogger.info(TAG, "[集号校正] SDK 详情页当前集=" + ((Integer) v));
                        return (Integer) v;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "[集号校正] 反射 getCurrentDramaIndex 失败，退回 SDK index（不可信值不参与覆盖）", t);
        }
        return -1;
    }

    public final void updateEpisodeLabel() {
        // Shows the current episode, or startIndex before the first callback; a non-positive value
        // leaves the button unchanged.
        int ep = episodeIndex > 0 ? episodeIndex : startIndex;
        if (ep <= 0) { return; }
        runOnUiThread(() -> updateEpisodeButton(ep));
    }

    public final void updateEpisodeButton(int ep) {
        if (isFinishing()) { return; }
        View v = findViewById(IdRes.btn_episode);
        if (v instanceof TextView) {
            ((TextView) v).setText("第 " + ep + " 集 ▾");
        }
    }

    public final void showEpisodePicker() {
        // With a known count, shows a four-column grid with equal-weight cells (width 0) and the
        // current episode highlighted. Otherwise it falls back to a numeric input with a jump
        // button.
        if (widget == null || isFinishing()) { return; }
        int cur = episodeIndex > 0 ? episodeIndex : startIndex;
        int total = UnlockTransactions.getTotalEpisodes(this, dramaId);
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        TextView tip = new TextView(this);
        tip.setText("当前播放：第 " + cur + " 集");
        tip.setTextSize(13f);
        tip.setTextColor(0xFF999999);
        box.addView(tip);
        if (total > 0) {
            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(4);
            for (int ep = 1; ep <= total; ep++) {
                final int e = ep;
                boolean now = (e == cur);
                TextView cell = new TextView(this);
                cell.setText(String.valueOf(e));
                cell.setTextSize(14f);
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(now ? 0xFFFFFFFF : 0xFF333333);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(now ? 0xFFFE4E57 : 0xFFF5F5F5);
                bg.setCornerRadius(6 * d);
                cell.setBackground(bg);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = 0;
                lp.height = (int) (44 * d);
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                int m = (int) (4 * d);
                lp.setMargins(m, m, m, m);
                cell.setLayoutParams(lp);
                cell.setOnClickListener(v -> onEpisodeGridClicked(e, v));
                grid.addView(cell);
            }
            box.addView(grid);
        } else {
            final EditText input = new EditText(this);
            input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            input.setHint("输入想看的集数（如 12）");
            box.addView(input);
            Button jump = new Button(this);
            jump.setText("跳转到该集");
            jump.setOnClickListener(v -> onJumpClicked(input, v));
            box.addView(jump);
        }
        episodeDialog = new AlertDialog.Builder(this)
            .setTitle("选集")
            .setView(box)
            .setNegativeButton("取消", null)
            .create();
        episodeDialog.show();
    }

    public final void onEpisodeGridClicked(int ep, View v) {
        switchEpisode(ep);
    }

    public final void onJumpClicked(EditText input, View v) {
        // Empty or non-numeric text and values of 0 or less stop with a toast; a valid value goes
        // to switchEpisode.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        int target;
        try {
            target = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入正确的集数", Toast.LENGTH_SHORT).show();
            return;
        }
        if (target <= 0) {
            Toast.makeText(this, "集数必须大于 0", Toast.LENGTH_SHORT).show();
            return;
        }
        switchEpisode(target);
    }

    public final void switchEpisode(int target) {
        // Flushes time for the old episode first, then sets episodeIndex and startIndex to the
        // target. The play callback then sees no change and does not flush again, and fallbacks
        // use the new start. The unlock gate runs in that callback.
        if (target <= 0 || widget == null || isFinishing()) { return; }
        if (episodeDialog != null) { episodeDialog.dismiss(); episodeDialog = null; }
        int cur = episodeIndex > 0 ? episodeIndex : startIndex;
        if (target == cur) { return; }
        AppLogger.d(TAG, "[选集跳转] from=" + cur + " to=" + target + ", dramaId=" + dramaId);
        if (playing && episodeIndex > 0) { accumulateWatchTime(episodeIndex); }
        episodeIndex = target;
        startIndex = target;
        widget.setCurrentDramaIndex(target);
        updateEpisodeLabel();
    }

    public final void scheduleInitialRepairs() {
        // Repairs at 150, 500, 1500 and 3000 ms, because the SDK creates its player views some
        // time after the fragment is attached.
        if (findViewById(IdRes.djx_fragment_container) == null) { return; }
        long[] delays = {150, 500, 1500, 3000};
        for (long d : delays) {
            mainHandler.postDelayed(() -> refreshRepairs(), d);
        }
    }

    public final void refreshRepairs() {
        if (isFinishing()) {
            return;
        }
        // Reapplies the AB override before touching player views, in case the SDK reloaded its
        // config.
        forceDisableSrAbOverride();
        repairPlayerViews();
    }

    public final void repairPlayerViews() {
        // Walks the fragment container; reflection errors are logged and the walk stops, without
        // crashing.
        try {
            View container = findViewById(IdRes.djx_fragment_container);
            if (container == null) { return; }
            findPlayerViews(container);
        } catch (Throwable t) {
            Log.w(TAG, "[画面修复] 视图树遍历失败", t);
        }
    }

    public final void findPlayerViews(View root) {
        // Matches the exact player class name and does not descend into a matched view, so nested
        // players under it are not visited.
        if (root == null) {
            return;
        }
        if ("com.bytedance.sdk.djx.core.vod.DJXPlayerView".equals(root.getClass().getName())) {
            fixSinglePlayer(root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                findPlayerViews(group.getChildAt(i));
            }
        }
    }

    public final void fixSinglePlayer(View root) {
        // Replaces the render view's measure helper, then tunes the engine inside mMediaPlayer; a
        // missing field skips only its own step.
        try {
            Field mRenderViewField = findField(root.getClass(), "mRenderView");
            if (mRenderViewField != null) {
                Object renderView = mRenderViewField.get(root);
                if (renderView != null) {
                    replaceMeasureHelper(renderView);
                }
            }

            Field mMediaPlayerField = findField(root.getClass(), "mMediaPlayer");
            if (mMediaPlayerField != null) {
                Object wrapper = mMediaPlayerField.get(root);
                if (wrapper != null) {
                    enableSharpness(wrapper);
                    disableSuperResolution(wrapper);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "[画面修复] 单播放器修复失败", t);
        }
    }

    public final void replaceMeasureHelper(Object renderView) {
        // Idempotent: returns when the helper is already an AspectRatioMeasureHelper. The known
        // video size is copied from the old helper so the first layout after the swap keeps the
        // aspect ratio; requestLayout applies it.
        try {
            Field helperField = findField(renderView.getClass(), "mMeasureHelper");
            if (helperField == null) {
                return;
            }
            Object old = helperField.get(renderView);
            if (old instanceof AspectRatioMeasureHelper) {
                return;
            }

            AspectRatioMeasureHelper fresh = new AspectRatioMeasureHelper();
            if (old != null) {
                try {
                    int vw = readIntField(old, "mVideoWidth", 0);
                    int vh = readIntField(old, "mVideoHeight", 0);
                    if (vw > 0 && vh > 0) {
                        fresh.setVideoSize(vw, vh);
                    }
                } catch (Throwable ignored) {
                }
            }
            helperField.set(renderView, fresh);
            AppLogger.d(TAG, "[画面修复] 已替换渲染器 MeasureHelper -> AspectRatioMeasureHelper");
            if (renderView instanceof View) {
                ((View) renderView).requestLayout();
            }
        } catch (Throwable t) {
            Log.w(TAG, "[画面修复] 替换 MeasureHelper 失败", t);
        }
    }

    public final void enableSharpness(Object wrapper) {
        // hookedEngines.add returning false means this engine was already handled, so each engine
        // gets the option and the resolution once. Resolution.SuperHigh is read reflectively, and
        // a missing configResolution skips only that step.
        try {
            Field engineField = findFieldByType(wrapper.getClass(), "com.ss.ttvideoengine.TTVideoEngine");
            if (engineField == null) {
                Log.w(TAG, "[画面修复] 未找到 TTVideoEngine 字段，清晰度提升跳过");
                return;
            }
            Object engine = engineField.get(wrapper);
            if (engine == null) {
                return;
            }
            if (!hookedEngines.add(engine)) {
                return;
            }

            try {
                Method setIntOption = findMethod(engine.getClass(), "setIntOption", int.class, int.class);
                if (setIntOption != null) {
                    setIntOption.invoke(engine, 503, 1);
                }
            } catch (Throwable ignored) {
            }

            Object superHigh = Resolution.class.getField("SuperHigh").get(null);
            Method configResolution = findMethod(engine.getClass(), "configResolution", Resolution.class);
            if (configResolution == null) {
                Log.w(TAG, "[画面修复] configResolution 方法缺失，清晰度提升跳过");
                return;
            }
            configResolution.invoke(engine, superHigh);
            AppLogger.d(TAG, "[画面修复] 已设置播放器清晰度 Resolution.SuperHigh");
        } catch (Throwable t) {
            Log.w(TAG, "[画面修复] 设置清晰度失败", t);
        }
    }

    public final void disableSuperResolution(Object wrapper) {
        // Unlike enableSharpness, this is not deduplicated and runs on every repair pass, turning
        // SR off again even if it was re-enabled.
        try {
            Field engineField = findFieldByType(wrapper.getClass(), "com.ss.ttvideoengine.TTVideoEngine");
            if (engineField == null) {
                Log.w(TAG, "[画面修复] 未找到 TTVideoEngine 字段，关闭 SR 跳过");
                return;
            }
            Object engine = engineField.get(wrapper);
            if (engine == null) {
                return;
            }
            Method dynamicControlSR = findMethod(engine.getClass(), "dynamicControlSR", boolean.class);
            if (dynamicControlSR == null) {
                Log.w(TAG, "[画面修复] dynamicControlSR 方法缺失，关闭 SR 跳过");
                return;
            }
            dynamicControlSR.invoke(engine, false);
            AppLogger.d(TAG, "[画面修复] 已强制关闭超分 SR（dynamicControlSR=false）");
        } catch (Throwable t) {
            Log.w(TAG, "[画面修复] 关闭 SR 失败", t);
        }
    }
}
