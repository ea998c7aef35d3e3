package testing;

import android.content.Context;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.core.DeviceManager;
import app.core.ServerUrlProvider;
import backend.BackendServer;

/**
 * Test support: the backend server replacement on a loopback port, the app's server setting
 * (the server_config prefs) pointed at it, and the app's singletons dropped as a new process
 * would start without them.
 */
public final class TestServer {

    private static BackendServer server;

    private TestServer() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Writes the server setting: 127.0.0.1, the server's port, http. The first default server the
     * app falls back to is pointed there too, as the app's logout clears the setting.
     */
    public static void pointAt(Context context, int port) {
        ServerUrlProvider.defaultUrls[0] = "http://127.0.0.1:" + port;
        context.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                .putString("server_address", "127.0.0.1")
                .putInt("server_port", port)
                .putString("server_scheme", "http")
                .commit();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user agrees to the privacy policy, as the consent screen records it. */
    public static void consent(Context context) {
        util.AppPrefs.getPrefs(context).edit().putBoolean("has_consented", true).commit();
        com.ralretec.RalreTec.onPrivacyConsented(context);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void freshProcess() {
        DeviceManager.instance = null;
        ServerUrlProvider.instance = null;
        com.ralretec.ad.AdManager.instance = null;
        com.ralretec.ad.MaterialDeduplicator.instance = null;
        com.ralretec.ad.ChannelRouter.getInstance().sessions.clear();
        app.init.AdSdkInitializer.initDone = false;
        app.init.AdSdkInitializer.YLH_START_CALLED.set(false);
        app.init.AdSdkInitializer.KS_START_CALLED.set(false);
        app.init.AdSdkInitializer.KS_START_AFTER_INIT.set(false);
        app.unlock.DramaDjxManager.instance = null;
        app.unlock.UnlockPolicy.instance = null;
        app.kyc.KycManager.instance = null;
        messagecenter.MessageCenterStore.instance = null;
        wallet.CoinWallet.instance = null;
        data.LevelInfo.instance = null;
    }
}
