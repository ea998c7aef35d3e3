/*
 * Runs the whole app under Robolectric against a local backend server and checks the start-up
 * wiring end to end. It covers the API base URL and the crash handler installed by the application
 * class, and crash traces uploaded on the next start. It also covers update checks against the
 * server's version code and push messages flowing into the message center store until the screen
 * is opened. The backend object is reached through TestServer.get(), so any field a test changes
 * on it is put back in a finally block.
 */
package com.ralretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ralretec.push.VivoPushMessageReceiver;
import com.ralretec.security.SecurityGate;
import com.ralretec.ui.MessageCenterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ApiClient;
import app.core.DeviceManager;
import app.core.UpdateManager;
import app.security.RewardWatchdog;
import backend.BackendServer;
import backend.Ledger;
import messagecenter.MessageCenterStore;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RalreTecTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsPointedAtTheServerBehindItsGates() {
        assertTrue(ctx instanceof RalreTec);
        // The base URL is the loopback address plus this server's port, so the app resolved it
        // from the server setting before any test code ran.
        assertEquals("http://127.0.0.1:" + TestServer.get().port(), ApiClient.getBaseUrl());
        // The prefix match on the class name accepts the application class itself or any nested
        // class of it as the installed handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(RalreTec.class.getName()));
        assertTrue("an unsigned build keeps core business blocked", SecurityGate.isCoreBusinessBlocked());
    }

    @Test
    public void aCrashCaughtByTheGuardIsUploadedOnTheNextStart() {
        // An earlier trace of 71,680 characters is already on file, so the upload must still carry
        // the new crash beside a large older entry.
        RewardWatchdog.appendTrace(ctx, "earlier", new String(new char[70 * 1024]).replace('\0', 'x'));
        // The handler is invoked directly, with a thread that never started, the way the runtime
        // would hand it an uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        RewardWatchdog.runStartupTasks(ctx);
        // The server's ledger keys devices by the app's device id, and the last client report is
        // the newest upload.
        Ledger.Device device = TestServer.get().ledger.devices.get(DeviceManager.getInstance(ctx).getDeviceId());
        JSONObject report = device.clientReports.get(device.clientReports.size() - 1);
        assertEquals("crash", report.optString("report"));
        assertTrue(report.optString("trace").contains("boom"));
    }

    @Test
    public void anUpdateIsOfferedOnlyWhenTheServerHasANewerVersion() {
        BackendServer server = TestServer.get();
        try {
            // 127 must offer an update and 126 must not, which pins the comparison at the
            // installed version.
            server.latestVersionCode = 127;
            UpdateManager.UpdateInfo newer = UpdateManager.checkUpdate(ctx);
            assertTrue(newer.hasUpdate);
            assertTrue(newer.downloadUrl.startsWith("http://127.0.0.1"));
            server.latestVersionCode = 126;
            assertFalse(UpdateManager.checkUpdate(ctx).hasUpdate);
        } finally {
            // Restores the baseline of 126 so later tests see no pending update.
            server.latestVersionCode = 126;
        }
    }

    @Test
    public void aPushMessageLandsInTheMessageCenterUntilSeen() throws Exception {
        VivoPushMessageReceiver receiver = new VivoPushMessageReceiver();
        // One payload is a JSON object with a content field and the other is bare text, and both
        // become stored messages.
        for (String body : new String[]{"{\"content\":\"签到奖励已翻倍\"}", "新剧上线"}) {
            receiver.onReceive(ctx, new Intent("com.vivo.pushclient.action.RECEIVE")
                    .putExtra("command", "transmission").putExtra("message", body));
        }
        MessageCenterStore store = MessageCenterStore.getInstance(ctx);
        assertEquals(2, store.getUnreadCount());
        // Index 0 holds the most recent arrival, the bare-text message.
        assertEquals("新剧上线", store.loadMessages().optJSONObject(0).optString("content"));
        // Merging orders entries by time with the newest first. The two server entries carry tiny
        // times, so they end up last, with id 2 before id 1.
        JSONArray merged = store.mergeMessages(new JSONArray("[{\"id\":1,\"time\":1},{\"id\":2,\"time\":2}]"));
        assertEquals(2, merged.optJSONObject(merged.length() - 2).optInt("id"));
        assertEquals(1, merged.optJSONObject(merged.length() - 1).optInt("id"));

        // Opening the message center screen marks every stored message as read.
        Robolectric.buildActivity(MessageCenterActivity.class).setup();
        assertEquals(0, store.getUnreadCount());
    }
}
