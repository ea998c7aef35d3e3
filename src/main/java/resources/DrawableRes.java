/*
 * Static aliases of drawable ids for check-in slot states and the gift icon. Each field copies its
 * R.drawable value when the class is first initialised.
 */
package resources;

import com.ralretec.R;

/**
 * Drawables, aliases of the generated R.drawable.
 */
public abstract class DrawableRes {
    public static int bg_slot_claimed = R.drawable.bg_slot_claimed;
    public static int bg_slot_normal = R.drawable.bg_slot_normal;
    public static int bg_slot_today = R.drawable.bg_slot_today;
    public static int ic_gift_box = R.drawable.ic_gift_box;
}
