/*
 * Exposes layout resource ids as mutable static ints, one read from the generated R class.
 */
package resources;

public abstract class LayoutIds {
    public static int activity_profile = com.ralretec.R.layout.activity_profile;
    public static int activity_endisable_service = 2131427364;
    public static int hwpush_trans_activity = 2131427463;
}
