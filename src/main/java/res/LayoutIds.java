/*
 * Static aliases of the generated layout ids for the activity screens and the drama list item.
 * Each field copies its R.layout value when the class is initialised. Because the fields are
 * mutable statics, a reassignment would be seen by every later reader.
 */
package res;

import com.ralretec.R;

/**
 * Layouts, aliases of the generated R.layout.
 */
public abstract class LayoutIds {
    /**
     * Activity layouts are listed alphabetically by resource name.
     */
    public static int activity_about = R.layout.activity_about;
    public static int activity_agent_earnings_history = R.layout.activity_agent_earnings_history;
    public static int activity_agent_panel = R.layout.activity_agent_panel;
    public static int activity_checkin = R.layout.activity_checkin;
    public static int activity_coin_manager = R.layout.activity_coin_manager;
    public static int activity_djx_home = R.layout.activity_djx_home;
    public static int activity_djx_player = R.layout.activity_djx_player;
    public static int activity_drama_list = R.layout.activity_drama_list;
    public static int activity_level = R.layout.activity_level;
    public static int activity_login = R.layout.activity_login;
    public static int activity_register = R.layout.activity_register;
    public static int activity_reset_password = R.layout.activity_reset_password;
    public static int activity_reward_record = R.layout.activity_reward_record;
    public static int activity_withdraw = R.layout.activity_withdraw;
    /**
     * The one list-item layout, kept after the activity layouts.
     */
    public static int item_drama = R.layout.item_drama;
}
