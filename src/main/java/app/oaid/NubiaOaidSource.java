/*
 * Reads the OAID through a synchronous ContentProvider call named getOAID and wraps the returned
 * id in a Result; a missing provider, empty reply, non-zero code or any exception yields null.
 */
package app.oaid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import app.platform.PlatformLog;

/**
 * 努比亚（NUBIA）OAID 源：走 ContentProvider 而非 Service。
 * <p>
 * 支持性判定：Android 9（P）以上。
 * </p>
 */
public final class NubiaOaidSource implements OaidSource {

    /* 同步调用 provider 的 getOAID；无结果、非 0 码或异常均返 null */
    @Override
    public Result getOaid(Context context) {
        final Uri uri = Uri.parse("content://cn.nubia.identity/identity");
        try {
            ContentProviderClient client =
                context.getContentResolver().acquireContentProviderClient(uri);
            if (client == null) {
                return null;
            }
            BaseBundle bundle;
            try {
                bundle = client.call("getOAID", null, null);
            } finally {
                // Released in finally so a throwing call does not leak the client; the bundle is
                // read afterwards.
                client.close();
            }
            if (bundle == null) {
                return null; // 防卫：call 无返回
            }
            /* code 0=有效，取 id；其他码携 message 说明原因 */
            int code = bundle.getInt("code", -1);
            if (code != 0) {
                String message = bundle.getString("message");
                if (!TextUtils.isEmpty(message)) {
                    PlatformLog.log(message);
                }
                return null;
            }
            Result result = new Result();
            result.oaid = bundle.getString("id");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isSupported(Context context) {
        // Strictly greater than P (API 28), so only API 29 and later pass.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }
}
