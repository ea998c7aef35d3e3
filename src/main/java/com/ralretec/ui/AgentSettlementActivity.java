/*
 * Builds a code-only screen that lists settlement entries and withdrawal requests read from the
 * shared CoinWallet instance, and lets pending requests be approved or rejected. onCreate fetches
 * the wallet into cm before either render method runs, because both lists and audit read through
 * it. An audit writes the new status through the wallet, shows a toast, then recreates the
 * activity. The recreate reads both lists from the wallet again instead of editing the existing
 * rows.
 */
package com.ralretec.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import wallet.CoinWallet;

import p9.WithdrawRecord;

/**
 * 结算与提现审核页面：展示 {@link wallet.CoinWallet} 中的结算记录与提现申请，
 * 待审核的提现申请可在此通过或驳回。
 */
public class AgentSettlementActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and null before it. The render methods and audit all depend on it.
     */
    private CoinWallet cm;

    /**
     * newStatus comes only from the two buttons, as "approved" or "rejected". The toast shows the
     * approval text only for an exact "approved"; any other value gets the rejection text.
     */
    private void audit(long id, String newStatus) {
        cm.updateWithdrawStatus(id, newStatus);
        Toast.makeText(this,
                newStatus.equals("approved") ? "已通过该提现申请" : "已驳回该提现申请",
                Toast.LENGTH_SHORT).show();
        // Reruns onCreate, so both sections are read from the wallet again and the buttons are
        // drawn only for requests still "pending".
        recreate();
    }

    private int dp(int v) {
        // Adding 0.5f before truncating rounds positive results to the nearest pixel. For example,
        // density 2.75 and v = 6 gives 16.5 + 0.5 = 17.0, so 17.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView infoRow(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor("#666666"));
        tv.setPadding(0, dp(6), 0, dp(6));
        return tv;
    }

    /**
     * Each entry is a String[] with at least five slots, since indexes 0 and 4 are read
     * unconditionally. Index 1 is never shown. For {"A", _, "3.00", "ok", "t"} the row reads "A ·
     * t ¥3.00 [ok]".
     */
    private void renderSettlements(LinearLayout box) {
        List<String[]> list = cm.getSettlementRecords();
        // A null or empty list gets a single placeholder row instead.
        if (list == null || list.isEmpty()) {
            box.addView(infoRow("暂无结算记录"));
            return;
        }
        for (String[] s : list) {
            StringBuilder sb = new StringBuilder();
            sb.append(s[0]).append(" · ").append(s[4]);
            // The amount and the bracketed tag are each skipped when null or empty. Slots 0 and 4
            // have no such check, so a null there is appended as the text "null".
            if (s[2] != null && !s[2].isEmpty()) sb.append(" ¥").append(s[2]);
            if (s[3] != null && !s[3].isEmpty()) sb.append(" [").append(s[3]).append("]");
            box.addView(infoRow(sb.toString()));
        }
    }

    /**
     * The stored amount is in coins and is divided by the exchange rate to show yuan. For example,
     * amount 5000 at rate 1000 prints "5.00". The cast to double keeps the fraction. Without a
     * Locale argument, %.2f follows the device's default locale.
     */
    private void renderWithdrawAudit(LinearLayout box) {
        List<WithdrawRecord> list = cm.getWithdrawRecords();
        if (list == null || list.isEmpty()) {
            box.addView(infoRow("暂无提现申请"));
            return;
        }
        // w is final so the two click lambdas can capture the record for this row.
        for (final WithdrawRecord w : list) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            TextView tv = new TextView(this);
            String st = WithdrawRecord.statusLabel(w.getStatus());
            tv.setText("#" + w.getId() + " 提现 " + String.format("%.2f", (double) w.getAmount() / cm.getExchangeRate())
                    + " 元 → " + w.getAlipayAccount()
                    + "\n申请于 " + w.getCreatedAt() + " · 状态：" + st);
            tv.setTextSize(14);
            tv.setTextColor(Color.parseColor("#333333"));
            row.addView(tv);

            // Constant-first equals also copes with a null status. Only "pending" rows get
            // buttons, so approved or rejected requests cannot be audited again from here.
            if ("pending".equals(w.getStatus())) {
                LinearLayout btnRow = new LinearLayout(this);
                btnRow.setOrientation(LinearLayout.HORIZONTAL);
                btnRow.setGravity(Gravity.END);

                Button pass = new Button(this);
                pass.setText("通过");
                pass.setBackgroundColor(Color.parseColor("#4CAF50"));
                pass.setTextColor(Color.WHITE);
                pass.setOnClickListener(v -> audit(w.getId(), "approved"));

                Button reject = new Button(this);
                reject.setText("驳回");
                reject.setBackgroundColor(Color.parseColor("#E53935"));
                reject.setTextColor(Color.WHITE);
                reject.setOnClickListener(v -> audit(w.getId(), "rejected"));

                // Both buttons have a fixed size of 88×42 dp. The second one adds an 8 dp start
                // margin so the two do not touch.
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(88), dp(42));
                blp.setMargins(0, dp(8), 0, 0);
                btnRow.addView(pass, blp);
                LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(dp(88), dp(42));
                blp2.setMargins(dp(8), dp(8), 0, 0);
                btnRow.addView(reject, blp2);
                row.addView(btnRow);
            }
            box.addView(row);
        }
    }

    private TextView sectionTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(15);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setPadding(0, dp(14), 0, dp(6));
        return tv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("结算与提现审核");
        // The wallet must be assigned before the two render calls below, which read it
        // immediately.
        cm = CoinWallet.getInstance(this);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(8), dp(12), dp(12));
        setContentView(box);

        // The settlement section is added first and the withdrawal section after it, into the same
        // vertical box.
        box.addView(sectionTitle("结算记录（分佣 / 审核流水）"));
        renderSettlements(box);
        box.addView(sectionTitle("提现审核（待审核 / 通过 / 驳回）"));
        renderWithdrawAudit(box);
    }
}
