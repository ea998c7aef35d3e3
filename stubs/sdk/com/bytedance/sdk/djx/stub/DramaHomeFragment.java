/**
 * Part of the drama SDK stand-in: the drama home lists the catalogue; a tap enters the drama
 * through the host's enter delegate, or tells the host's home listener when there is none.
 */
package com.bytedance.sdk.djx.stub;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

import java.util.HashMap;
import java.util.Map;

public class DramaHomeFragment extends Fragment {

    DJXWidgetDramaHomeParams params;
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(requireContext());
        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        render();
        return scroll;
    }

    void render() {
        if (list == null) return;
        list.removeAllViews();
        // This stub builds the list from the local DramaCatalog on each render, unlike the real
        // drama home, which loads its catalogue from the service.
        for (DJXDrama d : DramaCatalog.all()) {
            TextView row = new TextView(requireContext());
            row.setText(d.title + " · " + d.type + " · 共" + d.total + "集");
            row.setTextColor(Color.WHITE);
            row.setTextSize(15);
            row.setPadding(24, 20, 24, 20);
            row.setOnClickListener(v -> open(d.id));
            list.addView(row);
        }
    }

    void open(long id) {
        DJXDrama drama = DramaCatalog.copyOf(id);
        if (drama == null || params == null) return;
        if (params.enterDelegate != null) {
            params.enterDelegate.onEnter(requireContext(), drama, drama.index);
        } else if (params.listener != null) {
            Map<String, Object> ext = new HashMap<>();
            ext.put("drama_id", id);
            params.listener.onItemClick(drama, ext);
        }
    }
}
