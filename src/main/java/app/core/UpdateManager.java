/*
 * Checks the server for a newer build, shows an update dialog on the foreground activity, and
 * downloads, verifies and hands the APK to the system installer. checkUpdate returns an
 * UpdateInfo; submitUpdate stores it in pendingUpdate. Each show attempt is posted to the main
 * thread, where it waits for a live AppCompatActivity recorded by onActivityResumed. A forced
 * update also re-posts a check every 60 s while it stays pending, so the dialog returns after it
 * closes. Confirming enqueues the file with DownloadManager, and a completion receiver installs it
 * only if the package name and signing certificate hash match this app.
 */
package app.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public abstract class UpdateManager {

    private static final String TAG = "UpdateManager";

    /**
     * Application context set by init; trace writes nothing while it is null.
     */
    public static volatile Context appContext;

    /**
     * The latest update still to be shown. Nothing here clears it, so dismissing the dialog leaves
     * it in place for the next resume or periodic check.
     */
    public static volatile UpdateInfo pendingUpdate = null;

    /**
     * A weak reference, so a finished activity is not kept alive; get() may return null.
     */
    public static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * Set just before a dialog is shown and reset on dismiss or on a new submission; the show path
     * itself checks updateDialog, not this flag.
     */
    public static volatile boolean dialogShowing = false;

    /**
     * The dialog currently on screen, used to avoid stacking a second one; the dismiss listener
     * clears it.
     */
    public static volatile AlertDialog updateDialog = null;

    /**
     * All dialog work and the periodic check run on the main looper through this handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The chain goes on only while the pending update is forced and has an update; a missing or
     * non-forced update ends it.
     */
    public static void onPeriodicCheck(Context context) {
        UpdateInfo info = pendingUpdate;
        if (info != null && info.forceUpdate && info.hasUpdate) {
            tryShowPending();
            schedulePeriodicCheck(context);
        }
    }

    public static void schedulePeriodicCheck(Context context) {
        // The delayed task captures the application context, not the passed one, so no Activity is
        // held for the minute.
        Context safeCtx = context.getApplicationContext();
        mainHandler.postDelayed(() -> onPeriodicCheck(safeCtx), 60000L);
    }

    public static void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        trace("onActivityResumed: " + activity.getClass().getName());
        // Each resume retries a pending dialog, which covers updates submitted while no usable
        // activity was in front.
        tryShowPending();
    }

    public static void trace(String msg) {
        try {
            Context ctx = appContext;
            if (ctx == null) return;
            // Trace lines are appended in the app's external files directory; a missing directory
            // or any write error just drops the line.
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) return;
            File f = new File(dir, "vc23_trace.txt");
            FileWriter fw = new FileWriter(f, true);
            String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n";
            fw.write(line);
            fw.close();
        } catch (Throwable e) {}
    }

    public static void tryShowPending() {
        try {
            // Posting lets callers run on any thread, and the real check runs later on the main
            // thread.
            mainHandler.post(() -> tryShowPendingOnMain());
        } catch (Throwable t) {
            trace("tryShowPending 投递主线程失败: " + t);
        }
    }

    public static void tryShowPendingOnMain() {
        UpdateInfo info = pendingUpdate;
        if (info == null) return;
        // Only one dialog at a time: while one is showing, later attempts do nothing.
        if (updateDialog != null && updateDialog.isShowing()) return;
        Activity activity = currentActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            trace("tryShowPendingOnMain 暂缓：前台 Activity 不可用");
            return;
        }
        // Other activities are skipped, so the AppCompat builder is only used with an AppCompat
        // activity; the next AppCompat resume retries.
        if (!(activity instanceof AppCompatActivity)) {
            trace("tryShowPendingOnMain 暂缓：非 AppCompat Activity " + activity.getClass().getName());
            return;
        }
        dialogShowing = true;
        trace("tryShowPendingOnMain 弹出弹窗");
        showUpdateDialog(activity, info);
    }

    public static void showUpdateDialog(Context context, UpdateInfo info) {
        try {
            // Repeats the AppCompat and liveness checks because callers can pass any context; any
            // failure while building or showing is caught and logged.
            if (!(context instanceof AppCompatActivity)) {
                Log.w(TAG, "showUpdateDialog 收到非 AppCompat 上下文，已忽略以免崩溃: " + context);
                return;
            }
            Activity act = (Activity) context;
            if (act.isFinishing() || act.isDestroyed()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("发现新版本");
            builder.setMessage(info.message);
            // A forced update cannot be cancelled by back or by an outside touch, and it has no
            // later button.
            builder.setCancelable(!info.forceUpdate);
            // AlertDialog buttons dismiss the dialog after their handler runs, so a forced dialog
            // also closes after confirming, and the periodic check reopens it within a minute.
            builder.setPositiveButton("立即更新", (d, w) -> onUpdateConfirmed(context, info, d, w));
            if (!info.forceUpdate) {
                builder.setNegativeButton("稍后再说", (d, w) -> onLaterClicked(d, w));
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            if (info.forceUpdate) {
                // The listener returns true for every key, so back and all other keys are
                // consumed.
                dialog.setOnKeyListener((d, k, e) -> blockBackKey(d, k, e));
            }
            dialog.show();
            updateDialog = dialog;
            // Dismissal resets the shared state, so a later attempt can show a new dialog.
            dialog.setOnDismissListener(d -> onDialogDismissed(d));
            trace("showUpdateDialog 已 show");
        } catch (Throwable e) {
            trace("showUpdateDialog 异常(已兜底): " + e);
            Log.e(TAG,
                    "展示更新弹窗失败（已兜底，不崩进程）: " + e);
        }
    }

    public static void onDialogDismissed(DialogInterface dialog) {
        updateDialog = null;
        dialogShowing = false;
    }

    public static void onUpdateConfirmed(Context context, UpdateInfo info, DialogInterface dialog, int which) {
        downloadApk(context, info.downloadUrl);
    }

    public static void onLaterClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static boolean blockBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    public static void submitUpdate(Context context, UpdateInfo info) {
        // A no-update result is ignored, so any earlier pending update is kept.
        if (info == null || !info.hasUpdate) return;
        pendingUpdate = info;
        dialogShowing = false;
        trace("submitUpdate 已缓存，等待前台 Activity 弹窗");
        tryShowPending();
        // Only forced updates start the 60 s chain; each forced submission starts a separate
        // chain.
        if (info.forceUpdate) {
            schedulePeriodicCheck(context);
        }
    }

    public static UpdateInfo checkUpdate(Context context) {
        try {
            trace("checkUpdate 开始");
            // The cached URL is preferred. resolveBaseUrl, which may ping servers, is used only
            // when there is none, and a throw from it counts as no URL.
            String baseUrl = getServerBaseUrl(context);
            if (baseUrl == null) {
                try {
                    baseUrl = ServerUrlProvider.getInstance(context).resolveBaseUrl();
                } catch (Throwable ignored) {
                    baseUrl = null;
                }
            }
            trace("checkUpdate baseUrl=" + baseUrl);
            // Without a server the result is a plain no-update, the same value every failure path
            // returns.
            if (baseUrl == null) return new UpdateInfo(false, false, null, null);

            String jwt = AuthSession.getAccessToken();
            // At most two requests: the second is sent only after a 401 or 403 on the first, with
            // a token from ApiClient.forceRefreshToken. Example: 401 then 200 parses the second
            // response, while 403 twice reaches the non-200 branch and stops.
            for (int attempt = 0; attempt < 2; attempt++) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(baseUrl + "/api/app/version");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    if (jwt != null && !jwt.isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + jwt);
                    }
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // The body is read line by line and joined without line breaks before JSON
                        // parsing.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        conn.disconnect();

                        JSONObject json = new JSONObject(sb.toString());
                        // Missing fields take defaults: version 0 never exceeds this build, and an
                        // empty download URL also means no update.
                        int serverVersion = json.optInt("version_code", 0);
                        boolean forceUpdate = json.optBoolean("force_update", false);
                        String downloadUrl = json.optString("download_url", "");
                        String message = json.optString("update_message", "发现新版本，请更新后使用");

                        trace("checkUpdate 响应 local=126 server=" + serverVersion
                                + " force=" + forceUpdate + " url=" + downloadUrl);

                        // 126 is the version code of this build
                        if (serverVersion > 126 && downloadUrl != null && !downloadUrl.isEmpty()) {
                            trace("checkUpdate 结论 hasUpdate=true");
                            // Example: server version 127 with a non-empty URL gives hasUpdate
                            // true and carries force_update through unchanged.
                            return new UpdateInfo(true, forceUpdate, downloadUrl, message);
                        }
                        trace("checkUpdate 结论 hasUpdate=false");
                        return new UpdateInfo(false, false, null, null);
                    }
                    if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                            || responseCode == HttpURLConnection.HTTP_FORBIDDEN) && attempt == 0) {
                        trace("checkUpdate 鉴权失效 code=" + responseCode + "，强制换发 token 后重试");
                        conn.disconnect();
                        // If the refresh returns null or an empty token, the retry is sent without
                        // an Authorization header.
                        jwt = ApiClient.forceRefreshToken();
                        continue;
                    }
                    trace("checkUpdate 非 200 code=" + responseCode);
                    conn.disconnect();
                    break;
                } catch (Exception e) {
                    trace("checkUpdate 请求异常: " + e);
                    // Network or parse errors end the loop without a retry.
                    break;
                }
            }
            return new UpdateInfo(false, false, null, null);
        } catch (Exception e) {
            trace("checkUpdate 异常: " + e);
            return new UpdateInfo(false, false, null, null);
        }
    }

    public static String getServerBaseUrl(Context context) {
        // Returns only the fresh cached server; no ping happens here.
        return ServerUrlProvider.getInstance(context).loadCachedUrl();
    }

    public static void downloadApk(Context context, String url) {
        try {
            // DownloadManager fetches the URL itself, with the bearer token added as a request
            // header when one is stored.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String jwt = AuthSession.getAccessToken();
            if (jwt != null && !jwt.isEmpty()) {
                request.addRequestHeader("Authorization", "Bearer " + jwt);
            }

            request.setTitle("示例应用更新");
            request.setDescription("正在下载新版本...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the app-specific external Downloads directory under a fixed name,
            // which apkFile below points to for verification.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "示例应用.apk");

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is what ties a completion broadcast to this request.
            long downloadId = dm.enqueue(request);
            final File apkFile = new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "示例应用.apk");
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Only this download's id goes on to verification and install, and ends this
                    // receiver whatever the outcome.
                    if (id == downloadId) {
                        // Unregistering first means the receiver handles at most one completion.
                        ctx.unregisterReceiver(this);
                        Uri uri = dm.getUriForDownloadedFile(downloadId);
                        // A null URI means the download manager has no successful file for this
                        // id.
                        if (uri == null) {
                            Toast.makeText(ctx, "下载文件不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The content:// URI has no file path: the downloaded file itself is checked.
                        String sigError = verifyApk(ctx, apkFile.getPath());
                        if (sigError != null) {
                            trace("更新包校验失败: " + sigError);
                            Toast.makeText(ctx, "更新包校验失败（" + sigError + "），已取消安装", Toast.LENGTH_LONG).show();
                            try {
                                // After a failed check, the URL is handed to any app that can view
                                // it instead of being installed.
                                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                ctx.startActivity(fallback);
                            } catch (Throwable ignored) {}
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK is needed because ctx may not be an activity, and the read
                        // grant lets the installer open the content URI.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            ctx.startActivity(install);
                        } catch (Exception e) {
                            Toast.makeText(ctx, "安装失败，请手动安装", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The download provider is another app: from API 33 its broadcast needs an exported
            // receiver, and from target SDK 34 the flag is required.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // Errors while building or enqueuing the request only show a toast.
            Toast.makeText(context, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static String verifyApk(Context context, String filePath) {
        // The single entry point for verification: it returns an error text, or null on a match.
        return verifyApkSignature(context, filePath);
    }

    // Returns null when the APK matches this app's package name and signing certificate, else an error text
    public static String verifyApkSignature(Context context, String filePath) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES returns the archive's signing certificates; a file that cannot be
            // parsed gives null info.
            PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (info == null) return "无法解析APK";

            if (!context.getPackageName().equals(info.packageName)) {
                return "包名不匹配(" + info.packageName + ")";
            }

            // Only the first certificate of each package is compared, by SHA-256 hex; a missing
            // signatures array throws and is reported as a verification error.
            String downloadSha256 = sha256Hex(info.signatures[0].toByteArray());
            PackageInfo local = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String localSha256 = sha256Hex(local.signatures[0].toByteArray());
            // An empty hash means hashing failed, so it is rejected even when both sides are
            // empty.
            if (!downloadSha256.isEmpty() && downloadSha256.equals(localSha256)) return null;
            return "签名不一致";
        } catch (Throwable e) {
            Log.e(TAG, "APK 校验异常", e);
            return "校验异常";
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters; if
     * hashing fails the result is an empty string.
     */
    public static String sha256Hex(byte[] raw) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            Log.e(TAG, "SHA-256 计算异常", t);
            return "";
        }
    }

    /**
     * Immutable result of checkUpdate; a no-update result is (false, false, null, null).
     */
    public static class UpdateInfo {
        public final boolean hasUpdate;

        public final boolean forceUpdate;

        public final String downloadUrl;

        public final String message;

        public UpdateInfo(boolean hasUpdate, boolean forceUpdate, String downloadUrl, String message) {
            this.hasUpdate = hasUpdate;
            this.forceUpdate = forceUpdate;
            this.downloadUrl = downloadUrl;
            this.message = message;
        }
    }
}
