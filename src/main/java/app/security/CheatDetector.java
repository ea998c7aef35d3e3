/*
 * Checks the device for root, emulator traits and packages from a fixed list, and posts one JSON
 * report to the server for each hit. reportAsync starts one background thread that calls
 * runChecks, which runs checkEnvironment. Each hit calls sendReport on its own, so one pass can
 * send several reports. Every error is swallowed, so callers get no result and no exception.
 */
package app.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.core.DeviceManager;
import app.core.ServerUrlProvider;

/**
 * 反作弊检测工具（纯 Java）。
 * 调用 runChecks() 进行检测，命中时上报；
 * 调用 reportAsync() 在后台线程运行检测并发送报告。
 */
public abstract class CheatDetector {

    /**
     * A package counts as installed when getApplicationInfo returns without throwing, and each
     * entry can add one report per run.
     */
    public static final String[] CHEAT_PACKAGES = {
        "com.zidongdianji",
        "com.automatic.clicker",
        "com.truedevelopersstudio.automatictap.autoclicker",
        "com.auto.clicker",
        "com.lbe.parallel.intl",           // Parallel Space
        "com.excelliance.multiaccounts",    // 多账号管理
        "com.ludashi.dualspace",            // 双开助手
        "com.by.chaos",                     // Chaos
        "com.lexa.fakegps",                 // Fake GPS
        "com.theappninjas.fakegpsjoystick", // FakeGPS Joystick
        "com.sand.airdroid",                // 远程控制
        "com.tencent.gamehelper",
        "com.topjohnwu.magisk",             // Magisk
    };

    /**
     * Set by the first reportAsync call with a non-null context and never cleared, so later calls
     * start no thread.
     */
    public static volatile boolean reportStarted = false;

    /**
     * 运行环境检测，命中的项会上报到服务器。
     */
    public static void runChecks(Context ctx) {
        checkEnvironment(ctx);
    }

    /**
     * 异步发送检测报告（在后台线程中调用 runChecks）。
     * 防重入 — 同一进程只执行一次。
     */
    public static void reportAsync(final Context ctx) {
        if (ctx == null) return;
        if (reportStarted) return;
        reportStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runChecks(ctx);
                } catch (Throwable t) {
                    // 绝不影响主流程
                }
            }
        }, "cheat-reporter").start();
    }

    // ── 环境检测 ──

    public static void checkEnvironment(Context ctx) {
        // 1. Root 检测
        if (isRooted()) {
            sendReport(ctx, "root", "", "设备已 Root");
        }
        // 2. 模拟器检测
        String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
        // Both strings were lowercased with null mapped to empty, so these tests ignore case; for
        // example, a fingerprint containing "Genymotion" matches.
        if (fp.contains("emulator") || fp.contains("genymotion") || model.contains("emulator")) {
            sendReport(ctx, "emulator", "", "模拟器环境: " + fp);
        }
        // 3. 已知作弊 APP 检测
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : CHEAT_PACKAGES) {
            try {
                // A missing package throws NameNotFoundException, which the catch below treats as
                // not installed, so the loop goes on to the next name.
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                if (ai != null) {
                    sendReport(ctx, "cheat_package", pkg, "检测到违规软件: " + pkg);
                }
            } catch (Throwable t) {
                // 未安装该包
            }
        }
    }

    /**
     * Returns true if any of the fixed su paths exists; otherwise it runs which su and returns
     * true when that prints at least one byte. Any exception, such as exec failing, yields false.
     */
    public static boolean isRooted() {
        try {
            String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
                               "/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
            Process p = Runtime.getRuntime().exec(new String[]{"which", "su"});
            // Only the first byte is read. -1 means no output, so su is not on the PATH; the exit
            // code itself is not checked.
            int exit = p.getInputStream().read();
            p.destroy();
            return exit != -1;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── 上报 ──

    public static void sendReport(Context ctx, String type, String pkg, String detail) {
        // Posts the device id, check type, package name (empty for root and emulator) and detail
        // as JSON to the cached server URL, or to a fixed base URL when none is cached.
        HttpURLConnection conn = null;
        try {
            String baseUrl = ServerUrlProvider.getInstance(ctx).loadCachedUrl();
            if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://server.example";

            JSONObject body = new JSONObject();
            body.put("device_id", DeviceManager.getInstance(ctx).getDeviceId());
            body.put("cheat_type", type);
            body.put("package_name", pkg);
            body.put("detail", detail);

            URL url = new URL(baseUrl + "/api/client/cheat-report");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Api-Key", "YOUR_API_KEY");
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            conn.getOutputStream().close();
            // Reading the response code makes the request complete. The status is ignored, so
            // every response counts as sent.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Throwable t) {
            // 上报失败不影响主流程
        }
    }
}
