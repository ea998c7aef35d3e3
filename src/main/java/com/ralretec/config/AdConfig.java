/*
 * Holds fixed ad settings as compile-time constants: app and slot ids for each ad network, the
 * list of reward scenes, and two read-only maps built once in a static block that give each scene
 * a primary and a backup reward slot. The backup map also carries keys for splash, banner, feed
 * and interstitial. The configured checks either return fixed values or test whether any network
 * has a non-blank feed or interstitial slot.
 */
package com.ralretec.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdConfig {
    public static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
    public static final String PANGLE_SPLASH_ID = "104500194";
    public static final String PANGLE_REWARD_ID = "104502854";
    public static final String PANGLE_FEED_ID = "104504604";
    public static final String PANGLE_INTERSTITIAL_ID = "104838043";
    public static final String PANGLE_BANNER_ID = "104504608";
    /**
     * Left empty; configured() treats empty or blank values as not set.
     */
    public static final String PANGLE_DRAW_FEED_ID = "";
    public static final String PANGLE_BIDDING_REWARD_ID = "";
    /** 开屏独立广告位 */
    public static final String SPLASH_INDEPENDENT_AD_UNIT_ID = "104500948";
    /**
     * Ten seconds, written in milliseconds.
     */
    public static final long AD_REQUEST_TIMEOUT_MS = 10_000;
    public static final String REWARD_AGG_ID_C = "104498594";

    /**
     * Unmodifiable, so add or set calls throw UnsupportedOperationException; these fifteen scenes
     * are the ones given slots in the static block below, and a scene missing there gets null from
     * REWARD_SCENE_SLOTS.
     */
    public static final List<String> REWARD_SCENES =
            Collections.unmodifiableList(Arrays.asList(
                    "drama_unlock",
                    "daily_task_1", "daily_task_2", "daily_task_3",
                    "daily_task_4", "daily_task_5", "daily_task_6", "daily_task_7",
                    "checkin_bonus",
                    "ad_watch_a", "ad_watch_b", "ad_watch_c",
                    "ad_watch_d", "ad_watch_e", "ad_watch_f"));

    /**
     * Maps each scene to its primary reward slot, which is either PANGLE_REWARD_ID or
     * PANGLE_OFFICIAL_REWARD_ID.
     */
    public static final Map<String, String> REWARD_SCENE_SLOTS;
    /**
     * Maps each scene to the other of those two ids, plus the ad-type keys added after the loops.
     */
    public static final Map<String, String> REWARD_SCENE_BACKUPS;
    static {
        // Both maps are filled as HashMaps and wrapped unmodifiable at the end, so they cannot
        // change after class initialization.
        Map<String, String> m = new HashMap<>();
        Map<String, String> backups = new HashMap<>();
        for (String s : new String[]{
                "drama_unlock",
                "daily_task_1", "daily_task_2", "daily_task_3",
                "daily_task_4", "daily_task_5", "daily_task_6"}) {
            m.put(s, PANGLE_REWARD_ID);
            // PANGLE_OFFICIAL_REWARD_ID is declared further down, but as a compile-time constant
            // its value is already available here.
            backups.put(s, AdConfig.PANGLE_OFFICIAL_REWARD_ID);
        }
        // Example: daily_task_7 maps to PANGLE_OFFICIAL_REWARD_ID with PANGLE_REWARD_ID as backup,
        // the reverse of daily_task_1 to daily_task_6.
        for (String s : new String[]{
                "daily_task_7",
                "checkin_bonus",
                "ad_watch_a", "ad_watch_b"}) {
            m.put(s, AdConfig.PANGLE_OFFICIAL_REWARD_ID);
            backups.put(s, PANGLE_REWARD_ID);
        }
        for (String s : new String[]{
                "ad_watch_c", "ad_watch_d", "ad_watch_e", "ad_watch_f"}) {
            m.put(s, PANGLE_REWARD_ID);
            backups.put(s, AdConfig.PANGLE_OFFICIAL_REWARD_ID);
        }
        // isSplashConfigured and isBannerConfigured return true, so these keys get real slots; the
        // empty string is the not-configured case.
        backups.put("splash_ad", isSplashConfigured() ? PANGLE_SPLASH_ID : "");
        backups.put("banner_ad", isBannerConfigured() ? "104629060" : "");
        // Feed and interstitial backups are literal slots, set without any configured check.
        backups.put("feed_ad", "104498314");
        backups.put("interstitial_ad", "104498315");
        REWARD_SCENE_SLOTS = Collections.unmodifiableMap(m);
        REWARD_SCENE_BACKUPS = Collections.unmodifiableMap(backups);
    }

    /**
     * ad_watch_a has PANGLE_OFFICIAL_REWARD_ID as its primary slot and PANGLE_REWARD_ID as its
     * backup.
     */
    public static final String DEFAULT_REWARD_SCENE = "ad_watch_a";

    public static final String YLH_APP_ID = "YOUR_YLH_APP_ID";
    public static final String YLH_SPLASH_ID = "7367939360287371";
    public static final String YLH_REWARD_ID = "7413825181306687";
    public static final String YLH_FEED_ID = "3367431321902007";
    public static final String YLH_FEED_BACKUP_ID = "3388621673889054";
    public static final String YLH_INTERSTITIAL_ID = "5377438371224509";
    public static final String YLH_BANNER_ID = "7317630371233003";

    public static final String TAKU_APP_ID = "YOUR_TAKU_APP_ID";
    public static final String TAKU_APP_KEY = "YOUR_TAKU_APP_KEY";
    public static final String TAKU_SPLASH_ID = "b6ab88d2e08566";
    public static final String TAKU_REWARD_ID = "b6ab88c18418b3";
    public static final String TAKU_FEED_ID = "b6ab88c17adfeb";
    public static final String TAKU_INTERSTITIAL_ID = "b6ab88c1741ffc";
    public static final String TAKU_BANNER_ID = "b6ab8893431bc1";

    public static final String KS_APP_ID = "YOUR_KS_APP_ID";
    public static final String KS_SPLASH_ID = "35470000004";
    public static final String KS_SPLASH_BACKUP_ID = "35470000037";
    public static final String KS_REWARD_ID = "35470000050";
    public static final String KS_FEED_ID = "35470000003";
    public static final String KS_FEED_BACKUP_ID = "35470000039";
    public static final String KS_INTERSTITIAL_ID = "35470000005";
    public static final String KS_INTERSTITIAL_BACKUP_ID = "35470000038";
    public static final String KS_BANNER_ID = "35470000047";
    public static final String KS_BANNER_BACKUP_ID = "35470000040";

    public static final String PANGLE_OFFICIAL_SPLASH_ID = "104500948";
    public static final String PANGLE_OFFICIAL_REWARD_ID = "104500758";
    public static final String PANGLE_OFFICIAL_FEED_ID = "988731188";
    public static final String PANGLE_OFFICIAL_INTERSTITIAL_ID = "988730361";
    public static final String PANGLE_OFFICIAL_BANNER_ID = "988732987";

    public static final String BAIDU_APP_ID = "YOUR_BAIDU_APP_ID";
    public static final String BAIDU_SPLASH_ID = "20356082";
    public static final String BAIDU_REWARD_ID = "20917846";
    public static final String BAIDU_FEED_ID = "20330254";
    public static final String BAIDU_INTERSTITIAL_ID = "20330267";
    public static final String BAIDU_BANNER_ID = "20330254";

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AdConfig() {}

    /**
     * Null, empty and whitespace-only strings all count as not configured.
     */
    private static boolean configured(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Returns a fixed value and inspects no slot id; the same holds for the other is...Configured
     * methods down to isBannerConfigured.
     */
    public static boolean isSplashConfigured() {
        return true;
    }

    public static boolean isBiddingRewardConfigured() {
        return false;
    }

    public static boolean isFeedConfigured() {
        return true;
    }

    public static boolean isInterstitialConfigured() {
        return true;
    }

    public static boolean isBannerConfigured() {
        return true;
    }

    /**
     * True when any network has a non-blank feed slot; with the values above, PANGLE_FEED_ID alone
     * already makes it true.
     */
    public static boolean isFeedSlotConfigured() {
        return configured(AdConfig.PANGLE_FEED_ID)
                || configured(AdConfig.TAKU_FEED_ID)
                || configured(AdConfig.YLH_FEED_ID)
                || configured(AdConfig.KS_FEED_ID)
                || configured(AdConfig.BAIDU_FEED_ID);
    }

    /**
     * Same short-circuit test over the interstitial slots; PANGLE_INTERSTITIAL_ID alone makes it
     * true here.
     */
    public static boolean isInterstitialSlotConfigured() {
        return configured(AdConfig.PANGLE_INTERSTITIAL_ID)
                || configured(AdConfig.TAKU_INTERSTITIAL_ID)
                || configured(AdConfig.YLH_INTERSTITIAL_ID)
                || configured(AdConfig.KS_INTERSTITIAL_ID)
                || configured(AdConfig.BAIDU_INTERSTITIAL_ID);
    }
}
