/*
 * Frame container whose measured height can be clamped to a 9:16 portrait ratio. setMode stores
 * the mode and requests a new layout pass. In mode 1, onMeasure then swaps in an exact height spec
 * before handing off to FrameLayout.
 */
package com.ralretec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 播放容器：mode 0 按父容器测量；mode 1 按竖屏短剧 9:16 适配（宽度优先，高度不超过可用高度）。
 */
public class RatioFrameLayout extends FrameLayout {

    /**
     * 0 (the default) measures as the parent asks and 1 applies the 9:16 fit; any other value
     * behaves like 0.
     */
    private int mode;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero width or height skips the fit. Example: width 1080 and height 2000 give min(2000,
        // 1080*16/9 = 1920) = 1920 exact; with height 1600 the result stays 1600.
        if (mode == 1 && width > 0 && height > 0) {
            int fitHeight = Math.min(height, width * 16 / 9);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(fitHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
