/*
 * Drives the ad manager's reward flow on Robolectric's main looper and records the listener
 * callbacks in order. It checks their sequence, the network that paid, the fallback when slots are
 * misconfigured and the minimum gap between rewards. It also covers per-network creative
 * deduplication and the failed-report queue that retries reward reports against the backend
 * server. Finally it checks that server-supplied slot ids replace the built-in table. Slot
 * overrides are keyed as a network name, a bar, then the scene, and the listener and fallback
 * results only appear after the main looper is drained.
 */
package com.ralretec.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.ads.AdCache;
import app.core.ApiClient;
import app.core.DeviceManager;
import app.core.ServerUrlProvider;
import backend.BackendServer;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Context ctx;
    private Activity activity;
    private AdManager ads;
    /**
     * Callback names in arrival order. The listener from recorder appends to it, and tests that
     * make a second request clear it first.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = AdManager.getInstance();
        // Marking that network as initialised makes it available for fallback, and the idle then
        // runs anything init posted.
        ads.init(ctx);
        ads.updateTakuInited(true);
        idle();
    }

    private void idle() {
        // Ad callbacks are posted to the main looper, so nothing reaches the listener until it is
        // drained here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdManager.RewardListener recorder() {
        return new AdManager.RewardListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onVideoComplete() { events.add("complete"); }
            @Override public void onReward() { events.add("reward"); }
            @Override public void onAdClosed() { events.add("close"); }
            @Override public void onLoadError(int code, String msg) { events.add("error " + code); }
        };
    }

    @Test
    public void rewardVideoReachesTheRewardWithWhatTheReportCarries() {
        ads.loadAndShowRewardVideo(activity, recorder());
        idle();
        // One call both loads and shows the ad, and the listener sees show, complete, reward and
        // close in exactly that order.
        assertEquals(List.of("show", "complete", "reward", "close"), events);
        assertEquals("pangle", ads.getLastRewardPlatform());
        // The platform and the eCPM of 2000 cents come from what the winning ad reported, and that
        // network's fill count for the day reads 1.
        assertEquals(2000, ads.getLastRewardEcpmCents());
        assertEquals(1, ads.dayFillCountOf(AdManager.AdPlatform.PANGLE));
    }

    @Test
    public void aRefusedNetworkFallsBackToTheNextAndTooSoonIsRefused() {
        // Pangle's slot and its backup both misconfigured: refused twice, then the next network
        ads.slotConfig.multiProviderSlots.put("pangle|ad_watch_a", " ");
        ads.slotConfig.backupSlots.put("pangle|ad_watch_a", " ");
        // A slot id of a single space counts as misconfigured, so the primary slot and the backup
        // slot are both refused before the request moves to the next network.
        ads.loadAndShowRewardVideo(activity, recorder());
        idle();
        assertEquals(List.of("show", "complete", "reward", "close"), events);
        assertEquals("taku", ads.getLastRewardPlatform());
        // Both refusals within this one request add up to a consecutive failure count of 1 for
        // that network.
        assertEquals(1, ads.consecutiveFailureCountOf(AdManager.AdPlatform.PANGLE));

        events.clear();
        ads.loadAndShowRewardVideo(activity, recorder());
        idle();
        // The second request comes before MIN_REWARD_INTERVAL_MS has passed, so it is refused with
        // code -2 and no ad is shown.
        assertEquals(List.of("error -2"), events);
        // Moving the clock forward by exactly the interval is enough to admit the next reward.
        ShadowSystemClock.advanceBy(AdManager.MIN_REWARD_INTERVAL_MS, TimeUnit.MILLISECONDS);
        events.clear();
        ads.loadAndShowRewardVideo(activity, recorder());
        idle();
        assertTrue(events.contains("reward"));
    }

    @Test
    public void aKuaishouRewardIsShownOnceThoughItsLoadAnswersTwice() {
        TestServer.consent(ctx);
        // With these three networks blanked for the scene, only one network is left to serve it.
        for (String p : new String[]{"pangle", "taku", "ylh"}) {
            ads.slotConfig.multiProviderSlots.put(p + "|ad_watch_a", " ");
            ads.slotConfig.backupSlots.put(p + "|ad_watch_a", " ");
        }
        ads.loadAndShowRewardVideo(activity, recorder());
        idle();
        // There is exactly one show and one reward, although the load reported success twice.
        assertEquals(List.of("show", "complete", "reward", "close"), events);
        assertEquals("kuaishou", ads.getLastRewardPlatform());
    }

    @Test
    public void aCreativeShownRecentlyIsSkipped() {
        MaterialDeduplicator dedup = MaterialDeduplicator.getInstance(ctx);
        // The deduplicator reads the creative id through a getMediaExtraInfo method on the ad, so
        // an anonymous object that exposes one is enough.
        Object ad = new Object() {
            public Map<String, Object> getMediaExtraInfo() {
                return new HashMap<>(Collections.singletonMap("creative_id", "c-42"));
            }
        };
        assertFalse(dedup.shouldSkipImpression(ctx, AdManager.AdPlatform.PANGLE, ad));
        dedup.recordImpression(ctx, AdManager.AdPlatform.PANGLE, ad);
        assertTrue(dedup.shouldSkipImpression(ctx, AdManager.AdPlatform.PANGLE, ad));
        assertFalse("other networks keep their own fingerprints",
                dedup.shouldSkipImpression(ctx, AdManager.AdPlatform.TAKU, ad));
    }

    @Test
    public void aFailedReportIsRetriedAndDroppedOnceAccepted() throws Exception {
        BackendServer server = TestServer.get();
        // The watch time is set an hour back, and both entries share it.
        long watchedAt = System.currentTimeMillis() - 3_600_000L;
        FailedReportQueue.enqueue(ctx, "B", watchedAt, null, "reward", 2500, "taku", 0);
        // The same event is queued twice, yet the failed flush below leaves a single entry, so the
        // queue merges duplicates.
        FailedReportQueue.enqueue(ctx, "B", watchedAt, null, "reward", 2500, "taku", 0);

        // Opening and then closing a socket yields a port with nothing listening, so the first
        // flush cannot connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        TestServer.pointAt(ctx, closed.getLocalPort());
        closed.close();
        // Clearing the cached provider makes the next request read the server setting again.
        ServerUrlProvider.instance = null;
        // Marking the first built-in URL as failed keeps the provider from reaching it in place of
        // the dead port.
        ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                .putStringSet("failed_urls", Collections.singleton(ServerUrlProvider.defaultUrls[0])).commit();
        assertEquals(1, flush()[1]);

        TestServer.pointAt(ctx, server.port());
        ServerUrlProvider.instance = null;
        // The first flush sends the one entry, and the second finds nothing left to send.
        assertEquals(List.of(1, 0), List.of(flush()[0], flush()[1]));
        JSONObject balance = ApiClient.fetchBalance(DeviceManager.getInstance(ctx).getDeviceId());
        // The entry's 2500 is credited as 25 coins, and only once.
        assertEquals(25, balance.optJSONObject("data").optInt("total_coins"));

        // a watch whose report fails while a flush is sending stays queued
        FailedReportQueue.enqueue(ctx, "B", watchedAt, "sent-report", "reward");
        CountDownLatch done = new CountDownLatch(1);
        // The flush and the late enqueue both start while this thread holds the server object's
        // lock. This places the late report in the queue while the flush's send is still under
        // way.
        synchronized (server) {
            FailedReportQueue.flush(ctx, (ok, left) -> done.countDown());
            FailedReportQueue.enqueue(ctx, "B", watchedAt, "late-report", "reward");
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));
        JSONArray queued = FailedReportQueue.readQueue(FailedReportQueue.getPreferences(ctx));
        // The late entry survives the flush as the last one in the queue, instead of being dropped
        // along with the report that was sent.
        assertEquals("late-report", queued.optJSONObject(queued.length() - 1).optString("event_key"));
    }

    /**
     * Runs one flush and waits up to 20 seconds for its callback. It returns the count sent in
     * slot 0 and the count left in slot 1.
     */
    private int[] flush() throws InterruptedException {
        int[] result = new int[2];
        CountDownLatch done = new CountDownLatch(1);
        FailedReportQueue.flush(ctx, (ok, left) -> {
            result[0] = ok;
            result[1] = left;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void backendSlotsOverrideTheBuiltInTable() throws Exception {
        AdManager fresh = new AdManager();
        // The new manager replaces the singleton, so the slot refresh below writes into it.
        AdManager.instance = fresh;
        // Before any refresh, the id comes from the built-in table.
        assertEquals("104838043", fresh.slotIdFor(AdManager.AdPlatform.PANGLE, "interstitial_ad"));
        CountDownLatch done = new CountDownLatch(1);
        // Fetches slot ids from the server, and the callback opens the latch once they are
        // applied.
        AdCache.refresh(ctx, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // After the refresh, the server's ids win for both the interstitial slot and the drama
        // unlock slot.
        assertEquals("srv_interstitial", fresh.slotIdFor(AdManager.AdPlatform.PANGLE, "interstitial_ad"));
        assertEquals("srv_drama_unlock", fresh.dramaUnlockSlotId());
    }
}
