/*
 * Switch for interstitial ads; it is hard-coded off.
 */
package app.flags;

/**
 * 功能开关（FeatureFlags）。
 */
public abstract class FeatureFlags {

    /** 是否启用插屏广告，当前固定返回 false。 */
    public static boolean isInterstitialEnabled() {
        return false;
    }
}
