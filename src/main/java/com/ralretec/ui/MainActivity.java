/*
 * Hosts the app's main screen: it checks privacy consent and profile registration before building
 * any views, then drives a bottom-tab interface with a home drama grid, a recommend tab, a
 * coin-earning task page and a quiz page. Network calls run on bizExecutor and hand their results
 * back through mainHandler, and the home paging and earn-task flows use sequence counters to drop
 * responses that arrive after a newer request. Embedded DJX drama widgets fill two containers, and
 * server-side category paging takes over when the SDK has not started or a widget cannot be
 * created. onResume starts the heartbeat, the network monitor and data refreshes, onPause stops
 * them, and onDestroy releases the widgets, the receiver and the banner.
 */
package com.ralretec.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.IDJXDramaDetailDelegate;
import com.bytedance.sdk.djx.IDJXService;
import com.bytedance.sdk.djx.IDJXWidget;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import com.ralretec.RalreTec;
import com.ralretec.ad.AdManager;
import com.ralretec.ad.MallLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import ads.FullScreenAdLoader;

import wallet.CoinWallet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.unlock.DramaCoverStore;
import app.unlock.DramaDjxManager;
import app.unlock.DramaUnlockListener;
import app.unlock.ResumeStore;
import app.unlock.UnlockPolicy;

import app.core.ApiClient;
import app.core.DeviceManager;

import app.security.LoginStateStore;

import app.ads2.CoinRewardUi;
import app.ads2.DramaCard;
import app.ads2.DramaCardViews;
import app.ads2.DramaGridAdapter;
import app.ads2.EarnTask;
import app.ads2.InterstitialLauncher;
import app.ads2.QuizQuestion;
import home.SessionRefresher;

import logging.AppLogger;
import util.AppPrefs;

/**
 * The recommend, earn and quiz pages come from ViewStubs and are inflated on first use, so their
 * containers and child views stay null until then, and most code that touches them checks for null
 * first.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Count passed to requestDramaByCategory in loadDjxDramasByCategory, which requests only a
     * single batch and does no follow-up paging.
     */
    private static final int DJX_CATEGORY_PAGE_SIZE = 24;
    private static final int DJX_FREE_SET = 1;
    private static final boolean FEED_USE_RECYCLER = true;
    /**
     * Delay between heartbeats, 60 s. The heartbeat runnable re-posts itself with this delay after
     * each send.
     */
    private static final long HEARTBEAT_INTERVAL = 60_000L;
    /**
     * Server page size for home category paging. A page shorter than this ends paging: a page of
     * 30 cards keeps homeCategoryHasMore true, while a page of 12 sets it false.
     */
    private static final int HOME_CATEGORY_PAGE_SIZE = 30;

    /**
     * Default category tab labels, used until loadDjxCategories replaces them. Index 0 is always
     * handled as the recommend tab.
     */
    private static final String[] HOME_CATEGORIES = {"推荐","都市","现言","玄幻","热血","古言"};
    /**
     * Placeholder cover colours, picked as card.id modulo 6, with ids of 0 or below mapped to 1.
     * For example, id 14 gives 14 % 6 = 2, the third colour, and id -3 gives 1 % 6 = 1.
     */
    private static final int[] COVER_COLORS = {
        Color.parseColor("#1C2A4E"), Color.parseColor("#243356"),
        Color.parseColor("#182648"), Color.parseColor("#2E3A60"),
        Color.parseColor("#15203E"), Color.parseColor("#202C52")};

    // ===== DJX 短剧 SDK 内嵌组件 =====
    private IDJXWidget djxTabWidget;
    /**
     * Set once the recommend-tab fragment is committed. While it is true, onResume does not reload
     * the server recommend list.
     */
    private boolean djxTabAttached = false;
    /**
     * Widget embedded in the home container. refreshDjxWidgetAfterPlayerExit refreshes it and
     * onDestroy destroys it.
     */
    private IDJXWidget djxHomeWidget;
    /**
     * True after the home DJX fragment is committed. applyDramaVisibility combines it with
     * djxCategoryMode to decide whether the DJX container or content_list is shown.
     */
    private boolean djxHomeAttached = false;
    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver dramaPlayerExitReceiver;

    // ===== 新UI状态 =====
    private int skippedDramaCount = 0;
    /**
     * Together with lastDramaLaunchTs, lets openDramaPlayer ignore a second launch of the same
     * drama within one second.
     */
    private long lastDramaLaunchId = 0L;
    private long lastDramaLaunchTs = 0L;

    /**
     * Current tab labels. Because loadDjxCategories can swap in a different array, selectCategory
     * bounds-checks every index against this field rather than against HOME_CATEGORIES.
     */
    private String[] categories = HOME_CATEGORIES;
    /**
     * Index of the highlighted category. It is read in the DJX whenReady callback to restore a
     * non-recommend selection.
     */
    private int currentCategoryIndex = 0;
    // DJX 分类模式标记：true 时首页用 DJX 给定 items 渲染
    private boolean djxCategoryMode = false;

    /**
     * Category currently being paged from the server. null means server paging is off (DJX mode or
     * a DJX fallback), and the scroll listener then stops requesting pages.
     */
    private String homeCategoryCurrent = null;
    /**
     * Next server page number to request. It starts at 1 and is increased only after a response
     * for the current sequence has been applied.
     */
    private int homeCategoryPage = 1;
    /**
     * Allows only one page request in flight. It is cleared in the response handler, or forcibly
     * reset when the category changes.
     */
    private boolean homeCategoryLoading = false;
    /** Bumped per category switch, so a page answered for an earlier category is dropped. */
    private int homeCategorySeq = 0;
    /**
     * False once a page comes back shorter than HOME_CATEGORY_PAGE_SIZE, which stops the scroll
     * listener from asking for more.
     */
    private boolean homeCategoryHasMore = true;
    /**
     * All cards fetched so far for the current category. A copy is handed to the adapter on each
     * render, so later appends do not change a list the adapter already holds.
     */
    private final List<DramaCard> homeCategoryCards = new ArrayList<>();

    private ImageView ivTabEarnIcon;
    private LinearLayout taskListEarn;
    // 赚金币页信息流广告容器
    private FrameLayout flFeedEarn;
    /**
     * Set before the ad request, so the earn-page feed ad is requested at most once per activity
     * instance, even if that request fails.
     */
    private boolean feedEarnLoaded = false;

    private DeviceManager deviceManager;
    private CoinWallet coinManager;
    /**
     * Main-thread handler. Every background result is posted through it before it touches views or
     * the quiz and paging state.
     */
    private Handler mainHandler;

    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Makes the home-rendered notification fire on the first onResume only.
     */
    private boolean coldStartTasksScheduled = false;

    // Tab与根容器
    private LinearLayout tabHome;
    private LinearLayout tabRecommend;
    private LinearLayout tabEarn;
    private LinearLayout tabQuiz;
    private LinearLayout tabMine;
    private TextView tvTabHomeIcon;
    private TextView tvTabHomeLabel;
    private TextView tvTabQuizIcon;
    private TextView tvTabQuizLabel;
    private TextView tvTabMineIcon;
    private TextView tvTabMineLabel;
    private TextView tvTabRecommendIcon;
    private TextView tvTabRecommendLabel;
    private LinearLayout containerHome;
    private LinearLayout containerQuiz;
    private LinearLayout containerEarn;
    private LinearLayout containerRecommend;
    private ViewStub stubRecommend;
    private RecyclerView recommendList;
    private DramaGridAdapter recommendAdapter;
    private ViewStub stubEarn;
    private ViewStub stubQuiz;

    // 首页·最近观看 / 猜你喜欢 / 主内容流
    private LinearLayout categoryTabs;
    private LinearLayout recentList;
    private RecyclerView contentList;
    private DramaGridAdapter homeGridAdapter;
    private TextView tvBalance;
    private TextView tvCashValue;

    // 赚金币页控件
    private TextView tvEarnBalance;
    private TextView tvEarnCash;
    private Button btnEarnWithdraw;

    // 答题页控件
    private TextView tvQuizIndex;
    private TextView tvQuizQuestion;
    private TextView tvQuizReward;
    private TextView tvQuizFeedback;
    private LinearLayout quizOptions;
    private Button btnQuizNext;

    // 底部 Banner 容器
    private FrameLayout bannerMainContainer;
    /**
     * A single thread keeps heartbeats in order and off the main thread. The four-thread pool
     * below runs API calls, whose results are posted back through mainHandler.
     */
    private final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService bizExecutor = Executors.newFixedThreadPool(4);

    // 赚金币页每日任务卡按 task_no 增量更新。tag 命名：
    //   - 任务卡 view        : TAG_TASK_EARN_PREFIX + task_no
    //   - 任务进度文本       : TAG_TASK_PROGRESS_PREFIX + task_no
    //   - 任务主按钮        : TAG_TASK_BTN_PREFIX + task_no
    //   - 电商任务卡        : TAG_ECOMALL_CARD（固定，不参与按 task_no 复用）
    private static final String TAG_TASK_EARN_PREFIX      = "task_earn_";
    private static final String TAG_TASK_PROGRESS_PREFIX  = "task_earn_progress_";
    private static final String TAG_TASK_BTN_PREFIX       = "task_earn_btn_";
    private static final String TAG_ECOMALL_CARD          = "task_earn_ecmall";
    // 独立的电商金刚位卡，tag 与奖励任务卡区隔
    private static final String TAG_ECOMALL_KINGKONG_CARD = "task_mall_kingkong";
    // tag -> card view 索引
    private final Map<String, View> taskEarnCards = new HashMap<>();

    // 底部 Banner 状态
    private int bannerRetryCount = 0;
    /**
     * Time of the last banner load. setupBottomBanner refuses a new load within 5 minutes of it.
     */
    private long lastBannerLoadAt = 0L;

    // 每日任务自动刷新：30 秒一次，仅在赚金币页可见时拉取
    private static final long EARN_TASKS_AUTO_REFRESH_MS = 30_000L;

    /**
     * Time of the last network-error toast, used to space toasts at least 3 s apart.
     */
    private long lastNetErrorToastMs = 0L;
    private static final long NET_ERROR_TOAST_MIN_INTERVAL_MS = 3000L;

    // 每次发起请求自增序号，仅当响应序号 == 最新序号时才反馈
    private int earnTasksRequestSeq = 0;
    /**
     * Self-rescheduling 30 s poll. It reloads tasks only while the earn container is visible but
     * keeps re-posting even when it is hidden. loadEarnTab restarts it, and onPause and onDestroy
     * remove it.
     */
    private final Runnable earnTasksAutoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here without re-posting ends the loop once the activity is going away.
            if (isFinishing() || isDestroyed()) return;
            if (containerEarn != null && containerEarn.getVisibility() == View.VISIBLE) {
                loadEarnTasks();
            }
            mainHandler.postDelayed(this, EARN_TASKS_AUTO_REFRESH_MS);
        }
    };

    /**
     * Current batch of quiz questions. It is only read and written on the main thread, including
     * the fills posted from loadQuizWithRetry.
     */
    private final List<QuizQuestion> quizQueue = new ArrayList<>();
    /**
     * Position of the next question to show. It advances only after the server accepts an answer.
     */
    private int quizIndex = 0;
    /**
     * Blocks a second answer submission while one is in flight. It is released on every response.
     */
    private boolean quizAnswering = false;

    /**
     * Request codes that onActivityResult uses to tell the earn-task ad result from the quiz ad
     * result.
     */
    private static final int REQ_EARN_REWARD_AD = 39426;
    private static final int REQ_QUIZ_REWARD_AD = 39425;

    // ==================== Startup ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The services are fetched first because the gates below and nearly every later step read
        // deviceManager or coinManager.
        super.onCreate(savedInstanceState);
        deviceManager = DeviceManager.getInstance(this);
        coinManager = CoinWallet.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());

        // Runs before the consent gate, so the permission prompt can appear even when the activity
        // finishes at once.
        requestNotificationPermission();

        FullScreenAdLoader.getInstance(this).attach(this);

        // Without privacy consent the consent screen replaces the whole task, so Back cannot
        // return here. finish and return stop the layout from ever being built.
        if (!AppPrefs.hasPrivacyConsent(this)) {
            Intent intent = new Intent(this, PrivacyConsentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // 个人资料不完整时跳转注册页
        if (!isProfileRegistered()) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // 未验证时打开邀请页，但不 return —— 保留 MainActivity
        if (!deviceManager.isVerified()) {
            Intent intent = new Intent(this, InviteActivity.class);
            startActivity(intent);
        }

        setContentView(LayoutRes.activity_main);

        // 常驻登录入口：长按主界面任意空白处打开登录页
        installPersistentLoginEntry();

        // initViews must come first, because every step below reads the fields it fills, and
        // setupTabs and refreshBalance dereference containerHome and tvBalance without null
        // checks.
        initViews();
        registerDramaPlayerExitReceiver();
        setupClickListeners();
        setupTabs();
        refreshBalance();
        applyDramaVisibility();
        buildCategoryTabs();
        buildHomeDramaList();
        loadRecentWatch();
        // At this point the earn stub is not yet inflated, so balance text and the feed ad are
        // skipped and renderEarnTasks returns early. The task request and the 30 s poll still
        // start.
        loadEarnTab();
        // DJX 就绪后：若当前分类非"推荐"则定位到该分类，否则挂载默认推荐流
        DramaDjxManager.getInstance().whenReady(() -> {
            if (isFinishing() || isDestroyed()) return;
            int savedIndex = currentCategoryIndex;
            if (savedIndex > 0 && savedIndex < categories.length) {
                selectCategory(savedIndex);
            } else if (!djxHomeAttached) {
                attachDjxHomeDrama();
            }
        });
        // Only builds the runnable. The first heartbeat is sent from onResume through
        // startHeartbeat.
        initHeartbeat();
        setupBottomBanner();

        // Android 8.0+ 引导开启"安装未知应用"权限
        maybePromptInstallPermission();
    }

    /**
     * Registered if either LoginStateStore says so or the legacy user_profile preference flag is
     * true. Both false means the user is sent to registration.
     */
    private boolean isProfileRegistered() {
        if (LoginStateStore.isRegistered(this)) return true;
        return getSharedPreferences("user_profile", MODE_PRIVATE).getBoolean("is_registered", false);
    }

    // ==================== Startup - views ====================

    private void initViews() {
        // 首页余额栏
        tvBalance = findViewById(IdRes.tv_home_balance);
        tvCashValue = findViewById(IdRes.tv_home_cash);

        // 首页原生列表 — RecyclerView 3 列网格 + 触底懒加载
        contentList = findViewById(IdRes.content_list);
        // Three-column grid. The adapter is created here with mode 0 and reused for every category
        // render.
        if (contentList instanceof RecyclerView) {
            GridLayoutManager gridLm = new GridLayoutManager(this, 3);
            contentList.setLayoutManager(gridLm);
            homeGridAdapter = new DramaGridAdapter(this, 0);
            contentList.setAdapter(homeGridAdapter);
            // Infinite scroll for server category paging. It triggers the next page when the last
            // visible item is within 9 of the end.
            contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    try {
                        String current = homeCategoryCurrent;
                        // No current category means DJX content is showing, so there is nothing to
                        // page.
                        if (current == null) return;
                        // Stops once the last page was short or while a request is still running,
                        // so scrolling fires at most one request at a time.
                        if (!homeCategoryHasMore || homeCategoryLoading) return;
                        RecyclerView.LayoutManager lm = rv.getLayoutManager();
                        if (!(lm instanceof GridLayoutManager)) return;
                        int total = ((GridLayoutManager) lm).getItemCount();
                        // For example, with 30 items loaded, reaching position 21 (21 >= 30 - 9)
                        // fetches page 2 in append mode.
                        int lastVisible = ((GridLayoutManager) lm).findLastVisibleItemPosition();
                        // 距离尾部 9 条就预加载下一页
                        if (lastVisible >= total - 9) {
                            fetchHomeCategoryPage(true);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        }

        // 分类 Tab 行
        categoryTabs = findViewById(IdRes.category_tabs);
        // 最近观看
        recentList = findViewById(IdRes.recent_list);

        // 子页容器 + 懒加载 ViewStub
        containerHome = findViewById(IdRes.container_home);
        stubRecommend = findViewById(IdRes.stub_recommend);
        stubEarn = findViewById(IdRes.stub_earn);
        stubQuiz = findViewById(IdRes.stub_quiz);

        // 底部 Tab
        tabHome = findViewById(IdRes.tab_home);
        tabRecommend = findViewById(IdRes.tab_recommend);
        tabEarn = findViewById(IdRes.tab_earn);
        tabQuiz = findViewById(IdRes.tab_quiz);
        tabMine = findViewById(IdRes.tab_mine);
        tvTabHomeIcon = findViewById(IdRes.tv_tab_home_icon);
        tvTabHomeLabel = findViewById(IdRes.tv_tab_home_label);
        tvTabRecommendIcon = findViewById(IdRes.tv_tab_recommend_icon);
        tvTabRecommendLabel = findViewById(IdRes.tv_tab_recommend_label);
        ivTabEarnIcon = findViewById(IdRes.iv_tab_earn_icon);
        tvTabQuizIcon = findViewById(IdRes.tv_tab_quiz_icon);
        tvTabQuizLabel = findViewById(IdRes.tv_tab_quiz_label);
        tvTabMineIcon = findViewById(IdRes.tv_tab_mine_icon);
        tvTabMineLabel = findViewById(IdRes.tv_tab_mine_label);

        // 底部 Banner
        bannerMainContainer = findViewById(IdRes.fl_banner_main);
    }

    /**
     * 常驻登录入口：长按主界面任意空白处打开登录页，用于重新登录或切换账号。
     */
    private void installPersistentLoginEntry() {
        try {
            // The content root receives the long press only where no child consumes it, so it
            // works on empty space but not over buttons or lists that handle touches.
            View root = findViewById(android.R.id.content);
            if (root == null) return;
            root.setOnLongClickListener(v -> {
                try {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.putExtra("from_persistent_entry", true);
                    startActivity(i);
                    Toast.makeText(MainActivity.this,
                            "已打开登录页，可重新登录或切换账号",
                            Toast.LENGTH_SHORT).show();
                } catch (Throwable th) {
                    Log.e(TAG, "常驻登录入口打开失败: " + th);
                }
                // Returning true consumes the long press, so no other long-click handling runs
                // after the login screen opens.
                return true;
            });
            AppLogger.d(TAG, "常驻登录入口已就绪（长按主界面任意空白处打开登录页）");
        } catch (Throwable t) {
            // 常驻入口不能影响主流程
            Log.w(TAG, "常驻登录入口注册失败: " + t.getMessage());
        }
    }

    // ==================== Home: category tabs ====================

    private void buildCategoryTabs() {
        // Called at start-up and again when DJX categories arrive. Removing the old views first
        // keeps tabs from piling up.
        if (categoryTabs == null) return;
        categoryTabs.removeAllViews();
        for (int i = 0; i < categories.length; i++) {
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(12), 0, dp(12), 0);

            TextView label = new TextView(this);
            label.setText(categories[i]);
            label.setTextSize(16);
            label.setGravity(Gravity.CENTER);
            // The label and underline tags let applyCategoryTabStyle find both children without
            // holding references.
            label.setTag("label");
            tab.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            View line = new View(this);
            line.setBackgroundColor(Color.parseColor("#E6C36A"));
            line.setTag("underline");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(3));
            lp.setMargins(0, dp(5), 0, 0);
            tab.addView(line, lp);

            categoryTabs.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Copies the loop index so each click handler selects its own position.
            final int index = i;
            tab.setOnClickListener(v -> selectCategory(index));
        }
        // Always highlights the first tab. applyCategories resets currentCategoryIndex to 0 before
        // rebuilding, so highlight and index stay in step.
        applyCategoryTabStyle(0);
    }

    private void selectCategory(int index) {
        // Rejects indexes outside the current array, which can shrink when DJX categories replace
        // the defaults.
        if (index < 0 || index >= categories.length) return;
        currentCategoryIndex = index;
        applyCategoryTabStyle(index);
        String cat = categories[index];
        // 「推荐」走 DJX 内嵌的默认推荐流
        if (index == 0 || "推荐".equals(cat)) {
            showDjxHomeContainer();
            return;
        }
        // 其它分类：先走服务器分页，失败再用 DJX 分类接口
        djxCategoryMode = false;
        loadHomeDramasByCategory(cat);
    }

    /** 切换到DJX内嵌短剧SDK模式：显示 djx_home_container，隐藏 content_list */
    private void showDjxHomeContainer() {
        // Clearing the current category halts server paging, so a scroll in the hidden list cannot
        // keep loading pages.
        homeCategoryCurrent = null;
        View djxHome = findViewById(IdRes.djx_home_container);
        if (djxHomeAttached && djxHome != null) {
            djxCategoryMode = false;
            djxHome.setVisibility(View.VISIBLE);
            if (contentList != null) contentList.setVisibility(View.GONE);
        } else {
            // DJX 尚未挂载，走服务器分页
            djxCategoryMode = false;
            loadHomeDramasByCategory(categories[0]);
        }
    }

    private void applyCategoryTabStyle(int selected) {
        // Relies on every child having been built by buildCategoryTabs with both tagged children;
        // any other child would break the cast or the tag lookups.
        for (int i = 0; i < categoryTabs.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) categoryTabs.getChildAt(i);
            TextView label = (TextView) tab.findViewWithTag("label");
            View line = tab.findViewWithTag("underline");
            if (i == selected) {
                label.setTextColor(Color.parseColor("#F2F2F2"));
                label.setTypeface(null, android.graphics.Typeface.BOLD);
                line.setVisibility(View.VISIBLE);
            } else {
                label.setTextColor(Color.parseColor("#999999"));
                label.setTypeface(null, android.graphics.Typeface.NORMAL);
                line.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ==================== Home: drama card list ====================

    private void buildHomeDramaList() {
        // Empties the grid before choosing the DJX or server source, so no cards from a previous
        // build remain.
        if (homeGridAdapter != null) {
            homeGridAdapter.submitList(new ArrayList<>());
        } else if (contentList != null) {
            contentList.removeAllViews();
        }
        // With the SDK started, the DJX feed is attached directly; otherwise a loading state is
        // shown and the recommend category is fetched from the server.
        if (DJXSdk.isStartSuccess()) {
            attachDjxHomeDrama();
        } else {
            // SDK 未就绪时显示占位 + 拉取服务器短剧列表
            showHomeLocalFallback();
            loadHomeDramasByCategory("推荐");
        }
    }

    /**
     * 「推荐」默认走 DJX 内嵌短剧SDK：通过 FragmentManager.replace 把 SDK Fragment 塞入 djx_home_container。
     */
    private void attachDjxHomeDrama() {
        // Shows the DJX home feed in djx_home_container and hides the grid; if the widget is
        // already attached, it only swaps visibility.
        FrameLayout djxContainer = findViewById(IdRes.djx_home_container);
        RecyclerView fallback = findViewById(IdRes.content_list);
        if (djxContainer == null || fallback == null) return;
        // Reuses the existing widget instead of creating a second fragment on repeated calls.
        if (djxHomeAttached && djxHomeWidget != null) {
            djxContainer.setVisibility(View.VISIBLE);
            fallback.setVisibility(View.GONE);
            return;
        }
        try {
            DramaUnlockListener unlockListener = new DramaUnlockListener(this);
            IDJXDramaListener dramaCloseListener = new DramaCloseListener();
            // 不展示返回按钮、页面标题
            DJXWidgetDramaHomeParams params = DJXWidgetDramaHomeParams.obtain(
                            DJXDramaDetailConfig.obtain(
                                    DJXDramaUnlockAdMode.MODE_SPECIFIC,
                                    UnlockPolicy.get(this).getMinLockSet(),
                                    unlockListener)
                                    .hideRewardDialog(true))
                    .showBackBtn(false).showPageTitle(false).showChangeBtn(true)
                    .setEnterDelegate(new IDJXDramaDetailDelegate() {
                        @Override
                        public void onEnter(Context ctx, DJXDrama drama, int lockIndex) {
                            if (drama == null) return;
                            // 记录封面映射后打开播放页
                            DramaCoverStore.cacheCover(getApplicationContext(), drama);
                            openDramaPlayer(drama.id, lockIndex, drama.title);
                        }
                    })
                    // 点击短剧卡片 → 打开短剧播放页
                    .listener(new IDJXDramaHomeListener() {
                        @Override
                        public void onItemClick(DJXDrama item, Map ext) {
                            if (item == null) return;
                            DramaCoverStore.cacheCover(getApplicationContext(), item);
                            openDramaPlayer(item.id, 1, item.title);
                        }
                    });
            djxHomeWidget = DJXSdk.factory().createDramaHome(params);
            // A null widget leaves the home area on the local loading state and marks nothing as
            // attached.
            if (djxHomeWidget == null) {
                showHomeLocalFallback();
                return;
            }
            Fragment frag = djxHomeWidget.getFragment();
            // 限高屏高 85%
            ViewGroup.LayoutParams lp = djxContainer.getLayoutParams();
            int screenH = getResources().getDisplayMetrics().heightPixels;
            lp.height = (int) (screenH * 0.85f);
            djxContainer.setLayoutParams(lp);
            // Committing with state loss allowed keeps the transaction from throwing when this
            // runs after the activity state was saved, for example from a late whenReady callback.
            getSupportFragmentManager().beginTransaction().replace(IdRes.djx_home_container, frag).commitAllowingStateLoss();
            djxHomeAttached = true;
            djxCategoryMode = false;
            djxContainer.setVisibility(View.VISIBLE);
            // 把 DJX 内容区背景同步为应用底色
            djxContainer.post(() -> {
                View child = djxContainer.getChildAt(0);
                if (child != null) child.setBackgroundColor(Color.parseColor("#0C1428"));
            });
            fallback.setVisibility(View.GONE);
            // Uses the updated flags to hide content_list and show the DJX container.
            applyDramaVisibility();
            // 分类 Tab 改为从 DJX 拉取
            loadDjxCategories();
        } catch (Throwable e) {
            Log.e(TAG, "首页猜你喜欢内嵌 DJX 剧库失败，回退自建列表", e);
            djxContainer.setVisibility(View.GONE);
            fallback.setVisibility(View.VISIBLE);
            // Starts a server load only if the grid has no item views yet, so existing cards are
            // not replaced.
            if (fallback.getChildCount() == 0) {
                showHomeLocalFallback();
                loadHomeDramasByCategory("推荐");
            }
        }
    }

    /**
     * 将 DJX 内嵌短剧首页挂到「短剧推荐」Tab，与 djx_home_container 各自独立。
     */
    private void attachDjxTabHome() {
        // Embeds a second DJX widget instance in the recommend tab, independent of the home widget
        // and without the height limit.
        FrameLayout djxTab = findViewById(IdRes.djx_tab_container);
        ScrollView fallback = findViewById(IdRes.recommend_fallback);
        if (djxTab == null || fallback == null) return;
        if (djxTabAttached && djxTabWidget != null) {
            djxTab.setVisibility(View.VISIBLE);
            fallback.setVisibility(View.GONE);
            return;
        }
        try {
            DramaUnlockListener unlockListener = new DramaUnlockListener(this);
            IDJXDramaListener dramaCloseListener = new DramaCloseListener();
            DJXWidgetDramaHomeParams params = DJXWidgetDramaHomeParams.obtain(
                            DJXDramaDetailConfig.obtain(
                                    DJXDramaUnlockAdMode.MODE_SPECIFIC,
                                    UnlockPolicy.get(this).getMinLockSet(),
                                    unlockListener)
                                    .hideRewardDialog(true))
                    .showBackBtn(false).showPageTitle(false).showChangeBtn(true)
                    .setEnterDelegate(new IDJXDramaDetailDelegate() {
                        @Override
                        public void onEnter(Context ctx, DJXDrama drama, int lockIndex) {
                            if (drama == null) return;
                            DramaCoverStore.cacheCover(getApplicationContext(), drama);
                            openDramaPlayer(drama.id, lockIndex, drama.title);
                        }
                    })
                    .listener(new IDJXDramaHomeListener() {
                        @Override
                        public void onItemClick(DJXDrama item, Map ext) {
                            if (item == null) return;
                            DramaCoverStore.cacheCover(getApplicationContext(), item);
                            openDramaPlayer(item.id, 1, item.title);
                        }
                    });
            djxTabWidget = DJXSdk.factory().createDramaHome(params);
            // A null widget switches the tab to the server-backed fallback list.
            if (djxTabWidget == null) { showRecommendFallback(); return; }
            Fragment frag = djxTabWidget.getFragment();
            getSupportFragmentManager().beginTransaction().replace(IdRes.djx_tab_container, frag).commitAllowingStateLoss();
            djxTabAttached = true;
            // 首次挂载后把两个容器可见性设齐，避免叠层
            djxTab.setVisibility(View.VISIBLE);
            fallback.setVisibility(View.GONE);
        } catch (Throwable e) {
            Log.e(TAG, "短剧 Tab 内嵌 DJX 剧库失败，回退自建列表", e);
            showRecommendFallback();
        }
    }

    /** 切换到「短剧推荐」Tab：懒加载 DJX 推荐流，失败回退自建列表。 */
    private void showRecommendTab() {
        containerHome.setVisibility(View.GONE);
        // Inflating here on first visit creates the recommend container and its RecyclerView
        // before either is used.
        LinearLayout rec = ensureRecommendInflated();
        if (rec != null) rec.setVisibility(View.VISIBLE);
        if (containerEarn != null) containerEarn.setVisibility(View.GONE);
        if (containerQuiz != null) containerQuiz.setVisibility(View.GONE);
        setTabActive(false, true, false, false, false);
        // DJX is tried only when the SDK started; otherwise the fallback ScrollView and server
        // list are shown.
        if (DJXSdk.isStartSuccess()) {
            attachDjxTabHome();
        } else {
            showRecommendFallback();
        }
    }

    // ==================== Home: drama cards ====================

    private void addDramaCard(LinearLayout row, DramaCard card, boolean isLeft, boolean wide) {
        // Builds one card inside a row: a wide card fills the row, and a narrow card takes half of
        // it with a 4 dp inner gap on the side facing its neighbour.
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setBackgroundResource(DrawableRes.bg_card_dark);
        item.setElevation(dp(2));
        item.setPadding(dp(8), dp(8), dp(8), dp(10));
        if (wide) {
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, 0, 0, dp(10));
            row.addView(item, cardLp);
        } else {
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cardLp.setMargins(isLeft ? 0 : dp(4), 0, isLeft ? dp(4) : 0, dp(8));
            row.addView(item, cardLp);
        }

        FrameLayout coverLayout = new FrameLayout(this);
        // Placeholder colour from card.id, with ids of 0 or below mapped to 1.
        int bgColor = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        coverLayout.setBackgroundColor(bgColor);
        int coverHeight = dp(wide ? 130 : 88);
        item.addView(coverLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverHeight));

        TextView seriesBadge = new TextView(this);
        seriesBadge.setText("短剧");
        seriesBadge.setTextSize(10);
        seriesBadge.setTextColor(Color.WHITE);
        seriesBadge.setGravity(Gravity.CENTER);
        seriesBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
        seriesBadge.setBackgroundResource(DrawableRes.bg_content_tag);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        badgeLp.setMargins(0, dp(6), dp(6), 0);
        coverLayout.addView(seriesBadge, badgeLp);

        // With a cover URL, Glide loads it using the placeholder colour as both placeholder and
        // error drawable; otherwise the first letter of the title fills the cover.
        if (card.coverUrl != null) {
            ImageView coverImg = new ImageView(this);
            coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverLayout.addView(coverImg, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(this).load(card.coverUrl)
                    .placeholder(new ColorDrawable(bgColor))
                    .error(new ColorDrawable(bgColor))
                    .override(dp(coverHeight * 3 / 2), coverHeight)
                    .centerCrop()
                    .into(coverImg);
        } else {
            TextView coverText = new TextView(this);
            // Math.min keeps an empty title from throwing; a non-empty title shows its first
            // character.
            coverText.setText(card.title.substring(0, Math.min(1, card.title.length())));
            coverText.setTextSize(wide ? 36 : 30);
            coverText.setGravity(Gravity.CENTER);
            coverText.setTextColor(Color.WHITE);
            coverText.setTypeface(null, android.graphics.Typeface.BOLD);
            coverLayout.addView(coverText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        TextView title = new TextView(this);
        title.setText(card.title);
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(8), 0, 0);
        item.addView(title, titleLp);

        TextView sub = new TextView(this);
        sub.setText("共 " + card.episodeCount + " 集");
        sub.setTextSize(11);
        sub.setTextColor(Color.parseColor("#999999"));
        sub.setSingleLine(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, dp(2), 0, 0);
        item.addView(sub, subLp);

        // Cards without a positive DJX drama id cannot be played, so a toast is shown instead.
        item.setOnClickListener(v -> {
            if (card.dramaId > 0) {
                openDramaPlayer(card.dramaId, 1, card.title);
            } else {
                Toast.makeText(this, "该短剧暂未上架", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * index is the card's column in a three-card row and sets its margins: 0 gives left 0 and
     * right 4 dp, 1 gives 4 dp on both sides, and 2 gives left 4 dp and right 0.
     */
    private void addGridCard(LinearLayout row, DramaCard card, int index) {
        LinearLayout cardView = new LinearLayout(this);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setBackgroundResource(DrawableRes.bg_card_dark);
        cardView.setElevation(dp(1));
        cardView.setPadding(dp(6), dp(6), dp(6), dp(8));

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cardLp.setMargins(index == 0 ? 0 : dp(4), 0, index == 2 ? 0 : dp(4), dp(10));
        row.addView(cardView, cardLp);

        FrameLayout coverLayout = new FrameLayout(this);
        int bgColor = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        coverLayout.setBackgroundColor(bgColor);
        int coverHeight = dp(150);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverHeight);
        cardView.addView(coverLayout, imgLp);

        // A cover is loaded only for a non-empty URL; a null or empty URL falls back to the title
        // letter.
        if (card.coverUrl != null && !card.coverUrl.isEmpty()) {
            ImageView coverImg = new ImageView(this);
            coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverLayout.addView(coverImg, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(this).load(card.coverUrl)
                    .placeholder(new ColorDrawable(bgColor))
                    .error(new ColorDrawable(bgColor))
                    .override(dp(225), coverHeight)
                    .centerCrop()
                    .into(coverImg);
        } else {
            TextView coverText = new TextView(this);
            coverText.setText(card.title.substring(0, Math.min(1, card.title.length())));
            coverText.setTextSize(34);
            coverText.setGravity(Gravity.CENTER);
            coverText.setTextColor(Color.WHITE);
            coverText.setTypeface(null, android.graphics.Typeface.BOLD);
            coverLayout.addView(coverText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        TextView title = new TextView(this);
        title.setText(card.title);
        title.setTextSize(13);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(8), 0, 0);
        cardView.addView(title, titleLp);

        TextView subTitle = new TextView(this);
        String cat = card.category != null && !card.category.isEmpty() ? card.category : "短剧";
        // Total episodes win when positive, else the episode count. With no category,
        // totalEpisodes 0 and episodeCount 40, the line reads "短剧 · 40集".
        subTitle.setText(cat + " · " + (card.totalEpisodes > 0 ? card.totalEpisodes : card.episodeCount) + "集");
        subTitle.setTextSize(11);
        subTitle.setTextColor(Color.parseColor("#999999"));
        subTitle.setSingleLine(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, dp(3), 0, 0);
        cardView.addView(subTitle, subLp);

        cardView.setOnClickListener(v -> {
            if (card.dramaId > 0) {
                openDramaPlayer(card.dramaId, 1, card.title);
            } else {
                Toast.makeText(this, "该短剧暂未上架", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates an unbound grid card shell for the adapter. The image starts hidden behind a
     * placeholder glyph, and the DramaCardViews tag holds the child views so bindCard can fill
     * them without searching.
     */
    public View createGridCardView(DramaCard card) {
        LinearLayout cardView = new LinearLayout(this);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setBackgroundResource(DrawableRes.bg_card_dark);
        cardView.setElevation(dp(1));
        cardView.setPadding(dp(6), dp(6), dp(6), dp(8));

        FrameLayout coverLayout = new FrameLayout(this);
        // Only the initial colour; bindCard recolours the cover for each card it binds.
        int bgColor = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        coverLayout.setBackgroundColor(bgColor);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(150));
        cardView.addView(coverLayout, imgLp);

        TextView coverText = new TextView(this);
        coverText.setText("剧");
        coverText.setTextSize(34);
        coverText.setGravity(Gravity.CENTER);
        coverText.setTextColor(Color.WHITE);
        coverText.setTypeface(null, android.graphics.Typeface.BOLD);
        coverLayout.addView(coverText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView coverImg = new ImageView(this);
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImg.setVisibility(View.GONE);
        coverLayout.addView(coverImg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setTextSize(13);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(8), 0, 0);
        cardView.addView(title, titleLp);

        TextView subTitle = new TextView(this);
        subTitle.setTextSize(11);
        subTitle.setTextColor(Color.parseColor("#999999"));
        subTitle.setSingleLine(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, dp(3), 0, 0);
        cardView.addView(subTitle, subLp);

        // The badge slot is null because grid cards have no series badge.
        DramaCardViews cv = new DramaCardViews(cardView, coverLayout, coverImg, coverText, null, title, subTitle);
        cardView.setTag(cv);
        return cardView;
    }

    /** 构建带「短剧」徽章的横排宽卡。 */
    public View createWideCardView(DramaCard card) {
        // Same shell as the grid card, but taller, with a top-right series badge, for the wide
        // one-per-row layout.
        LinearLayout cardView = new LinearLayout(this);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setBackgroundResource(DrawableRes.bg_card_dark);
        cardView.setElevation(dp(2));
        cardView.setPadding(dp(8), dp(8), dp(8), dp(10));

        FrameLayout coverLayout = new FrameLayout(this);
        int bgColor = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        coverLayout.setBackgroundColor(bgColor);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(130));
        cardView.addView(coverLayout, imgLp);

        TextView seriesBadge = new TextView(this);
        seriesBadge.setText("短剧");
        seriesBadge.setTextSize(10);
        seriesBadge.setTextColor(Color.WHITE);
        seriesBadge.setGravity(Gravity.CENTER);
        seriesBadge.setPadding(dp(8), dp(2), dp(8), dp(2));
        seriesBadge.setBackgroundResource(DrawableRes.bg_content_tag);
        FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        bgLp.setMargins(0, dp(6), dp(6), 0);
        coverLayout.addView(seriesBadge, bgLp);

        TextView coverText = new TextView(this);
        coverText.setText("剧");
        coverText.setTextSize(36);
        coverText.setGravity(Gravity.CENTER);
        coverText.setTextColor(Color.WHITE);
        coverText.setTypeface(null, android.graphics.Typeface.BOLD);
        coverLayout.addView(coverText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView coverImg = new ImageView(this);
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImg.setVisibility(View.GONE);
        coverLayout.addView(coverImg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(8), 0, 0);
        cardView.addView(title, titleLp);

        TextView subTitle = new TextView(this);
        subTitle.setTextSize(11);
        subTitle.setTextColor(Color.parseColor("#999999"));
        subTitle.setSingleLine(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, dp(2), 0, 0);
        cardView.addView(subTitle, subLp);

        // Unlike the grid card, the badge is stored, so the holder carries all seven views.
        DramaCardViews cv = new DramaCardViews(cardView, coverLayout, coverImg, coverText, seriesBadge, title, subTitle);
        cardView.setTag(cv);
        return cardView;
    }

    /**
     * 短剧卡片绑定（供 DramaGridAdapter 调用）。wide 模式副标题显示「共 N 集」。
     */
    public void bindCard(DramaCardViews cv, DramaCard card, boolean wide) {
        // Fills a recycled holder from a card. Each view is null-checked because grid holders have
        // no badge and callers may pass partial holders.
        if (cv == null || card == null) return;
        // Colour uses the same id rule as creation, so a recycled holder takes on the colour of
        // the card it now shows.
        int color = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        if (cv.cover != null) cv.cover.setBackgroundColor(color);
        if (cv.title != null) cv.title.setText(card.title);
        if (cv.subtitle != null) {
            if (wide) {
                // The wide layout shows only the episode count; the grid layout prefers category
                // and total episodes, as in addGridCard.
                cv.subtitle.setText("共 " + card.episodeCount + " 集");
            } else {
                String cat = card.category != null && !card.category.isEmpty() ? card.category : "短剧";
                cv.subtitle.setText(cat + " · " + (card.totalEpisodes > 0 ? card.totalEpisodes : card.episodeCount) + "集");
            }
        }
        boolean hasCover = card.coverUrl != null && !card.coverUrl.isEmpty();
        if (cv.coverImage != null) {
            // Shows the image when a cover URL exists and the title letter otherwise.
            if (hasCover) {
                cv.coverImage.setVisibility(View.VISIBLE);
                if (cv.coverText != null) cv.coverText.setVisibility(View.GONE);
                Glide.with(this).load(card.coverUrl)
                        .placeholder(new ColorDrawable(color))
                        .error(new ColorDrawable(color))
                        .override(dp(wide ? 195 : 225), dp(wide ? 130 : 150))
                        .centerCrop()
                        .into(cv.coverImage);
            } else {
                // Clearing Glide on a recycled view cancels any pending load and drops the earlier
                // card's image before it is hidden.
                Glide.with(this).clear(cv.coverImage);
                cv.coverImage.setVisibility(View.GONE);
                if (cv.coverText != null) {
                    cv.coverText.setVisibility(View.VISIBLE);
                    // Shows the title's first character, or the fallback glyph for a null or empty
                    // title.
                    cv.coverText.setText(card.title != null && !card.title.isEmpty() ? card.title.substring(0, 1) : "剧");
                }
            }
        } else {
            if (cv.coverText != null) {
                cv.coverText.setVisibility(View.VISIBLE);
                cv.coverText.setText(card.title != null && !card.title.isEmpty() ? card.title.substring(0, 1) : "剧");
            }
        }
        // 每次复用时重新绑定点击
        if (cv.root != null) {
            // Rebinding on each bind makes the click open the card now shown, not the one the
            // holder was first created for.
            cv.root.setOnClickListener(v -> {
                if (card.dramaId > 0) {
                    openDramaPlayer(card.dramaId, 1, card.title);
                } else {
                    Toast.makeText(this, "该短剧暂未上架", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fixed 108 dp wide card for the horizontal recent-watch strip, with an 8 dp gap on the right.
     */
    private View createRecentCard(DramaCard card) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setBackgroundResource(DrawableRes.bg_card_dark);
        item.setElevation(dp(1));
        item.setPadding(dp(6), dp(6), dp(6), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dp(108), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(8), 0);
        item.setLayoutParams(lp);

        FrameLayout coverLayout = new FrameLayout(this);
        int bgColor = COVER_COLORS[(card.id <= 0 ? 1 : card.id) % COVER_COLORS.length];
        coverLayout.setBackgroundColor(bgColor);
        item.addView(coverLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(140)));

        if (card.coverUrl != null && !card.coverUrl.isEmpty()) {
            ImageView coverImg = new ImageView(this);
            coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverLayout.addView(coverImg, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Decodes at 210×140 dp to match the 140 dp cover height.
            Glide.with(this).load(card.coverUrl)
                    .placeholder(new ColorDrawable(bgColor))
                    .error(new ColorDrawable(bgColor))
                    .override(dp(210), dp(140))
                    .centerCrop()
                    .into(coverImg);
        } else {
            TextView coverText = new TextView(this);
            coverText.setText(card.title.substring(0, Math.min(1, card.title.length())));
            coverText.setTextSize(30);
            coverText.setGravity(Gravity.CENTER);
            coverText.setTextColor(Color.WHITE);
            coverText.setTypeface(null, android.graphics.Typeface.BOLD);
            coverLayout.addView(coverText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        TextView title = new TextView(this);
        title.setText(card.title);
        title.setTextSize(12);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(6), 0, 0);
        item.addView(title, titleLp);

        item.setOnClickListener(v -> {
            if (card.dramaId > 0) {
                openDramaPlayer(card.dramaId, 1, card.title);
            } else {
                Toast.makeText(this, "该短剧暂未上架", Toast.LENGTH_SHORT).show();
            }
        });
        return item;
    }

    // ==================== Tabs ====================

    private void setTabActive(boolean home, boolean rec, boolean earn, boolean quiz, boolean mine) {
        // Exactly one flag is expected to be true. The earn tab uses an image tint; the others
        // recolour text.
        applyTextTab(tvTabHomeIcon, tvTabHomeLabel, home);
        applyTextTab(tvTabRecommendIcon, tvTabRecommendLabel, rec);
        // SRC_IN replaces the icon's colours with the tint while keeping its alpha shape.
        if (earn) ivTabEarnIcon.setColorFilter(Color.parseColor("#E6C36A"), PorterDuff.Mode.SRC_IN);
        else ivTabEarnIcon.setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_IN);
        applyTextTab(tvTabQuizIcon, tvTabQuizLabel, quiz);
        applyTextTab(tvTabMineIcon, tvTabMineLabel, mine);
    }

    /**
     * 显示剧库区各模块；DJX 推荐流已挂载且不在分类模式时显示 djx_home_container，否则显示 content_list。
     */
    private void applyDramaVisibility() {
        // 0 and 8 are View.VISIBLE and View.GONE. The search bar, category row, recent module,
        // heading and recommend tab are always shown.
        setViewVisibility(IdRes.search_bar,            0);
        setViewVisibility(IdRes.category_tab_scroll,   0);
        setViewVisibility(IdRes.recent_module,         0);
        setViewVisibility(IdRes.tv_guess_like_title,   0);
        setViewVisibility(IdRes.tab_recommend,         0);
        // The DJX container is shown only when the home widget is attached and no DJX category
        // list has taken over; otherwise content_list is shown.
        boolean showDjxHome = djxHomeAttached && !djxCategoryMode;
        setViewVisibility(IdRes.djx_home_container, showDjxHome ? 0 : 8);
        setViewVisibility(IdRes.content_list, showDjxHome ? 8 : 0);
    }

    private void setViewVisibility(int resId, int visibility) {
        View v = findViewById(resId);
        // Missing ids are ignored, so layouts without some of these views still work.
        if (v != null) v.setVisibility(visibility);
    }

    /** 底部文字 Tab 选中样式 */
    private void applyTextTab(TextView icon, TextView label, boolean active) {
        if (active) {
            icon.setTextColor(Color.parseColor("#E6C36A"));
            label.setTextColor(Color.parseColor("#E6C36A"));
            icon.setTypeface(null, android.graphics.Typeface.BOLD);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            icon.setTextColor(Color.parseColor("#999999"));
            label.setTextColor(Color.parseColor("#999999"));
            icon.setTypeface(null, android.graphics.Typeface.NORMAL);
            label.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
    }

    // ==================== Banner ====================

    private void setupBottomBanner() {
        // A load within 5 minutes of the previous one is skipped. For example, a call 4 minutes
        // after the last load returns, and one 6 minutes after it loads.
        if (bannerMainContainer == null || isFinishing()) return;
        long now = System.currentTimeMillis();
        if (now - lastBannerLoadAt < 5 * 60_000L) {
            Log.i(TAG, "[Banner] 5 分钟冷却内，跳过本次刷新（防请求风暴）");
            return;
        }
        // Stamped before loading, so a failed load also starts the cooldown.
        lastBannerLoadAt = now;
        bannerRetryCount = 0;
        loadBottomBanner();
    }

    private void loadBottomBanner() {
        if (bannerMainContainer == null || isFinishing() || isDestroyed()) return;
        // Requests a 320×50 dp banner, converted to pixels.
        AdManager.getInstance().loadAndShowBannerAd(this, dp(320), dp(50), new AdManager.AdViewCallback() {
            @Override
            public void onAdLoaded(View view, AdManager.AdPlatform info) {
                if (bannerMainContainer != null && !MainActivity.this.isFinishing()
                        && !MainActivity.this.isDestroyed()) {
                    // Removes any earlier banner before adding the new one, so only one is shown.
                    bannerMainContainer.removeAllViews();
                    bannerMainContainer.addView(view);
                    bannerMainContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (bannerMainContainer != null && !MainActivity.this.isFinishing()
                        && !MainActivity.this.isDestroyed()) {
                    bannerMainContainer.setVisibility(View.GONE);
                    // 失败后 5 分钟重试一次
                    if (bannerRetryCount < 1) {
                        bannerRetryCount = bannerRetryCount + 1;
                        mainHandler.postDelayed(() -> {
                            if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                                loadBottomBanner();
                            }
                        }, 300000L);
                    }
                }
            }
        });
    }

    // ---- Tab ----

    private void setupClickListeners() {
        // These lookups assume the layout has each id; a missing one would throw when its listener
        // is set.
        findViewById(IdRes.btn_home_withdraw).setOnClickListener(v -> {
            // Unverified devices are sent to the invite screen instead of withdrawal.
            if (!gateVerified()) return;
            startActivity(new Intent(this, WithdrawActivity.class));
        });

        tabHome.setOnClickListener(v -> showHomeTab());
        tabRecommend.setOnClickListener(v -> showRecommendTab());
        tabEarn.setOnClickListener(v -> showEarnTab());
        tabQuiz.setOnClickListener(v -> showQuizTab());

        // 我的 Tab 直接打开个人页
        tabMine.setOnClickListener(v -> {
            try {
                startActivity(new Intent(this, ProfileActivity.class));
            } catch (Throwable e) {
                Log.e(TAG, "启动我的页面失败", e);
                Toast.makeText(this, "页面打开失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

        // 搜索框进入短剧列表搜索模式；"更多"进入短剧中心
        findViewById(IdRes.search_bar).setOnClickListener(v -> {
            Intent i = new Intent(this, DramaListActivity.class);
            i.putExtra("search_mode", true);
            startActivity(i);
        });
        findViewById(IdRes.tv_recent_more).setOnClickListener(v -> {
            startActivity(new Intent(this, DJXHomeActivity.class));
        });
    }

    private void setupTabs() {
        // Start-up selects the home tab.
        showHomeTab();
    }

    private void showHomeLocalFallback() {
        // With an adapter, an empty list is submitted; only without one is the text tip added as a
        // child.
        if (homeGridAdapter != null) {
            homeGridAdapter.submitList(new ArrayList<>());
        } else if (contentList != null) {
            contentList.removeAllViews();
            TextView tip = new TextView(this);
            tip.setText("精彩短剧加载中…");
            tip.setTextSize(14);
            tip.setTextColor(Color.parseColor("#999999"));
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, dp(24), 0, dp(24));
            contentList.addView(tip);
        }
    }

    private void showHomeTab() {
        // containerHome must exist; the other containers may still be uninflated stubs, hence the
        // null checks.
        containerHome.setVisibility(View.VISIBLE);
        if (containerRecommend != null) containerRecommend.setVisibility(View.GONE);
        if (containerEarn != null) containerEarn.setVisibility(View.GONE);
        if (containerQuiz != null) containerQuiz.setVisibility(View.GONE);
        setTabActive(true, false, false, false, false);
    }

    private void showRecommendFallback() {
        // Hides the DJX tab container, shows the scrollable fallback and fetches the server
        // recommend list into it.
        FrameLayout djxTab = findViewById(IdRes.djx_tab_container);
        ScrollView fallback = findViewById(IdRes.recommend_fallback);
        if (djxTab != null) djxTab.setVisibility(View.GONE);
        if (fallback != null) fallback.setVisibility(View.VISIBLE);
        loadRecommendTab();
    }

    // ==================== 今日答题 TAB ====================

    private void showQuizTab() {
        // 未验证也允许预览答题页，仅给出提示
        if (!deviceManager.isVerified()) {
            Toast.makeText(this,
                    "请先完成邀请码验证后参与答题",
                    Toast.LENGTH_SHORT).show();
        }
        containerHome.setVisibility(View.GONE);
        if (containerRecommend != null) containerRecommend.setVisibility(View.GONE);
        if (containerEarn != null) containerEarn.setVisibility(View.GONE);
        LinearLayout quiz = ensureQuizInflated();
        if (quiz != null) quiz.setVisibility(View.VISIBLE);
        setTabActive(false, false, false, true, false);
        // Questions load only when the batch is empty, so coming back to the tab keeps the current
        // question.
        if (quizQueue.isEmpty()) loadQuiz();
    }

    // ==================== 赚金币 TAB ====================

    private void showEarnTab() {
        containerHome.setVisibility(View.GONE);
        if (containerRecommend != null) containerRecommend.setVisibility(View.GONE);
        // Inflates the earn page on first visit, which also adds the mall cards.
        LinearLayout ce = ensureEarnInflated(); if (ce != null) ce.setVisibility(View.VISIBLE);
        if (containerQuiz != null) containerQuiz.setVisibility(View.GONE);
        setTabActive(false, false, true, false, false);
        // Runs on every visit, so balance, tasks and the poll restart each time the tab opens.
        loadEarnTab();
    }

    // ==================== 推荐 / 首页分类数据 ====================

    private void loadRecommendTab() {
        // An empty or failed response leaves the current list alone; only a non-empty result
        // re-renders.
        bizExecutor.execute(() -> {
            try {
                JSONObject r = ApiClient.fetchRecommendSeries();
                List<DramaCard> cards = parseDramaCards(r);
                if (cards != null && !cards.isEmpty()) {
                    mainHandler.post(() -> {
                        // The activity may have finished while the request ran, so rendering is
                        // skipped then.
                        if (isFinishing() || isDestroyed()) return;
                        renderRecommendList(cards);
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, "拉取短剧推荐失败", e);
            }
        });
    }

    private void renderRecommendList(List<DramaCard> list) {
        if (recommendList == null) return;
        if (list == null) list = new ArrayList<>();
        // Uses the adapter when the inflated list is a RecyclerView with an adapter; the legacy
        // path covers a failed submit.
        if (recommendList instanceof RecyclerView && recommendAdapter != null) {
            try {
                recommendAdapter.submitList(list);
                return;
            } catch (Throwable e) {
                Log.e(TAG, "RecyclerView 渲染短剧推荐失败，降级全量构建", e);
            }
        }
        renderRecommendListLegacy(list);
    }

    private void renderRecommendListLegacy(List<DramaCard> list) {
        // With an adapter it submits again; without one it can only clear the list's child views.
        if (recommendAdapter != null) {
            recommendAdapter.submitList(list);
            return;
        }
        if (recommendList != null) recommendList.removeAllViews();
    }

    private void loadHomeDramasByCategory(String category) {
        // Resets all paging state for a new category and bumps the sequence, so a response for the
        // previous category is dropped when it arrives.
        homeCategoryCurrent = category;
        homeCategoryPage = 1;
        homeCategoryHasMore = true;
        homeCategoryCards.clear();
        homeCategorySeq++;
        // Cleared so a request still running for the previous category does not block the first
        // page of this one. For example, switching from page 3 of one category bumps seq from 4 to
        // 5, and the old seq-4 response is then ignored.
        homeCategoryLoading = false;
        View djxWrap = findViewById(IdRes.djx_home_container);
        if (djxWrap != null) djxWrap.setVisibility(View.GONE);
        // Server results go into content_list, so the DJX container is hidden first.
        if (contentList != null) contentList.setVisibility(View.VISIBLE);
        fetchHomeCategoryPage(false);
    }

    /** 拉取当前分类的下一页；首页无数据或失败时改用 DJX 分类接口。 */
    private void fetchHomeCategoryPage(boolean append) {
        // Copied to a local, so a category switch during the request cannot change which category
        // is fetched or logged.
        String current = homeCategoryCurrent;
        if (current == null || homeCategoryLoading) return;
        homeCategoryLoading = true;
        // Captures the sequence number so the response handler can tell whether the category has
        // changed since.
        final int seq = homeCategorySeq;
        bizExecutor.execute(() -> {
            List<DramaCard> page = new ArrayList<>();
            boolean failed;
            try {
                List<DramaCard> parsed = parseDramaCards(
                        ApiClient.fetchSeriesByCategory(current, homeCategoryPage, HOME_CATEGORY_PAGE_SIZE));
                if (parsed != null) page.addAll(parsed);
                failed = false;
            } catch (Exception e) {
                Log.w(TAG, "分类[" + current + "]第" + homeCategoryPage + "页拉取失败", e);
                failed = true;
            }
            final boolean loadFailed = failed;
            mainHandler.post(() -> {
                // Returning also leaves homeCategoryLoading as reset by the newer category.
                if (seq != homeCategorySeq) return; // 已切换分类
                homeCategoryLoading = false;
                // A failed first page with nothing shown hands over to the DJX category interface
                // while its service is up (without it, DJX would hand back here). Paging is
                // switched off by clearing the current category. A failure while appending yields
                // an empty page instead, and the cards already shown stay.
                if (loadFailed && !append && homeCategoryCards.isEmpty() && DJXSdk.service() != null) {
                    homeCategoryCurrent = null;
                    loadDjxDramasByCategory(current);
                    return;
                }
                // A first page replaces the list; an appended page adds to it.
                if (!append) homeCategoryCards.clear();
                homeCategoryCards.addAll(page);
                // A full page means more may exist: 30 cards keeps paging on, while 29 turns it
                // off.
                homeCategoryHasMore = page.size() >= HOME_CATEGORY_PAGE_SIZE;
                homeCategoryPage++;
                // An empty first page also falls back to DJX while its service is up, so a category
                // with no server dramas still gets a chance to show something.
                if (homeCategoryCards.isEmpty() && !append && DJXSdk.service() != null) {
                    // Clearing the current category stops server paging while DJX results are
                    // shown.
                    homeCategoryCurrent = null;
                    loadDjxDramasByCategory(current);
                    return;
                }
                // Passes a copy, so later addAll calls on homeCategoryCards do not change a list
                // the adapter already holds.
                renderHomeDramaRows(new ArrayList<>(homeCategoryCards));
            });
        });
    }

    private void renderHomeDramaRows(List<DramaCard> list) {
        if (list == null) list = new ArrayList<>();
        // The adapter path is normal; the legacy call runs only if submitList throws.
        if (contentList instanceof RecyclerView && homeGridAdapter != null) {
            try {
                homeGridAdapter.submitList(list);
                return;
            } catch (Throwable e) {
                Log.e(TAG, "RecyclerView 渲染首页猜你喜欢失败，降级全量构建", e);
            }
        }
        renderHomeDramaRowsLegacy(list);
    }

    private void renderHomeDramaRowsLegacy(List<DramaCard> list) {
        // With an adapter it submits again; without one it can only clear child views.
        if (homeGridAdapter != null) {
            homeGridAdapter.submitList(list);
            return;
        }
        if (contentList != null) contentList.removeAllViews();
    }

    /**
     * Turns a list response into cards. The array is taken from items, else data, and an empty
     * list comes back for a null or malformed response because the exception is swallowed. Cards
     * parsed before a bad element are kept.
     */
    private List<DramaCard> parseDramaCards(JSONObject json) {
        List<DramaCard> cards = new ArrayList<>();
        try {
            JSONArray arr = json.optJSONArray("items");
            if (arr == null) arr = json.optJSONArray("data");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    // Entries without a positive drama_id are skipped and counted, since they
                    // cannot open the player.
                    long dramaId = it.optLong("drama_id", 0L);
                    // 没有 drama_id 的条目无法播放，跳过
                    if (dramaId <= 0L) {
                        // The counter accumulates across every parse and is never reset here.
                        skippedDramaCount++;
                        continue;
                    }
                    String cover = it.optString("cover_url", "");
                    if (cover == null || cover.isEmpty()) {
                        // An empty cover URL falls back to the cover cached from a previous DJX
                        // click, if any.
                        cover = DramaCoverStore.getCachedCover(this, dramaId);
                    }
                    // Prefers total_episodes, then episode_count, then 0. For example,
                    // {"drama_id":12,"episode_count":60} gives a total of 60.
                    int total = it.optInt("total_episodes", it.optInt("episode_count", 0));
                    // An empty cover becomes null, so card builders use the title letter instead
                    // of a Glide load.
                    DramaCard card = new DramaCard(it.optInt("id", 0), it.optString("title", "短剧"),
                            it.optInt("episode_count", 0), cover == null || cover.isEmpty() ? null : cover,
                            it.optString("category", ""), total);
                    card.dramaId = dramaId;
                    cards.add(card);
                }
            }
        } catch (Exception ignored) {
        }
        return cards;
    }

    // ==================== Recent watch ====================

    private void loadRecentWatch() {
        if (recentList == null) return;
        // The device id is read on the main thread before the work moves to the pool.
        String deviceId = deviceManager.getDeviceId();
        bizExecutor.execute(() -> {
            try {
                JSONArray arr = ApiClient.fetchRecentWatch(deviceId).optJSONArray("data");
                List<DramaCard> dramas = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.getJSONObject(i);
                        String cover = it.optString("cover_url", "");
                        int total = it.optInt("total_episodes", 0);
                        long dramaId = 0L;
                        try {
                            // drama_id arrives as a string here. " 123 " parses to 123, and a
                            // non-numeric value leaves 0, which makes the card show the
                            // unavailable toast.
                            dramaId = Long.parseLong(it.optString("drama_id", "0").trim());
                        } catch (Exception ignored) {
                        }
                        // The cover cache is consulted only for a valid id.
                        if ((cover == null || cover.isEmpty()) && dramaId > 0L) {
                            cover = DramaCoverStore.getCachedCover(this, dramaId);
                        }
                        // series_id serves as the colour key, and total_episodes fills both
                        // episode fields.
                        DramaCard card = new DramaCard(it.optInt("series_id", 0), it.optString("title", "短剧"),
                                total, cover == null || cover.isEmpty() ? null : cover,
                                it.optString("category", ""), total);
                        card.dramaId = dramaId;
                        dramas.add(card);
                    }
                }
                mainHandler.post(() -> renderRecentWatch(dramas));
            } catch (Exception e) {
                Log.w(TAG, "拉取最近观看失败", e);
            }
        });
    }

    private void renderRecentWatch(List<DramaCard> dramas) {
        // The strip is rebuilt from scratch on every load.
        recentList.removeAllViews();
        // A null or empty result shows a single empty-state text.
        if (dramas == null || dramas.isEmpty()) {
            // 无记录时显示空状态文案
            TextView empty = new TextView(this);
            empty.setText("暂无观看记录，快去逛逛吧");
            empty.setTextSize(13);
            empty.setTextColor(Color.parseColor("#999999"));
            recentList.addView(empty);
            return;
        }
        for (DramaCard dr : dramas) {
            recentList.addView(createRecentCard(dr));
        }
    }

    // ==================== 赚金币：每日任务 ====================

    private void loadEarnTab() {
        // Balance, tasks and feed ad are each refreshed; the feed ad loads only once per activity
        // instance.
        refreshEarnBalance();
        loadEarnTasks();
        loadEarnFeed();
        // 重新开始自动刷新轮询
        mainHandler.removeCallbacks(earnTasksAutoRefreshRunnable);
        mainHandler.postDelayed(earnTasksAutoRefreshRunnable, EARN_TASKS_AUTO_REFRESH_MS);
    }

    private void loadEarnFeed() {
        // Skips when already requested or when the earn page is not yet inflated. In the second
        // case the flag stays false, so a later call can still load it.
        if (feedEarnLoaded || flFeedEarn == null) return;
        feedEarnLoaded = true;
        int width = flFeedEarn.getWidth();
        int height = flFeedEarn.getHeight();
        // Falls back to 640×320 px when the container has not been laid out yet and reports zero
        // size.
        int adWidth = width <= 0 ? 640 : width;
        int adHeight = height <= 0 ? 320 : height;
        AdManager.getInstance().loadAndShowFeedAd(this, adWidth, adHeight, new AdManager.AdViewCallback() {
            @Override
            public void onAdLoaded(View view, AdManager.AdPlatform info) {
                // Posted to the main handler before touching the container.
                mainHandler.post(() -> {
                    if (flFeedEarn != null && view != null) {
                        flFeedEarn.removeAllViews();
                        flFeedEarn.addView(view);
                        flFeedEarn.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                AppLogger.d(TAG, "赚金币页信息流加载失败 code=" + code + " msg=" + msg);
            }
        });
    }

    /**
     * A continue-watching task is an ad_watch task whose ad type is C, case-insensitive.
     */
    private boolean isContinueWatchTask(EarnTask t) {
        if (t == null) return false;
        return "ad_watch".equals(t.taskType) && "C".equalsIgnoreCase(t.adType);
    }

    private void loadEarnTasks() {
        final String deviceId = deviceManager.getDeviceId();
        // Each call takes a new number. Toasts and renders below happen only if no newer request
        // started meanwhile, so a slow older response cannot overwrite newer tasks.
        final int mySeq = ++earnTasksRequestSeq;
        bizExecutor.execute(() -> {
            try {
                JSONObject data = ApiClient.fetchEarnTasks(deviceId);

                // 任务数组可能位于 tasks / items / data 下
                if (data == null) {
                    // 只在最新一次请求时弹 toast
                    if (mySeq == earnTasksRequestSeq) {
                        mainHandler.post(() -> Toast.makeText(MainActivity.this,
                                "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show());
                    }
                    return;
                }

                // Looks for the task array under tasks, then items, then data; data may be the
                // array itself or an object holding tasks or items.
                JSONArray arr = data.optJSONArray("tasks");
                if (arr == null) arr = data.optJSONArray("items");
                if (arr == null) {
                    Object dataNode = data.opt("data");
                    if (dataNode instanceof JSONArray) {
                        arr = (JSONArray) dataNode;
                    } else if (dataNode instanceof JSONObject) {
                        JSONObject dataObj = (JSONObject) dataNode;
                        arr = dataObj.optJSONArray("tasks");
                        if (arr == null) arr = dataObj.optJSONArray("items");
                    }
                }

                List<EarnTask> tasks = new ArrayList<EarnTask>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.getJSONObject(i);
                        // 缺失 task_no 时按序号兜底
                        int fallbackTaskNo = i + 1;
                        // Defaults: a missing reward is 10 coins, a missing target is 1, and
                        // claimed is true only when the server sends 1.
                        EarnTask t = new EarnTask(
                                it.optInt("task_no", fallbackTaskNo),
                                it.optString("title", "福利任务"),
                                it.optInt("reward_coins", 10),
                                it.optInt("cur_count", 0),
                                it.optInt("target_count", 1),
                                it.optBoolean("finished", false),
                                it.optInt("claimed", 0) == 1,
                                it.optBoolean("can_claim", false),
                                it.optString("task_type", ""),
                                it.optString("ad_type",   "")
                        );
                        tasks.add(t);
                    }
                }

                // 空：仅 toast 提示，不清空现有列表；非空：增量渲染
                if (tasks.isEmpty()) {
                    if (mySeq == earnTasksRequestSeq) {
                        mainHandler.post(() -> Toast.makeText(MainActivity.this,
                                "暂无任务数据，请稍后重试", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Only non-empty lists reach renderEarnTasks, so a transient empty response
                    // does not wipe the cards on screen.
                    if (mySeq == earnTasksRequestSeq) {
                        mainHandler.post(() -> renderEarnTasks(tasks));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "拉取每日任务失败", e);
                if (mySeq == earnTasksRequestSeq) {
                    mainHandler.post(() -> Toast.makeText(MainActivity.this,
                            "任务刷新失败，请检查网络后重试", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    // ==================== DJX 分类 ====================

    /**
     * 拉取 DJX 分类列表，成功后以「推荐」为首重建首页分类 Tab；失败则保留 HOME_CATEGORIES。
     */
    private void loadDjxCategories() {
        // The category list is requested only after a successful SDK start and with a non-null
        // service.
        if (!DJXSdk.isStartSuccess()) return;
        try {
            IDJXService service = DJXSdk.service();
            if (service == null) return;
            service.requestDramaCategoryList(new IDJXService.IDJXCallback() {
                @Override
                public void onSuccess(@androidx.annotation.Nullable Object result, @androidx.annotation.Nullable DJXOthers others) {
                    // The result is treated as a raw list of strings.
                    handleCategories((List) result, others);
                }

                @Override
                public void onError(DJXError djxError) {
                    Log.w(TAG, "DJX 分类列表拉取失败，沿用本地分类: " + djxError);
                }

                // 去空、去重后切主线程应用
                public void handleCategories(List categories, DJXOthers others) {
                    if (categories == null || categories.isEmpty()) return;
                    final List<String> items = new ArrayList<>();
                    // Trims each entry and drops nulls, blanks and duplicates. For example, ["
                    // 都市", "都市", ""] becomes ["都市"].
                    for (String s : (List<String>) categories) {
                        if (s == null) continue;
                        String trimmed = s.trim();
                        if (!trimmed.isEmpty() && !items.contains(trimmed)) items.add(trimmed);
                    }
                    // If nothing usable remains, the current tabs stay as they are.
                    if (items.isEmpty()) return;
                    mainHandler.post(() -> applyCategories(items));
                }

                public void applyCategories(List<String> items) {
                    List<String> merged = new ArrayList<>();
                    // The recommend label is forced to the front, and any copy of it from DJX is
                    // dropped, so index 0 keeps its special meaning in selectCategory.
                    merged.add("推荐"); // 统一保持首个为推荐
                    for (String s : items) {
                        if (!"推荐".equals(s)) merged.add(s);
                    }
                    // Replaces the tab labels and resets the selection to 0 before rebuilding, so
                    // the highlight matches the index.
                    MainActivity.this.categories = merged.toArray(new String[0]);
                    currentCategoryIndex = 0;
                    buildCategoryTabs();
                    AppLogger.d(TAG, "首页分类栏已同步 DJX 真实分类: " + merged);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "loadDjxCategories 异常", e);
        }
    }

    /** 用 DJX 分类接口拉取该分类短剧；服务不可用时回到服务器分页。 */
    private void loadDjxDramasByCategory(String category) {
        try {
            IDJXService service = DJXSdk.service();
            // Without a service, this goes back to server paging. That paging only falls back to
            // DJX when a service exists, so the two cannot bounce between each other.
            if (service == null) {
                djxCategoryMode = false;
                loadHomeDramasByCategory(category);
                return;
            }
            // Requests one batch for the category; results are posted to the main handler before
            // touching views.
            service.requestDramaByCategory(category, 0, DJX_CATEGORY_PAGE_SIZE, 0, new IDJXService.IDJXCallback() {
                @Override
                public void onSuccess(Object result, DJXOthers others) {
                    List dramas = (List) result;
                    mainHandler.post(() -> renderDjxCategoryRows(category, dramas));
                }

                @Override
                public void onError(DJXError error) {
                    Log.w(TAG, "DJX 分类[" + category + "]拉取失败: " + error);
                    // Renders an empty result, then shows the toast only if the grid is still
                    // empty.
                    mainHandler.post(() -> {
                        renderDjxCategoryRows(category, null);
                        // Emptiness is checked through the adapter when present, otherwise through
                        // content_list's children.
                        boolean empty = homeGridAdapter != null
                                ? homeGridAdapter.getItemCount() == 0
                                : contentList == null || contentList.getChildCount() == 0;
                        if (empty) {
                            Toast.makeText(MainActivity.this,
                                    "「" + category + "」暂无短剧，试试其他分类", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "loadDjxDramasByCategory 异常", e);
            djxCategoryMode = false;
            loadHomeDramasByCategory(category);
        }
    }

    /**
     * 把 DJX 返回的 DJXDrama 集合转成 DramaCard 渲染到首页列表，并切到自建列表可见。
     */
    private void renderDjxCategoryRows(String categoryName, List<? extends DJXDrama> dramas) {
        // Turns DJX dramas into cards, skipping nulls and ids of 0 or below. Blank titles become
        // the default label and blank types become the requested category.
        List<DramaCard> cards = new ArrayList<>();
        if (dramas != null) {
            for (DJXDrama d : dramas) {
                if (d == null || d.id <= 0) continue;
                String title = d.title != null && !d.title.trim().isEmpty() ? d.title.trim() : "短剧";
                String category = d.type != null && !d.type.trim().isEmpty() ? d.type.trim() : categoryName;
                // The long id is reduced to an int colour key. For example, 2147483650 %
                // 2147483647 = 3, while the full id is kept in dramaId for playback.
                DramaCard card = new DramaCard((int) (d.id % Integer.MAX_VALUE), title, d.total, d.coverImage, category, d.total);
                card.dramaId = d.id;
                cards.add(card);
            }
        }
        // Set even for an empty result, so applyDramaVisibility keeps content_list visible rather
        // than switching back to the DJX feed.
        djxCategoryMode = true;
        if (cards.isEmpty()) {
            if (homeGridAdapter != null) homeGridAdapter.submitList(new ArrayList<>());
            else if (contentList != null) contentList.removeAllViews();
            // Re-applies the tab highlight, since the empty state leaves nothing else to show.
            if (categories.length > 0) applyCategoryTabStyle(currentCategoryIndex);
        } else {
            renderHomeDramaRows(cards);
        }
        View djxWrap = findViewById(IdRes.djx_home_container);
        // The DJX feed container is hidden so these rows are not covered.
        if (djxWrap != null) djxWrap.setVisibility(View.GONE);
        if (contentList != null) contentList.setVisibility(View.VISIBLE);
    }

    // ==================== 电商入口 ====================

    /** 电商奖励卡：先移除旧卡，开关打开时放在列表首位 */
    private void ensureEcoMallCard() {
        // Removes any existing reward-mall card and re-adds it at index 0 when the switch is on,
        // so it stays above task cards after each refresh.
        if (taskListEarn == null) return;
        View old = taskListEarn.findViewWithTag(TAG_ECOMALL_CARD);
        if (old != null) taskListEarn.removeView(old);
        if (!MallLauncher.isRewardAdEnabled()) {
            return;
        }
        taskListEarn.addView(createEcoMallCard(), 0);
    }

    /** 电商金刚位卡：与奖励卡独立 tag，各自按开关决定是否显示 */
    private void ensureEcoMallKingKongCard() {
        // Same remove-and-reinsert as the reward card, under its own tag and switch. Both callers
        // run this one first, so with both switches on the reward card ends at 0 and this one at
        // 1.
        if (taskListEarn == null) return;
        View old = taskListEarn.findViewWithTag(TAG_ECOMALL_KINGKONG_CARD);
        if (old != null) taskListEarn.removeView(old);
        if (!MallLauncher.isFullScreenAdEnabled()) {
            return;
        }
        taskListEarn.addView(createEcoMallKingKongCard(), 0);
    }

    private View createEcoMallCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(DrawableRes.bg_card_dark);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The tag is how ensureEcoMallCard finds and removes this card on the next refresh.
        card.setTag(TAG_ECOMALL_CARD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);

        TextView iconTv = new TextView(this);
        iconTv.setText("商");
        iconTv.setTextSize(12);
        iconTv.setTextColor(Color.WHITE);
        iconTv.setTypeface(null, android.graphics.Typeface.BOLD);
        iconTv.setGravity(Gravity.CENTER);
        iconTv.setBackgroundResource(DrawableRes.bg_icon_blue);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        card.addView(iconTv, iconLp);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bodyLp.setMargins(dp(10), 0, dp(10), 0);
        body.setLayoutParams(bodyLp);

        TextView mainTitle = new TextView(this);
        mainTitle.setText("逛商城赚金币");
        mainTitle.setTextSize(15);
        mainTitle.setTextColor(Color.WHITE);
        mainTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        body.addView(mainTitle);

        TextView descTv = new TextView(this);
        descTv.setText("浏览抖音商城 30 秒，可得 100 金币");
        descTv.setTextSize(12);
        descTv.setTextColor(Color.parseColor("#FFB8B8B8"));
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dLp.setMargins(0, dp(3), 0, 0);
        descTv.setLayoutParams(dLp);
        body.addView(descTv);
        card.addView(body);

        Button goBtn = new Button(this);
        goBtn.setText("去逛逛");
        goBtn.setTextSize(13);
        goBtn.setTextColor(Color.parseColor("#FF7A3B00"));
        goBtn.setBackgroundResource(DrawableRes.bg_btn_yellow);
        goBtn.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Opens the mall through the reward-video path.
        goBtn.setOnClickListener(v -> MallLauncher.openRewardVideo(this));
        card.addView(goBtn);
        return card;
    }

    private View createEcoMallKingKongCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(DrawableRes.bg_card_dark);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        // A separate tag, so this card is added and removed independently of the reward card.
        card.setTag(TAG_ECOMALL_KINGKONG_CARD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);

        TextView iconTv = new TextView(this);
        iconTv.setText("城");
        iconTv.setTextSize(12);
        iconTv.setTextColor(Color.WHITE);
        iconTv.setTypeface(null, android.graphics.Typeface.BOLD);
        iconTv.setGravity(Gravity.CENTER);
        iconTv.setBackgroundResource(DrawableRes.bg_icon_blue);
        iconTv.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        card.addView(iconTv);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bodyLp.setMargins(dp(10), 0, dp(10), 0);
        body.setLayoutParams(bodyLp);

        TextView mainTitle = new TextView(this);
        mainTitle.setText("逛抖音商城");
        mainTitle.setTextSize(15);
        mainTitle.setTextColor(Color.WHITE);
        mainTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        body.addView(mainTitle);

        TextView descTv = new TextView(this);
        descTv.setText("点开即逛，不发金币（无金币任务）");
        descTv.setTextSize(12);
        descTv.setTextColor(Color.parseColor("#FFB8B8B8"));
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dLp.setMargins(0, dp(3), 0, 0);
        descTv.setLayoutParams(dLp);
        body.addView(descTv);
        card.addView(body);

        Button goBtn = new Button(this);
        goBtn.setText("去逛逛");
        goBtn.setTextSize(13);
        goBtn.setTextColor(Color.parseColor("#FF7A3B00"));
        goBtn.setBackgroundResource(DrawableRes.bg_btn_yellow);
        goBtn.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Opens the mall through the full-screen path.
        goBtn.setOnClickListener(v -> MallLauncher.openFullScreenMall(this));
        card.addView(goBtn);
        return card;
    }

    // ==================== 任务卡 ====================

    private View createEarnTaskCard(EarnTask t) {
        // Tasks reaching here from renderEarnTasks have already passed its invite and share
        // filter, so this chooses the ad icon for them.
        boolean isInvite = "invite".equals(t.taskType)
                || t.title.contains("邀请") || t.title.contains("分享");

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(DrawableRes.bg_card_dark);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The card's tag and map entry share the same key, so later refreshes update this card in
        // place.
        card.setTag(TAG_TASK_EARN_PREFIX + t.taskNo);
        taskEarnCards.put(TAG_TASK_EARN_PREFIX + t.taskNo, card);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);

        // 左图标
        TextView iconTv = new TextView(this);
        iconTv.setText(isInvite ? "¥" : "AD");
        iconTv.setTextSize(12);
        iconTv.setTextColor(Color.WHITE);
        iconTv.setTypeface(null, android.graphics.Typeface.BOLD);
        iconTv.setGravity(Gravity.CENTER);
        iconTv.setBackgroundResource(isInvite ? DrawableRes.bg_icon_orange : DrawableRes.bg_icon_blue);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        card.addView(iconTv, iconLp);

        // 主体
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bodyLp.setMargins(dp(10), 0, dp(10), 0);
        body.setLayoutParams(bodyLp);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(titleRow);

        TextView title = new TextView(this);
        title.setText(t.title);
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#F2F2F2"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView rewardTag = new TextView(this);
        // The reward tag appears only for a positive reward.
        boolean showReward = t.rewardCoins > 0;
        if (showReward) {
            rewardTag.setText(" +" + t.rewardCoins + " ");
            rewardTag.setTextSize(12);
            rewardTag.setTextColor(Color.parseColor("#FF4D4F"));
            rewardTag.setTypeface(null, android.graphics.Typeface.BOLD);
            rewardTag.setBackgroundResource(DrawableRes.bg_reward_tag);
            rewardTag.setPadding(dp(6), dp(2), dp(6), dp(2));
            titleRow.addView(rewardTag);
        }

        TextView subTitle = new TextView(this);
        String subText;
        // With no positive reward, the progress text is shown; a claimed ad_watch task gets the
        // keep-watching text; anything else shows progress toward the red packet. For example,
        // reward 20 with 2 of 5 done reads "完成可领取红包，已完成 2/5".
        if (!showReward)
            subText = "看完即得金币，进度 " + t.curCount + "/" + t.targetCount;
        else if (t.claimed && "ad_watch".equals(t.taskType))
            subText = "已领取任务奖励，可继续观看赚金币";
        else
            subText = "完成可领取红包，已完成 " + t.curCount + "/" + t.targetCount;
        subTitle.setText(subText);
        subTitle.setTextSize(11);
        subTitle.setTextColor(Color.parseColor("#8C8C8C"));
        // Tagged so updateEarnTaskCard can find this text by task number.
        subTitle.setTag(TAG_TASK_PROGRESS_PREFIX + t.taskNo);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.setMargins(0, dp(4), 0, 0);
        body.addView(subTitle, subLp);
        card.addView(body);

        // 右按钮
        Button btn = new Button(this);
        // Tagged so updateEarnTaskCard can rebind this button later.
        btn.setTag(TAG_TASK_BTN_PREFIX + t.taskNo);
        bindEarnTaskButton(t, btn);
        card.addView(btn);
        return card;
    }

    /** 按 claimed / can_claim / finished / task_type 选择按钮文案、样式与点击行为 */
    private void bindEarnTaskButton(EarnTask t, Button btn) {
        // Zero minimums and custom padding shrink the platform Button to fit the card.
        btn.setMinWidth(0);
        btn.setMinHeight(0);
        btn.setTextSize(13);
        btn.setPadding(dp(14), dp(6), dp(14), dp(6));
        btn.setAllCaps(false);

        // Checks in priority order: claimed, then can_claim, then finished, then not done. For
        // example, claimed false, can_claim false and finished true gives the claim button
        // labelled "可领取".
        if (t.claimed) {
            // A claimed ad_watch task stays active and goes back into the ad flow, so the user can
            // keep earning.
            if ("ad_watch".equals(t.taskType)) {
                btn.setText("继续观看赚金币");
                btn.setBackgroundResource(DrawableRes.bg_btn_yellow);
                btn.setTextColor(Color.WHITE);
                btn.setTypeface(null, android.graphics.Typeface.BOLD);
                btn.setOnClickListener(v -> onEarnTaskGo(t));
                return;
            }
            btn.setText("已领取");
            btn.setBackgroundResource(DrawableRes.bg_round_gray);
            btn.setTextColor(Color.parseColor("#999999"));
            btn.setEnabled(false);
        } else if (t.canClaim) {
            btn.setText("领取");
            btn.setBackgroundResource(DrawableRes.bg_btn_yellow);
            btn.setTextColor(Color.WHITE);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            btn.setOnClickListener(v -> claimEarnTask(t));
        } else if (t.finished) {
            btn.setText("可领取");
            btn.setBackgroundResource(DrawableRes.bg_btn_yellow);
            btn.setTextColor(Color.WHITE);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            btn.setOnClickListener(v -> claimEarnTask(t));
        } else {
            btn.setText("去完成");
            btn.setBackgroundResource(DrawableRes.bg_btn_yellow);
            btn.setTextColor(Color.WHITE);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            btn.setOnClickListener(v -> onEarnTaskGo(t));
        }
    }

    /** 按 task_no 增量更新卡片：仅更新进度文案 + 按钮。 */
    private void updateEarnTaskCard(EarnTask t) {
        // Only cards created by createEarnTaskCard are in the map; an unknown task number does
        // nothing.
        View card = taskEarnCards.get(TAG_TASK_EARN_PREFIX + t.taskNo);
        if (card == null) return;
        TextView subTitle = card.findViewWithTag(TAG_TASK_PROGRESS_PREFIX + t.taskNo);
        if (subTitle != null) {
            String subText;
            // Same choice as the card's creation: no positive reward shows the watch-to-earn text.
            if (t.rewardCoins <= 0)
                subText = "看完即得金币，进度 " + t.curCount + "/" + t.targetCount;
            else if (t.claimed && "ad_watch".equals(t.taskType))
                subText = "已领取任务奖励，可继续观看赚金币";
            else
                subText = "完成可领取红包，已完成 " + t.curCount + "/" + t.targetCount;
            subTitle.setText(subText);
        }
        // The button keeps its view identity; only its label, style and click target are rebound.
        Button btn = card.findViewWithTag(TAG_TASK_BTN_PREFIX + t.taskNo);
        if (btn != null) bindEarnTaskButton(t, btn);
    }

    /**
     * 任务按钮分发：看广告任务打开激励视频，邀请任务打开邀请页
     */
    private void onEarnTaskGo(EarnTask t) {
        // Every task action requires a verified device; otherwise the invite screen opens.
        if (!gateVerified()) return;
        String tt = t.taskType == null ? "" : t.taskType;
        if ("ad_watch".equals(tt)) {
            if (isContinueWatchTask(t)) {
                AppLogger.d(TAG, "继续观看赚金币入口点击 -> 激励视频(task_no=" + t.taskNo + ", ad_type=C)");
            }
            Intent i = new Intent(this, RewardVideoActivity.class);
            String adType = t.adType;
            // An empty or missing ad type is sent as A; the task number goes along so the ad
            // screen can report against it.
            i.putExtra("ad_type",  adType == null || adType.isEmpty() ? "A" : t.adType);
            i.putExtra("task_no",  t.taskNo);
            // The result comes back with REQ_EARN_REWARD_AD, which reloads tasks and balance and
            // may resume a drama.
            startActivityForResult(i, REQ_EARN_REWARD_AD);
        } else if ("invite".equals(tt)) {
            startActivity(new Intent(this, AgentPanelActivity.class));
        } else {
            Toast.makeText(this, "去完成福利互动任务吧", Toast.LENGTH_SHORT).show();
        }
    }

    private void claimEarnTask(EarnTask t) {
        // The device id is read on the main thread before the request.
        String deviceId = deviceManager.getDeviceId();
        bizExecutor.execute(() -> {
            JSONObject r = ApiClient.claimTask(deviceId, t.taskNo);
            boolean ok = r.optBoolean("success", false);
            String msg = r.optString("message", "");
            int reward = r.optInt("reward_coins", 0);
            mainHandler.post(() -> {
                if (ok) {
                    // Credits the wallet locally with the amount the server returns, then
                    // refreshes balance and tasks.
                    coinManager.addCoins(reward, "每日福利");
                    Toast.makeText(MainActivity.this, "领取成功，+" + reward + " 金币", Toast.LENGTH_SHORT).show();
                    refreshBalance();
                    // Reloading tasks turns the button to its claimed state through the normal
                    // refresh path.
                    loadEarnTasks();
                    InterstitialLauncher.showInterstitial(MainActivity.this, "earn");
                } else {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    // A failed claim also reloads tasks, so the buttons reflect the server's view.
                    loadEarnTasks();
                }
            });
        });
    }

    private void renderEarnTasks(List<EarnTask> tasks) {
        // Does nothing until the earn page is inflated.
        if (taskListEarn == null) return;
        // An empty list clears all task cards and then re-adds only the mall cards.
        if (tasks.isEmpty()) {
            taskListEarn.removeAllViews();
            taskEarnCards.clear();
            ensureEcoMallKingKongCard();
            ensureEcoMallCard();
            return;
        }
        // 本次下发的任务 tag 集合（用于移除不再下发的卡）
        Set<String> liveTags = new HashSet<>();
        for (EarnTask t : tasks) {
            // 邀请 / 分享类任务不渲染
            if ("invite".equals(t.taskType)
                    || (t.title != null && (t.title.contains("邀请") || t.title.contains("分享")))) {
                continue;
            }
            String tag = TAG_TASK_EARN_PREFIX + t.taskNo;
            liveTags.add(tag);
            // Existing cards are updated in place, and new task numbers are appended at the
            // bottom.
            View existing = taskEarnCards.get(tag);
            if (existing != null) {
                updateEarnTaskCard(t);
            } else {
                View card = createEarnTaskCard(t);
                if (card != null) taskListEarn.addView(card);
            }
        }
        // Removes cards whose task number was not in this response, both from the list and from
        // the map.
        Iterator<Map.Entry<String, View>> it = taskEarnCards.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, View> e = it.next();
            if (!liveTags.contains(e.getKey())) {
                taskListEarn.removeView(e.getValue());
                it.remove();
            }
        }
        // Mall cards are re-added last, so they end up at the top of the list.
        ensureEcoMallKingKongCard();
        ensureEcoMallCard();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(12) = round(33.0)
     * = 33.
     */
    public int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private int dp2px(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    // ==================== 子页懒加载 ====================

    private LinearLayout ensureRecommendInflated() {
        // A ViewStub can inflate only once; the null check on the container keeps this to the
        // first call.
        if (containerRecommend == null && stubRecommend != null) {
            containerRecommend = (LinearLayout) stubRecommend.inflate();
            recommendList = containerRecommend.findViewById(IdRes.recommend_list);
            if (recommendList instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) recommendList;
                rv.setLayoutManager(new LinearLayoutManager(this));
                rv.setNestedScrollingEnabled(false);
                recommendAdapter = new DramaGridAdapter(this, 1);
                rv.setAdapter(recommendAdapter);
            }
        }
        return containerRecommend;
    }

    private LinearLayout ensureEarnInflated() {
        // Inflates once and looks up all earn views; the mall cards are inserted as soon as the
        // task list exists.
        if (containerEarn == null && stubEarn != null) {
            containerEarn = (LinearLayout) stubEarn.inflate();
            tvEarnBalance = containerEarn.findViewById(IdRes.tv_earn_balance);
            tvEarnCash = containerEarn.findViewById(IdRes.tv_earn_cash);
            btnEarnWithdraw = containerEarn.findViewById(IdRes.btn_earn_withdraw);
            taskListEarn = containerEarn.findViewById(IdRes.task_list_earn);
            flFeedEarn = containerEarn.findViewById(IdRes.fl_feed_earn);
            if (btnEarnWithdraw != null) {
                btnEarnWithdraw.setOnClickListener(v -> {
                    if (!gateVerified()) return;
                    startActivity(new Intent(MainActivity.this, WithdrawActivity.class));
                });
            }
            // The kingkong card is inserted first and the reward card second, so the reward card
            // ends up on top.
            ensureEcoMallKingKongCard();
            ensureEcoMallCard();
        }
        return containerEarn;
    }

    private LinearLayout ensureQuizInflated() {
        // Inflates once; the next button is wired to advance through the current batch.
        if (containerQuiz == null && stubQuiz != null) {
            containerQuiz = (LinearLayout) stubQuiz.inflate();
            tvQuizIndex = containerQuiz.findViewById(IdRes.tv_quiz_index);
            tvQuizQuestion = containerQuiz.findViewById(IdRes.tv_quiz_question);
            tvQuizReward = containerQuiz.findViewById(IdRes.tv_quiz_reward);
            quizOptions = containerQuiz.findViewById(IdRes.quiz_options);
            tvQuizFeedback = containerQuiz.findViewById(IdRes.tv_quiz_feedback);
            btnQuizNext = containerQuiz.findViewById(IdRes.btn_quiz_next);
            if (btnQuizNext != null) {
                btnQuizNext.setOnClickListener(v -> showNextQuiz());
            }
        }
        return containerQuiz;
    }

    // ==================== 答题 ====================

    private void loadQuiz() {
        loadQuizWithRetry(0);
    }

    /**
     * 拉取一批 10 道题；无题目数组时等待 1s 重试一次，仍为空则展示"重新加载"按钮。
     */
    private void loadQuizWithRetry(int attempt) {
        // Clears the batch on the main thread before the request, so the old questions cannot be
        // answered while the new ones load.
        quizQueue.clear();
        quizIndex = 0;
        String deviceId = deviceManager.getDeviceId();
        bizExecutor.execute(() -> {
            try {
                // Asks the server for 10 questions.
                JSONObject r = ApiClient.fetchQuizQuestions(deviceId, 10);
                JSONArray rows = r.optJSONArray("data");
                if (rows == null) rows = r.optJSONArray("items");
                if (rows == null) rows = r.optJSONArray("questions");
                // Only a missing array triggers the single retry after 1 s. A present but empty
                // array, such as "data":[], skips the retry and shows the reload button.
                if ((rows == null) && attempt < 1) {
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                    // Back on the main thread, which alone touches quizQueue and quizIndex.
                    mainHandler.post(() -> loadQuizWithRetry(attempt + 1));
                    return;
                }
                final List<QuizQuestion> qs = new ArrayList<>();
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject q = rows.getJSONObject(i);
                        JSONArray opts = q.optJSONArray("options");
                        // A question without options gets an empty array and so shows no option
                        // buttons.
                        String[] options = new String[opts == null ? 0 : opts.length()];
                        for (int j = 0; j < options.length; j++) options[j] = opts.optString(j, "");
                        // 优先读 user_reward_coins，其次 reward_coins
                        int rc = q.optInt("user_reward_coins", q.optInt("reward_coins", 50));
                        qs.add(new QuizQuestion(q.optInt("id", 0), q.optString("question", "题目加载失败"), options, rc));
                    }
                }
                mainHandler.post(() -> {
                    // The quiz views exist only after the stub is inflated; until then, results
                    // are dropped.
                    if (tvQuizQuestion == null || btnQuizNext == null) return;
                    quizQueue.addAll(qs);
                    // An empty batch replaces the question with an error and turns the next button
                    // into a reload button.
                    if (quizQueue.isEmpty()) {
                        tvQuizQuestion.setText("题目加载失败，请检查网络后点击下方按钮重新加载");
                        tvQuizFeedback.setVisibility(View.VISIBLE);
                        tvQuizFeedback.setTextColor(Color.parseColor("#E53935"));
                        tvQuizFeedback.setText("未能拉取到题目");
                        btnQuizNext.setText("重新加载");
                        // The reload click restores the next-question label and listener before
                        // loading again, so a successful load does not leave the reload action in
                        // place.
                        btnQuizNext.setOnClickListener(v -> {
                            btnQuizNext.setText("下一题");
                            btnQuizNext.setOnClickListener(x -> showNextQuiz());
                            btnQuizNext.setVisibility(View.GONE);
                            loadQuiz();
                        });
                        btnQuizNext.setVisibility(View.VISIBLE);
                        return;
                    }
                    btnQuizNext.setText("下一题");
                    // Shows the first question of the new batch.
                    showNextQuiz();
                });
            } catch (Exception e) {
                Log.w(TAG, "加载答题失败", e);
                mainHandler.post(() -> {
                    if (tvQuizQuestion == null || btnQuizNext == null) return;
                    tvQuizQuestion.setText("题目加载失败，请检查网络后重试");
                    tvQuizFeedback.setVisibility(View.VISIBLE);
                    tvQuizFeedback.setTextColor(Color.parseColor("#E53935"));
                    tvQuizFeedback.setText("拉取题目失败：" + (e.getMessage() == null ? "网络异常" : e.getMessage()));
                    btnQuizNext.setText("重新加载");
                    btnQuizNext.setOnClickListener(v -> {
                        btnQuizNext.setText("下一题");
                        btnQuizNext.setOnClickListener(x -> showNextQuiz());
                        btnQuizNext.setVisibility(View.GONE);
                        loadQuiz();
                    });
                    btnQuizNext.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void showNextQuiz() {
        // An empty batch triggers a load instead of showing anything.
        if (quizQueue.isEmpty()) {
            loadQuiz();
            return;
        }
        // Past the end of the batch, a new batch is fetched.
        if (quizIndex >= quizQueue.size()) {
            // 本批题目答完 → 加载新一批
            tvQuizFeedback.setVisibility(View.VISIBLE);
            tvQuizFeedback.setText("本组题目已答完，加载新题目...");
            btnQuizNext.setVisibility(View.GONE);
            loadQuiz();
            return;
        }
        QuizQuestion q = quizQueue.get(quizIndex);
        tvQuizIndex.setText("第 " + (quizIndex + 1) + " 题");
        tvQuizQuestion.setText(q.question);
        tvQuizReward.setText("答对 +" + q.rewardCoins + " 金币");
        tvQuizFeedback.setVisibility(View.GONE);
        btnQuizNext.setVisibility(View.GONE);
        // Re-enables answering for the new question.
        quizAnswering = false;
        quizOptions.removeAllViews();
        // The first six options get letter prefixes; a seventh option would show with no prefix.
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F"};
        for (int i = 0; i < q.options.length; i++) {
            Button option = new Button(this);
            option.setText((i < letters.length ? letters[i] + ". " : "") + q.options[i]);
            option.setTextSize(14);
            option.setAllCaps(false);
            option.setTextColor(Color.parseColor("#333333"));
            option.setBackgroundResource(DrawableRes.bg_round_gray);
            option.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(8));
            quizOptions.addView(option, lp);
            final int answer = i;
            // Each option submits its own index along with the question.
            option.setOnClickListener(v -> submitQuizAnswer(q, answer, option));
        }
    }

    private void submitQuizAnswer(QuizQuestion q, int answer, Button clicked) {
        // Ignores taps while an answer is being submitted, so one question cannot be sent twice.
        if (quizAnswering) return;
        quizAnswering = true;
        String deviceId = deviceManager.getDeviceId();
        bizExecutor.execute(() -> {
            JSONObject r = ApiClient.submitQuizAnswer(deviceId, q.id, answer);
            boolean ok = r.optBoolean("success", false);
            boolean correct = r.optBoolean("is_correct", false);
            String msg = r.optString("message", "");
            int reward = r.optInt("reward_coins", 0);
            mainHandler.post(() -> {
                // A rejected submission shows the server message and frees the guard, so the user
                // can pick again.
                if (!ok) {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    quizAnswering = false;
                    return;
                }
                // A correct answer credits the server-reported reward locally and then starts the
                // reward ad.
                if (correct) {
                    coinManager.addCoins(reward, "答题奖励");
                    tvQuizFeedback.setTextColor(Color.parseColor("#26A69A"));
                    tvQuizFeedback.setText("回答正确！+" + reward + " 金币已到账");
                    // 答对后拉起激励视频
                    startQuizRewardAd();
                } else {
                    tvQuizFeedback.setTextColor(Color.parseColor("#E53935"));
                    tvQuizFeedback.setText("回答错误，再接再厉");
                }
                tvQuizFeedback.setVisibility(View.VISIBLE);
                btnQuizNext.setVisibility(View.VISIBLE);
                refreshBalance();
                // The index advances only after an accepted answer, right and wrong alike.
                quizIndex++;
                quizAnswering = false;
            });
        });
    }

    private void startQuizRewardAd() {
        try {
            Intent i = new Intent(this, RewardVideoActivity.class);
            // Tags the ad as a quiz flow; the result is handled under REQ_QUIZ_REWARD_AD.
            i.putExtra("ad_type", "QUIZ");
            i.putExtra("quiz_flow", true);
            startActivityForResult(i, REQ_QUIZ_REWARD_AD);
        } catch (Throwable t) {
            Log.w(TAG, "答题激励广告拉起失败", t);
            Toast.makeText(this, "广告暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean gateVerified() {
        // Returns true for a verified device. Otherwise it opens the invite screen, swallowing
        // launch failures, and returns false.
        if (deviceManager.isVerified()) return true;
        try {
            startActivity(new Intent(this, InviteActivity.class));
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void refreshBalance() {
        // Reads the local wallet only; tvBalance and tvCashValue come from the main layout.
        int coins = coinManager.getBalance();
        String cash = coinManager.getCashValue();
        tvBalance.setText(String.valueOf(coins));
        tvCashValue.setText("可提现约 ¥" + cash);
    }

    private void refreshEarnBalance() {
        // Asks the wallet to sync, then shows whatever balance it holds at that moment. The text
        // views are null until the earn page is inflated.
        coinManager.syncBalance(deviceManager.getDeviceId(), "earn_tab");
        int coins = coinManager.getBalance();
        String cash = coinManager.getCashValue();
        if (tvEarnBalance != null) tvEarnBalance.setText(String.valueOf(coins));
        if (tvEarnCash != null) tvEarnCash.setText("≈ ¥" + cash);
    }

    // ==================== 短剧播放页 ====================

    private void openDramaPlayer(long dramaId, int index, String title) {
        try {
            long now = System.currentTimeMillis();
            // 1 秒内重复启动同一部剧直接拦截
            if (dramaId == lastDramaLaunchId && now - lastDramaLaunchTs < 1000L) {
                AppLogger.d(TAG, "[防重] 短剧播放页 1s 内重复启动已拦截 dramaId=" + dramaId);
                return;
            }
            lastDramaLaunchId = dramaId;
            lastDramaLaunchTs = now;
            // 有同一部剧的续播记录时从记录集数开始
            if (index <= 1 && ResumeStore.hasRecentResume(this) && ResumeStore.getDramaId(this) == dramaId) {
                int episode = ResumeStore.getEpisode(this);
                if (episode > 1) index = episode;
            }
            Intent intent = new Intent(this, DjxDramaPlayerActivity.class);
            intent.putExtra("drama_id", dramaId);
            // Episode numbers below 1 are raised to 1, and a blank title becomes the default
            // label.
            intent.putExtra("drama_index", Math.max(index, 1));
            intent.putExtra("title", title == null || title.isEmpty() ? "短剧" : title);
            startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "启动短剧播放器失败 drama_id=" + dramaId, e);
            Toast.makeText(this, "播放器打开失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerDramaPlayerExitReceiver() {
        try {
            // The player-exit broadcast triggers a refresh of the embedded widgets.
            IntentFilter filter = new IntentFilter("com.ralretec.action.DRAMA_PLAYER_EXITED");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshDjxWidgetAfterPlayerExit();
                }
            };
            dramaPlayerExitReceiver = receiver;
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // this action to it.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 播放页退出后刷新内嵌的 DJX 组件 */
    private void refreshDjxWidgetAfterPlayerExit() {
        // Refreshes both embedded widgets after the player closes. backRefresh is used when the
        // widget reports it can go back, refresh otherwise, and null widgets are skipped.
        IDJXWidget[] widgets = new IDJXWidget[]{djxTabWidget, djxHomeWidget};
        for (IDJXWidget widget : widgets) {
            if (widget == null) continue;
            try {
                if (widget.canBackPress()) {
                    widget.backRefresh();
                } else {
                    widget.refresh();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // ==================== 权限 ====================

    /**
     * 请求 POST_NOTIFICATIONS 运行时权限（Android 13 / API 33+）。
     */
    private void requestNotificationPermission() {
        // Notification permission is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        }
    }

    /** 仅提示一次：引导用户允许安装未知应用 */
    private void maybePromptInstallPermission() {
        try {
            // The install-unknown-apps permission exists from API 26; the prompt is skipped if it
            // is already granted.
            if (Build.VERSION.SDK_INT < 26) return;
            if (getPackageManager().canRequestPackageInstalls()) return;
            SharedPreferences prefs = getSharedPreferences("mlzs_prefs", MODE_PRIVATE);
            if (prefs.getBoolean("install_perm_prompted", false)) return;
            // The flag is stored before the dialog shows, so the prompt appears once even if it is
            // dismissed.
            prefs.edit().putBoolean("install_perm_prompted", true).apply();
            new AlertDialog.Builder(this)
                    .setTitle("开启安装权限")
                    .setMessage("本应用可能展示应用下载类广告。为支持下载后正常安装，请允许「沐礼助手」安装未知应用。\n\n路径：设置 → 应用 → 沐礼助手 → 安装未知应用 → 允许")
                    .setPositiveButton("去开启", (dialog, which) -> {
                        try {
                            // Opens the system screen for this package's install-unknown-apps
                            // setting.
                            startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Throwable t) {
                            Log.w(TAG, "跳转安装权限设置失败: " + t);
                        }
                    })
                    .setNegativeButton("稍后", null)
                    .show();
        } catch (Throwable t) {
            Log.w(TAG, "安装权限检查异常（忽略）: " + t);
        }
    }

    // ==================== Heartbeat ====================

    private void initHeartbeat() {
        heartbeatHandler = new Handler(Looper.getMainLooper());
        // Each run hands the heartbeat to the single-thread executor and re-posts itself 60 s
        // later, so sends keep their order and stay off the main thread.
        heartbeatRunnable = () -> {
            heartbeatExecutor.execute(() -> {
                if (deviceManager != null) {
                    deviceManager.sendHeartbeat();
                }
            });
            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
        };
    }

    private void startHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            // Posting without delay sends a heartbeat at once on each resume; later ones follow
            // every 60 s until stopHeartbeat.
            heartbeatHandler.post(heartbeatRunnable);
        }
    }

    private void stopHeartbeat() {
        // Removing the pending runnable stops the self-rescheduling chain.
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
    }

    // ==================== 网络状态实时监听 ====================

    /**
     * 注册默认网络变化回调；网络断开时 Toast 提示（3s 节流）。
     */
    private void initNetworkMonitor() {
        // Called on every resume; releasing first keeps two callbacks from being registered at
        // once.
        releaseNetworkMonitor();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    if (capabilities == null) return;
                    // A network with none of Wi-Fi, cellular or Ethernet transport counts as
                    // unavailable and triggers the toast.
                    boolean avail = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    if (!avail) {
                        toastNetworkError();
                    }
                }

                @Override
                public void onLost(Network network) {
                    toastNetworkError();
                }

                @Override
                public void onUnavailable() {
                    toastNetworkError();
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable t) {
            Log.w(TAG, "注册网络状态监听失败", t);
        }
    }

    private void toastNetworkError() {
        long now = System.currentTimeMillis();
        // Toasts are spaced at least 3 s apart; for example, a loss reported 1 s after the last
        // toast is ignored.
        if (now - lastNetErrorToastMs < NET_ERROR_TOAST_MIN_INTERVAL_MS) return;
        lastNetErrorToastMs = now;
        // Connectivity callbacks can arrive off the main thread, so the toast is posted to the
        // main handler.
        mainHandler.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(MainActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
        });
    }

    private void releaseNetworkMonitor() {
        // Does nothing when no callback is registered; the field is cleared afterwards so a repeat
        // call is harmless.
        if (networkCallback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
        }
        networkCallback = null;
    }

    // ==================== Lifecycle ====================

    @Override
    public void onResume() {
        super.onResume();
        // 首次 onResume 标记首页已渲染
        if (!coldStartTasksScheduled) {
            coldStartTasksScheduled = true;
            RalreTec.onHomeRendered();
        }
        initNetworkMonitor();
        SessionRefresher.refresh(this);
        refreshBalance();
        // Reloads the earn page on resume when the session refresher asks for it and the page has
        // been inflated.
        if (SessionRefresher.isEarnRefreshNeeded() && containerEarn != null) {
            loadEarnTab();
        }
        loadRecentWatch();
        // The server recommend list is reloaded only while that tab is visible and the DJX widget
        // did not attach.
        if (containerRecommend != null && containerRecommend.getVisibility() == View.VISIBLE && !djxTabAttached) {
            loadRecommendTab();
        }
        if (containerEarn != null && containerEarn.getVisibility() == View.VISIBLE) {
            loadEarnTab();
        }
        // Starts the heartbeat chain that onPause stops.
        startHeartbeat();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 进入后台时释放网络监听、停止心跳与任务轮询
        releaseNetworkMonitor();
        stopHeartbeat();
        mainHandler.removeCallbacks(earnTasksAutoRefreshRunnable);
    }

    /**
     * Public entry for an outside refresh of the earn page; it does nothing before the page is
     * inflated.
     */
    public void refreshEarnTabNow() {
        if (containerEarn != null) loadEarnTab();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 每日任务激励视频回调
        if (requestCode == REQ_EARN_REWARD_AD) {
            // 有续播记录时，广告完成后自动返回原剧集
            if (resultCode == RESULT_OK && ResumeStore.hasRecentResume(this)) {
                long dramaId = ResumeStore.getDramaId(this);
                int episode = ResumeStore.getEpisode(this);
                String title = ResumeStore.getTitle(this);
                // The record is cleared before the relaunch, so the same resume is not repeated.
                ResumeStore.clearResume(this);
                if (dramaId > 0L) {
                    AppLogger.d(TAG, "[任务后继续看] 广告任务完成，自动返回原剧集播放页 dramaId="
                            + dramaId + " episode=" + episode);
                    try {
                        Intent replay = new Intent(this, DjxDramaPlayerActivity.class);
                        replay.putExtra("drama_id", dramaId);
                        replay.putExtra("drama_index", episode);
                        replay.putExtra("title", title);
                        replay.putExtra("resume_from_store", true);
                        startActivity(replay);
                    } catch (Throwable t) {
                        Log.w(TAG, "[任务后继续看] 自动返回剧集页失败", t);
                    }
                }
            }
            // Any successful earn ad reloads tasks and balance, with or without a resume.
            if (resultCode == RESULT_OK) {
                loadEarnTasks();
                refreshBalance();
            }
            return;
        }
        // 答题奖励广告回调
        if (requestCode != REQ_QUIZ_REWARD_AD) return;
        // A missing result intent is treated as zero reward with an empty reason code.
        int reward = data == null ? 0 : data.getIntExtra("reward_coins", 0);
        String reasonCode = data == null ? "" : data.getStringExtra("reason_code");
        if (resultCode == RESULT_OK) {
            // A positive reward shows the reward toast; otherwise the reason text is shown, or a
            // default message when that text is empty.
            if (reward > 0) {
                CoinRewardUi.showTaskRewardToast(this, reward, "答题看广告");
            } else {
                String hint = ApiClient.reasonText(reasonCode);
                Toast.makeText(this, hint.isEmpty() ? "广告任务已完成，本次无金币到账" : hint, Toast.LENGTH_SHORT).show();
            }
            // The interstitial follows every completed quiz ad, including ones that paid nothing.
            InterstitialLauncher.showInterstitial(MainActivity.this, "quiz");
        } else {
            String hint = ApiClient.reasonText(reasonCode);
            Toast.makeText(this, hint.isEmpty() ? "广告未完成，本次无金币奖励" : hint, Toast.LENGTH_SHORT).show();
        }
        refreshBalance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the heartbeat and poll runnables so no pending callbacks run after destruction.
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(earnTasksAutoRefreshRunnable);
        }
        // 释放 Banner 容器内的子 View
        if (bannerMainContainer != null) {
            bannerMainContainer.removeAllViews();
            bannerMainContainer.setVisibility(View.GONE);
        }
        // 释放 DJX 内嵌 Widget
        if (djxTabWidget != null) {
            // Each widget is destroyed on its own, with errors ignored, and its field cleared.
            try { djxTabWidget.destroy(); } catch (Throwable ignored) {}
            djxTabWidget = null;
        }
        if (djxHomeWidget != null) {
            try { djxHomeWidget.destroy(); } catch (Throwable ignored) {}
            djxHomeWidget = null;
        }
        if (dramaPlayerExitReceiver != null) {
            // Unregisters the player-exit receiver registered in onCreate.
            try { unregisterReceiver(dramaPlayerExitReceiver); } catch (Throwable ignored) {}
            dramaPlayerExitReceiver = null;
        }
        releaseNetworkMonitor();
    }

    /**
     * Close listener with an empty callback; closing a drama triggers nothing here.
     */
    public class DramaCloseListener extends IDJXDramaListener {
        public DramaCloseListener() {}

        @Override
        public void onDJXClose() {}
    }

}
