/*
 * Closes any Closeable, doing nothing for null and swallowing any Exception that close throws.
 */
package app.util;

import java.io.Closeable;

/**
 * 资源关闭。
 */
public abstract class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
