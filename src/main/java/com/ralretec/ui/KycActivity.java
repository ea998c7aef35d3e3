/*
 * Shows real-name verification state held by the local KYC manager and keeps it in step with the
 * server. Each sync fetches status for the device id on a worker thread, feeds the reply into the
 * manager, then redraws on the main thread through refreshViews(). That method derives every
 * panel's visibility, the submitted-data summary, the form and the policy text from the manager's
 * current state. The form is offered only when the status is neither pending nor approved, and
 * submission checks name, an 18-character ID number with its check character and an optional phone
 * before posting on a worker thread. A volatile syncing flag keeps at most one status request in
 * flight; syncs run on create, on every resume, on pull-to-refresh and after each submit.
 */
package com.ralretec.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralretec.security.SecurityGate;

import java.util.Locale;

import app.res.IdRes;
import app.res.LayoutIds;

import org.json.JSONObject;

import app.kyc.KycManager;

import app.core.ApiClient;
import app.core.DeviceManager;

/**
 * 实名认证页面。
 *
 * <p>支持首次提交、被拒后重新提交、审核中以及审核通过只读查看。</p>
 */
public class KycActivity extends AppCompatActivity {

    private DeviceManager sessionManager;
    private KycManager kycManager;
    private Handler handler;

    private SwipeRefreshLayout refreshLayout;
    private TextView statusText;
    private TextView statusDescText;
    private TextView syncText;
    private LinearLayout rejectLayout;
    private TextView rejectReasonText;
    private LinearLayout pendingLayout;
    private LinearLayout submittedLayout;
    private TextView submittedInfoText;
    private LinearLayout formLayout;
    private EditText realNameInput;
    private EditText idCardInput;
    private EditText phoneInput;
    private Button submitButton;
    private TextView policyText;

    /**
     * Set on the main thread before a sync starts and cleared inside the posted result, so any
     * sync requested while one is running is dropped.
     */
    private volatile boolean syncing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_kyc);
        setTitle("实名认证");

        handler = new Handler(Looper.getMainLooper());
        kycManager = KycManager.getInstance(this);
        sessionManager = DeviceManager.getInstance(this);

        initViews();
        // Draws the cached state first so the page has content before the network reply arrives.
        refreshViews();
        // With onResume also syncing, a fresh launch asks twice; the second call returns at once
        // while the first is still running.
        syncStatus(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        syncStatus(false);
    }

    private void initViews() {
        refreshLayout = findViewById(IdRes.swipe_kyc);
        statusText = findViewById(IdRes.tv_kyc_status);
        statusDescText = findViewById(IdRes.tv_kyc_status_desc);
        syncText = findViewById(IdRes.tv_kyc_sync);
        rejectLayout = findViewById(IdRes.ll_reject);
        rejectReasonText = findViewById(IdRes.tv_reject_reason);
        pendingLayout = findViewById(IdRes.ll_pending);
        submittedLayout = findViewById(IdRes.ll_submitted);
        submittedInfoText = findViewById(IdRes.tv_submitted_info);
        formLayout = findViewById(IdRes.ll_kyc_form);
        realNameInput = findViewById(IdRes.et_kyc_real_name);
        idCardInput = findViewById(IdRes.et_kyc_id_card);
        phoneInput = findViewById(IdRes.et_kyc_phone);
        submitButton = findViewById(IdRes.btn_kyc_submit);
        policyText = findViewById(IdRes.tv_kyc_policy);

        refreshLayout.setOnRefreshListener(this::refreshStatus);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    private void onSubmitClicked(View v) {
        submit();
    }

    // ============= 本地 UI 状态 =============

    private void refreshViews() {
        // Used only to decide below whether the summary panel appears.
        String status = kycManager.getStatus();
        statusText.setText(kycManager.getStatusLabel());
        statusDescText.setText(kycManager.getStatusHint());
        syncText.setText(kycManager.getSyncStatusText());

        // 驳回原因
        if (kycManager.isRejected()) {
            rejectLayout.setVisibility(View.VISIBLE);
            String reason = kycManager.getRejectReason();
            rejectReasonText.setText(TextUtils.isEmpty(reason) ? "未填写驳回原因，请联系客服或重新提交资料" : reason);
        } else {
            rejectLayout.setVisibility(View.GONE);
        }

        // 审核中提示
        pendingLayout.setVisibility(kycManager.isPending() ? View.VISIBLE : View.GONE);

        // 已提交资料摘要
        if (kycManager.exists() && !"".equals(status)) {
            // Shown only when the manager has a record whose status is non-empty.
            submittedLayout.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append("姓名：").append(textOrDash(kycManager.getRealName())).append("\n");
            sb.append("证件号：").append(textOrDash(kycManager.getMaskedIdCard())).append("\n");
            sb.append("手机号：").append(textOrDash(kycManager.getPhone()));
            if (!TextUtils.isEmpty(kycManager.getSubmittedAt())) {
                sb.append("\n提交时间：").append(kycManager.getSubmittedAt());
            }
            if (kycManager.isApproved() && !TextUtils.isEmpty(kycManager.getReviewedAt())) {
                sb.append("\n审核通过时间：").append(kycManager.getReviewedAt());
            }
            submittedInfoText.setText(sb.toString());
        } else {
            submittedLayout.setVisibility(View.GONE);
        }

        // 表单区：审核中 / 已通过时隐藏；其余状态可填写
        boolean canSubmit = !kycManager.isPending() && !kycManager.isApproved();
        // Pending and approved hide the form; every other status, including rejected and no
        // record, shows it.
        formLayout.setVisibility(canSubmit ? View.VISIBLE : View.GONE);
        if (canSubmit && kycManager.isRejected()) {
            // 被拒后预填上一次填写的资料（证件号不回填，需用户核对后重新录入）
            if (TextUtils.isEmpty(realNameInput.getText().toString())) {
                realNameInput.setText(kycManager.getRealName());
            }
            if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                // Strips '*' and pre-fills only if 11 characters remain, so a masked value such as
                // 138****5678 (7 left) is not filled back, while an unmasked number is.
                String ph = kycManager.getPhone().replace("*", "");
                if (ph.length() == 11) phoneInput.setText(ph);
            }
        }

        updatePolicyText();
    }

    private String textOrDash(String s) {
        return TextUtils.isEmpty(s) ? "—" : s;
    }

    // ============= 与后台同步 =============

    /** 下拉刷新时拉取最新实名状态 */
    private void refreshStatus() {
        syncStatus(true);
    }

    private void syncStatus(boolean fromRefresh) {
        // A second request returns at once; for pull-to-refresh the spinner is stopped so it
        // doesn't keep spinning.
        if (syncing) {
            if (fromRefresh) refreshLayout.setRefreshing(false);
            return;
        }
        syncing = true;
        String deviceId = sessionManager.getDeviceId();
        new Thread(() -> {
            JSONObject resp = ApiClient.fetchKycStatus(deviceId);
            // Runs on the worker thread; the returned flag decides later whether the cached-data
            // toast appears.
            boolean ok = kycManager.syncFromResponse(resp);
            handler.post(() -> {
                // Cleared on the main thread before redrawing, so a resume right afterwards can
                // start a new sync.
                syncing = false;
                refreshViews();
                if (!ok) {
                    Toast.makeText(KycActivity.this, "实名状态同步失败，当前展示本地缓存", Toast.LENGTH_SHORT).show();
                }
                if (fromRefresh) refreshLayout.setRefreshing(false);
            });
        }, "kyc-status-sync").start();
    }

    private void updatePolicyText() {
        StringBuilder sb = new StringBuilder();
        sb.append("· ").append(kycManager.getLayeredText());

        // A non-positive configured minimum falls back to 50; a minimum of 0 therefore prints
        // formatAmount(50.0) in the threshold text.
        double min = kycManager.getMinAmount() > 0 ? kycManager.getMinAmount() : 50.0;
        if (kycManager.isCfgRequired()) {
            sb.append(String.format(Locale.CHINA,
                    "\n· 当前策略：单笔小额（< ¥%s）提现免实名，大额提现需实名审核通过",
                    KycManager.formatAmount(min)));
        } else {
            sb.append("\n· 当前策略：未开启实名闸门，全部档位均可直接提现（以提现页展示为准）");
        }

        sb.append("\n· ").append(kycManager.getFastSettleHint());
        if (kycManager.isPolicyFeeEnabled() && !TextUtils.isEmpty(kycManager.getFeeText())) {
            sb.append("\n· 阶梯手续费：").append(kycManager.getFeeText());
            double d = kycManager.getFeeDiscount();
            if (d > 0) {
                // "%%" prints a literal percent sign after the formatted discount.
                sb.append(String.format(Locale.CHINA, "（您的等级权益减免 %s%%）", KycManager.formatAmount(d)));
            }
        }
        sb.append("\n· 收款人姓名须与实名姓名一致，否则提现会被拦截");
        policyText.setText(sb.toString());
    }

    // ============= 表单校验与提交 =============

    private void submit() {
        // Checked first, before the status checks and before any input is read.
        if (SecurityGate.isCoreBusinessBlocked()) {
            Toast.makeText(this, "应用校验异常，实名认证暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // 二次防护：审核中 / 已通过直接拦截
        if (kycManager.isPending()) {
            // Repeats the form-visibility rule, because the cached state may have changed since
            // the form was drawn.
            Toast.makeText(this, "实名信息正在审核中，请耐心等待审核结果", Toast.LENGTH_SHORT).show();
            return;
        }
        if (kycManager.isApproved()) {
            Toast.makeText(this, "该账号已实名认证通过，无需重复提交", Toast.LENGTH_SHORT).show();
            return;
        }

        String realName = realNameInput.getText().toString().trim();
        // Upper-casing lets a lowercase x as the last character pass the 'X' comparisons in
        // validation.
        String idCard = idCardInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        String phone = phoneInput.getText().toString().trim();

        String valid = validateInput(realName, idCard, phone);
        if (valid != null) {
            Toast.makeText(this, valid, Toast.LENGTH_SHORT).show();
            return;
        }

        submitButton.setEnabled(false);
        submitButton.setText("提交中...");
        String deviceId = sessionManager.getDeviceId();
        new Thread(() -> {
            JSONObject resp = ApiClient.submitKyc(deviceId, realName, idCard, phone, "");
            // A null reply counts as failure and gets the default message.
            boolean success = resp != null && resp.optBoolean("success", false);
            String message = resp != null ? resp.optString("message", "提交失败，请稍后重试") : "提交失败，请稍后重试";
            // Posted to the main looper so button state and toasts change on the UI thread.
            handler.post(() -> onSubmitResult(success, message));
        }, "kyc-submit").start();
    }

    private void onSubmitResult(boolean success, String message) {
        // The button is restored in both branches.
        submitButton.setEnabled(true);
        submitButton.setText("提交实名认证");
        if (success) {
            // 提交成功：清空证件号敏感输入，提示审核中，并立刻同步一次真实状态
            if (idCardInput != null) idCardInput.setText("");
            // Marks the local record submitted so the refreshViews right after hides the form
            // before the server sync returns.
            kycManager.markSubmitted();
            refreshViews();
            new AlertDialog.Builder(this)
                    .setTitle("提交成功")
                    .setMessage("实名信息已提交，状态为「审核中」。\n平台人工审核完成后可在此页查询结果；审核通过后即可提交大额提现。")
                    .setPositiveButton("知道了", null)
                    .show();
            // 再从后台拉一次，确保展示与真实审核状态一致
            syncStatus(false);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Syncs even on failure so the page reflects whatever the server now holds.
            syncStatus(false);
        }
    }

    /** 本地表单校验，返回错误提示；通过返回 null */
    private String validateInput(String realName, String idCard, String phone) {
        // Checks run in order and the first failure is returned; a 17-character ID gets the length
        // message before any character check.
        if (realName.length() < 2) return "姓名至少 2 个字";
        if (realName.length() > 20) return "姓名过长";
        if (idCard.length() != 18) return "身份证号须为 18 位";
        for (int i = 0; i < idCard.length(); i++) {
            char c = idCard.charAt(i);
            // X stands only as the check character, the 18th.
            if (!(Character.isDigit(c) || (c == 'X' && i == 17))) return "身份证号含非法字符";
        }
        if (!isValidIdCard(idCard)) return "身份证号校验位不正确，请核对后重新输入";
        // The phone is optional: empty passes, otherwise it must be 11 digits starting with 1.
        if (!TextUtils.isEmpty(phone) && (phone.length() != 11 || !phone.startsWith("1") || !TextUtils.isDigitsOnly(phone))) {
            return "手机号格式不正确";
        }
        return null;
    }

    /** 本地 18 位身份证号校验（加权校验 + 校验位） */
    private boolean isValidIdCard(String id) {
        // id 已保证长度 18 且大写
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        // Indexed by sum % 11: remainder 0 maps to '1', 1 to '0', 2 to 'X', and so on down the
        // list.
        char[] ch = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Subtracting '0' turns each character into its digit; positions 0–16 are digits
            // because validateInput allows X only at index 17.
            sum += (id.charAt(i) - '0') * w[i];
        }
        // For a weighted sum of 13, 13 % 11 = 2, so the 18th character must be 'X' for the number
        // to pass.
        return ch[sum % 11] == id.charAt(17);
    }
}
