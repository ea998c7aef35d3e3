/*
 * Lists reward records read from RecordDatabase in a RecyclerView, and shows an empty-state text
 * instead when there are none. The list is reloaded on every onResume, so records added while the
 * screen was in the background appear on return. The database helper opened in onCreate is closed
 * in onDestroy.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import res.IdRes;
import res.LayoutIds;

import p9.RecordDatabase;

import adapter.RewardRecordAdapter;

public class RewardRecordActivity extends AppCompatActivity {

    private RecordDatabase dbHelper;
    private RewardRecordAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_reward_record);

        recyclerView = findViewById(IdRes.rv_reward_records);
        emptyView = findViewById(IdRes.tv_empty);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("奖励记录");
        }

        // Kept for the activity's whole lifetime and queried again on each resume.
        dbHelper = new RecordDatabase(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; refreshRecords supplies the rows.
        adapter = new RewardRecordAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRecords();
    }

    private void refreshRecords() {
        List rewards = dbHelper.getRewardRecords();
        // When there are no records, the adapter keeps whatever it last held, but the list is
        // hidden behind the empty text.
        if (rewards.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setRecords(rewards);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) dbHelper.close();
    }
}
