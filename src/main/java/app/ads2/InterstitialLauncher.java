/*
 * Gatekeeper for interstitial ads. It skips when the Activity is unusable, the ad SDK is not
 * initialised, today's show count has reached 5, or the SDK reports its 90s cooldown. Otherwise it
 * counts the show and starts InterstitialActivity with the ad type and scene as extras. Each skip,
 * each launch and any exception is written to AdTrace, and nothing is thrown to the caller.
 */
package app.ads2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralretec.ad.AdManager;
import com.ralretec.ui.InterstitialActivity;

import app.ads.AdTrace;
import app.ads.RateLimiter;

/**
 * 插屏广告业务层：调用方入口。
 *
 * <p>双闸过滤：当天 5 次上限、90s 冷却。
 */
public abstract class InterstitialLauncher {

    /**
     * 仅做"双闸检查 + 拉起"——返回值不代表 SDK 已成功加载。
     *
     * @param activity 当前 Activity
     * @param scene    业务触发场景
     */
    public static void showInterstitial(Activity activity, String scene) {
        try {
            // An Activity that is null, finishing or destroyed cannot start the ad screen, so the
            // request is only traced.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                AdTrace.writeTrace(activity, "interstitial",
                        "maybeShow scene=" + scene + " 跳过：activity 不可用");
                return;
            }
            AdManager sdk = AdManager.getInstance();
            if (!sdk.isInited()) {
                AdTrace.writeTrace(activity, "interstitial",
                        "maybeShow scene=" + scene + " 跳过：SDK 未初始化");
                return;
            }

            // 当日 5 次限额
            int todayCount = RateLimiter.getDailyCount(activity, "interstitial_show");
            // The daily count is read from RateLimiter under the key interstitial_show; at 5 or
            // more the request is dropped. For example, a 6th call on the same day stops here.
            if (todayCount >= 5) {
                AdTrace.writeTrace(activity, "interstitial",
                        "maybeShow scene=" + scene + " 跳过：当日已达上限 5");
                Log.i("InterstitialLauncher", "[插屏] 当日已达上限 5 次，跳过 scene=" + scene);
                return;
            }

            // 90s 冷却闸门
            if (sdk.isInterstitialCoolingDown()) {
                // The cooldown state comes from the SDK itself; this class does not keep any
                // timestamp.
                AdTrace.writeTrace(activity, "interstitial",
                        "maybeShow scene=" + scene + " 跳过：90s 冷却闸门内");
                Log.i("InterstitialLauncher", "[插屏] 90s 冷却闸门内，跳过 scene=" + scene);
                return;
            }

            // 通过双闸：统计本次展示 + 拉起
            RateLimiter.incrementDailyCount(activity, "interstitial_show");
            // The count was raised before startActivity, so a launch that then throws still uses
            // up one of the 5 daily slots.
            AdTrace.writeTrace(activity, "interstitial",
                    "maybeShow scene=" + scene + " 通过双闸，拉起 InterstitialActivity");
            // The scene extra passes the caller's trigger through to the ad screen; ad_type is
            // fixed to interstitial.
            Intent i = new Intent(activity, InterstitialActivity.class);
            i.putExtra("ad_type", "interstitial");
            i.putExtra("scene", scene);
            activity.startActivity(i);
        } catch (Throwable t) {
            // t.getMessage() may be null, in which case the trace simply shows null.
            AdTrace.writeTrace(activity, "interstitial",
                    "maybeShow scene=" + scene + " 异常: " + t.getMessage());
            Log.w("InterstitialLauncher", "插屏拉起失败 scene=" + scene, t);
        }
    }
}
