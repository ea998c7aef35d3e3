package res;

import com.ralretec.R;

/**
 * Layouts, aliases of the generated R.layout.
 */
public abstract class LayoutIds {
    public static int activity_djx_home = R.layout.activity_djx_home;
    public static int activity_djx_player = R.layout.activity_djx_player;
    public static int activity_drama_list = R.layout.activity_drama_list;
    public static int item_drama = R.layout.item_drama;
}
