/*
 * RecyclerView adapter that leaves card creation and binding to MainActivity. onCreateViewHolder
 * asks the host for a blank grid or wide card view. onBindViewHolder passes the tagged
 * DramaCardViews and the card at that position to bindCard. The adapter keeps its own copy of the
 * card list.
 */
package app.ads2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralretec.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 短剧卡片列表：mode 0 为三列网格卡，mode 1 为横排宽卡。卡片视图由首页创建与绑定。
 */
public class DramaGridAdapter extends RecyclerView.Adapter<DramaGridAdapter.Holder> {
    public static final int MODE_GRID = 0;
    public static final int MODE_WIDE = 1;

    private final MainActivity host;
    private final int mode;
    private final List<DramaCard> cards = new ArrayList<>();

    public DramaGridAdapter(MainActivity host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * affect the adapter. Passing null just clears the list.
     */
    public void submitList(List<DramaCard> list) {
        cards.clear();
        if (list != null) cards.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Placeholder card, used only so the host can build the view; real data arrives in
        // onBindViewHolder.
        DramaCard blank = new DramaCard(0, "", 0, null, "", 0);
        View view = mode == MODE_WIDE ? host.createWideCardView(blank) : host.createGridCardView(blank);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 4 dp converted to pixels. At density 2.75 this is round(11.0) = 11 px on every side.
        int gap = Math.round(4 * parent.getResources().getDisplayMetrics().density);
        lp.setMargins(gap, gap, gap, gap);
        view.setLayoutParams(lp);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Relies on the host having set a DramaCardViews as the view's tag when creating it. The
        // mode chooses between wide and grid binding.
        host.bindCard((DramaCardViews) holder.itemView.getTag(), cards.get(position), mode == MODE_WIDE);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
