/**
 * Shared by the ad SDK stand-ins in stubs/sdk (the real ad networks can't be had here): answers are
 * posted to the main thread, a blank slot id is refused, a view ad is a plain placeholder.
 */
package sdkstub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class StubAds {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StubAds() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static boolean blank(String slotId) {
        return slotId == null || slotId.trim().isEmpty();
    }

    /** A solid block with the word 广告, standing where the network's creative would be. */
    public static View placeholder(Context context) {
        TextView v = new TextView(context);
        v.setText("广告");
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(Color.parseColor("#3A4A6B"));
        v.setMinHeight((int) (60 * context.getResources().getDisplayMetrics().density));
        return v;
    }
}
