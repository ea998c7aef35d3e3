/*
 * Receives vivo push callbacks. Clicked notifications and pass-through messages are turned into a
 * title and a body and handed to PushMessageDispatcher with source "vivo". A new registration ID
 * is passed to ApiClient.registerPushToken. The two message callbacks ignore a null message,
 * return on a null context, and catch every Throwable; the regId callback has no such guard.
 */
package com.ralretec.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.json.JSONObject;

import app.core.ApiClient;

import logging.AppLogger;

/**
 * vivo 推送消息接收器。
 *
 * <p>通知点击与透传消息统一交给 {@link PushMessageDispatcher} 落库并展示；
 * regId 更新时上报。所有消息处理逻辑 try/catch 吞异常。</p>
 */
public class VivoPushMessageReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "VivoPushReceiver";

    /** 解析透传载荷 JSON 取正文（content 或 msg），取不到则返回原文 */
    private static String resolveContent(String message) {
        // A null or empty payload yields fixed placeholder text, so the dispatcher always receives
        // a non-empty body.
        if (TextUtils.isEmpty(message)) {
            return "您有一条新消息";
        }
        try {
            JSONObject json = new JSONObject(message);
            // "content" is preferred over "msg". For example, {"msg":"hi"} gives "hi", while
            // {"content":"a","msg":"b"} gives "a". Plain text that fails to parse, or an object
            // with neither key, falls through to the raw payload.
            String content = json.optString("content", "");
            if (TextUtils.isEmpty(content)) {
                content = json.optString("msg", "");
            }
            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        } catch (Throwable ignore) {
            // 非 JSON 直接原样展示
        }
        return message;
    }

    /**
     * 通知被点击时调用，分发到消息中心。
     */
    @Override
    public void onNotificationMessageClicked(Context ctx, UPSNotificationMessage msg) {
        if (msg == null) {
            return;
        }
        try {
            AppLogger.d(TAG, "vivo 通知被点击: msgId=" + msg.getMsgId());
            // 由 PushMessageDispatcher 落库消息中心，并在权限允许时展示通知
            if (ctx == null) {
                Log.w(TAG, "vivo 通知点击上下文为空，无法分发（已记录日志）");
                return;
            }
            // Title and content are taken directly from the notification; if both are empty, the
            // dispatcher drops the message.
            PushMessageDispatcher.dispatch(ctx, "vivo", msg.getTitle(), msg.getContent());
        } catch (Throwable t) {
            Log.e(TAG, "vivo 通知点击处理异常: " + t.getMessage());
        }
    }

    /** 推送 regId 更新回调，上报 regId。 */
    @Override
    public void onReceiveRegId(Context ctx, String regId) {
        AppLogger.d(TAG, "===VIVO_REGID_DEBUG===" + regId + "===END_VIVO_REGID===\n");
        AppLogger.d(TAG, "vivo 推送 regId 更新: " + (TextUtils.isEmpty(regId) ? "空" : "长度 " + regId.length()));
        // ctx and regId are forwarded without checks, including a null or empty regId.
        ApiClient.registerPushToken(ctx, "vivo", regId);
    }

    /** 透传消息到达时统一分发入库。 */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage msg) {
        if (msg == null) {
            return;
        }
        try {
            String body = msg.getMessage();
            AppLogger.d(TAG, "vivo 透传消息到达: msgId=" + msg.getMsgId() + ", len=" + (body == null ? 0 : body.length()));
            if (context == null) {
                Log.w(TAG, "vivo 透传消息上下文为空，无法分发（已记录日志）");
                return;
            }
            // Pass-through messages get a fixed title, so the dispatcher's empty-message check
            // cannot drop them; the body comes from resolveContent.
            PushMessageDispatcher.dispatch(context, "vivo", "示例助手", resolveContent(body));
        } catch (Throwable t) {
            Log.e(TAG, "vivo 透传消息处理异常: " + t.getMessage());
        }
    }
}
