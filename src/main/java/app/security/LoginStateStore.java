/*
 * Reads and writes login state in the private user_profile preferences, and every write uses
 * synchronous commit. isRegistered treats a stored username or session token as logged in and
 * backfills the is_registered flag. saveLogin writes all four keys in one edit and keeps any
 * existing token.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import logging.AppLogger;

/**
 * 登录态的读/写门面（同步落盘）。
 *
 * 仅负责登录态（is_registered / username / session_token / login_at）。
 */
public abstract class LoginStateStore {

    /**
     * Uses the application context, so every caller gets the same preferences file whichever
     * Context it passes.
     */
    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }

    /**
     * 当前是否已登录。
     * 主判定键是 is_registered 布尔；但若 username 或 session_token 已有值，
     * 即使 is_registered 没落盘也自动补齐成登录态。
     */
    public static boolean isRegistered(Context ctx) {
        if (ctx == null) return false;
        try {
            SharedPreferences sp = getPreferences(ctx);
            boolean explicit = sp.getBoolean("is_registered", false);
            String username = sp.getString("username", "");
            String sessToken = sp.getString("session_token", "");
            // Null and empty both count as missing; for example, username "" with session_token
            // "abc" still gives hasIdentity true.
            boolean hasIdentity = (username != null && !username.isEmpty())
                    || (sessToken != null && !sessToken.isEmpty());
            if (explicit) return true;
            if (hasIdentity) {
                // 有身份数据但 is_registered 没落盘 → 自愈补齐，本次按已登录处理
                sp.edit().putBoolean("is_registered", true).commit();
                AppLogger.d("LoginStateStore", "登录态自愈：补齐 is_registered 标记（username=" + username + "）");
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 写入登录态（用 commit 同步落盘）；已有 session_token 时沿用，否则生成新的 */
    public static void saveLogin(Context ctx, String username) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = getPreferences(ctx);
            String token = sp.getString("session_token", null);
            // An existing token is kept, so repeated saveLogin calls reuse it; a new one is a
            // random UUID with the dashes removed, which gives 32 hex characters.
            if (token == null || token.isEmpty()) token = UUID.randomUUID().toString().replace("-", "");
            boolean ok = sp.edit()
                    .putBoolean("is_registered", true)
                    .putString("username", username != null ? username : "")
                    .putString("session_token", token)
                    .putLong("login_at", System.currentTimeMillis())
                    .commit();
            // False means the write did not reach disk. It is only logged, with no retry and
            // nothing returned to the caller.
            if (!ok) {
                Log.w("LoginStateStore", "登录态同步落盘返回 false（疑似磁盘异常），判定侧将以三源兜底");
            } else {
                AppLogger.d("LoginStateStore", "登录态已同步落盘 username=" + username);
            }
        } catch (Throwable t) {
            Log.w("LoginStateStore", "登录态落盘异常: " + t.getMessage());
        }
    }

}
