/*
 * Withdrawal screen. It shows amount tiers taken from server-issued values or a local fallback,
 * collects an Alipay account and a payee name, checks withdrawable coins and verification state,
 * and then submits the request on a background thread. Three pieces of shared state tie the
 * methods together: tierValues (what the buttons show), selectedAmount (0 means no tier is chosen)
 * and the refreshing flag. The flag allows only one background refresh at a time. A refresh runs
 * startRefresh → loadRemoteState on a worker thread → applyRefreshResult posted to the main
 * thread, which re-renders tiers, banner, fee detail and balance. A submit runs submitWithdraw
 * checks → startSubmit worker → onSubmitResult on the main thread, and the banner ad loads on its
 * own with a single retry.
 */
package com.ralretec.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.ApiClient;
import app.core.AuthSession;
import app.core.DeviceManager;
import app.kyc.KycManager;

import com.ralretec.ad.AdManager;
import com.ralretec.security.SecurityGate;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import res.IdRes;
import res.LayoutIds;

import wallet.CoinWallet;

import org.json.JSONObject;

import p9.RecordDatabase;
import p9.WithdrawRecord;

/**
 * 提现页：选择档位（按服务端下发档位动态展示）→ 输入支付宝账号与收款人姓名 →
 * 金币校验 → 提交提现申请 → 展示受理结果与提现记录。
 */
public class WithdrawActivity extends AppCompatActivity {

    // 兜底档位（服务端未下发档位时使用）
    public static final double[] tierAmounts = {0.1, 1, 5, 10, 50, 100, 300};
    /**
     * Tiers now rendered, index-aligned with tierButtons; starts empty and is replaced only by a
     * non-empty array in setTierValues, so readers fall back to tierAmounts[0] while it is empty.
     */
    public double[] tierValues = new double[0];

    public CoinWallet coinWallet;
    /**
     * The same instance is handed to coinWallet.setRecordDatabase in onCreate and is read back by
     * refreshBalanceAndHistory to list records.
     */
    public RecordDatabase historyStore;
    public DeviceManager session;
    public KycManager kycPolicy;

    /**
     * Bound to the main looper so worker threads can post UI updates through it; onDestroy empties
     * its queue.
     */
    public Handler mainHandler;
    /**
     * Parallel to tierButtonIds; an entry is null when the layout lacks that id, and every loop
     * over it skips nulls.
     */
    public Button[] tierButtons;
    /**
     * Amount in yuan of the chosen tier; any value <= 0 means nothing is selected. selectTier sets
     * it and setTierValues resets it to 0.
     */
    public double selectedAmount = 0;
    // 横幅广告容器；加载失败时隐藏
    public FrameLayout bannerContainer;
    // 防重复网络刷新：已有刷新进行时跳过
    public volatile boolean refreshing = false;

    /**
     * View references filled once by initViews; every UI method below dereferences them, so
     * initViews must run before any of them.
     */
    public SwipeRefreshLayout swipeRefresh;
    public TextView amountText;
    public TextView coinBalanceText;
    public TextView exchangeNoteText;
    public EditText alipayAccountInput;
    public EditText payeeNameInput;
    public Button submitButton;
    public LinearLayout historyLayout;
    // 实名状态条（状态 + 入口）与手续费明细
    public LinearLayout kycBanner;
    public TextView kycBannerText;
    public Button kycActionButton;
    public LinearLayout feeDetailLayout;
    public TextView feeDetailText;
    public TextView settleNoteText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_withdraw);
        setTitle("提现");

        // Created before startRefresh, whose worker thread posts its result through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        coinWallet = CoinWallet.getInstance(this);
        historyStore = new RecordDatabase(this);
        // Wired before refreshBalanceAndHistory runs at the end of onCreate, which reads records
        // from historyStore.
        coinWallet.setRecordDatabase(historyStore);
        session = DeviceManager.getInstance(this);
        kycPolicy = KycManager.getInstance(this);
        // Must come before the banner and fee updates that use its views; it also renders the
        // first tiers, so refreshBalanceAndHistory can auto-select tier 0.
        initViews();
        // 先用本地缓存展示，再异步拉取服务端最新实名状态与提现策略
        updateKycBanner();
        updateFeeDetail();
        // Passes false, so the result neither stops a pull-to-refresh spinner nor shows a toast.
        startRefresh(false);
        // Shows cached balance now; when the remote result arrives, a non-null config re-renders
        // tiers and clears the selection, and this method runs again to reselect tier 0 if coins
        // allow.
        refreshBalanceAndHistory();
        // 横幅广告
        resetAndLoadBanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches any loaded ad view so nothing stays attached to the container after the page is
        // gone.
        if (bannerContainer != null) { bannerContainer.removeAllViews(); bannerContainer.setVisibility(View.GONE); }
        // This drops pending banner retries and any refresh or submit results already posted;
        // a submit result that arrives later keeps only its local record (onSubmitResult).
        if (mainHandler != null) { mainHandler.removeCallbacksAndMessages(null); }  }

    @Override
    public void onResume() {
        super.onResume();
        updateKycBanner();
        updateFeeDetail();
        // Usually skipped right after onCreate because refreshing is still true; after coming back
        // from the verification page it fetches fresh status so the banner reflects a new
        // submission.
        startRefresh(false);
    }

    private void initViews() {
        swipeRefresh = findViewById(IdRes.swipe_withdraw);
        amountText = findViewById(IdRes.tv_withdrawable_amount);
        coinBalanceText = findViewById(IdRes.tv_coin_balance);
        exchangeNoteText = findViewById(IdRes.tv_exchange_note);
        alipayAccountInput = findViewById(IdRes.et_alipay_account);
        payeeNameInput = findViewById(IdRes.et_payee_name);
        submitButton = findViewById(IdRes.btn_withdraw_submit);
        historyLayout = findViewById(IdRes.ll_withdraw_history);
        bannerContainer = findViewById(IdRes.fl_banner_withdraw);
        kycBanner = findViewById(IdRes.ll_kyc_banner);
        kycBannerText = findViewById(IdRes.tv_kyc_banner);
        kycActionButton = findViewById(IdRes.btn_kyc_action);
        feeDetailLayout = findViewById(IdRes.ll_fee_detail);
        feeDetailText = findViewById(IdRes.tv_fee_detail);
        settleNoteText = findViewById(IdRes.tv_settle_note);

        // 收集档位按钮（用于动态的显示/隐藏与初始化）
        tierButtons = new Button[tierButtonIds.length];
        // Button i is looked up by tierButtonIds[i], so button order is the tier order that
        // setTierValues and selectTier index into.
        for (int index = 0; index < tierButtonIds.length; index++) {
            tierButtons[index] = findViewById(tierButtonIds[index]);
        }

        // 档位按下发值动态展示（先用本地或兜底档位，刷新拿到服务端策略后重新渲染）
        setTierValues(resolveTierValues());
        updateRateHint();

        submitButton.setOnClickListener(v -> submitWithdraw());
        // 去实名按钮：进入实名认证页
        kycActionButton.setOnClickListener(v -> openKycActivity());

        // A pull goes through startRefresh(true), the only path that turns the spinner off again.
        swipeRefresh.setOnRefreshListener(() -> {  onSwipeRefresh();  });
    }

    /** 横幅广告：失败 5 分钟后仅重试 1 次，仍失败保持隐藏。 */
    public int bannerRetryCount = 0;
    /**
     * Clears the retry counter so each fresh load gets one delayed retry of its own.
     */
    public final void resetAndLoadBanner() {
        if (bannerContainer == null || isFinishing()) return;
        bannerRetryCount = 0;
        loadBannerAd();
    }
    public final void loadBannerAd() {
        // Checked again because this method also runs from a post delayed by five minutes, when
        // the page may be finishing or gone.
        if (bannerContainer == null || isFinishing() || isDestroyed()) return;
        float density = getResources().getDisplayMetrics().density;
        // 320×50 dp converted to pixels and rounded; for example, density 2.75 gives 880 and
        // round(137.5) = 138.
        int bannerWidthPx = Math.round(320 * density);
        int bannerHeightPx = Math.round(50 * density);

        AdManager.getInstance().loadAndShowBannerAd(
                this, bannerWidthPx, bannerHeightPx,
                new AdManager.AdViewListener() {
                    @Override
                    public void onAdLoaded(View adView, AdManager.AdPlatform adInfo) {
                        // The callback can arrive after the page is closing, so it must not touch
                        // the container then.
                        if (bannerContainer == null || isFinishing() || isDestroyed()) return;
                        // Clears earlier children so a reloaded ad replaces the old one rather
                        // than stacking beside it.
                        bannerContainer.removeAllViews();
                        bannerContainer.addView(adView);
                        bannerContainer.setVisibility(View.VISIBLE);
                    }
                    @Override public void onError(int code, String msg) {
                        if (bannerContainer == null || isFinishing() || isDestroyed()) return;
                        bannerContainer.setVisibility(View.GONE);
                        // The first failure schedules one retry 300000 ms later; a second failure
                        // finds the counter at 1 and leaves the banner hidden. onDestroy removes a
                        // retry that is still pending.
                        if (bannerRetryCount < 1) {
                            bannerRetryCount++;
                            mainHandler.postDelayed(() -> loadBannerAd(), 5 * 60 * 1000L);
                        }
                        // 仍失败：保持隐藏
                    }
                });
    }

    /** 下拉刷新：拉取服务端最新实名状态 + 提现策略。 */
    public final void onSwipeRefresh() {
        // Marked as user-initiated so the result stops the spinner and shows a toast.
        startRefresh(true);
    }

    /** 发起异步刷新（已在刷新中则跳过，避免重复请求）。 */
    public final void startRefresh(boolean fromUser) {
        // While a refresh is in flight a new request is dropped; a pull still stops the spinner
        // here, since the running refresh clears it only if it was started by a pull itself.
        if (refreshing) {
            if (fromUser) swipeRefresh.setRefreshing(false);
            return;
        }
        // Set and later cleared (in applyRefreshResult) on the main thread, so overlapping calls
        // on that thread see a consistent value.
        refreshing = true;
        // The token is read before the thread starts and passed in as a plain value.
        String token = AuthSession.getAccessToken();
        new Thread(() -> loadRemoteState(token, fromUser), "withdraw-refresh").start();
    }

    /** 后台：拉取实名状态 + 提现策略，拿到后回主线程刷新 UI。 */
    public final void loadRemoteState(String token, boolean userRefresh) {
        // Runs on the withdraw-refresh thread: the verification status is fetched and synced into
        // kycPolicy first, then the withdraw config. kycOk is what syncFromResponse reports.
        JSONObject kycResponse = ApiClient.fetchKycStatus(token);
        boolean kycOk = kycPolicy.syncFromResponse(kycResponse);
        JSONObject configResponse = ApiClient.fetchWithdrawConfig();
        JSONObject configData = null;
        // Config counts only when the response exists and success is true; otherwise configData
        // stays null and the current tiers are kept.
        if (configResponse != null && configResponse.optBoolean("success", false)) {
            configData = configResponse.optJSONObject("data");
        }
        final JSONObject finalConfig = configData;
        // All UI work is handed back to the main thread; the flags are passed along so the result
        // knows how it was started.
        mainHandler.post(() -> applyRefreshResult(finalConfig, kycOk, userRefresh));
    }

    /** 应用刷新结果到 UI（主线程）。 */
    public final void applyRefreshResult(JSONObject configData, boolean kycFetched, boolean userRefresh) {
        // Cleared first so any later startRefresh can run again.
        refreshing = false;
        if (configData != null) {
            // Only a successful config re-renders the tiers; setTierValues then resets
            // selectedAmount to 0 before refreshBalanceAndHistory below may reselect tier 0.
            coinWallet.applyWithdrawConfig(configData);
            setTierValues(resolveTierValues());
            updateRateHint();
        }
        updateKycBanner();
        updateFeeDetail();
        // Appended after updateKycBanner rebuilt the text, so the cached-status note is added once
        // per refresh and only when the banner is shown.
        if (!kycFetched && kycBanner.getVisibility() == View.VISIBLE) {
            kycBannerText.setText(kycBannerText.getText() + "\n（实名状态为本地缓存，可下拉重试）");
        }
        refreshBalanceAndHistory();
        // Only a pull-started refresh stops the spinner and toasts; the toast wording depends on
        // the verification fetch alone, not on whether the config arrived.
        if (userRefresh) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(this, kycFetched ? "已刷新实名状态与提现策略" : "网络异常，已展示本地缓存的实名状态", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示提现实名状态条：按审核状态（待审核/已驳回/已通过/未认证）给出说明与入口；
     * 策略未要求实名时只提示实名的好处。
     */
    public final void updateKycBanner() {
        // A disabled banner hides the whole strip and skips every text and button update.
        if (!kycPolicy.isBannerEnabled()) {
            kycBanner.setVisibility(View.GONE);
            return;
        }
        kycBanner.setVisibility(View.VISIBLE);
        // A non-positive policy minimum falls back to 50.0, so with getMinAmount() returning 0 the
        // text quotes a ¥50 threshold. showLargeAmountDialog uses the same rule.
        double threshold = kycPolicy.getMinAmount() > 0 ? kycPolicy.getMinAmount() : 50.0;
        String levelTag = kycPolicy.getLayeredText();
        StringBuilder message = new StringBuilder();
        // When the policy does not require verification, the text only lists benefits and the
        // button label depends on approval alone.
        if (!kycPolicy.isCfgRequired()) {
            // 策略未要求实名：只提示好处
            message.append("当前提现无需实名认证；完成实名可提升账号可信度与后续额度");
            if (!TextUtils.isEmpty(levelTag)) message.append("\n").append(levelTag);
            kycActionButton.setText(kycPolicy.isApproved() ? "查看实名" : "去实名");
        } else switch (kycPolicy.getStatus()) {
            case "pending":
                // levelTag is appended here even when it is empty, unlike the default branch.
                message.append("您的实名申请正在审核中：").append(levelTag).append("\n审核通过前，≥ ¥").append(KycManager.formatAmount(threshold)).append(" 的档位暂不可提交（可先提现小额档位）");
                kycActionButton.setText("查看进度");
                break;
            case "rejected":
                message.append("您的实名申请已被驳回：").append(levelTag).append("\n请按驳回原因修改资料后重新提交");
                String rejectReason = kycPolicy.getRejectReason();
                if (!TextUtils.isEmpty(rejectReason)) message.append("（驳回原因：").append(rejectReason).append("）");
                kycActionButton.setText("去修改");
                break;
            case "approved":
                message.append("实名认证已通过").append(TextUtils.isEmpty(kycPolicy.getRealName()) ? "" : "（" + kycPolicy.getRealName() + "）").append("，全部档位均可提现");
                kycActionButton.setText("查看实名");
                break;
            // The default case covers every status not listed above and explains the small-amount
            // exemption below the threshold.
            default:
                message.append("单笔小额（< ¥").append(KycManager.formatAmount(threshold)).append("）免实名；≥ ¥").append(KycManager.formatAmount(threshold)).append(" 需先完成实名认证并通过审核");
                if (!TextUtils.isEmpty(levelTag)) message.append("\n").append(levelTag);
                kycActionButton.setText("去实名");
                break;
        }
        kycBannerText.setText(message.toString());
    }

    /**
     * 显示手续费明细：选定档位后，展示手续费 / 实际到账 / 审核方式（人工审核 or 小额秒到）。
     * 无策略数据时给出通用提示。
     */
    public final void updateFeeDetail() {
        // With no tier selected, the detail box is hidden and only the prompt is shown.
        if (selectedAmount <= 0) {
            feeDetailLayout.setVisibility(View.GONE);
            settleNoteText.setText("请选择提现金额档位后，此处会显示手续费与实际到账金额");
            return;
        }
        // A null from getFeeInfo means no policy data is available for this amount.
        JSONObject feeInfo = kycPolicy.getFeeInfo(selectedAmount);
        if (feeInfo == null) {
            // 无策略数据时给出通用提示
            feeDetailLayout.setVisibility(View.GONE);
            settleNoteText.setText("提交后由平台按当前提现策略处理，手续费与实际到账以受理结果为准");
            return;
        }
        double feeAmount = feeInfo.optDouble("fee_amount", 0);
        // Falls back to the amount minus the fee; for example, a 10 tier with fee_amount 0.3 and
        // no actual_amount shows ¥9.70.
        double actualAmount = feeInfo.optDouble("actual_amount", selectedAmount - feeAmount);
        boolean kycRequired = feeInfo.optBoolean("kyc_required", false);
        boolean fastSettle = feeInfo.optBoolean("fast_settle", false);

        StringBuilder detailText = new StringBuilder();
        detailText.append(String.format(Locale.CHINA, "提现金额：¥%s", KycManager.formatAmount(selectedAmount)));
        // A zero or negative fee is shown as fee-free, not as a number.
        if (feeAmount > 0) {
            detailText.append(String.format(Locale.CHINA, "\n手续费：¥%.2f", feeAmount));
        } else {
            detailText.append("\n手续费：免手续费");
        }
        detailText.append(String.format(Locale.CHINA, "\n实际到账：¥%.2f", actualAmount));
        if (kycRequired) {
            detailText.append("\n实名要求：需实名认证（当前：").append(kycPolicy.getStatusLabel()).append("）");
        } else {
            detailText.append("\n实名要求：小额免实名");
        }
        if (fastSettle) {
            detailText.append("\n审核方式：免人工审核，提交后直接进入打款队列（小额秒到）");
            detailText.append("\n预计到账：提交后由打款队列处理，通常当刻至数分钟内");
        } else {
            detailText.append("\n审核方式：需人工审核");
            detailText.append("\n预计到账：审核通过后自动打款（以提现记录状态为准）");
        }
        // 等级权益：有手续费减免比例时附加提示
        double feeWaivedRate = kycPolicy.getFeeDiscount();
        if (feeWaivedRate > 0) {
            detailText.append(String.format(Locale.CHINA, "\n等级权益：手续费已减免 %s%%",
                    KycManager.formatAmount(feeWaivedRate)));
        }
        feeDetailText.setText(detailText.toString());
        feeDetailLayout.setVisibility(View.VISIBLE);

        // Fast settlement wins over the verification note; the verification note appears only when
        // it is required and not yet approved, and manual review is the remaining case.
        if (fastSettle) {
            settleNoteText.setText(String.format(Locale.CHINA,
                    "本单 ¥%s ≤ 秒到上限 ¥%s，提交后免人工审核，直接进入打款队列",
                    KycManager.formatAmount(selectedAmount), KycManager.formatAmount(kycPolicy.getFastSettleMax())));
        } else if (kycRequired && !kycPolicy.isApproved()) {
            settleNoteText.setText("本单需实名认证通过后才能提交，请先完成实名");
        } else {
            settleNoteText.setText("本单需人工审核，审核通过后由平台按打款队列出款（以提现记录状态为准）");
        }
    }

    /** 跳转实名认证页。 */
    public final void openKycActivity() {
        startActivity(new Intent(this, KycActivity.class));
    }

    // 档位按钮 id，与档位下标一一对应
    public static final int[] tierButtonIds = {
            IdRes.btn_tier_0_1, IdRes.btn_tier_1, IdRes.btn_tier_5, IdRes.btn_tier_10, IdRes.btn_tier_50,
            IdRes.btn_tier_100, IdRes.btn_tier_300};

    /**
     * 按下发的档位值重新渲染按钮。
     * 档位少于按钮数量时多余按钮隐藏；点击事件按下标绑定。
     */
    public final void setTierValues(double[] values) {
        // A null or empty list is ignored, keeping the previous tiers, listeners and selection.
        if (values == null || values.length == 0) return;
        tierValues = values;
        // Extra values beyond the buttons are not shown; for example, 5 values over 7 buttons show
        // buttons 0–4 and hide 5–6, while 9 values show only the first 7.
        int visibleCount = Math.min(tierButtons.length, values.length);
        for (int index = 0; index < tierButtons.length; index++) {
            Button button = tierButtons[index];
            if (button == null) continue;
            if (index < visibleCount) {
                button.setVisibility(View.VISIBLE);
                button.setText(formatAmount(values[index]));
                // No tier stays highlighted, as selectedAmount is reset below.
                button.setSelected(false);
                button.setAlpha(1.0f);
                final int tierIndex = index;
                // Each re-render rebinds the click to the button's index, so a click always reads
                // the current tierValues[index].
                button.setOnClickListener(v -> selectTier(tierIndex));
            } else {
                button.setVisibility(View.GONE);
            }
        }
        // 档位所在容器中没有可见按钮时隐藏该容器
        java.util.Set<ViewGroup> containers = new HashSet<>();
        // Parents are collected into a set so a container holding several tier buttons is checked
        // once.
        for (Button button : tierButtons) {
            if (button != null && button.getParent() instanceof ViewGroup) {
                containers.add((ViewGroup) button.getParent());
            }
        }
        for (ViewGroup container : containers) {
            boolean hasVisible = false;
            for (int i = 0; i < container.getChildCount(); i++) {
                View sibling = container.getChildAt(i);
                // Any visible Button child keeps the container shown, including buttons that are
                // not tier buttons.
                if (sibling instanceof Button && sibling.getVisibility() == View.VISIBLE) {
                    hasVisible = true;
                    break;
                }
            }
            container.setVisibility(hasVisible ? View.VISIBLE : View.GONE);
        }
        // 重置选中金额
        selectedAmount = 0;
    }

    /**
     * Bounds are checked against both arrays; the balance refresh calls this with index 0 to
     * auto-select the first tier.
     */
    public final void selectTier(int index) {
        if (index < 0 || index >= tierValues.length || index >= tierButtons.length) return;
        selectedAmount = tierValues[index];
        for (int buttonIndex = 0; buttonIndex < tierButtons.length; buttonIndex++) {
            Button button = tierButtons[buttonIndex];
            if (button == null) continue;
            button.setSelected(buttonIndex == index);
            // The chosen button stays fully opaque and the others are dimmed to 0.55;
            // updateFeeDetail then shows the fee for the new amount.
            button.setAlpha(buttonIndex == index ? 1.0f : 0.55f);
        }
        // 选定档位后刷新手续费明细
        updateFeeDetail();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: app gate, account, payee name,
     * tier, coin balance, verification for the amount, then payee name against the verified name.
     */
    public final void submitWithdraw() {
        if (SecurityGate.isCoreBusinessBlocked()) {
            Toast.makeText(this, "应用校验异常，提现功能暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // 支付宝账号
        String account = alipayAccountInput.getText().toString().trim();
        // 收款人姓名：必填，需与支付宝实名一致
        String payeeName = payeeNameInput == null ? "" : payeeNameInput.getText().toString().trim();
        // Both inputs are trimmed first, so whitespace-only input counts as empty.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payeeName)) {
            Toast.makeText(this, "请输入收款人姓名（需与支付宝实名一致）", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedAmount <= 0) {
            Toast.makeText(this, "请选择提现金额档位", Toast.LENGTH_SHORT).show();
            return;
        }

        // 所需金币 = 提现金额 × 兑换比例
        int rate = coinWallet.getExchangeRate();
        // Coins needed = amount × rate, rounded to absorb floating-point error; for example, 0.1
        // yuan at a rate of 10000 gives 1000 coins.
        int costCoins = (int) Math.round(selectedAmount * rate);
        int coins = coinWallet.getWithdrawableCoins();
        // The check uses withdrawable coins, the same figure shown in the balance text.
        if (coins < costCoins) {
            Toast.makeText(this, "可提现金币不足，提现 " + formatAmount(selectedAmount)
                    + " 需 " + costCoins + " 金币（当前 " + coins + "）", Toast.LENGTH_SHORT).show();
            return;
        }

        // 需实名的档位在未通过实名认证时拦截，按审核状态引导
        if (kycPolicy.needsKyc(selectedAmount)
                && !kycPolicy.isApproved()) {
            // Large tiers are blocked before the name check, so an unverified user never reaches
            // the mismatch dialog.
            showLargeAmountDialog();
            return;
        }
        // 已实名时校验收款人姓名与实名一致
        if (kycPolicy.isApproved()
                && !TextUtils.isEmpty(kycPolicy.getRealName())
                && !payeeName.equals(kycPolicy.getRealName())) {
            // Applies only when approved with a non-empty real name; the comparison is exact after
            // trimming the input.
            showPayeeMismatchDialog(payeeName);
            return;
        }
        // costCoins is passed on so the worker and the local record use the value checked above.
        startSubmit(account, payeeName, costCoins);
    }

    /**
     * 需实名的大额档位在未通过实名认证时的分状态引导弹窗。
     */
    public final void showLargeAmountDialog() {
        // Same fallback as the banner: a non-positive minimum becomes 50.0.
        double threshold = kycPolicy.getMinAmount() > 0 ? kycPolicy.getMinAmount() : 50.0;
        String thresholdText = KycManager.formatAmount(threshold);
        String title;
        String message;
        String actionText;
        switch (kycPolicy.getStatus()) {
            case "pending":
                title = "实名审核中，暂不可提交大额提现";
                message = String.format(Locale.CHINA, "本单 ¥%s 已达到强制实名阈值 ¥%s。\n您的实名申请正在人工审核中，审核通过后即可提交。\n\n如需立即提现，可先选择 ¥%s 以下的小额档位（小额免实名）。",
                        KycManager.formatAmount(selectedAmount), thresholdText, thresholdText);
                actionText = "查看审核进度";
                break;
            case "rejected":
                title = "实名审核未通过，暂不可提交大额提现";
                String rejectReason = kycPolicy.getRejectReason();
                message = String.format(Locale.CHINA, "本单 ¥%s 已达到强制实名阈值 ¥%s。\n您的实名申请已被驳回，请修改资料后重新提交。%s\n\n如需立即提现，可先选择 ¥%s 以下的小额档位（小额免实名）。",
                        KycManager.formatAmount(selectedAmount), thresholdText,
                        TextUtils.isEmpty(rejectReason) ? "" : "\n驳回原因：" + rejectReason,
                        thresholdText);
                actionText = "去修改资料";
                break;
            default:
                title = "大额提现需先完成实名认证";
                message = String.format(Locale.CHINA, "本单 ¥%s 已达到强制实名阈值 ¥%s。\n本单金额为小额免实名政策之外，需先完成实名认证并通过审核。\n\n如需立即提现，可先选择 ¥%s 以下的小额档位（小额免实名）。",
                        KycManager.formatAmount(selectedAmount), thresholdText, thresholdText);
                actionText = "去实名认证";
                break;
        }
        // The positive action opens the verification page; cancel only dismisses.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(actionText, (dialog, which) -> openKycActivity())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 已实名但收款人姓名与实名不一致时的提示弹窗。 */
    public final void showPayeeMismatchDialog(String inputName) {
        // "去修改" just dismisses. "仍要提交" re-reads the account and recomputes coins with the same
        // formula as submitWithdraw, without rechecking the balance.
        new AlertDialog.Builder(this)
                .setTitle("收款人姓名与实名不一致")
                .setMessage("收款人姓名（" + inputName + "）与实名认证姓名（" + kycPolicy.getRealName()
                        + "）不一致，平台会以实名姓名为准校验，提交后可能被拒绝。\n建议修改收款人姓名与实名保持一致。")
                .setPositiveButton("去修改", null)
                .setNegativeButton("仍要提交", (dialog, which) ->
                        startSubmit(alipayAccountInput.getText().toString().trim(),
                                inputName,
                                (int) Math.round(selectedAmount * coinWallet.getExchangeRate())))
                .show();
    }

    /** 服务端返回需实名或风控拦截时的引导弹窗。 */
    public final void showRiskBlockedDialog(String serverMessage) {
        // The server message is shown as-is, and both the verification and risk cases lead to the
        // verification page.
        new AlertDialog.Builder(this)
                .setTitle("提现被拦截")
                .setMessage(serverMessage)
                .setPositiveButton("去实名认证", (dialog, which) -> openKycActivity())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 展示提现结果（含手续费/到账金额/审核方式）。 */
    public final void showWithdrawResult(JSONObject resultData) {
        // Server fields win over local values; a missing actual_amount falls back to the selected
        // amount minus the fee, as in updateFeeDetail.
        double feeAmount = resultData.optDouble("fee_amount", 0);
        double actualAmount = resultData.optDouble("actual_amount", selectedAmount - feeAmount);
        boolean fastSettle = resultData.optBoolean("fast_settle", false);
        String settleAt = resultData.optString("settle_at", "");
        // Falls back to the locally cached status when the server omits kyc_status.
        String kycStatus = resultData.optString("kyc_status", kycPolicy.getStatus());

        StringBuilder resultMessage = new StringBuilder();
        resultMessage.append(resultData.optString("message", "提现申请已提交"));
        resultMessage.append(String.format(Locale.CHINA, "\n\n提现金额：¥%s", KycManager.formatAmount(selectedAmount)));
        if (feeAmount > 0) {
            resultMessage.append(String.format(Locale.CHINA, "\n手续费：¥%.2f", feeAmount));
        } else {
            resultMessage.append("\n手续费：免手续费");
        }
        resultMessage.append(String.format(Locale.CHINA, "\n实际到账：¥%.2f", actualAmount));
        if (fastSettle) {
            resultMessage.append("\n审核方式：免人工审核（小额秒到），已进入打款队列");
            resultMessage.append("\n预计到账：").append(TextUtils.isEmpty(settleAt) ? "当刻" : settleAt);
        } else {
            resultMessage.append("\n审核方式：需人工审核");
            resultMessage.append("\n预计到账时间：").append(TextUtils.isEmpty(settleAt) ? "以提现记录状态为准" : settleAt);
        }
        // An empty status line is omitted; any unknown value is shown as unverified.
        if (!TextUtils.isEmpty(kycStatus)) {
            resultMessage.append("\n实名状态：").append(kycStatusLabel(kycStatus));
        }

        new AlertDialog.Builder(this)
                .setTitle(fastSettle ? "提现已受理（小额秒到）" : "提现申请已提交")
                .setMessage(resultMessage.toString())
                .setPositiveButton("知道了", null)
                .show();
        // The note stays until a later updateFeeDetail, such as the one run by the refresh started
        // in onSubmitResult, replaces it.
        if (fastSettle) {
            settleNoteText.setText("本次为小额秒到单，已进入打款队列，到账时间以提现记录为准");
        }
    }

    /**
     * Uses constant.equals(value), so a null status is safe and maps to unverified like any other
     * unknown value.
     */
    public final String kycStatusLabel(String kycStatus) {
        if ("approved".equals(kycStatus)) return "已认证";
        if ("pending".equals(kycStatus)) return "审核中";
        if ("rejected".equals(kycStatus)) return "已驳回";
        return "未认证";
    }

    /** 刷新金币余额、可提金额与本地提现记录。 */
    private void refreshBalanceAndHistory() {
        // Yuan = coins / rate in double; for example, 12345 coins at 10000 shows ¥1.23. A rate of
        // 0 yields Infinity or NaN instead of an exception.
        int coins = coinWallet.getWithdrawableCoins();
        coinBalanceText.setText(coins + " 金币");
        amountText.setText(String.format("¥%.2f", (double) coins / coinWallet.getExchangeRate()));
        // 金币足够且尚未选择档位时，默认选中最低档位
        double minWithdrawTier = tierValues.length > 0 ? tierValues[0] : tierAmounts[0];
        int minCostCoins = (int) Math.round(minWithdrawTier * coinWallet.getExchangeRate());
        if (coins >= minCostCoins && selectedAmount <= 0) {
            selectTier(0);
        }

        // The list is rebuilt from scratch on every call, so repeated calls never duplicate rows.
        historyLayout.removeAllViews();
        List<WithdrawRecord> records = historyStore.getWithdrawRecords();
        // An empty result gets a single grey placeholder row and the method returns early.
        if (records.isEmpty()) {
            TextView emptyRow = new TextView(this);
            emptyRow.setText("暂无提现记录");
            emptyRow.setPadding(16, 16, 16, 16);
            emptyRow.setTextColor(0xFF999999);
            historyLayout.addView(emptyRow);
            return;
        }
        for (WithdrawRecord record : records) {
            // The platform layout simple_list_item_1 has a TextView as its root, so the cast
            // holds.
            TextView row = (TextView) getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_1, historyLayout, false);
            String payeeSuffix = TextUtils.isEmpty(record.getPayeeName()) ? "" : " · " + record.getPayeeName();
            // Rows show the record's amount in coins, its status label and, when present, the
            // payee name.
            row.setText(record.getAmount() + " 金币 — " + WithdrawRecord.statusLabel(record.getStatus()) + payeeSuffix);
            row.setPadding(16, 12, 16, 12);
            historyLayout.addView(row);
        }
    }

    /** 取档位金额：优先下发的档位，回退本地兜底。 */
    public final double[] resolveTierValues() {
        // Server tiers are used only when present and non-empty; otherwise the local fallback
        // array is returned.
        double[] withdrawTiers = coinWallet.getWithdrawTiers();
        return (withdrawTiers == null || withdrawTiers.length <= 0) ? tierAmounts : withdrawTiers;
    }

    public final void updateRateHint() {
        // The minimum shown is the first rendered tier, matching the auto-selection rule.
        double minTier = tierValues.length > 0 ? tierValues[0] : tierAmounts[0];
        exchangeNoteText.setText("兑换比例：" + coinWallet.getExchangeRate() + " 金币 = 1 元 · 最低 "
                + formatAmount(minTier) + "起提 · 每日限 "
                + coinWallet.getDailyWithdrawLimit()
                + " 次 · 提交后由平台审核，支付宝到账");
    }

    /**
     * The button is disabled so a second tap cannot start a parallel submission; onSubmitResult
     * enables it again.
     */
    public final void startSubmit(String alipayAccount, String payeeName, int costCoins) {
        submitButton.setEnabled(false);
        submitButton.setText("提交中...");
        // 后台提交提现申请（含收款人姓名）
        String token = AuthSession.getAccessToken();
        // Read on the main thread, so the request sends the amount costCoins was priced from.
        final double amount = selectedAmount;
        new Thread(() -> {
            // Runs on the withdraw-submit thread with values captured on the main thread.
            JSONObject submitResult = ApiClient.submitWithdraw(token, alipayAccount, amount, payeeName);
            // A null response counts as failure and gets a generic retry message.
            boolean success = submitResult != null && submitResult.optBoolean("success", false);
            String message = submitResult == null
                    ? "提现申请失败，请稍后重试"
                    : submitResult.optString("message", "提现申请失败");
            mainHandler.post(() -> onSubmitResult(success, alipayAccount, costCoins, payeeName, submitResult, message));
        }, "withdraw-submit").start();
    }

    /**
     * Runs on the main thread via mainHandler, after the worker finishes.
     */
    public final void onSubmitResult(boolean success, String alipayAccount, int costCoins, String payeeName,
                                JSONObject resultData, String message) {
        // After destroy only the local record of a success is kept; the page shows nothing more.
        if (isDestroyed()) {
            if (success) coinWallet.recordWithdraw(alipayAccount, costCoins, payeeName);
            return;
        }
        if (success) {
            // 本地记录本次提现
            coinWallet.recordWithdraw(alipayAccount, costCoins, payeeName);
            // 展示服务端返回的手续费/到账金额/审核方式
            showWithdrawResult(resultData);
            // Runs after the record is written so the history list includes it.
            refreshBalanceAndHistory();
            // 刷新状态条／手续费明细／档位
            startRefresh(false);
        } else {
            // 服务端返回需实名/风控拦截：弹出引导弹窗
            if (resultData != null
                    && (resultData.optBoolean("kyc_required", false)
                            || resultData.optBoolean("risk_blocked", false))) {
                // A verification or risk flag from the server gets a guided dialog instead of a
                // toast, followed by a refresh in case the status changed on the server.
                showRiskBlockedDialog(message);
                // 拦截后服务端若已更新实名状态，刷新提示条／手续费明细
                startRefresh(false);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
        // 恢复提交按钮
        submitButton.setEnabled(true);
        // Reached on both success and failure, restoring the button label set in startSubmit.
        submitButton.setText("提交提现申请");
    }

    public final String formatAmount(double amount) {
        // Whole numbers drop their decimals: 5.0 gives "5 元", while 0.1 keeps its decimal and
        // gives "0.1 元".
        if (amount == Math.floor(amount)) return ((int) amount) + " 元";
        return String.valueOf(amount) + " 元";
    }
}
