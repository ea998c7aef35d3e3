/*
 * Lists every withdrawal record from this screen's own RecordDatabase helper in a scrolling column
 * and converts coin amounts to yuan with the CoinWallet exchange rate. Pending rows get approve
 * and reject buttons. A review stores the new status, then inserts a settlement entry describing
 * the decision, then rebuilds the list. Rendering happens in onResume rather than onCreate, so the
 * list is read again every time the screen comes back to the foreground. The helper is opened in
 * onCreate and closed in onDestroy.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import wallet.CoinWallet;

import p9.RecordDatabase;
import p9.WithdrawRecord;

/**
 * 提现申请审核。
 * 列出全部提现记录，pending 状态可点「通过」/「驳回」，借 RecordDatabase
 * 的 updateWithdrawStatus 落库，同时写一条审核流水。
 */
public class AgentWithdrawReviewActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy. Every read and write on this screen goes through
     * it on the main thread.
     */
    private RecordDatabase dbHelper;
    /**
     * Holds only the record rows. renderList clears and refills it, while the header tip sits
     * outside it and stays.
     */
    private LinearLayout listContainer;

    /**
     * Each card has an id/amount/account line and a time/status line. The button row is appended
     * only when the status is exactly "pending".
     */
    private View buildRow(final WithdrawRecord w) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(0xFF1E1E36);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        row.setLayoutParams(lp);

        // For example, amount 3000 at rate 1000 formats as "3.00 元" in the default locale.
        String yuanStr = String.format(Locale.getDefault(), "%.2f 元",
                (double) w.getAmount() / CoinWallet.getInstance(getApplicationContext()).getExchangeRate());
        TextView top = new TextView(this);
        top.setText("单号 #" + w.getId() + " ｜ " + yuanStr + " ｜ " + w.getAlipayAccount());
        top.setTextColor(0xFFFFFFFF);
        top.setTextSize(14);
        row.addView(top);

        TextView bottom = new TextView(this);
        bottom.setText("提交时间：" + w.getCreatedAt() + " ｜ 状态：" + WithdrawRecord.statusLabel(w.getStatus()));
        bottom.setTextColor(0xFFAAAAAA);
        bottom.setTextSize(12);
        row.addView(bottom);

        if ("pending".equals(w.getStatus())) {
            LinearLayout btnRow = new LinearLayout(this);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            btnRow.setPadding(0, dp(8), 0, 0);
            row.addView(btnRow);

            Button pass = new Button(this);
            pass.setText("通过");
            pass.setBackgroundColor(0xFF27AE60);
            pass.setTextColor(0xFFFFFFFF);
            // Width 0 with weight 1 on both buttons splits the row evenly. The reject button's 8
            // dp start margin is taken out of its own share.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            pass.setLayoutParams(lp1);
            // The whole record is captured because review needs both its id and its amount.
            pass.setOnClickListener(v -> review(w, "approved"));
            btnRow.addView(pass);

            Button reject = new Button(this);
            reject.setText("驳回");
            reject.setBackgroundColor(0xFFEB5757);
            reject.setTextColor(0xFFFFFFFF);
            reject.setTextSize(12);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp2.setMargins(dp(8), 0, 0, 0);
            reject.setLayoutParams(lp2);
            reject.setOnClickListener(v -> review(w, "rejected"));
            btnRow.addView(reject);
        }
        return row;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel. For example, density 2.75 × 6 = 16.5 rounds to 17.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    private void renderList() {
        // Clearing first is required because this runs on every resume and after every review.
        // Without it, rows would pile up in duplicate.
        listContainer.removeAllViews();
        List<WithdrawRecord> records = dbHelper.getWithdrawRecords();
        if (records.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("暂无提现申请");
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(0xFF999999);
            empty.setPadding(0, dp(40), 0, dp(40));
            listContainer.addView(empty);
            return;
        }
        for (WithdrawRecord w : records) listContainer.addView(buildRow(w));
    }

    private void review(final WithdrawRecord w, String newStatus) {
        // The status is written before the settlement entry is inserted, and the screen is redrawn
        // only after both writes.
        dbHelper.updateWithdrawStatus(w.getId(), newStatus);
        // 同时写一条审核流水
        String statusCn = WithdrawRecord.statusLabel(newStatus);
        // The settlement amount is the same coin-to-yuan division as the card text, but without
        // the "元" unit.
        String yuanStr = String.format(Locale.getDefault(), "%.2f",
                (double) w.getAmount() / CoinWallet.getInstance(getApplicationContext()).getExchangeRate());
        // Local wall-clock time, e.g. "yyyy-MM-dd HH:mm:ss". A new formatter is built on each call
        // and nothing is shared.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The settlement entry stores the category, the yuan amount, the status label, a
        // description built from the record id and label, and the timestamp.
        dbHelper.insertAgentSettlement("提现审核", yuanStr, statusCn, "提现单 #" + w.getId() + " 审核" + statusCn, now);

        Toast.makeText(this, statusCn + " 提现单 #" + w.getId(), Toast.LENGTH_SHORT).show();
        // The redraw shows the new status label and drops the buttons for the reviewed record.
        renderList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onResume, which calls renderList and reads from it right away.
        dbHelper = new RecordDatabase(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView tip = new TextView(this);
        tip.setText("提现申请审核（待审核/通过/驳回）");
        tip.setTextSize(14);
        tip.setTextColor(0xFF999999);
        root.addView(tip);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(listContainer);

        scroll.addView(root);
        setContentView(scroll);

        // The action bar can be absent depending on the theme, so the title and up arrow are set
        // only when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("提现审核");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is drawn here and not in onCreate, so it is read again each time the screen
        // returns to the foreground.
        renderList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate did not get as far as creating the helper.
        if (dbHelper != null) dbHelper.close();
    }
}
