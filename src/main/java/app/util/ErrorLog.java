/*
 * Logs a message and throwable through android.util.Log.e under tag ErrorLog.
 */
package app.util;

import android.util.Log;

/**
 * 异常日志。
 */
public abstract class ErrorLog {

    public static void log(String message, Throwable throwable) {
        Log.e("ErrorLog", message, throwable);
    }
}
