/** Stand-in for the drama (DJX) SDK, which can't be had here: see com.bytedance.sdk.djx.stub. */
package com.bytedance.sdk.djx.core.vod.render;

import android.view.View;

public class MeasureHelper {
    public int mVideoWidth;
    public int mVideoHeight;

    public int[] doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[]{View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)};
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }
}
