/*
 * Binds a list of reward records to RecyclerView rows built from the platform two-line list
 * layout. The first line shows the source and coin amount, and the second shows the time. The list
 * is held by reference and is never null. setRecords replaces it wholesale and redraws every row.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import p9.RewardRecord;

/**
 * 奖励记录列表：每行显示来源、金币数与时间。
 */
public class RewardRecordAdapter extends RecyclerView.Adapter<RewardRecordAdapter.Holder> {

    private List<RewardRecord> records;

    public RewardRecordAdapter(List<RewardRecord> records) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never need a null
        // check.
        this.records = records == null ? new ArrayList<>() : records;
    }

    public void setRecords(List<RewardRecord> records) {
        this.records = records == null ? new ArrayList<>() : records;
        // Full redraw with no per-item diff, because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RewardRecord r = records.get(position);
        // For example, source "签到" with amount 20 shows "签到  +20 金币".
        holder.title.setText(r.getSource() + "  +" + r.getAmount() + " 金币");
        holder.time.setText(r.getTime());
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            time = itemView.findViewById(android.R.id.text2);
        }
    }
}
