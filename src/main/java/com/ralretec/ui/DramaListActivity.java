/*
 * Shows a paged list of dramas from ApiClient, or keyword search results when the activity is
 * started with search_mode true. resetAndLoad clears the list, resets the paging fields and bumps
 * loadSeq. loadNextPage fetches on a background thread and posts the result back to the main
 * thread, where onPageLoaded or onLoadFailed updates the paging fields and the adapter. A result
 * whose sequence number no longer matches loadSeq is dropped. The scroll listener requests the
 * next page near the end of the list, in list mode only. DramaAdapter binds rows, loading covers
 * with Glide or drawing a coloured letter tile, and forwards row taps to onItemClick, which opens
 * the player.
 */
package com.ralretec.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import res.IdRes;
import res.LayoutIds;

import org.json.JSONArray;
import org.json.JSONObject;

import app.unlock.DramaCoverStore;
import app.unlock.DramaDjxManager;
import app.unlock.EventTracker;
import app.core.ApiClient;

public class DramaListActivity extends AppCompatActivity {

    // glide 占位色
    public static final int[] PLACEHOLDER_COLORS = {
            0xFFFF6B35, 0xFF4A90E2, 0xFF27AE60,
            0xFF8E44AD, 0xFFE67E22, 0xFF16A085,
    };
    /**
     * Worker threads post results through this handler, so the views and the paging fields are
     * only touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public RecyclerView recyclerView;
    public DramaAdapter adapter;
    public TextView statusView;
    public EditText searchInput;
    /**
     * Set once from the intent. When true, the search panel is shown and scroll paging is turned
     * off for the life of the activity.
     */
    public boolean searchMode;
    /**
     * The 1-based page number to request next. It advances only when a full page of 30 items
     * arrives.
     */
    public int page = 1;
    public boolean loading = false;
    /** Bumped by resetAndLoad, so a response to an earlier list or search is dropped. */
    public int loadSeq = 0;
    /**
     * Becomes false after a short page or a failure, which stops paging until the next
     * resetAndLoad.
     */
    public boolean hasMore = true;
    /**
     * An empty keyword makes loadNextPage call listDramas; a non-empty keyword makes it call
     * searchDramas.
     */
    public String keyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_drama_list);

        findViewById(IdRes.btn_back).setOnClickListener(v -> finish());

        recyclerView = findViewById(IdRes.drama_list);
        statusView = findViewById(IdRes.tv_status);

        searchMode = getIntent().getBooleanExtra("search_mode", false);
        searchInput = findViewById(IdRes.et_search);
        View searchPanel = findViewById(IdRes.search_panel);
        if (searchMode) {
            searchPanel.setVisibility(View.VISIBLE);
            ((TextView) findViewById(IdRes.tv_page_title)).setText("短剧 · 搜索");
            searchInput.requestFocus();
            findViewById(IdRes.btn_search).setOnClickListener(this::onSearchClicked);
            searchInput.setOnEditorActionListener(this::onEditorAction);
        } else {
            searchPanel.setVisibility(View.GONE);
        }

        adapter = new DramaAdapter();
        adapter.setItemClickListener(this::onItemClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Search mode never pages by scrolling, because searchDramas takes only a keyword
                // and a limit of 30, with no page number.
                if (searchMode || loading || !hasMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                // Loading starts once the last visible row is within 6 of the end. For example,
                // with 30 items, a last visible index of 24 meets 24 >= 24. With an empty list, -1
                // >= -6 is true too, but the guards above decide.
                if (lastVisible >= adapter.size() - 6) {
                    loadNextPage();
                }
            }
        });

        // Starting with a null keyword means the plain list loads first, even in search mode,
        // until a keyword is submitted.
        resetAndLoad(null);
    }

    private void onSearchClicked(View v) {
        submitSearch();
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed; other actions return false so the editor keeps
        // its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    public final void submitSearch() {
        if (searchInput == null) return;
        String kw = searchInput.getText().toString().trim();
        // Trimming first means input made only of spaces is rejected with a toast instead of
        // starting an empty search.
        if (kw.isEmpty()) {
            Toast.makeText(this, "请输入剧名关键词", Toast.LENGTH_SHORT).show();
            return;
        }
        resetAndLoad(kw);
    }

    public final void resetAndLoad(String kw) {
        keyword = (kw == null) ? "" : kw.trim();
        page = 1;
        hasMore = true;
        adapter.replaceItems(new ArrayList<DramaItem>());
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("加载中...");
        // loadSeq is bumped before loading is cleared, so a request still in flight for the old
        // list or search has its result dropped. Meanwhile the new request can start at once,
        // without waiting for the old thread.
        loadSeq++;
        loading = false;
        loadNextPage();
    }

    public final void loadNextPage() {
        // The flag is set and cleared only on the main thread, so at most one request per list or
        // search runs at a time. A call made while one is in flight does nothing.
        if (loading || !hasMore) return;
        loading = true;
        // These values are captured at call time, so the result is matched to the page, mode and
        // sequence number that were requested.
        final int targetPage = page;
        final boolean isSearch = !keyword.isEmpty();
        final int seq = loadSeq;
        new Thread(() -> {
            try {
                JSONObject response = isSearch
                        ? ApiClient.searchDramas(keyword, 30)
                        : ApiClient.listDramas(targetPage, 30);
                List<DramaItem> newItems = new ArrayList<>();
                // A null or unsuccessful response produces an empty list, which is handled as a
                // normal last page rather than as a failure.
                if (response != null && response.optBoolean("success", false)) {
                    JSONArray items = response.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            // getJSONObject throws if an element is not an object, and the catch
                            // below then fails the whole page.
                            newItems.add(parseDrama(items.getJSONObject(i)));
                        }
                    }
                }
                // The sequence check is made on the main thread, where loadSeq is changed, so a
                // stale result is never applied.
                mainHandler.post(() -> { if (seq == loadSeq) onPageLoaded(newItems, isSearch, targetPage); });
            } catch (Exception e) {
                Log.w("DramaListActivity", "加载短剧列表失败: " + e.getMessage());
                EventTracker.reportError(this, "djx_list_load_failed",
                        (isSearch ? "search" : "list") + " 失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                mainHandler.post(() -> { if (seq == loadSeq) onLoadFailed(); });
            }
        }).start();
    }

    public final void onPageLoaded(List<DramaItem> newItems, boolean isSearch, int targetPage) {
        loading = false;
        // A page with fewer than 30 items is taken as the last one. For example, 30 items on page
        // 1 set page to 2, while 12 items set hasMore to false and leave page unchanged.
        if (newItems.size() < 30) {
            hasMore = false;
        } else {
            page = targetPage + 1;
        }
        if (targetPage == 1) {
            statusView.setVisibility(View.GONE);
        }
        // The empty message is shown only when nothing is displayed at all; an empty later page
        // under existing rows changes nothing.
        if (adapter.size() == 0 && newItems.isEmpty()) {
            EventTracker.reportInfo(this, "djx_list_empty",
                    (isSearch ? "search" : "list") + " result empty");
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(isSearch ? "未找到相关短剧，换个关键词试试" : "暂无短剧内容");
        } else if (targetPage == 1) {
            // Page 1 replaces the contents, which resetAndLoad has already cleared; later pages
            // are appended.
            adapter.replaceItems(newItems);
        } else {
            adapter.addItems(newItems);
        }
    }

    public final void onLoadFailed() {
        loading = false;
        // A failure stops paging until resetAndLoad. The status view stays visible, but its text
        // is left blank when rows are already showing.
        hasMore = false;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(adapter.size() > 0 ? "" : "加载失败，请检查网络");
    }

    /**
     * Missing fields get defaults: id becomes 0, title gets a placeholder name, and the other
     * strings become empty. cover_url falls back to _cover_public_url when it is empty.
     */
    public final DramaItem parseDrama(JSONObject obj) {
        DramaItem item = new DramaItem();
        item.id = obj.optInt("id");
        item.title = obj.optString("title", "未命名短剧");
        String cover = obj.optString("cover_url", "");
        if (cover.isEmpty()) {
            cover = obj.optString("_cover_public_url", "");
        }
        item.coverUrl = cover;
        item.category = obj.optString("category", "");
        item.description = obj.optString("description", "");
        item.episodeCount = obj.optInt("episode_count", 0);
        String dramaId = obj.optString("drama_id", "");
        item.dramaId = dramaId;
        return item;
    }

    public final void onItemClick(DramaItem item) {
        if (DramaDjxManager.getInstance().isReady()) {
            Intent intent = new Intent(this, DjxDramaPlayerActivity.class);
            // Any drama_id string that parses as a long is used, including zero or a negative
            // number. Otherwise, including untrimmed text, the list id is sent as a long extra.
            long drama = item.id;
            if (item.dramaId != null && !item.dramaId.isEmpty()) {
                try { drama = Long.parseLong(item.dramaId); } catch (NumberFormatException ignored) {}
            }
            intent.putExtra("drama_id", drama);
            intent.putExtra("drama_index", 1);
            intent.putExtra("title", item.title);
            startActivity(intent);
        } else {
            Toast.makeText(this, "该短剧暂未上架", Toast.LENGTH_SHORT).show();
            EventTracker.reportError(this, "djx_player_not_ready",
                    "列表点击时 DJX 未就绪(isDjxReady=false)，series=" + item.title);
        }
    }

    /**
     * id is the numeric id from the list response, and dramaId is the raw drama_id string; both
     * the click path and the cover lookup choose between them.
     */
    public static class DramaItem {
        public int id;
        public String dramaId;
        public String title;
        public String coverUrl;
        public String category;
        public String description;
        public int episodeCount;
    }

    // ============ Drama Adapter ============
    public class DramaAdapter extends RecyclerView.Adapter<DramaAdapter.DramaViewHolder> {

        /**
         * The adapter owns this list; replaceItems and addItems copy into it rather than keeping
         * the caller's list.
         */
        public final List<DramaItem> items = new ArrayList<>();
        public ItemClickListener clickListener;

        public void setItemClickListener(ItemClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public DramaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.item_drama, parent, false);
            return new DramaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DramaViewHolder holder, int position) {
            DramaItem item = items.get(position);
            holder.titleView.setText(item.title);
            // An empty category is shown with a default label; parseDrama never leaves the
            // category null.
            holder.categoryView.setText(item.category.isEmpty() ? "短剧" : item.category);
            holder.descView.setText(item.description);
            holder.episodeView.setText("共 " + item.episodeCount + " 集");

            // Holders are recycled, so both views are reset here before a previous bind's fallback
            // tile can leak into this row.
            holder.coverView.setVisibility(View.VISIBLE);
            holder.fallbackView.setVisibility(View.GONE);

            // The item's own cover URL is preferred. Otherwise the cover that DramaCoverStore
            // cached for the resolved drama id is used, and if neither exists the letter tile is
            // shown.
            String coverUrl = (item.coverUrl != null && !item.coverUrl.isEmpty())
                    ? item.coverUrl
                    : DramaCoverStore.getCachedCover(holder.itemView.getContext(), resolveDramaId(item));
            if (coverUrl == null || coverUrl.isEmpty()) {
                showFallbackCover(holder, item.title, position);
            } else {
                try {
                    // The colour cycles with position, for example position 7 gives 7 % 6 = 1, the
                    // second colour; the same colour is used while loading and on error.
                    int placeholderColor = PLACEHOLDER_COLORS[position % PLACEHOLDER_COLORS.length];
                    ColorDrawable placeholder = new ColorDrawable(placeholderColor);
                    Glide.with(holder.itemView.getContext())
                            .load(coverUrl)
                            .placeholder(placeholder)
                            .error(placeholder)
                            .into(holder.coverView);
                } catch (Exception e) {
                    showFallbackCover(holder, item.title, position);
                }
            }

            // The lambda captures the item that was bound, so a tap reports this row's data to the
            // listener.
            holder.itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onDramaSelected(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void replaceItems(List<DramaItem> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        public void addItems(List<DramaItem> more) {
            // A null or empty batch is ignored, so no empty range insert is sent.
            if (more == null || more.isEmpty()) return;
            int start = items.size();
            items.addAll(more);
            // Only the appended range is announced, starting at the old size; for example, 30
            // existing plus 30 new gives an insert at 30 of 30 items.
            notifyItemRangeInserted(start, more.size());
        }

        public int size() {
            return items.size();
        }

        // Prefers a positive numeric drama_id, otherwise the list id.
        public final long resolveDramaId(DramaItem item) {
            // For example, " 123 " is trimmed and gives 123, while "0", "-5" or "abc" fall back to
            // item.id.
            if (item.dramaId != null && !item.dramaId.isEmpty()) {
                try {
                    long parsed = Long.parseLong(item.dramaId.trim());
                    if (parsed > 0L) {
                        return parsed;
                    }
                } catch (NumberFormatException ignored) {}
            }
            return item.id;
        }

        public final void showFallbackCover(DramaViewHolder holder, String title, int position) {
            holder.coverView.setVisibility(View.GONE);
            holder.fallbackView.setVisibility(View.VISIBLE);
            holder.fallbackView.setBackgroundColor(
                    PLACEHOLDER_COLORS[position % PLACEHOLDER_COLORS.length]);
            holder.fallbackView.setText(
                    title.length() > 0 ? title.substring(0, 1) : "剧");
        }

        /**
         * The child views are looked up once per holder and reused on every bind.
         */
        public class DramaViewHolder extends RecyclerView.ViewHolder {
            public ImageView coverView;
            public TextView fallbackView;
            public TextView titleView;
            public TextView categoryView;
            public TextView descView;
            public TextView episodeView;

            public DramaViewHolder(View itemView) {
                super(itemView);
                coverView = itemView.findViewById(IdRes.iv_cover);
                fallbackView = itemView.findViewById(IdRes.tv_cover_fallback);
                titleView = itemView.findViewById(IdRes.tv_title);
                categoryView = itemView.findViewById(IdRes.tv_category);
                descView = itemView.findViewById(IdRes.tv_desc);
                episodeView = itemView.findViewById(IdRes.tv_episode_count);
            }
        }
    }

    /**
     * Implemented by onItemClick and called with the item bound to the tapped row.
     */
    public interface ItemClickListener {
        void onDramaSelected(DramaItem item);
    }
}
