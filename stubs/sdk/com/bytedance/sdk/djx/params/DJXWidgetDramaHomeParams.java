/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.IDJXDramaDetailDelegate;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDramaHomeParams {
    public final DJXDramaDetailConfig config;
    public IDJXDramaDetailDelegate enterDelegate;
    public IDJXDramaHomeListener listener;

    private DJXWidgetDramaHomeParams(DJXDramaDetailConfig config) {
        this.config = config;
    }

    public static DJXWidgetDramaHomeParams obtain(DJXDramaDetailConfig config) {
        return new DJXWidgetDramaHomeParams(config);
    }

    /**
     * The show flags are ignored here; the real SDK shows or hides those buttons and the title by
     * them.
     */
    public DJXWidgetDramaHomeParams showBackBtn(boolean show) {
        return this;
    }

    public DJXWidgetDramaHomeParams showPageTitle(boolean show) {
        return this;
    }

    public DJXWidgetDramaHomeParams showChangeBtn(boolean show) {
        return this;
    }

    public DJXWidgetDramaHomeParams setEnterDelegate(IDJXDramaDetailDelegate delegate) {
        enterDelegate = delegate;
        return this;
    }

    public DJXWidgetDramaHomeParams listener(IDJXDramaHomeListener listener) {
        this.listener = listener;
        return this;
    }
}
