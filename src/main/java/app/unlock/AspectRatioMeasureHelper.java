/*
 * Scales the video to fit the available area while keeping its aspect ratio, using width and
 * height that setVideoSize stores. doMeasure first fits the video to the full available width. If
 * the height that results is too tall, it fits to the full height instead. Until both video sizes
 * are positive, it uses the parent's measurement.
 */
package app.unlock;

import android.view.View;

import com.bytedance.sdk.djx.core.vod.render.MeasureHelper;

import logging.AppLogger;

/**
 * 精简版 DJX 横竖屏填充测量器：按视频宽高比在可用区域内等比缩放。
 */
public class AspectRatioMeasureHelper extends MeasureHelper {

    public int videoWidth = 0;
    public int videoHeight = 0;

    @Override
    public int[] doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The available pixel sizes are decoded from the measure specs.
        int availW = View.MeasureSpec.getSize(widthMeasureSpec);
        int availH = View.MeasureSpec.getSize(heightMeasureSpec);

        // Before a positive size is known, the parent's measurement is used. If that throws, the
        // whole available area is returned, with each side at least 1.
        if (videoWidth <= 0 || videoHeight <= 0) {
            try {
                return super.doMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (Throwable t) {
                return new int[]{Math.max(1, availW), Math.max(1, availH)};
            }
        }

        // Example: available 1080x1000, video 1080x1920. The ratio is 0.5625, so h is 1080/0.5625
        // = 1920, which exceeds 1000. h then becomes 1000 and w becomes round(562.5) = 563.
        double srcRatio = (double) videoWidth / (double) videoHeight;
        int w = availW;
        int h = (int) Math.round(availW / srcRatio);
        if (h > availH) {
            h = availH;
            w = (int) Math.round(availH * srcRatio);
        }
        // The clamps keep each side between 1 and its available size, even when a spec size is 0.
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        if (w > availW) w = availW;
        if (h > availH) h = availH;
        AppLogger.d("AspectRatioMeasureHelper",
                "doMeasure: avail=" + availW + "x" + availH
                        + " video=" + videoWidth + "x" + videoHeight
                        + " -> " + w + "x" + h);
        return new int[]{w, h};
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        super.setVideoSize(videoWidth, videoHeight);
    }
}
