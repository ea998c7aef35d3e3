/*
 * Reads the OAID from the value column of a system ContentProvider and decides support from the
 * persist.sys.identifierid.supported property, which must equal exactly "1". getOaid returns a
 * Result even when nothing was read, with oaid left null.
 */
package app.oaid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import app.util.ErrorLog;
import app.util.IoUtils;

/**
 * VIVO OAID 源：走 ContentProvider 而非 Service。
 * <p>
 * 支持性查询用 {@link Caller}，读 SystemProperties 的 identifierid 开关。
 */
public final class VivoOaidSource implements OaidSource {

    /**
     * 查询是否支持本 OAID 源：persist.sys.identifierid.supported 为 "1"。
     */
    public static final Caller supportedProbe = new Caller() {
        @Override
        public Object call(Object[] args) {
            return "1".equals(getSystemProperty("persist.sys.identifierid.supported", "0"));
        }
    };

    @Override
    public Result getOaid(Context context) {
        Result result = new Result();
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    // Only the first row is read; a missing value column gives index -1, getString
                    // throws, and the catch logs it, leaving oaid null.
                    result.oaid = cursor.getString(cursor.getColumnIndex("value"));
                }
            } catch (Throwable throwable) {
                ErrorLog.log("", throwable);
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }
        return result;
    }

    @Override
    public boolean isSupported(Context context) {
        // The context is not used; support depends only on the system property.
        return (Boolean) supportedProbe.get();
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String result = defaultValue;
        try {
            // SystemProperties is a hidden platform API; any failure to reach it keeps the default
            // "0", which reads as unsupported.
            result = SystemProperties.get(key, defaultValue);
        } catch (Throwable ignore) {
        }
        return result;
    }

    public static boolean isSupported() {
        return (Boolean) supportedProbe.get();
    }
}
