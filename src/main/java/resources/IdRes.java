/*
 * Static aliases of generated view ids, so screens can look up views through this class instead of
 * R.id. Each non-final field copies its R.id value when the class is first initialised. Because
 * they are not compile-time constants, they cannot serve as switch case labels.
 */
package resources;

import com.ralretec.R;

/**
 * View ids, aliases of the generated R.id.
 */
public abstract class IdRes {
    /**
     * Button ids, in alphabetical order. Each matches the view of the same name in a layout.
     */
    public static int btn_about = R.id.btn_about;
    public static int btn_bind_alipay = R.id.btn_bind_alipay;
    public static int btn_check_update = R.id.btn_check_update;
    public static int btn_clear_cache = R.id.btn_clear_cache;
    public static int btn_coin_detail = R.id.btn_coin_detail;
    public static int btn_contact_us = R.id.btn_contact_us;
    public static int btn_delete_account = R.id.btn_delete_account;
    public static int btn_edit_profile = R.id.btn_edit_profile;
    public static int btn_kyc_auth = R.id.btn_kyc_auth;
    public static int btn_level = R.id.btn_level;
    public static int btn_logout = R.id.btn_logout;
    public static int btn_message_center = R.id.btn_message_center;
    public static int btn_newbie_task = R.id.btn_newbie_task;
    public static int btn_privacy = R.id.btn_privacy;
    public static int btn_reward_record = R.id.btn_reward_record;
    public static int btn_user_agreement = R.id.btn_user_agreement;
    public static int btn_withdraw = R.id.btn_withdraw;
    public static int btn_withdraw_record = R.id.btn_withdraw_record;
    /**
     * Container id for the reward grid, which sits between the buttons and the text views.
     */
    public static int ll_reward_grid = R.id.ll_reward_grid;
    /**
     * Text view ids for status labels, profile fields, cache size, streak and task state, also
     * alphabetical.
     */
    public static int tv_alipay_status = R.id.tv_alipay_status;
    public static int tv_cache_size = R.id.tv_cache_size;
    public static int tv_kyc_status = R.id.tv_kyc_status;
    public static int tv_level_status = R.id.tv_level_status;
    public static int tv_message_unread = R.id.tv_message_unread;
    public static int tv_profile_balance = R.id.tv_profile_balance;
    public static int tv_profile_username = R.id.tv_profile_username;
    public static int tv_profile_version = R.id.tv_profile_version;
    public static int tv_streak_days = R.id.tv_streak_days;
    public static int tv_task_status = R.id.tv_task_status;
}
