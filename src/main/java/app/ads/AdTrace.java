/*
 * Appends one timestamped line per call to trace.log under an ad_trace folder in the app's
 * external files directory, or in internal files when that returns null, and mirrors it to logcat;
 * a null context or an uncreatable directory drops the line silently.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 广告链路诊断留痕。
 * <p>
 * 关键节点直接写一行带时间戳的文本到
 * {@code Android/data/<pkg>/files/ad_trace/trace.log}（外部目录不可用时落到内部 files 目录），
 * 同时输出到 logcat。
 * <p>
 * 全部 try/catch 吞一切异常：留痕绝不能影响广告渲染主流程。
 */
public abstract class AdTrace {
    public static final Object lock = new Object();
    /**
     * Formatting happens only inside the lock, since SimpleDateFormat is not thread-safe.
     */
    public static final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void writeTrace(Context ctx, String tag, String msg) {
        if (ctx == null) return;
        try {
            File dir = ctx.getExternalFilesDir("ad_trace");
            if (dir == null) dir = new File(ctx.getFilesDir(), "ad_trace");
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, "trace.log");
            synchronized (lock) {
                // Opened in append mode and closed on each call, so every line reaches the file
                // before the lock is released.
                try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
                    w.write(fmt.format(new Date()) + " [" + tag + "] " + msg + "\n");
                }
            }
            // Reached only after the file write succeeded; otherwise the catch logs a warning
            // instead of the message.
            Log.i("AdTrace", "[" + tag + "] " + msg);
        } catch (Throwable ignore) {
            Log.w("AdTrace", "留痕失败: " + ignore.getMessage());
        }
    }
}
