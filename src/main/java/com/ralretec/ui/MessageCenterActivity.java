/*
 * Shows the locally stored messages in a two-line list and marks them all as read each time the
 * screen comes to the foreground. onCreate only builds the bare ListView. onResume reloads from
 * the store, so returning to the screen shows current data.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messagecenter.MessageCenterStore;

/**
 * 【消息中心】页面：列出本地消息，看过即全部标记已读。
 */
public class MessageCenterActivity extends AppCompatActivity {

    public ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("消息中心");
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageCenterStore store = MessageCenterStore.getInstance(this);
        JSONArray messages = store.loadMessages();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            Map<String, String> row = new HashMap<>();
            // Messages whose read value is 0 or missing get a dot prefix.
            row.put("line1", (m.optInt("read", 0) == 0 ? "● " : "") + m.optString("title", ""));
            row.put("line2", m.optString("content", "") + "  " + m.optString("created_at", ""));
            rows.add(row);
        }
        // A placeholder row is shown when the store holds no message objects.
        if (rows.isEmpty()) {
            Map<String, String> empty = new HashMap<>();
            empty.put("line1", "暂无消息");
            empty.put("line2", "");
            rows.add(empty);
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Marking runs after the rows are built, so the dots show the state before this visit; the
        // next resume shows none.
        store.markAllRead();
    }
}
