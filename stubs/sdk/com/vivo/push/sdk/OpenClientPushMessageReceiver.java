/**
 * Stand-in for the vivo push SDK's receiver, which can't be had here. A broadcast with the action
 * com.vivo.pushclient.action.RECEIVE is handed on by its "command" extra: "reg_id" (extra
 * "reg_id"), "transmission" (extras "msg_id", "message"), "notification_clicked" (extras
 * "msg_id", "title", "content").
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String command = intent.getStringExtra("command");
        long msgId = intent.getLongExtra("msg_id", 0L);
        if ("reg_id".equals(command)) {
            onReceiveRegId(context, intent.getStringExtra("reg_id"));
        } else if ("transmission".equals(command)) {
            onTransmissionMessage(context, new UnvarnishedMessage(msgId, intent.getStringExtra("message")));
        } else if ("notification_clicked".equals(command)) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(msgId,
                    intent.getStringExtra("title"), intent.getStringExtra("content")));
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage msg) {
    }
}
