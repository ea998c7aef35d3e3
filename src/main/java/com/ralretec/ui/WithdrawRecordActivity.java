/*
 * Lists the locally stored withdrawal records in a plain two-line ListView built in code. Each
 * record becomes a map with line1 (yuan, coins and status label) and line2 (account, optional
 * payee name, creation time). The maps are fed to a SimpleAdapter. An empty result gets one
 * placeholder row instead.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import p9.RecordDatabase;
import p9.WithdrawRecord;
import wallet.CoinWallet;

/**
 * 【提现记录】页面：本地提现记录（金额、状态、账号与时间）。
 */
public class WithdrawRecordActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("提现记录");
        ListView list = new ListView(this);
        setContentView(list);

        RecordDatabase db = new RecordDatabase(this);
        // Coins per yuan from the wallet. getExchangeRate never returns less than 1, so the
        // division below cannot be by zero.
        int rate = CoinWallet.getInstance(this).getExchangeRate();
        List<Map<String, String>> rows = new ArrayList<>();
        for (WithdrawRecord w : db.getWithdrawRecords()) {
            Map<String, String> row = new HashMap<>();
            // Example: 2500 coins at rate 1000 show as ¥2.50（2500 金币） followed by the status
            // label.
            row.put("line1", String.format("¥%.2f（%d 金币）· %s", (double) w.getAmount() / rate, w.getAmount(),
                    WithdrawRecord.statusLabel(w.getStatus())));
            row.put("line2", w.getAlipayAccount()
                    + (TextUtils.isEmpty(w.getPayeeName()) ? "" : " · " + w.getPayeeName()) + " · " + w.getCreatedAt());
            rows.add(row);
        }
        // The database is closed once the rows are built; the adapter only reads the row maps
        // filled above.
        db.close();
        // Without this row the screen would be an empty list. line2 is set to "" so the second
        // text view shows nothing.
        if (rows.isEmpty()) {
            Map<String, String> empty = new HashMap<>();
            empty.put("line1", "暂无提现记录");
            empty.put("line2", "");
            rows.add(empty);
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
