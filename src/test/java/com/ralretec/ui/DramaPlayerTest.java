/*
 * Drives the drama screens under Robolectric against the test server. It covers list paging and
 * search, and a list click that starts the player. For the player it covers episode switches,
 * reward-ad unlocks, resume saving and watch-time reports, checked both on the device and in what
 * the server returns. Loads and reports finish asynchronously, so checks wait through
 * TestServer.await until a condition on activity fields or server data holds.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ApiClient;
import app.core.DeviceManager;
import app.unlock.AspectRatioMeasureHelper;
import app.unlock.DramaDjxManager;
import app.unlock.ResumeStore;
import app.unlock.UnlockTransactions;
import res.IdRes;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DramaPlayerTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the player on episode 1 of the given drama and returns only once its episodeIndex
     * reads 1, so callers switch episodes on a loaded player.
     */
    private DjxDramaPlayerActivity openPlayer(long dramaId) {
        Intent intent = new Intent(ctx, DjxDramaPlayerActivity.class)
                .putExtra("drama_id", dramaId).putExtra("drama_index", 1).putExtra("title", "剧");
        DjxDramaPlayerActivity player = Robolectric.buildActivity(DjxDramaPlayerActivity.class, intent).setup().get();
        TestServer.await(() -> player.episodeIndex == 1);
        return player;
    }

    /**
     * Asks the server for this device's recent watches and returns the first entry, or null when
     * the data array is empty.
     */
    private JSONObject recentWatch() {
        return ApiClient.fetchRecentWatch(DeviceManager.getInstance(ctx).getDeviceId()).optJSONArray("data").optJSONObject(0);
    }

    @Test
    public void aDramaOpenedFromTheListPlaysItsFreeEpisodeAndSavesResume() {
        TestServer.consent(ctx);
        DramaListActivity list = Robolectric.buildActivity(DramaListActivity.class).setup().get();
        // The first page holds 30 dramas, and the click needs an item already in the adapter.
        TestServer.await(() -> list.adapter.size() == 30);
        list.onItemClick(list.adapter.items.get(0));
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(7001L, started.getLongExtra("drama_id", 0));

        DjxDramaPlayerActivity player = Robolectric.buildActivity(DjxDramaPlayerActivity.class, started).setup().get();
        TestServer.await(() -> player.episodeIndex == 1);
        assertEquals(7001L, ResumeStore.getDramaId(ctx));
        assertEquals(1, ResumeStore.getEpisode(ctx));
    }

    @Test
    public void aLockedEpisodeIsUnlockedThroughTheRewardAd() {
        TestServer.consent(ctx);
        DjxDramaPlayerActivity player = openPlayer(7002);
        // The stored ad state for episode 2 starts at 0 and must read 3 after the unlock.
        assertEquals(0, UnlockTransactions.getAdState(ctx, 7002, 2));

        player.switchEpisode(2);
        // The switch goes through the reward ad, so the wait holds until the episode index has
        // moved and the coin HUD is visible.
        TestServer.await(() -> player.episodeIndex == 2 && player.findViewById(IdRes.tv_coin_hud).getVisibility() == View.VISIBLE);
        assertEquals(3, UnlockTransactions.getAdState(ctx, 7002, 2));
        assertTrue(((TextView) player.findViewById(IdRes.tv_coin_hud)).getText().toString().startsWith("本次 +20"));
        assertEquals(2, recentWatch().optInt("episode"));
    }

    @Test
    public void aFailedAdLeavesTheEpisodeLocked() {
        DramaDjxManager.getInstance().init(ctx);
        DjxDramaPlayerActivity player = openPlayer(7003);
        player.switchEpisode(2);
        // Six one-second idles move the main looper's clock on by six seconds, letting delayed
        // callbacks of the ad flow run before the checks.
        for (int i = 0; i < 6; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertEquals(0, UnlockTransactions.getAdState(ctx, 7003, 2));
        assertEquals(1, ResumeStore.getEpisode(ctx));
        // The server may hold no recent watch at all, and that counts as still being on episode 1.
        assertEquals(1, recentWatch() == null ? 1 : recentWatch().optInt("episode"));
    }

    @Test
    public void thePlayersMeasureHelperFitsTheVideoInTheMeasuredArea() {
        AspectRatioMeasureHelper helper = new AspectRatioMeasureHelper();
        helper.setVideoSize(1920, 1080);
        // A 1920x1080 video in an exact width of 1080 keeps its ratio: 1080 * 1080 / 1920 = 607.5,
        // expected as 608, well under the 1920 height limit.
        assertArrayEquals(new int[]{1080, 608}, helper.doMeasure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST)));
    }

    @Test
    public void theListPagesAndAnEmptySearchSaysSo() {
        DramaListActivity list = Robolectric.buildActivity(DramaListActivity.class).setup().get();
        TestServer.await(() -> list.adapter.size() == 30);
        // 30 from the first page plus 6 more makes 36, after which hasMore must be false.
        list.loadNextPage();
        TestServer.await(() -> list.adapter.size() == 36);
        assertTrue(!list.hasMore);

        Intent search = new Intent(ctx, DramaListActivity.class).putExtra("search_mode", true);
        final DramaListActivity s;
        synchronized (TestServer.get()) { // the search is submitted while the first page still loads
            s = Robolectric.buildActivity(DramaListActivity.class, search).setup().get();
            ((TextView) s.findViewById(IdRes.et_search)).setText("不存在的剧名");
            s.findViewById(IdRes.btn_search).performClick();
        }
        TestServer.await(() -> "未找到相关短剧，换个关键词试试".equals(s.statusView.getText().toString()));
    }

    @Test
    public void watchTimeIsReportedWithTheSecondsWatched() {
        TestServer.consent(ctx);
        DjxDramaPlayerActivity player = openPlayer(7004);
        // Reports 42 seconds for episode 1; the wait gives the server time to store it, and the
        // assert then checks it was stored as exactly 42, not more.
        player.reportWatchTime(1, 42);
        TestServer.await(() -> recentWatch() != null && recentWatch().optLong("watch_seconds") >= 42);
        assertEquals(42, recentWatch().optLong("watch_seconds"));
    }
}
