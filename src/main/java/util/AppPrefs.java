/*
 * Opens the private app_secure_prefs file on each call and reads the privacy consent flag from it.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用主存储（隐私同意状态、登录令牌等），私有 SharedPreferences 文件 "app_secure_prefs"。
 */
public abstract class AppPrefs {

    private static final String PREFS_NAME = "app_secure_prefs";
    private static final String KEY_HAS_CONSENTED = "has_consented";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 用户是否已同意隐私政策。 */
    public static boolean hasPrivacyConsent(Context context) {
        // A missing key reads as false, so a fresh install counts as not consented until
        // has_consented is written true.
        return getPrefs(context).getBoolean(KEY_HAS_CONSENTED, false);
    }
}
