/*
 * Static int aliases for drawable resource ids, so code can refer to them through this class
 * instead of R.drawable. The fields are not final, so they are not compile-time constants and are
 * read at run time.
 */
package res;

import com.ralretec.R;

/**
 * Drawables, aliases of the generated R.drawable.
 */
public abstract class DrawableRes {
    public static int bg_badge_gold = R.drawable.bg_badge_gold;
    public static int bg_btn_yellow = R.drawable.bg_btn_yellow;
    public static int bg_card_dark = R.drawable.bg_card_dark;
    public static int bg_content_tag = R.drawable.bg_content_tag;
    public static int bg_icon_blue = R.drawable.bg_icon_blue;
    public static int bg_icon_orange = R.drawable.bg_icon_orange;
    public static int bg_reward_tag = R.drawable.bg_reward_tag;
    public static int bg_round_gray = R.drawable.bg_round_gray;
}
