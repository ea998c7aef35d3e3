/*
 * Runs the reward video, interstitial and mall screens against the backend server and checks what
 * reaches its ledger. It covers one report per watch, the coin balance mirrored in the local
 * wallet, and queued reports credited on a later flush. It also covers server refusal reasons
 * passed back in the result intent, the page's retry after a failed load, the interstitial's daily
 * cap and spacing, and per-day sequence keys for mall rewards. Consent is recorded before each
 * test, and the clock is moved with ShadowSystemClock wherever timing matters.
 */
package com.ralretec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralretec.R;
import com.ralretec.ad.AdManager;
import com.ralretec.ad.FailedReportQueue;
import com.ralretec.ad.MallLauncher;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.ads2.InterstitialLauncher;
import app.core.ApiClient;
import app.core.DeviceManager;
import backend.BackendServer;
import backend.Ledger;
import data.LevelInfo;
import testing.TestServer;
import wallet.CoinWallet;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String deviceId;

    @Before
    public void consented() {
        TestServer.consent(ctx);
        deviceId = DeviceManager.getInstance(ctx).getDeviceId();
    }

    private Ledger.Device device() {
        // The server-side record for this device, holding its reports, its balance and its event
        // keys.
        return TestServer.get().ledger.devices.get(deviceId);
    }

    /** The earn task's watch button: task 1 opens the reward video for its ad type; returns the result. */
    private Intent watchFromEarnTask(int resultCode) {
        // Builds the screen with ad type A and task 1, then waits until the screen sets a result.
        // It checks the result code and returns the result intent.
        Intent task = new Intent(ctx, RewardVideoActivity.class).putExtra("ad_type", "A").putExtra("task_no", 1);
        RewardVideoActivity screen = Robolectric.buildActivity(RewardVideoActivity.class, task).setup().get();
        TestServer.await(() -> shadowOf(screen).getResultIntent() != null);
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void aRewardVideoFromTheEarnTaskIsReportedOnceAndCredited() {
        // The coins granted come back in the result under reward_coins.
        int coins = watchFromEarnTask(Activity.RESULT_OK).getIntExtra("reward_coins", 0);
        assertTrue(coins > 0);
        assertEquals(1, device().reports.size());
        assertEquals(coins, device().balance);
        assertEquals(coins, CoinWallet.getInstance(ctx).getBalance());
        // A single watch adds 10 experience points.
        assertEquals(10, LevelInfo.getInstance(ctx).getExp());
    }

    @Test
    public void aFailedReportIsQueuedAndCreditedOnTheNextFlush() throws Exception {
        BackendServer server = TestServer.get();
        int port = server.port();
        // Stopping the server makes the report fail. It listens again on the same port afterwards
        // because the app's base URL is fixed to that port.
        server.stop();
        try {
            // A connection failure cancels the screen with the reason network.
            assertEquals("network", watchFromEarnTask(Activity.RESULT_CANCELED).getStringExtra("reason_code"));
        } finally {
            server.listen(port);
        }
        // The unsent report waits in the queue.
        assertEquals(1, FailedReportQueue.readQueue(FailedReportQueue.getPreferences(ctx)).length());

        // -1 marks that the flush callback has not run yet.
        AtomicInteger flushed = new AtomicInteger(-1);
        FailedReportQueue.flush(ctx, (ok, left) -> flushed.set(ok));
        TestServer.await(() -> flushed.get() >= 0);
        assertEquals(1, flushed.get());
        // The flush credits the server balance, the wallet follows it, and the queue ends up
        // empty.
        assertTrue(device().balance > 0);
        assertEquals(device().balance, CoinWallet.getInstance(ctx).getBalance());
        assertEquals(0, FailedReportQueue.readQueue(FailedReportQueue.getPreferences(ctx)).length());
    }

    @Test
    public void aSecondWatchTooSoonIsRefusedWithTheServersReason() {
        watchFromEarnTask(Activity.RESULT_OK);
        // Nine seconds after the first watch the server still refuses, so its minimum gap is
        // longer than that, and no second report is stored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        Intent refused = watchFromEarnTask(Activity.RESULT_CANCELED);
        assertEquals("too_frequent", refused.getStringExtra("reason_code"));
        assertEquals(1, device().reports.size());
    }

    @Test
    public void aFailedLoadIsRetriedByThePageAfterSixSecondsAndShowsAnAd() {
        // every network's slot for the scene misconfigured, so the first load fails
        AdManager ads = AdManager.getInstance();
        for (AdManager.AdPlatform p : AdManager.AdPlatform.values()) {
            // Slot keys use the lower-cased network name and the scene ad_watch_a, the one ad type
            // A loads.
            ads.slotConfig.multiProviderSlots.put(p.name().toLowerCase() + "|ad_watch_a", " ");
            ads.slotConfig.backupSlots.put(p.name().toLowerCase() + "|ad_watch_a", " ");
        }
        Intent task = new Intent(ctx, RewardVideoActivity.class).putExtra("ad_type", "A").putExtra("task_no", 1);
        RewardVideoActivity screen = Robolectric.buildActivity(RewardVideoActivity.class, task).setup().get();
        TextView hint = screen.findViewById(R.id.tv_rv_hint);
        // The hint shows the retry message once the first load has failed on every network.
        TestServer.await(() -> "广告加载失败，正在重试...".equals(hint.getText().toString()));
        // With the overrides gone, the retry can load from the regular slots.
        ads.slotConfig.multiProviderSlots.clear();
        ads.slotConfig.backupSlots.clear();

        // Six seconds on the clock fires the page's retry, which shows an ad and stores exactly
        // one report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        TestServer.await(() -> shadowOf(screen).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, device().reports.size());
    }

    @Test
    public void theInterstitialIsLimitedToFiveADayNinetySecondsApart() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int shown = 0; shown < 5; shown++) {
            InterstitialLauncher.showInterstitial(host, "checkin");
            Intent started = shadowOf(host).getNextStartedActivity();
            assertNotNull("launch " + (shown + 1), started);
            // Building the interstitial screen from the started intent counts it as shown, and
            // idling runs the work it posted.
            Robolectric.buildActivity(InterstitialActivity.class, started).setup();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // A second request made at once is refused.
            InterstitialLauncher.showInterstitial(host, "checkin");
            assertNull("within 90 s", shadowOf(host).getNextStartedActivity());
            // 91 seconds clears the 90-second gap before the next round.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        }
        InterstitialLauncher.showInterstitial(host, "checkin");
        // After five shows, the sixth is refused even though the gap has passed.
        assertNull("sixth of the day", shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aMallCardRewardIsReportedOncePerDaySequence() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Mall event keys carry the local date in yyyyMMdd form.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (int seq = 1; seq <= 2; seq++) {
            // Clearing the toasts stops the wait from matching the previous round's reward toast.
            ShadowToast.reset();
            MallLauncher.openRewardVideo(host);
            TestServer.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("浏览奖励 +"));
            // Each open takes the next sequence number, giving keys ending in :1 and then :2 for
            // the same day.
            assertTrue(device().eventKeys.contains("ecmall:" + deviceId + ":" + day + ":" + seq));
        }
        assertEquals(2, device().eventKeys.size());
        // Replaying the first key is answered as duplicated, and nothing new is stored.
        JSONObject again = ApiClient.reportEvent(deviceId, "ECMALL", "reward", "ecmall:" + deviceId + ":" + day + ":1",
                System.currentTimeMillis(), 0, "", 0);
        assertTrue(again.optBoolean("duplicated"));
    }
}
