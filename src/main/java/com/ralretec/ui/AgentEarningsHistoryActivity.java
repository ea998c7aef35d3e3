/*
 * Shows an agent's earnings, day by day. onCreate binds the views and a main-looper Handler, then
 * calls loadEarningsHistory. Without a stored agent id, that method shows a placeholder at once;
 * otherwise it fetches the history on a background thread and posts the result to showEarnings.
 * showEarnings renders rows when the call succeeded with a non-empty data array; otherwise it
 * shows a placeholder whose hint tells an empty response from a failed one. Both render paths
 * clear listLayout first, so a later call replaces the rows rather than adding to them.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import res.IdRes;
import res.LayoutIds;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.DeviceManager;

/**
 * 代理收益明细（按日）页面。
 *
 * 接口无数据或拉取失败时展示本地占位。
 */
public class AgentEarningsHistoryActivity extends AppCompatActivity {

    /**
     * Bound in onCreate before loading starts; every render method writes to these views, so they
     * must be set before loadEarningsHistory runs.
     */
    public android.widget.TextView totalAmountView;
    public android.widget.TextView hintView;
    public android.widget.TextView emptyView;
    public android.widget.LinearLayout listLayout;

    /**
     * agentStore supplies the agent id. mainHandler carries results from the worker thread back to
     * the UI thread, the only thread allowed to touch views.
     */
    public DeviceManager agentStore;
    public Handler mainHandler;

    /**
     * Uses Math.round, so 3 dp at density 1.5 is 4.5 px, which rounds to 5.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_agent_earnings_history);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("收益明细（按日）");
        }
        mainHandler = new Handler(Looper.getMainLooper());
        agentStore = DeviceManager.getInstance(this);
        totalAmountView = findViewById(IdRes.tv_history_total);
        hintView = findViewById(IdRes.tv_history_hint);
        emptyView = findViewById(IdRes.tv_history_empty);
        listLayout = findViewById(IdRes.ll_history_list);
        loadEarningsHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** 拉取后端收益历史；无代理身份时直接展示占位 */
    public final void loadEarningsHistory() {
        String agentId = agentStore.getAgentId();
        if (TextUtils.isEmpty(agentId)) {
            showPlaceholder("当前设备非代理身份，无收益数据");
            return;
        }
        // The network call runs off the main thread; only the success flag and data array are
        // handed to the UI through the handler.
        new Thread(() -> {
            JSONObject parsed = ApiClient.fetchEarningsHistory(agentId);
            // A missing or non-boolean success field counts as failure, and data is ignored unless
            // success is true.
            boolean ok = parsed.optBoolean("success", false);
            JSONArray arr = ok ? parsed.optJSONArray("data") : null;
            mainHandler.post(() -> showEarnings(ok, arr));
        }).start();
    }

    public final void showEarnings(boolean ok, JSONArray arr) {
        // Only a successful response with at least one entry renders rows. Success with null or
        // empty data, and any failure, both fall to the placeholder with different hints.
        if (ok && arr != null && arr.length() > 0) {
            renderEarningsRows(arr);
        } else {
            showPlaceholder(ok ? "暂无收益记录（接口返回为空）" : "收益接口拉取失败，展示本地占位 · 待后端下发");
        }
    }

    /** 本地占位收益（后端未下发或为空时展示） */
    public final void showPlaceholder(String hintText) {
        // Clears earlier rows so repeated calls do not stack; the placeholder path also resets the
        // total to zero below.
        listLayout.removeAllViews();
        emptyView.setVisibility(android.view.View.VISIBLE);
        emptyView.setText(hintText + "\n\n（本地占位 · 待后端下发后自动刷新）");

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFFFFFFFF);
        ViewGroup.MarginLayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 12 dp side margins and 4 dp vertical gaps separate the row cards; the padding adds 16 dp
        // and 12 dp inside each card.
        params.setMargins(dp(12), dp(4), dp(12), dp(4)); row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setLayoutParams(params);

        android.widget.TextView date = new android.widget.TextView(this);
        date.setText("示例日期（本地占位）");
        date.setTextSize(13);
        date.setTextColor(0xFF999999);
        // Width 0 with weight 1 makes the date take the remaining width, which pushes the amount
        // to the right edge.
        date.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(date);

        android.widget.TextView amount = new android.widget.TextView(this);
        amount.setText("¥0.00");
        amount.setTextSize(13);
        amount.setTextColor(0xFF999999);
        row.addView(amount);
        listLayout.addView(row);

        totalAmountView.setText("0.00 元");
    }

    /** 渲染收益行 + 汇总总计 */
    public final void renderEarningsRows(JSONArray arr) {
        // Hides the empty message, since this path only runs with at least one entry.
        emptyView.setVisibility(android.view.View.GONE);
        listLayout.removeAllViews();
        double total = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped and add nothing to the total.
            if (item == null) continue;
            String date = item.optString("date", "");
            // A missing amount counts as 0; for example, entries of 12.5 and 7.25 give a total
            // shown as "19.75 元".
            double amount = item.optDouble("amount", 0);
            int count = item.optInt("count", 0);
            total += amount;

            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(0xFFFFFFFF);
            ViewGroup.MarginLayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(12), dp(4), dp(12), dp(4)); row.setPadding(dp(16), dp(12), dp(16), dp(12));
            row.setLayoutParams(params);

            android.widget.TextView dateView = new android.widget.TextView(this);
            dateView.setText(date);
            dateView.setTextSize(14);
            dateView.setTextColor(0xFF333333);
            dateView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(dateView);

            android.widget.TextView countView = new android.widget.TextView(this);
            countView.setText(count + " 笔");
            countView.setTextSize(12);
            countView.setTextColor(0xFF999999);
            row.addView(countView);

            android.widget.TextView amountView = new android.widget.TextView(this);
            // Formats with the default locale, so some locales show a comma decimal separator, as
            // in ¥12,50.
            amountView.setText(String.format(Locale.getDefault(), "¥%.2f", amount));
            amountView.setTextSize(14);
            amountView.setTextColor(0xFFFF6B35);
            amountView.setPadding(dp(12), 0, 0, 0);
            row.addView(amountView);

            listLayout.addView(row);
        }
        totalAmountView.setText(String.format(Locale.getDefault(), "%.2f 元", total));
        // The hint text is only set on this success path; the placeholder path leaves hintView
        // unchanged.
        hintView.setText("收益按日统计（口径：后端 /api/agent/earnings-history 实发记录）");
    }
}
