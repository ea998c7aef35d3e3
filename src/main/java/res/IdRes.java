package res;

import com.ralretec.R;

/**
 * View ids, aliases of the generated R.id.
 */
public abstract class IdRes {
    public static int btn_back = R.id.btn_back;
    public static int btn_episode = R.id.btn_episode;
    public static int btn_search = R.id.btn_search;
    public static int djx_fragment_container = R.id.djx_fragment_container;
    public static int djx_home_container = R.id.djx_home_container;
    public static int djx_loading = R.id.djx_loading;
    public static int djx_title_bar = R.id.djx_title_bar;
    public static int drama_list = R.id.drama_list;
    public static int et_search = R.id.et_search;
    public static int iv_cover = R.id.iv_cover;
    public static int search_panel = R.id.search_panel;
    public static int tv_category = R.id.tv_category;
    public static int tv_coin_hud = R.id.tv_coin_hud;
    public static int tv_cover_fallback = R.id.tv_cover_fallback;
    public static int tv_desc = R.id.tv_desc;
    public static int tv_episode_count = R.id.tv_episode_count;
    public static int tv_page_title = R.id.tv_page_title;
    public static int tv_status = R.id.tv_status;
    public static int tv_title = R.id.tv_title;
}
