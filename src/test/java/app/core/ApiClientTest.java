/*
 * Robolectric tests that drive ApiClient and AuthSession against a test server. They cover
 * registration and login, ad watches and events credited once per event key, per-episode watch
 * crediting, and the failure envelope when no server answers. Each test uses a fresh random device
 * id, so balances start from zero for that device.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private Context ctx;
    private String deviceId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A random id keeps each test's balance and event keys apart from earlier runs against the
        // same server.
        deviceId = "dev-" + java.util.UUID.randomUUID();
    }

    @Test
    public void registerThenLoginAndWrongPasswordRefused() {
        // The random suffix runs from 10000000 up to 99999998, giving a fresh 11-digit number, so
        // registration does not hit an existing account.
        String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
        JSONObject sent = ApiClient.sendRegisterCode(phone);
        assertTrue(sent.optBoolean("success"));
        // The debug_code returned by the send call serves as the verification code for
        // registration.
        JSONObject reg = ApiClient.register("user" + phone, "secret1", phone, sent.optString("debug_code"), "RT8888", deviceId);
        assertTrue(reg.optString("message"), reg.optBoolean("success"));
        assertTrue(AuthSession.isLoggedIn());

        // Clearing the tokens first lets the wrong-password attempt show that it does not log the
        // user in.
        AuthSession.clearTokens();
        assertFalse(ApiClient.passwordLogin("user" + phone, "wrong-pw", deviceId, "").optBoolean("success"));
        assertFalse(AuthSession.isLoggedIn());
        assertTrue(ApiClient.passwordLogin("user" + phone, "secret1", deviceId, "").optBoolean("success"));
        assertTrue(AuthSession.isLoggedIn());
        String oldToken = AuthSession.getAccessToken();
        // A forced refresh must return a non-null token that differs from the one stored at login.
        String renewed = ApiClient.forceRefreshToken();
        assertTrue(renewed != null && !renewed.equals(oldToken));
    }

    @Test
    public void adWatchCreditedOnceByEventKey() {
        // With these arguments the first report credits 25 coins, and the balance equals that
        // credit.
        JSONObject first = ApiClient.reportAdWatch(deviceId, "A", "reward", "evt-1", 1_000_000L, 2500, "pangle", 0);
        assertTrue(first.optBoolean("success"));
        assertEquals(25, first.optInt("reward_coins"));
        assertEquals(25, first.optInt("server_balance"));
        // The same event key again is refused as duplicated. The balance stays at 25, and the
        // reason code maps to the already-rewarded text.
        JSONObject again = ApiClient.reportAdWatch(deviceId, "A", "reward", "evt-1", 1_000_000L, 2500, "pangle", 0);
        assertFalse(again.optBoolean("success"));
        assertTrue(again.optBoolean("duplicated"));
        assertEquals(25, again.optInt("server_balance"));
        assertEquals("本次观看已发放过奖励", ApiClient.reasonText(ApiClient.parseReasonCode(again)));

        // one key space: a key credited as a watch is not credited as an event, nor the other way round
        assertTrue(ApiClient.reportEvent(deviceId, "ECMALL", "reward", "evt-1", 2_000_000L, 0, "", 0).optBoolean("duplicated"));
        // A new key sent through reportEvent credits 100 coins. Sending that key again as a watch
        // is then a duplicate, and the balance of 125 is 25 plus 100.
        assertEquals(100, ApiClient.reportEvent(deviceId, "ECMALL", "reward", "mall-1", 3_000_000L, 0, "", 0).optInt("reward_coins"));
        JSONObject queued = ApiClient.reportAdWatch(deviceId, "ECMALL", "reward", "mall-1", 3_000_000L, 0, "", 0);
        assertTrue(queued.optBoolean("duplicated"));
        assertEquals(125, queued.optInt("server_balance"));
    }

    @Test
    public void watchReportsOfOneEpisodeCreditOnlyTheIncrease() {
        // For one episode, reports of 62 and then 63 seconds credit 1 coin and then 0, while the
        // response echoes the latest watch time.
        JSONObject first = ApiClient.reportWatch(deviceId, 1, 0, 62, "1001", 1, "", "");
        assertEquals(1, first.optInt("reward_coins"));
        JSONObject second = ApiClient.reportWatch(deviceId, 1, 0, 63, "1001", 1, "", "");
        assertEquals(0, second.optInt("reward_coins"));
        assertEquals(63, second.optLong("watch_seconds"));
    }

    @Test
    public void serverDownGivesTheFailureEnvelope() throws Exception {
        TestServer.freshProcess();
        // Opening a socket on port 0 picks a free port; closing it at once leaves a port where
        // nothing listens.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        TestServer.pointAt(ctx, port);
        // keep the provider off its built-in fallback host: only this machine is tried
        ctx.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                .putStringSet("failed_urls", Collections.singleton(ServerUrlProvider.defaultUrls[0])).commit();
        JSONObject resp = ApiClient.fetchBalance(deviceId);
        // The default of true in optBoolean fails the assertion if success is missing, so the
        // envelope must state false explicitly.
        assertFalse(resp.optBoolean("success", true));
        assertTrue(resp.optString("message").startsWith("网络连接失败"));
    }
}
