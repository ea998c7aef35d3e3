/*
 * Copies the generated R.id view ids into static int fields so other code can read them through
 * this class.
 */
package app.res;

import com.ralretec.R;

/**
 * View ids, aliases of the generated R.id.
 */
public abstract class IdRes {
    /**
     * These fields are not final. Each holds the value copied when this class initializes, and an
     * assignment to one would change it for every later reader.
     */
    public static int btn_back = R.id.btn_back;
    public static int btn_kyc_submit = R.id.btn_kyc_submit;
    public static int btn_verify = R.id.btn_verify;
    public static int et_invite_code = R.id.et_invite_code;
    public static int et_kyc_id_card = R.id.et_kyc_id_card;
    public static int et_kyc_phone = R.id.et_kyc_phone;
    public static int et_kyc_real_name = R.id.et_kyc_real_name;
    public static int feed_ad_container = R.id.feed_ad_container;
    public static int ll_kyc_form = R.id.ll_kyc_form;
    public static int ll_pending = R.id.ll_pending;
    public static int ll_reject = R.id.ll_reject;
    public static int ll_submitted = R.id.ll_submitted;
    public static int swipe_kyc = R.id.swipe_kyc;
    public static int tv_error = R.id.tv_error;
    public static int tv_kyc_policy = R.id.tv_kyc_policy;
    public static int tv_kyc_status = R.id.tv_kyc_status;
    public static int tv_kyc_status_desc = R.id.tv_kyc_status_desc;
    public static int tv_kyc_sync = R.id.tv_kyc_sync;
    public static int tv_reject_reason = R.id.tv_reject_reason;
    public static int tv_submitted_info = R.id.tv_submitted_info;
}
