/*
 * Logging helper that prefixes a fixed component label to every tag. debug drops its message,
 * while info and error go to Logcat.
 */
package app.security2;

import android.util.Log;

/**
 * 日志工具
 */
public abstract class SecurityLog {

    public static String formatTag(String tag) {
        return "SecurityComp10300301: " + tag;
    }

    /**
     * Empty body: debug messages are discarded.
     */
    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
        Log.i(formatTag(tag), msg);
    }

    public static void error(String tag, String msg) {
        Log.e(formatTag(tag), msg);
    }
}
