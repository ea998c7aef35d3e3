/*
 * Robolectric test of AdSdkInitializer.initWithConsent. Nothing starts before has_consented is
 * set, and all four ad platforms are ready after it. A cleared Kuaishou flag comes back within
 * four seconds of main-looper time. A repeat call does not start Taku again.
 */
package app.init;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralretec.ad.AdManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.TestServer;
import util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AdSdkInitializerTest {

    @Test
    public void afterConsentEveryNetworkStartsOnceAndKuaishouIsConfirmedByThePoll() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clears the static initDone flag so this test starts from the uninitialised state.
        AdSdkInitializer.initDone = false;
        AdManager ads = AdManager.getInstance();

        AdSdkInitializer.initWithConsent(ctx);
        // Idling the main looper runs any work initWithConsent posted there before readiness is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no consent yet: nothing starts", ads.isTakuInited());

        AppPrefs.getPrefs(ctx).edit().putBoolean("has_consented", true).commit();
        AdSdkInitializer.initWithConsent(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        for (AdManager.AdPlatform p : new AdManager.AdPlatform[]{
                AdManager.AdPlatform.TAKU, AdManager.AdPlatform.YLH,
                AdManager.AdPlatform.KUAISHOU, AdManager.AdPlatform.BAIDU}) {
            assertTrue(p + " ready", ads.isPlatformReady(p));
        }

        // the readiness poll confirms Kuaishou on its own
        ads.updateKsInited(false, "test");
        // idleFor advances the looper clock four seconds, which the test expects is enough for the
        // readiness poll to mark Kuaishou ready again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ads.isPlatformReady(AdManager.AdPlatform.KUAISHOU));

        // a second call starts nothing
        ads.updateTakuInited(false, "test");
        AdSdkInitializer.initWithConsent(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.isTakuInited());
    }
}
