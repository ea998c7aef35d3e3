/*
 * Holds integer identifiers for string resources as public static fields that other code reads;
 * the abstract class has no behaviour of its own.
 */
package app.hms.res;

public abstract class HmsResources {
   public static int hms_apk_not_installed_hints = 2131755306;
   public static int hms_bindfaildlg_message = 2131755307;
   public static int hms_bindfaildlg_title = 2131755308;
   public static int hms_confirm = 2131755309;
   public static int hms_is_spoof = 2131755310;
   public static int hms_spoof_hints = 2131755312;
   public static int push_cat_body = 2131755464;
   public static int push_cat_head = 2131755465;
}
