/*
 * Takes one incoming push message, stores it in the message center and then tries to post a system
 * notification that opens MessageCenterActivity when tapped. The two steps run in separate try
 * blocks, so a storage failure does not stop the notification, and a notification failure does not
 * undo the stored message. A message whose title and content are both empty is dropped before
 * either step.
 */
package com.ralretec.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralretec.ui.MessageCenterActivity;

import res.ResourceIds;

import messagecenter.MessageCenterStore;

import logging.AppLogger;

/**
 * 推送消息分发器（多通道统一收口）。
 *
 * <p>推送回调在收到消息后调用 {@link #dispatch(Context, String, String, String)} 完成以下事项：</p>
 * <ol>
 *   <li>落库到 {@link MessageCenterStore}（消息中心可见）；</li>
 *   <li>同时尝试在通知栏展示，展示失败不影响落库。</li>
 * </ol>
 *
 * <p>每一次调用都重新获取 {@link MessageCenterStore} 单例，不静态持有 {@code Context}。</p>
 */
public final class PushMessageDispatcher {

    private static final String TAG = "PushMessageDispatcher";
    /** 推送通知渠道 ID */
    private static final String CHANNEL_ID = "push_messages";
    /** 推送通知 ID 起始值 */
    private static final int NOTIFY_ID_BASE = 2001;

    private PushMessageDispatcher() {
    }

    /**
     * 分发一条推送消息到消息中心 + 通知栏。
     *
     * @param context  任意 Context（内部会转为 applicationContext）
     * @param source   消息来源渠道标识，如 "vivo"
     * @param title    消息标题，可为空
     * @param content  消息正文，可为空
     */
    public static void dispatch(Context context, String source, String title, String content) {
        // The application context is used for both the store and the notification, so neither
        // keeps a reference to a short-lived component context. A null context throws here, before
        // any try block.
        Context appCtx = context.getApplicationContext();

        // 兜底：标题与内容都为空时不落库，避免产生空白消息
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            Log.w(TAG, "收到空消息（source=" + source + "），忽略");
            return;
        }
        // A missing title is replaced by a fixed default and missing content becomes an empty
        // string, so the store and the notification builder never receive null.
        if (TextUtils.isEmpty(title)) {
            title = "示例助手";
        }
        if (TextUtils.isEmpty(content)) {
            content = "";
        }

        // ---- 1) 落库（消息中心可见）----
        try {
            MessageCenterStore.getInstance(appCtx).addMessage(title, content, source);
            AppLogger.d(TAG, "消息已落库: source=" + source + ", title=" + title);
        } catch (Throwable t) {
            Log.e(TAG, "消息落库失败: " + t.getMessage());
        }

        // ---- 2) 通知栏展示（失败仅记录日志、不中断）----
        try {
            showNotification(appCtx, title, content);
        } catch (Throwable t) {
            // 通知权限被拒绝等场景：不影响落库结果，仅记录日志
            Log.w(TAG, "通知栏展示失败（可能未授予通知权限，仅落库）: " + t.getMessage());
        }
    }

    /**
     * 展示一条通知。缺少通知权限时跳过，其他异常由调用方捕获。
     */
    private static void showNotification(Context context, String title, String content) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The channel is re-created with the same ID on every call, which NotificationManager
        // accepts, so no separate setup step is needed before the first message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 需要通知渠道
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "推送消息", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("来自华为 / OPPO / 个推等厂商通道的推送消息");
            nm.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, MessageCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, updated in place. An explicit mutability flag is required for apps
        // targeting API 31+.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ResourceIds.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // The ID is 2001 plus the last two digits of the current milliseconds, so it falls in
            // 2001..2100. For example, a time ending in 1234 ms gives 2001 + 34 = 2035. Two
            // messages whose timestamps share those two digits reuse the ID, and the later one
            // replaces the earlier.
            nm.notify(NOTIFY_ID_BASE + (int) (System.currentTimeMillis() % 100), builder.build());
        } catch (SecurityException se) {
            // POST_NOTIFICATIONS 未授权：不崩溃、不影响落库
            Log.w(TAG, "无 POST_NOTIFICATIONS 权限，跳过通知栏（消息已落库）");
        }
    }
}
