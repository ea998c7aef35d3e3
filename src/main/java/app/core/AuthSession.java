/*
 * Keeps the access token, refresh token and expiry instant in the app's shared preferences,
 * reached through the application context that init stores. Until init runs, the getters return
 * null, isTokenExpired returns true, isLoggedIn returns false, and saving or clearing does
 * nothing.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import util.AppPrefs;

public abstract class AuthSession {

    public static SharedPreferences getPrefs() {
        // Returns null while appContext is unset, which is why each method below checks appContext
        // before calling this.
        return appContext == null ? null : AppPrefs.getPrefs(appContext);
    }

    private static final String KEY_ACCESS = "auth_access_token";
    private static final String KEY_REFRESH = "auth_refresh_token";
    private static final String KEY_EXPIRE_AT = "auth_expire_at_ms";

    public static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isLoggedIn() {
        // Needs a stored token that is outside the expiry margin; an empty stored token also
        // fails, through isTokenExpired.
        return getAccessToken() != null && !isTokenExpired();
    }

    public static void saveTokens(String accessToken, long expireAtMs, String refreshToken) {
        if (appContext == null) return;
        // All three keys go through one editor and one apply, so they are written together.
        getPrefs().edit()
                .putString(KEY_ACCESS, accessToken)
                .putString(KEY_REFRESH, refreshToken)
                .putLong(KEY_EXPIRE_AT, expireAtMs)
                .apply();
    }

    public static void clearTokens() {
        if (appContext == null) return;
        getPrefs().edit()
                .remove(KEY_ACCESS)
                .remove(KEY_REFRESH)
                .remove(KEY_EXPIRE_AT)
                .apply();
    }

    public static String getAccessToken() {
        if (appContext == null) return null;
        return getPrefs().getString(KEY_ACCESS, null);
    }

    public static String getRefreshToken() {
        if (appContext == null) return null;
        return getPrefs().getString(KEY_REFRESH, null);
    }

    public static boolean isTokenExpired() {
        if (appContext == null) return true;
        String access = getAccessToken();
        if (access == null || access.isEmpty()) return true;
        // A token saved without an expiry reads 0 here and always counts as expired.
        long expireAt = getPrefs().getLong(KEY_EXPIRE_AT, 0L);
        // Treat the token as expired five minutes before its real expiry
        long safety = 5L * 60L * 1000L;
        long now = System.currentTimeMillis();
        // Example: an expiry four minutes from now gives now + 5 min >= expiry, so expired; an
        // expiry ten minutes from now is still valid.
        return now + safety >= expireAt;
    }
}
