/*
 * Fetches this device's task list on a background thread and shows it as a two-line list on the UI
 * thread. onCreate builds the list and starts the request. render turns each task into a line with
 * its title and reward and a line with its progress and state.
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

import app.core.ApiClient;
import app.core.DeviceManager;

/**
 * 【新手任务】页面：列出服务端下发的任务及进度。
 */
public class NewbieTaskActivity extends AppCompatActivity {

    public ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("新手任务");
        list = new ListView(this);
        setContentView(list);
        // The device id is read on the main thread before the worker starts.
        String deviceId = DeviceManager.getInstance(this).getDeviceId();
        new Thread(() -> {
            JSONObject resp = ApiClient.getTasks(deviceId);
            // The adapter must be set on the UI thread, so render is posted there.
            runOnUiThread(() -> render(resp.optJSONArray("data")));
        }).start();
    }

    public final void render(JSONArray tasks) {
        // Rendering is skipped if the screen is closing when the response arrives.
        if (isFinishing()) return;
        List<Map<String, String>> rows = new ArrayList<>();
        // A null array skips the loop and leads to the placeholder row.
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null) continue;
            // claimed takes precedence over can_claim; if neither is set the task shows as in
            // progress.
            String state = t.optBoolean("claimed", false) ? "已领取"
                    : t.optBoolean("can_claim", false) ? "可领取" : "进行中";
            Map<String, String> row = new HashMap<>();
            row.put("line1", t.optString("title", "任务") + "  +" + t.optInt("reward_coins", 0) + " 金币");
            // target_count defaults to 1, so a task with no counts reads "0/1".
            row.put("line2", "进度 " + t.optInt("cur_count", 0) + "/" + t.optInt("target_count", 1) + " · " + state);
            rows.add(row);
        }
        // The same placeholder covers both an empty list and a missing data array.
        if (rows.isEmpty()) {
            Map<String, String> empty = new HashMap<>();
            empty.put("line1", "暂无任务");
            empty.put("line2", "请检查网络后重试");
            rows.add(empty);
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
