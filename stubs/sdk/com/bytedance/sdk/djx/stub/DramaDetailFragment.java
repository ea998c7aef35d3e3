/**
 * Part of the drama SDK stand-in: the player. It "plays" an episode by firing the host's drama
 * listener (play, then completion and over after {@link #EPISODE_MS}), shows the episode and the
 * time played, and asks the host's unlock listener before an episode above the free set that has
 * not been unlocked (the page stays on that episode, not playing, until it is). Unlocked episodes
 * are remembered per drama for the process.
 */
package com.bytedance.sdk.djx.stub;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXRewardAdResult;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DramaDetailFragment extends Fragment {

    /**
     * Each episode runs a fixed 60 s in this stub, counted in 1 s ticks with no video loaded,
     * while the real player's length comes from the video itself.
     */
    public static final long EPISODE_MS = 60_000L;
    private static final Map<Long, Set<Integer>> UNLOCKED = new HashMap<>();

    private DJXWidgetDramaDetailParams params;
    private DJXDrama drama;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleView;
    private TextView timeView;
    private int current;
    private long playedMs;
    private boolean playing;
    private boolean unlocking;
    private final Runnable tick = this::onTick;

    static DramaDetailFragment create(DJXWidgetDramaDetailParams params) {
        DramaDetailFragment f = new DramaDetailFragment();
        f.params = params;
        f.drama = DramaCatalog.copyOf(params.dramaId);
        return f;
    }

    /** The episode on screen (1-based). */
    public Integer getCurrentDramaIndex() {
        return current;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        titleView = new TextView(requireContext());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        timeView = new TextView(requireContext());
        timeView.setTextColor(Color.LTGRAY);
        root.addView(titleView);
        root.addView(timeView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (current == 0) open(Math.max(1, params.index), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playing) {
            playing = false;
            handler.removeCallbacks(tick);
            listener().onDJXVideoPause(event(current));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!playing && current > 0 && playedMs > 0 && playedMs < EPISODE_MS) {
            playing = true;
            listener().onDJXVideoContinue(event(current));
            handler.postDelayed(tick, 1000);
        }
    }

    /** Host asks for another episode: the drama switch is announced, then it plays. */
    void switchTo(int index) {
        open(index, true);
    }

    void stop() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    private IDJXDramaListener listener() {
        IDJXDramaListener l = params.config.listener;
        return l != null ? l : new IDJXDramaListener() {
        };
    }

    private boolean isLocked(int index) {
        Set<Integer> done = UNLOCKED.get(drama.id);
        return index > params.config.freeSet && (done == null || !done.contains(index));
    }

    private void open(int index, boolean switched) {
        int target = Math.max(1, Math.min(index, drama.total));
        if (isLocked(target)) {
            unlock(target, switched);
            return;
        }
        if (switched) listener().onDramaSwitch(event(target));
        play(target);
    }

    private void play(int index) {
        stop();
        current = index;
        playedMs = 0;
        playing = true;
        show();
        listener().onDJXVideoPlay(event(index));
        handler.postDelayed(tick, 1000);
    }

    private void onTick() {
        if (!playing) return;
        playedMs += 1000;
        show();
        if (playedMs < EPISODE_MS) {
            handler.postDelayed(tick, 1000);
            return;
        }
        playing = false;
        listener().onDJXVideoCompletion(event(current));
        listener().onDJXVideoOver(event(current));
        if (params.config.infiniteScroll && current < drama.total) switchTo(current + 1);
    }

    private void show() {
        if (titleView == null) return;
        titleView.setText(drama.title + " 第" + current + "集");
        timeView.setText(String.format(java.util.Locale.US, "%02d:%02d", playedMs / 60000, playedMs / 1000 % 60));
    }

    /** Unlock flow: start → the host confirms → its custom ad → a verified reward unlocks and plays. */
    private void unlock(int index, boolean switched) {
        IDJXDramaUnlockListener host = params.config.unlockListener;
        if (host == null || unlocking) return;
        unlocking = true;
        stop();
        current = index;
        if (titleView != null) titleView.setText(drama.title + " 第" + index + "集（未解锁）");
        DJXDrama target = DramaCatalog.copyOf(drama.id);
        target.index = index;
        target.unlockIndex = index;
        Map<String, Object> ext = new HashMap<>();
        ext.put("index", index);
        host.unlockFlowStart(target, info -> host.showCustomAd(target, new IDJXDramaUnlockListener.CustomAdCallback() {
            @Override
            public void onShow(String cpm) {
            }

            @Override
            public void onRewardVerify(DJXRewardAdResult result) {
                handler.post(() -> {
                    if (result != null && result.isSuccess()) {
                        Set<Integer> done = UNLOCKED.computeIfAbsent(drama.id, k -> new HashSet<>());
                        for (int i = 0; i < Math.max(1, info.lockSet); i++) done.add(index + i);
                        unlocking = false;
                        host.unlockFlowEnd(target, null, ext);
                        if (switched) listener().onDramaSwitch(event(index));
                        play(index);
                    } else {
                        onError();
                    }
                });
            }

            @Override
            public void onError() {
                handler.post(() -> {
                    unlocking = false;
                    host.unlockFlowEnd(target, IDJXDramaUnlockListener.UnlockErrorStatus.AD_ERROR, ext);
                });
            }
        }), ext);
    }

    private Map<String, Object> event(int index) {
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        map.put("drama_id", drama.id);
        map.put("url", "djx://stub/" + drama.id + "/" + index);
        return map;
    }
}
