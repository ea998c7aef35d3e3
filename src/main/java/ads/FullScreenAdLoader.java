/*
 * Process-wide singleton that keeps a weak reference to the current host activity. When the TaKu
 * SDK is already initialised, it starts preloading an interstitial for that activity, so a later
 * show does not wait for a load.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.ralretec.ad.AdManager;
import com.ralretec.ad.TakuAdHelper;

import java.lang.ref.WeakReference;

/**
 * 插全屏宿主：记住当前宿主页，并为其预热 TaKu 插屏缓存，使之后的插屏可即时展示。
 */
public class FullScreenAdLoader {

    private static FullScreenAdLoader instance;
    private WeakReference<Activity> host = new WeakReference<>(null);

    public static synchronized FullScreenAdLoader getInstance(Context context) {
        if (instance == null) instance = new FullScreenAdLoader();
        return instance;
    }

    public void attach(Activity activity) {
        // The weak reference lets the activity be garbage-collected after it is destroyed.
        host = new WeakReference<>(activity);
        AdManager ads = AdManager.getInstance();
        // While TaKu is not yet initialised nothing is preloaded here; only a later attach call
        // made after initialisation preloads.
        if (ads.isTakuInited()) {
            new TakuAdHelper.TakuInterstitialLoader(activity,
                    ads.slotIdFor(AdManager.AdPlatform.TAKU, "interstitial_ad")).preload();
        }
    }
}
