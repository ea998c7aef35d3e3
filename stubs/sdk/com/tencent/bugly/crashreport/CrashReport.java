package com.tencent.bugly.crashreport;

import android.content.Context;

/** Stand-in for the Bugly crash SDK, which can't be had here: it uploads nothing. */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
