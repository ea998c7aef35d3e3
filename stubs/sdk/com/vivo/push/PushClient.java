/** Stand-in for the vivo push SDK, which can't be had here: no push service is reached; see OpenClientPushMessageReceiver. */
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static PushClient instance;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize(PushConfig config) {
    }
}
