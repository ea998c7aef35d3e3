/*
 * Caches a user's real-name verification record, the verification config and a withdraw policy in
 * one private SharedPreferences file, and answers withdraw questions from that cache. Server
 * responses enter through syncFromResponse, which hands the data, config and policy objects to
 * saveVerification, saveConfig and savePolicy; markSubmitted records a local submission as
 * pending. Readers such as needsKyc, findTier and getFeeInfo only read preferences, so they
 * reflect whatever was last applied, and needsKyc answers false until a config has been saved. A
 * single shared instance is created lazily by getInstance.
 */
package app.kyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class KycManager {
   /**
    * Shared instance set by getInstance; it is public and non-final, so assigning it elsewhere
    * replaces the cached object.
    */
   public static KycManager instance;
   public final SharedPreferences prefs;

   public KycManager(Context context) {
      // Uses the application context, so the stored instance does not keep the caller's context;
      // all keys below live in the file named kyc_prefs.
      this.prefs = context.getApplicationContext().getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE);
   }

   /**
    * Returns fallback for null or unparsable text, since Double.parseDouble throws for both and
    * the catch absorbs it; e.g. "abc" with fallback 0.0 gives 0.0.
    */
   public final double parseDoubleOr(String raw, double fallback) {
      try {
         return Double.parseDouble(raw);
      } catch (Exception e) {
         return fallback;
      }
   }

   // Whole numbers are printed without a decimal part
   public static String formatAmount(double value) {
      // For example, 50.0 gives "50" and 50.5 gives "50.5"; infinities and NaN take the else
      // branch and print as "Infinity" or "NaN".
      if (value == Math.floor(value) && !Double.isInfinite(value)) {
         return String.valueOf((long)value);
      } else {
         return String.valueOf(value);
      }
   }

   // Masks the middle four digits of an 11-digit phone number
   public final String maskPhone(String raw) {
      // Null becomes "" and other input is trimmed before the length check, so " 13812345678 " is
      // stored as 138****5678 while 10- or 12-character input comes back unmasked.
      if (raw == null) {
         raw = "";
      } else {
         raw = raw.trim();
      }

      if (raw.length() != 11) {
         return raw;
      } else {
         return raw.substring(0, 3) + "****" + raw.substring(7);
      }
   }

   // Returns the status in lower case, or "" if it is not a known status
   public final String normalizeStatus(String raw) {
      String value;
      if (raw == null) {
         value = "";
      } else {
         value = raw.trim().toLowerCase(Locale.ROOT);
      }

      // Matching is case-insensitive after trimming, e.g. " Approved " yields "approved"; anything
      // else, null included, yields "", which the status readers treat as unverified.
      return !"pending".equals(value) && !"approved".equals(value) && !"rejected".equals(value) ? "" : value;
   }

   public final String formatNow() {
      // Builds a new formatter on each call; the local time to the second is what markSubmitted
      // stores as the submission time.
      return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date());
   }

   /**
    * Synchronized so concurrent first calls create one instance; the context passed on later calls
    * is ignored.
    */
   public static synchronized KycManager getInstance(Context context) {
      if (instance == null) {
         instance = new KycManager(context);
      }

      return instance;
   }

   public boolean exists() {
      return this.prefs.getBoolean("kyc_exists", false);
   }

   public boolean isCfgSynced() {
      return this.prefs.getBoolean("kyc_cfg_synced", false);
   }

   public boolean isCfgRequired() {
      return this.prefs.getBoolean("kyc_cfg_required", false);
   }

   public double getMinAmount() {
      // saveConfig stores the minimum as a string; a missing or unparsable value reads as 0, which
      // needsKyc treats as no threshold.
      return this.parseDoubleOr(this.prefs.getString("kyc_cfg_min_amount", "0"), 0.0D);
   }

   public String getStatus() {
      // Normalized again on read, so the result is always one of the three statuses or "".
      return this.normalizeStatus(this.prefs.getString("kyc_status", ""));
   }

   public String getRealName() {
      return this.prefs.getString("kyc_real_name", "");
   }

   public String getMaskedIdCard() {
      return this.prefs.getString("kyc_masked_id_card", "");
   }

   public String getPhone() {
      return this.prefs.getString("kyc_phone", "");
   }

   public String getRejectReason() {
      return this.prefs.getString("kyc_reject_reason", "");
   }

   public String getSubmittedAt() {
      return this.prefs.getString("kyc_submitted_at", "");
   }

   public String getReviewedAt() {
      return this.prefs.getString("kyc_reviewed_at", "");
   }

   public long getSyncTime() {
      return this.prefs.getLong("kyc_sync_at", 0L);
   }

   public boolean isPending() {
      return "pending".equals(this.getStatus());
   }

   public boolean isApproved() {
      return "approved".equals(this.getStatus());
   }

   public boolean isRejected() {
      return "rejected".equals(this.getStatus());
   }

   public String getStatusLabel() {
      // The empty status falls to the default case, so an absent record and an unknown status
      // share the unverified label.
      switch(this.getStatus()) {
      case "pending":
         return "审核中";
      case "rejected":
         return "已驳回";
      case "approved":
         return "已认证";
      default:
         return "未认证";
      }
   }

   public String getStatusHint() {
      // Same status mapping as getStatusLabel, returning a longer hint for each case.
      switch(this.getStatus()) {
      case "pending":
         return "资料已提交，平台正在人工审核，审核通过后即可大额提现";
      case "rejected":
         return "上次提交未通过审核，请按驳回原因修改后重新提交";
      case "approved":
         return "实名认证已通过，大额提现无需再次提交资料";
      default:
         return "完成实名后可提升提现额度；单笔小额提现免实名即可申请";
      }
   }

   public boolean isPolicyFeeEnabled() {
      return this.prefs.getBoolean("kyc_policy_fee_enabled", false);
   }

   public boolean isFastEnabled() {
      return this.prefs.getBoolean("kyc_policy_fast_enabled", false);
   }

   public double getFastSettleMax() {
      return this.parseDoubleOr(this.prefs.getString("kyc_policy_fast_max", "0"), 0.0D);
   }

   public String getFastSettleHint() {
      // When enabled, the cap prints through formatAmount, so a cached 200.0 appears as 200.
      if (!this.isFastEnabled()) {
         return "小额秒到：未启用";
      } else {
         return String.format(Locale.CHINA, "小额秒到：单笔 ≤ ¥%s 免人工审核，提交后直接进入打款队列", formatAmount(this.getFastSettleMax()));
      }
   }

   public double getFeeDiscount() {
      // Percentage string written by savePolicy; getFeeInfo scales the fee by (1 - discount /
      // 100).
      return this.parseDoubleOr(this.prefs.getString("kyc_policy_fee_discount", "0"), 0.0D);
   }

   public String getFeeText() {
      return this.prefs.getString("kyc_policy_fee_text", "");
   }

   public String getLayeredText() {
      String layered = this.prefs.getString("kyc_cfg_layered_text", "");
      // A non-empty cached layered text wins; otherwise the sentence is built from the minimum,
      // using 50 when none is set, so a minimum of 0 shows both thresholds as 50.
      if (!TextUtils.isEmpty(layered)) {
         return layered;
      } else {
         double min = this.getMinAmount();
         if (min <= 0.0D) {
            min = 50.0D;
         }

         return String.format(Locale.CHINA, "单笔 < ¥%s 免实名；≥ ¥%s 需实名且审核通过", formatAmount(min), formatAmount(min));
      }
   }

   // Verification is needed when required by config and the amount reaches the minimum (or no minimum is set)
   public boolean needsKyc(double amount) {
      // Both flags must be set: until a config has been saved, kyc_cfg_synced is false and no
      // amount needs verification.
      if (this.isCfgSynced() && this.isCfgRequired()) {
         double min = this.getMinAmount();
         // The 1e-9 slack makes an amount equal to the minimum count despite rounding: with
         // minimum 100, amount 100 needs verification and 99.99 does not; a minimum of 0 or below
         // means every amount does.
         return min <= 0.0D || amount >= min - 1.0E-9D;
      } else {
         return false;
      }
   }

   public String getSyncStatusText() {
      long syncTime = this.getSyncTime();
      // A sync time of 0, meaning never written, gives the not-yet-synced text; otherwise the
      // month, day, hour and minute of the last write are shown.
      if (syncTime <= 0L) {
         return "尚未同步实名状态，可下拉刷新获取最新结果";
      } else {
         SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
         return "最近同步：" + sdf.format(new Date(syncTime));
      }
   }

   public void saveVerification(JSONObject data) {
      // A null object leaves the cache unchanged; fields absent from the object keep their cached
      // values.
      if (data != null) {
         try {
            SharedPreferences.Editor editor = this.prefs.edit();
            // Without an explicit exists flag the record counts as existing, since a data object
            // was supplied.
            if (data.has("exists")) {
               editor.putBoolean("kyc_exists", data.optBoolean("exists", false));
            } else {
               editor.putBoolean("kyc_exists", true);
            }

            if (data.has("kyc_status")) {
               // Unknown statuses are stored as "", so they read back as unverified.
               editor.putString("kyc_status", this.normalizeStatus(data.optString("kyc_status", "")));
            }

            if (data.has("real_name")) {
               editor.putString("kyc_real_name", data.optString("real_name", ""));
            }

            if (data.has("masked_id_card")) {
               editor.putString("kyc_masked_id_card", data.optString("masked_id_card", ""));
            }

            if (data.has("phone")) {
               // Only the masked form is cached; an 11-character phone is stored with its middle
               // four digits hidden.
               editor.putString("kyc_phone", this.maskPhone(data.optString("phone", "")));
            }

            if (data.has("kyc_reject_reason")) {
               editor.putString("kyc_reject_reason", data.optString("kyc_reject_reason", ""));
            }

            if (data.has("kyc_submitted_at")) {
               editor.putString("kyc_submitted_at", data.optString("kyc_submitted_at", ""));
            }

            if (data.has("kyc_reviewed_at")) {
               editor.putString("kyc_reviewed_at", data.optString("kyc_reviewed_at", ""));
            }

            // The sync time is stamped for every non-null object, even one with no recognised
            // fields.
            editor.putLong("kyc_sync_at", System.currentTimeMillis());
            // An exception before apply drops the whole edit, so no partial record is written.
            editor.apply();
         } catch (Exception e) {
            Log.w("KycManager", "缓存实名档案失败（保留原缓存）", e);
         }
      }
   }

   public void markSubmitted() {
      // Records a submission locally: the status becomes pending, any reject reason is cleared and
      // the submit time is the device clock.
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putBoolean("kyc_exists", true);
      editor.putString("kyc_status", "pending");
      editor.putString("kyc_reject_reason", "");
      editor.putString("kyc_submitted_at", this.formatNow());
      editor.putLong("kyc_sync_at", System.currentTimeMillis());
      editor.apply();
   }

   public boolean syncFromResponse(JSONObject response) {
      // Only a response with success true is cached; each section is passed even when absent, and
      // the save methods return early on null, so missing sections keep their old values.
      if (response != null && response.optBoolean("success", false)) {
         this.saveVerification(response.optJSONObject("data"));
         // savePolicy runs after saveConfig and can overwrite config keys when the policy carries
         // kyc_required or related fields.
         this.saveConfig(response.optJSONObject("config"));
         this.savePolicy(response.optJSONObject("policy"));
         return true;
      } else {
         return false;
      }
   }

   public void savePolicy(JSONObject policy) {
      // A policy carrying an error key is skipped entirely, leaving the previous policy in place.
      if (policy != null && !policy.has("error")) {
         try {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("kyc_policy_synced", true);
            JSONArray tiers = policy.optJSONArray("tiers");
            // Tiers are replaced only when present, while the fee and fast-settle fields below are
            // always rewritten, defaulting to false or 0 when missing.
            if (tiers != null) {
               editor.putString("kyc_policy_tiers", tiers.toString());
            }

            editor.putBoolean("kyc_policy_fee_enabled", policy.optBoolean("fee_enabled", false));
            editor.putString("kyc_policy_fee_text", policy.optString("fee_text", ""));
            // Numbers are stored as strings through String.valueOf, e.g. 10 becomes "10.0", and
            // read back through parseDoubleOr.
            editor.putString("kyc_policy_fee_discount", String.valueOf(policy.optDouble("fee_discount_percent", 0.0D)));
            editor.putBoolean("kyc_policy_fast_enabled", policy.optBoolean("fast_settle_enabled", false));
            editor.putString("kyc_policy_fast_max", String.valueOf(policy.optDouble("fast_settle_max_amount", 0.0D)));
            editor.putLong("kyc_policy_sync_at", System.currentTimeMillis());
            // Policy fields are applied before the config is forwarded, so a failure while
            // building cfg does not undo them.
            editor.apply();
            // The policy may also carry KYC config fields; forward them to the config cache
            JSONObject cfg = new JSONObject();
            if (policy.has("kyc_required")) {
               cfg.put("kyc_required", policy.optBoolean("kyc_required", false));
            }

            if (policy.has("kyc_min_amount")) {
               cfg.put("kyc_min_amount", policy.optDouble("kyc_min_amount", 0.0D));
            }

            if (policy.has("kyc_text")) {
               cfg.put("kyc_text", policy.optString("kyc_text", ""));
            }

            if (policy.has("small_no_kyc_text")) {
               cfg.put("small_no_kyc_text", policy.optString("small_no_kyc_text", ""));
            }

            // saveConfig rewrites every config key, so the fields the policy lacks, including
            // kyc_layered_text, keep their cached values.
            if (cfg.length() > 0) {
               // For example, a policy carrying only kyc_min_amount 200 keeps the cached required
               // flag and texts and changes only the minimum to 200.
               if (!cfg.has("kyc_required")) cfg.put("kyc_required", this.isCfgRequired());
               if (!cfg.has("kyc_min_amount")) cfg.put("kyc_min_amount", this.getMinAmount());
               if (!cfg.has("kyc_text")) cfg.put("kyc_text", this.prefs.getString("kyc_cfg_text", ""));
               if (!cfg.has("small_no_kyc_text")) cfg.put("small_no_kyc_text", this.prefs.getString("kyc_cfg_small_text", ""));
               cfg.put("kyc_layered_text", this.prefs.getString("kyc_cfg_layered_text", ""));
               // saveConfig also sets kyc_cfg_synced, so a policy with any of these fields enables
               // needsKyc checks even if no config section arrived.
               this.saveConfig(cfg);
            }
         } catch (Exception e) {
            Log.w("KycManager", "缓存提现策略失败（保留原缓存）", e);
         }
      }

   }

   public void saveConfig(JSONObject config) {
      // Every key is rewritten from this object, so a missing field resets its cached value to
      // false, 0 or "".
      if (config != null) {
         try {
            SharedPreferences.Editor editor = this.prefs.edit();
            // needsKyc ignores kyc_cfg_required until this flag is true.
            editor.putBoolean("kyc_cfg_synced", true);
            editor.putBoolean("kyc_cfg_required", config.optBoolean("kyc_required", false));
            editor.putString("kyc_cfg_min_amount", String.valueOf(config.optDouble("kyc_min_amount", 0.0D)));
            editor.putString("kyc_cfg_text", config.optString("kyc_text", ""));
            editor.putString("kyc_cfg_small_text", config.optString("small_no_kyc_text", ""));
            editor.putString("kyc_cfg_layered_text", config.optString("kyc_layered_text", ""));
            editor.apply();
         } catch (Exception e) {
            Log.w("KycManager", "缓存提现分层口径失败（保留原缓存）", e);
         }
      }

   }

   // The withdraw banner shows once a withdraw policy has been cached
   public boolean isBannerEnabled() {
      // The flag is only set, by savePolicy, and nothing in this class clears it.
      return this.prefs.getBoolean("kyc_policy_synced", false);
   }

   // Fee, amount paid out, KYC need and fast settlement for one amount, from the cached policy tiers
   public JSONObject getFeeInfo(double amount) {
      JSONObject tier = this.findTier(amount);
      // Without cached tiers, or with no tier at or below the amount, null is returned.
      if (tier == null) {
         return null;
      }
      // Worked example: amount 1000, tier fee_percent 2 and discount 25 give 1000 * 2 / 100 * 0.75
      // = 15; with fees disabled the fee is 0 whatever the tier says.
      double fee = this.isPolicyFeeEnabled()
              ? amount * tier.optDouble("fee_percent", 0.0D) / 100.0D * (1.0D - this.getFeeDiscount() / 100.0D) : 0.0D;
      // Rounds to cents, e.g. 1.2349 becomes 1.23 and 1.236 becomes 1.24.
      fee = Math.round(fee * 100.0D) / 100.0D;
      try {
         // JSONObject.put throws for NaN or infinite doubles, so such a value makes this method
         // return null.
         return new JSONObject().put("fee_amount", fee).put("actual_amount", amount - fee)
                 .put("kyc_required", this.needsKyc(amount))
                 .put("fast_settle", this.isFastEnabled() && amount <= this.getFastSettleMax() + 1.0E-9D);
      } catch (Exception e) {
         return null;
      }
   }

   // Returns the tier with exactly this amount, else the last tier whose amount does not exceed it
   public JSONObject findTier(double amount) {
      // The JSON array text stored by savePolicy; an empty value means no tiers were cached.
      String raw = this.prefs.getString("kyc_policy_tiers", "");
      if (TextUtils.isEmpty(raw)) {
         return null;
      } else {
         try {
            JSONArray tiers = new JSONArray(raw);
            JSONObject match = null;

            for(int i = 0; i < tiers.length(); ++i) {
               JSONObject tier = tiers.optJSONObject(i);
               if (tier != null) {
                  // Non-object entries and tiers without a non-negative amount are skipped.
                  double tierAmount = tier.optDouble("amount", -1.0D);
                  if (!(tierAmount < 0.0D)) {
                     // An exact match within 1e-6 returns at once; otherwise match keeps the last
                     // qualifying tier in array order, so with tiers 100, 500, 200 and amount 600
                     // the result is the 200 tier.
                     if (Math.abs(tierAmount - amount) < 1.0E-6D) {
                        return tier;
                     }

                     if (tierAmount <= amount + 1.0E-9D) {
                        match = tier;
                     }
                  }
               }
            }

            return match;
         } catch (Exception e) {
            Log.w("KycManager", "解析提现档位策略失败", e);
            return null;
         }
      }
   }
}
