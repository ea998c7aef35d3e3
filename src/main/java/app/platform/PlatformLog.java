/*
 * Sends vendor-interface messages to AppLogger.d under the fixed tag "Platform".
 */
package app.platform;

import logging.AppLogger;

/**
 * 厂商接口日志。
 */
public abstract class PlatformLog {

    public static void log(String message) {
        AppLogger.d("Platform", message);
    }
}
