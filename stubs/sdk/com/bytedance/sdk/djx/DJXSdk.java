/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.stub.DramaCatalog;
import com.bytedance.sdk.djx.stub.WidgetFactory;

import java.io.InputStream;

public final class DJXSdk {

    public interface StartListener {
        void onStartComplete(boolean success, String message, DJXError error);
    }

    private static volatile Context context;
    private static volatile boolean started;

    private DJXSdk() {
    }

    /** The setting file must be in the app's assets, as the real SDK reads it from there. */
    public static void init(Context ctx, String settingFileName, DJXSdkConfig config) {
        // Only checks that the file opens; its contents and the config go unread, though the real
        // SDK uses both.
        try (InputStream in = ctx.getAssets().open(settingFileName)) {
            context = ctx.getApplicationContext();
        } catch (Exception e) {
            throw new IllegalStateException("setting file not found in assets: " + settingFileName, e);
        }
    }

    public static void start(StartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null) {
                listener.onStartComplete(false, "init first", new DJXError(-1, "not inited"));
                return;
            }
            started = true;
            listener.onStartComplete(true, "success", null);
        });
    }

    public static boolean isStartSuccess() {
        return started;
    }

    public static WidgetFactory factory() {
        return WidgetFactory.INSTANCE;
    }

    public static IDJXService service() {
        return started ? DramaCatalog.SERVICE : null;
    }
}
