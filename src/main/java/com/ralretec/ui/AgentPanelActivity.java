/*
 * Runs the agent center. initViews binds the views and listeners, then fetchInviteInfo loads
 * commission and invite data on a background thread and hands both results to renderInviteInfo on
 * the main thread. renderInviteInfo resolves the current and maximum commission rates through
 * fallbacks, updates maxCommissionRate and the SeekBar, and rebuilds the earnings list.
 * saveCommissionRate rejects an empty password or a rate above maxCommissionRate, then posts the
 * new rate on a worker thread, with the save button disabled until the reply arrives. Until the
 * first render completes, the save check uses the initial maximum of 15.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import res.IdRes;
import res.LayoutIds;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;

import logging.AppLogger;

/**
 * 代理中心
 */
public class AgentPanelActivity extends AppCompatActivity {

    /**
     * Bound in initViews; renderInviteInfo and saveCommissionRate read and write these on the main
     * thread.
     */
    public TextView inviteCodeView;
    public TextView inviteLinkView;
    public TextView commissionRateView;
    public SeekBar commissionSeekBar;
    public TextView maxCommissionView;
    public EditText passwordInput;
    public Button saveButton;
    public TextView downlineCountView;
    public TextView totalEarningsView;
    public LinearLayout earningsListLayout;

    public DeviceManager agentStore;
    public Handler mainHandler;

    // 分佣上限：初始 15，由后端下发后更新
    public int maxCommissionRate = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_agent_panel);
        setTitle("代理中心");

        mainHandler = new Handler(Looper.getMainLooper());
        agentStore = DeviceManager.getInstance(this);

        initViews();
        fetchInviteInfo();
    }

    public final void initViews() {
        inviteCodeView = findViewById(IdRes.tv_agent_invite_code);
        inviteLinkView = findViewById(IdRes.tv_agent_invite_link);
        commissionRateView = findViewById(IdRes.tv_commission_rate);
        commissionSeekBar = findViewById(IdRes.seekbar_commission);
        maxCommissionView = findViewById(IdRes.tv_max_commission);
        passwordInput = findViewById(IdRes.et_commission_password);
        saveButton = findViewById(IdRes.btn_save_commission);
        downlineCountView = findViewById(IdRes.tv_downline_count);
        totalEarningsView = findViewById(IdRes.tv_total_earnings);
        earningsListLayout = findViewById(IdRes.ll_earnings_list);

        // 显示代理 ID
        String agentId = agentStore.getAgentId();
        // Only a null id is skipped; an empty id still fills both fields, leaving the link with an
        // empty agent value.
        if (agentId != null) {
            inviteCodeView.setText(agentId);
            inviteLinkView.setText("https://invite-host.example/invite?agent=" + agentId);
        }

        // SeekBar 监听
        commissionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the label also follows setProgress calls made from
                // renderInviteInfo.
                commissionRateView.setText("当前抽成比例: " + progress + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        saveButton.setOnClickListener(v -> saveCommissionRate());

        // "我的下级"按钮：进入团队层级页
        findViewById(IdRes.btn_agent_downline).setOnClickListener(v ->
            startActivity(new Intent(this, AgentDownlineActivity.class)));

        // 代理专属页入口
        findViewById(IdRes.btn_agent_withdraw_review).setOnClickListener(v ->
            startActivity(new Intent(this, AgentWithdrawReviewActivity.class)));
        findViewById(IdRes.btn_agent_settlement).setOnClickListener(v ->
            startActivity(new Intent(this, AgentSettlementActivity.class)));
        findViewById(IdRes.btn_agent_earnings_history).setOnClickListener(v ->
            startActivity(new Intent(this, AgentEarningsHistoryActivity.class)));
    }

    public final void fetchInviteInfo() {
        String agentId = agentStore.getAgentId();
        // The device id is sent as the project id for the commission lookup.
        String projectId = agentStore.getDeviceId();
        new Thread(() -> {
            // 分别拉取抽佣信息与邀请信息（无代理 ID 时跳过后者），合并后在主线程渲染。
            JSONObject commissionInfo = ApiClient.fetchCommissionInfo(projectId);
            JSONObject inviteInfo = TextUtils.isEmpty(agentId) ? null
                    : ApiClient.fetchInviteInfo(agentId);
            // Both results are posted together, so the render always sees the invite and
            // commission data from the same fetch.
            mainHandler.post(() -> applyInviteInfo(inviteInfo, commissionInfo));
        }).start();
    }

    /** 在主线程应用拉取/解析后的邀请+抽佣信息。inviteInfo 可为 null（统一回退占位）。 */
    public final void applyInviteInfo(JSONObject inviteInfo, JSONObject commissionInfo) {
        renderInviteInfo(inviteInfo, commissionInfo);
    }

    // ── 保存抽成比例 ──────────────────────────────────────────
    public final void saveCommissionRate() {
        String agentId = agentStore.getAgentId();
        String password = passwordInput.getText().toString().trim();
        // Progress is limited by the SeekBar's max. The check below covers the case where that max
        // and maxCommissionRate differ, as before the first render.
        int newRate = commissionSeekBar.getProgress();

        // Because the input is trimmed, a password made only of spaces counts as empty.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码确认修改", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newRate > maxCommissionRate) {
            Toast.makeText(this, "超出最大允许比例 " + maxCommissionRate + "%", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled to block duplicate submits; the posted runnable re-enables it on both success
        // and failure.
        saveButton.setEnabled(false);

        new Thread(() -> {
            JSONObject result = ApiClient.postCommissionRate(agentId, newRate, password);
            // A missing success field counts as failure, and the server's message falls back to a
            // fixed failure text.
            boolean success = result.optBoolean("success", false);
            String message = result.optString("message", "修改失败");
            mainHandler.post(() -> {
                if (success) {
                    Toast.makeText(this, "抽成比例已更新为 " + newRate + "%", Toast.LENGTH_SHORT).show();
                    // The password is cleared only on success, so a failed attempt can be
                    // corrected and retried.
                    passwordInput.setText("");
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                saveButton.setEnabled(true);
            });
        }).start();
    }

    // ── 渲染邀请信息 ──────────────────────────────────────────
    //
    // 使用的字段：
    //   commission_rate            当前抽成比例（%）；未返回（<=0）时取 commissionInfo 的
    //                              commission_rate，仍无效则用兜底常量。
    //   max_commission_rate        最大可调比例；未下发时取 max(当前, 兜底常量)。
    //   downline_count             下级总数
    //   total_earnings             累计收益（元）
    //   earnings_list              近期收益明细列表（可空）
    //
    private static final int DEFAULT_COMMISSION_FALLBACK = 15;

    public final void renderInviteInfo(JSONObject info,
                                  JSONObject commissionInfo) {
        // A null invite result becomes an empty object, so every opt call below falls back to its
        // default.
        if (info == null) info = new JSONObject();

        // commissionInfo 中的抽佣比例，用作当前比例的回退值。
        int committedCommissionRate = -1;
        String commissionRateSource = "";
        if (commissionInfo != null) {
            committedCommissionRate = commissionInfo.optInt("commission_rate", -1);
            commissionRateSource = commissionInfo.optString("commission_rate_source", "");
        }

        int currentRate = info.optInt("commission_rate", -1);
        int serverMax = info.optInt("max_commission_rate", -1);

        // 回退链：邀请信息中的当前比例 → commissionInfo 中的比例 → 兜底常量。
        if (currentRate <= 0) {
            // For example, an invite rate of 0 with a commission rate of 12 gives 12; with both
            // missing or non-positive, it gives 15.
            currentRate = committedCommissionRate > 0 ? committedCommissionRate : DEFAULT_COMMISSION_FALLBACK;
        }
        // 最大可调：服务端下发则用之；否则取 max(当前, 兜底)。
        maxCommissionRate = serverMax > 0 ? serverMax : Math.max(currentRate, DEFAULT_COMMISSION_FALLBACK);

        // A missing server max is logged with every fallback input, and the label adds a note that
        // back-end settings take precedence.
        if (serverMax <= 0) {
            AppLogger.d("AgentPanelActivity", "服务端未下发 max_commission_rate，按分佣真值渲染："
                    + "rate=" + currentRate + "%（invite-info 真值=" + committedCommissionRate
                    + "，source=" + commissionRateSource + "，兜底常量=" + DEFAULT_COMMISSION_FALLBACK + "%）");
            maxCommissionView.setText("（最大可调: " + maxCommissionRate + "% · 以后台配置为准）");
        } else {
            maxCommissionView.setText("（最大可调: " + maxCommissionRate + "%）");
        }

        int downlineCount = info.optInt("downline_count", 0);
        double totalEarnings = info.optDouble("total_earnings", 0.0);

        // setProgress clamps to the current max, so the max is set first to keep the new rate from
        // being cut by the previous range.
        commissionSeekBar.setMax(maxCommissionRate);
        commissionSeekBar.setProgress(currentRate);
        // Set directly because setProgress with an unchanged value does not call the listener,
        // which would leave the label stale.
        commissionRateView.setText("当前抽成比例: " + currentRate + "%");
        downlineCountView.setText(String.valueOf(downlineCount));
        // String.format without a locale uses the default locale's decimal separator.
        totalEarningsView.setText(String.format("%.2f 元", totalEarnings));

        // 收益明细：无 earnings_list 时显示提示
        earningsListLayout.removeAllViews();
        JSONArray earningsArr = info.optJSONArray("earnings_list");
        if (earningsArr == null || earningsArr.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText("暂无收益记录\n（后端未下发明细，待后端下发后自动展示）");
            // This padding is in raw pixels, not dp, unlike the other screens' rows.
            empty.setPadding(16, 16, 16, 16);
            empty.setTextColor(0xFF999999);
            earningsListLayout.addView(empty);
        } else {
            for (int i = 0; i < earningsArr.length(); i++) {
                JSONObject item = earningsArr.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (item == null) continue;
                TextView row = new TextView(this);
                String time = item.optString("time", "");
                double amount = item.optDouble("amount", 0);
                String desc = item.optString("description", "");
                // For example, time "10:00", amount 3.5 and description "x" produce "10:00 - ¥3.50
                // - x".
                row.setText(time + " - ¥" + String.format("%.2f", amount) + " - " + desc);
                row.setPadding(16, 12, 16, 12);
                earningsListLayout.addView(row);
            }
        }
    }
}
