/*
 * Hosts one ad chosen by the "ad_type" extra. Feed and banner ads are placed into the same frame
 * container, while interstitials are shown by the ad manager and the activity finishes when that
 * ad reports failure or dismissal. A main-thread Handler carries a 15-second fallback that
 * finishes the page if no closing callback arrives. The dismissed flag is shared between that
 * timer and dismiss(), so whichever runs first wins and the other returns early. Nothing loads
 * unless the ad manager reports it is initialised.
 */
package com.ralretec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralretec.ad.AdManager;

import app.ads.AdTrace;

import app.res.IdRes;
import app.res.LayoutIds;

/**
 * 广告展示容器 Activity
 * <p>
 * 根据 Intent 中的 ad_type 加载信息流、插屏或 Banner 广告。
 * <p>
 * 插屏模式下在 {@link #scheduleTimeout} 设置 15 秒兜底超时，若 15 秒内未收到关闭回调则强制 finish()。
 */
public class InterstitialActivity extends AppCompatActivity {

    /** 15 秒兜底超时 */
    private static final long FORCE_FINISH_DELAY_MS = 15_000L;

    /**
     * Bound to the main looper so the timeout runnable runs on the UI thread and can read
     * dismissed and call finish() without extra synchronisation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 标记是否已关闭（防止重复关闭）
     */
    private boolean dismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_interstitial);
        // Checked before the intent is read; if it fails, the page shows a toast and finishes
        // without writing a trace or loading anything.
        if (!AdManager.getInstance().isInited()) {
            Toast.makeText(this, "SDK未初始化", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String adType = getIntent().getStringExtra("ad_type");
        // 记录 trace
        AdTrace.writeTrace(this, "interstitial", "InterstitialActivity onCreate ad_type=" + adType
                + " scene=" + getIntent().getStringExtra("scene"));
        // Putting the literal first means a missing extra (null) falls to the last branch, which
        // only shows a toast and leaves the page open with no timeout scheduled.
        if ("feed".equals(adType)) {
            loadFeed();
        } else if ("interstitial".equals(adType)) {
            loadInterstitial();
        } else if ("banner".equals(adType)) {
            loadBanner();
        } else {
            Toast.makeText(this, "广告类型: " + adType, Toast.LENGTH_SHORT).show();
        }
    }

    /** 调度 15s 兜底超时：若未收到关闭回调，强制关闭页面并 finish */
    private void scheduleTimeout() {
        // Removes every pending callback and message on this handler, not only an earlier timeout,
        // so a repeated call never leaves two timers running.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Both this runnable and dismiss() set dismissed, so the first to run finishes the
                // page and the other does nothing.
                if (dismissed) return;
                dismissed = true;
                AdTrace.writeTrace(InterstitialActivity.this, "interstitial",
                        "插屏超时未收口，强制关闭页面（15s 无回调）");
                // Avoids a second finish() if the activity is already leaving by another route,
                // such as the back key.
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            }
        }, FORCE_FINISH_DELAY_MS);
    }

    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // Cancels the fallback so its runnable doesn't fire after the page has already been
        // closed.
        cancelTimeout();
        finish();
    }

    private void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    private void loadBanner() {
        final FrameLayout container = findViewById(IdRes.feed_ad_container);
        int cw = container.getWidth();
        int ch = container.getHeight();
        // Before layout the container usually reports 0, so the banner falls back to 320×50 dp
        // converted to pixels; at density 2.0 that gives 640×100 px.
        if (cw <= 0) cw = Math.round(320 * getResources().getDisplayMetrics().density);
        if (ch <= 0) ch = Math.round(50 * getResources().getDisplayMetrics().density);
        AdManager.getInstance().loadAndShowBannerAd(InterstitialActivity.this, cw, ch,
                new AdManager.AdViewListener() {
                    @Override
                    public void onAdLoaded(View adView, AdManager.AdPlatform adInfo) {
                        // Clears any earlier ad view so only one ad sits in the container if
                        // onAdLoaded fires more than once.
                        container.removeAllViews();
                        container.addView(adView);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Toast.makeText(InterstitialActivity.this, "Banner加载失败: code=" + code + ", " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadFeed() {
        final FrameLayout container = findViewById(IdRes.feed_ad_container);
        int cw = container.getWidth();
        int ch = container.getHeight();
        // Unlike the banner path, these fallbacks are raw pixels with no density scaling.
        if (cw <= 0) cw = 640;
        if (ch <= 0) ch = 320;
        AdManager.getInstance().loadAndShowFeedAd(InterstitialActivity.this, cw, ch,
                new AdManager.AdViewListener() {
                    @Override
                    public void onAdLoaded(View adView, AdManager.AdPlatform adInfo) {
                        container.removeAllViews();
                        container.addView(adView);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Toast.makeText(InterstitialActivity.this, "信息流加载失败: code=" + code + ", " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadInterstitial() {
        // Started before the load request so the 15-second window covers both loading and display.
        scheduleTimeout();
        AdManager.getInstance().loadAndShowInterstitialAd(
                this,
                new AdManager.AdLifecycleCallback() {
                    @Override
                    public void onAdFailed(int code, String message) {
                        AdTrace.writeTrace(InterstitialActivity.this, "interstitial", "插屏加载失败 code=" + code + " msg=" + message);
                        Toast.makeText(InterstitialActivity.this,
                                "广告加载失败，请稍后重试", Toast.LENGTH_LONG).show();
                        // A failure also goes through dismiss(), so the page closes at once
                        // instead of waiting for the timeout.
                        dismiss();
                    }

                    @Override
                    public void onAdDismissed() {
                        AdTrace.writeTrace(InterstitialActivity.this, "interstitial", "插屏展示完成，已关闭");
                        dismiss();
                    }
                }
        );
    }
}
