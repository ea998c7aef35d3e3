/*
 * Queues ad lifecycle events (request, fill, fail, show, skip) for upload on one shared background
 * daemon thread, so uploads run one at a time in the order they were submitted. Every public
 * report method ends in dispatchReport. dispatchReport captures the application context, a
 * tracking key and the timestamp on the caller's thread, then submits sendReport to the shared
 * executor. sendReport looks up the device id and calls the API client, and it logs and swallows
 * any Throwable so that one failed upload never stops later ones.
 */
package com.ralretec.ad;

import android.content.Context;
import android.util.Log;

import app.ads.AdTrackingKeys;
import app.core.ApiClient;
import app.core.DeviceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告事件串行上报器。
 *
 * <p>所有 {@code reportXxx} 走同一个单线程守护执行器，事件按触发顺序上报，
 * 调用线程只做一次 {@code execute}。</p>
 */
public abstract class AdReporter {

    /**
     * A single worker thread runs every queued upload in turn, so events reach the API client in
     * the order dispatchReport was called, across all callers.
     */
    public static final ExecutorService REPORTER_EXECUTOR =
            Executors.newSingleThreadExecutor(AdReporter::newDaemonThread);

    // ─── Reporting ──────────────────────────────────────────────────

    public static void reportRequest(Context context, String adType, String slotId, String adSource) {
        // Request events carry isSuccess false, code 0 and an empty message, with SDK index 0.
        reportEvent(context, adType, slotId, "request", false, 0, "", adSource);
    }

    public static void reportFill(Context context, String adType, String slotId, String adSource) {
        // The non-indexed variants pass SDK index 0.
        reportFillIndexed(context, adType, slotId, adSource, 0);
    }

    public static void reportFillIndexed(Context context, String adType, String slotId, String adSource, int sdkTypeIndex) {
        // Fill and show are the only events sent with isSuccess true.
        dispatchReport(context, adType, slotId, "fill", true, 0, "", adSource, sdkTypeIndex);
    }

    public static void reportFail(Context context, String adType, String slotId, int codeNo, String msg, String adSource) {
        reportEvent(context, adType, slotId, "fail", false, codeNo, msg, adSource);
    }

    public static void reportShow(Context context, String adType, String slotId, String adSource) {
        reportShowIndexed(context, adType, slotId, adSource, 0);
    }

    public static void reportShowIndexed(Context context, String adType, String slotId, String adSource, int sdkTypeIndex) {
        dispatchReport(context, adType, slotId, "show", true, 0, "", adSource, sdkTypeIndex);
    }

    /**
     * 上报跳过事件（reason 放 msg 字段）
     */
    public static void reportSkip(Context context, String adType, String slotId, String reason, String adSource) {
        // The skip reason travels in the msg slot, so codeNo stays 0 and isSuccess stays false.
        reportEvent(context, adType, slotId, "skip", false, 0, reason, adSource);
    }

    // ─── Core ───────────────────────────────────────────────────────

    /** 平台枚举 → 小写源标识。 */
    public static String platformName(AdManager.AdPlatform platform) {
        // A null platform gives an empty source. Each explicit case returns the same text as the
        // lowercased enum name that the default branch uses.
        if (platform == null) return "";
        switch (platform) {
            case PANGLE: return "pangle";
            case TAKU:   return "taku";
            case YLH:    return "ylh";
            case KUAISHOU:  return "kuaishou";
            case BAIDU: return "baidu";
            default:     return platform.name().toLowerCase();
        }
    }

    public static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r, "ad-reporter");
        // As a daemon, the reporter thread does not keep the JVM alive on its own, so events still
        // queued at exit may never be sent.
        t.setDaemon(true);
        return t;
    }

    public static void reportEvent(Context context, String adType, String slotId,
                                   String event, boolean isSuccess, int codeNo, String msg, String adSource) {
        dispatchReport(context, adType, slotId, event, isSuccess, codeNo, msg, adSource, 0);
    }

    public static void dispatchReport(Context context, String adType, String slotId,
                                      String event, boolean isSuccess, int codeNo,
                                      String msg, String adSource, int sdkTypeIndex) {
        // With a null context the event is dropped silently and nothing is queued.
        if (context == null) return;
        // The queued task keeps the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        String trackingKey = AdTrackingKeys.build(event, slotId);
        // The timestamp is taken at dispatch, so time spent waiting in the queue does not shift
        // the reported event time.
        long ts = System.currentTimeMillis();
        REPORTER_EXECUTOR.execute(() -> sendReport(appContext, adType, slotId, event, isSuccess,
                codeNo, msg, adSource, trackingKey, ts, sdkTypeIndex));
    }

    public static void sendReport(Context appContext, String adType, String slotId,
                                  String event, boolean isSuccess, int codeNo,
                                  String msg, String adSource, String trackingKey,
                                  long ts, int sdkTypeIndex) {
        try {
            String deviceId = DeviceManager.getInstance(appContext).getDeviceId();
            ApiClient.reportAdEvent(deviceId, adType, slotId, event,
                    isSuccess, codeNo, msg, adSource, trackingKey, ts, sdkTypeIndex);
        } catch (Throwable e) {
            Log.w("AdReporter", "广告事件上报失败(" + adType + "/" + slotId + "/" + event + "): " + e.getMessage());
        }
    }
}
