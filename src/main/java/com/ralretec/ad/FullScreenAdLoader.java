/*
 * Subclass of InterstitialAdLoader that adds its own error-callback interface and adapts it to the
 * parent's LoadCallback; loading is left entirely to the parent.
 */
package com.ralretec.ad;

import android.app.Activity;

/**
 * 穿山甲插全屏（商城）加载器：与 {@link InterstitialAdLoader} 相同。
 */
public class FullScreenAdLoader extends InterstitialAdLoader {

    public interface FullScreenAdCallback {
        void onError(int code, String message);
    }

    public FullScreenAdLoader(Activity activity, String codeId) {
        super(activity, codeId);
    }

    public void setCallback(FullScreenAdCallback callback) {
        // Passing null hands null to the parent instead of wrapping it.
        setCallback(callback == null ? null : (LoadCallback) callback::onError);
    }
}
