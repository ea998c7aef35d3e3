/*
 * Holds one public static int per layout resource, so code can name a layout by field instead of
 * by a raw integer. Most fields are set from integer literals when the class is initialized, while
 * the last group copies its values from fields of the same names in another class. Nothing here
 * reads, checks or uses the ids. Each value works only while it equals the id the packaged
 * resource table gives that layout: an id that matches no resource fails at lookup, and one that
 * matches another layout loads that layout instead.
 */
package app.res;

// Layout resource ids.
public abstract class LayoutIds {
	/**
	 * The fields are static but not final, so javac does not inline them into callers and every
	 * read fetches the current value. Any code can also reassign one, and every later reader then
	 * sees the new id. Because they are not constant expressions, they cannot serve as case labels
	 * in a switch.
	 */
	public static int abc_action_bar_title_item = 2131427328;
	/**
	 * Within a run of names the ids rise by one in the names' alphabetical order, e.g.
	 * abc_action_bar_title_item is 2131427328 and abc_action_bar_up_container is 2131427329.
	 */
	public static int abc_action_bar_up_container = 2131427329;
	public static int abc_action_menu_item_layout = 2131427330;
	public static int abc_action_menu_layout = 2131427331;
	public static int abc_action_mode_bar = 2131427332;
	public static int abc_action_mode_close_item_material = 2131427333;
	public static int abc_activity_chooser_view = 2131427334;
	public static int abc_activity_chooser_view_list_item = 2131427335;
	public static int abc_alert_dialog_button_bar_material = 2131427336;
	public static int abc_alert_dialog_material = 2131427337;
	public static int abc_alert_dialog_title_material = 2131427338;
	public static int abc_cascading_menu_item_layout = 2131427339;
	public static int abc_dialog_title_material = 2131427340;
	public static int abc_expanded_menu_layout = 2131427341;
	public static int abc_list_menu_item_checkbox = 2131427342;
	public static int abc_list_menu_item_icon = 2131427343;
	public static int abc_list_menu_item_layout = 2131427344;
	public static int abc_list_menu_item_radio = 2131427345;
	public static int abc_popup_menu_header_item_layout = 2131427346;
	public static int abc_popup_menu_item_layout = 2131427347;
	public static int abc_screen_content_include = 2131427348;
	public static int abc_screen_simple = 2131427349;
	public static int abc_screen_simple_overlay_action_mode = 2131427350;
	public static int abc_screen_toolbar = 2131427351;
	public static int abc_search_dropdown_item_icons_2line = 2131427352;
	public static int abc_search_view = 2131427353;
	public static int abc_select_dialog_material = 2131427354;
	public static int abc_tooltip = 2131427355;
	/**
	 * The sequence breaks here: abc_tooltip is 2131427355 and activity_simulate is 2131427383, a
	 * step of 28. A field's position in the list therefore does not give its id, so each value has
	 * to be copied from the resource table.
	 */
	public static int activity_simulate = 2131427383;
	public static int applog_activity_simulate = 2131427386;
	public static int custom_dialog = 2131427388;
	public static int design_bottom_navigation_item = 2131427389;
	public static int design_bottom_sheet_dialog = 2131427390;
	public static int design_layout_snackbar = 2131427391;
	public static int design_layout_snackbar_include = 2131427392;
	public static int design_layout_tab_icon = 2131427393;
	public static int design_layout_tab_text = 2131427394;
	public static int design_menu_item_action_area = 2131427395;
	public static int design_navigation_item = 2131427396;
	public static int design_navigation_item_header = 2131427397;
	public static int design_navigation_item_separator = 2131427398;
	public static int design_navigation_item_subheader = 2131427399;
	public static int design_navigation_menu = 2131427400;
	public static int design_navigation_menu_item = 2131427401;
	/**
	 * The djx_ fields run unbroken from 2131427404 to 2131427462, 59 values for 59 fields. Each is
	 * an independent literal, so removing or renaming one changes no other value.
	 */
	public static int djx_act_drama_play = 2131427404;
	public static int djx_act_draw_play = 2131427405;
	public static int djx_act_fragment_container = 2131427406;
	public static int djx_activity_privacy_setting = 2131427407;
	public static int djx_activity_report = 2131427408;
	public static int djx_dialog_privacy = 2131427409;
	public static int djx_drama_card_layout = 2131427410;
	public static int djx_drama_dialog_item_view = 2131427411;
	public static int djx_drama_list_dialog_layout = 2131427412;
	public static int djx_drama_reward_dialog_layout = 2131427413;
	public static int djx_draw_ad_permission_dialog_layout = 2131427414;
	public static int djx_draw_share_layout = 2131427415;
	public static int djx_frag_basic_recycler_view = 2131427416;
	public static int djx_frag_drama_detail = 2131427417;
	public static int djx_frag_drama_home = 2131427418;
	public static int djx_frag_draw = 2131427419;
	public static int djx_frag_draw_box = 2131427420;
	public static int djx_frag_report = 2131427421;
	public static int djx_fragment_guide = 2131427422;
	public static int djx_icd_draw_item_video_ad_big_card = 2131427423;
	public static int djx_icd_draw_item_video_ad_big_card1 = 2131427424;
	public static int djx_icd_draw_item_video_ad_coupon = 2131427425;
	public static int djx_icd_draw_item_video_ad_small_card = 2131427426;
	public static int djx_icd_draw_item_video_ad_small_card1 = 2131427427;
	public static int djx_icd_draw_item_video_ad_small_card2 = 2131427428;
	public static int djx_item_drama_detail_draw_ad = 2131427429;
	public static int djx_item_drama_history = 2131427430;
	public static int djx_item_drama_holder = 2131427431;
	public static int djx_item_drama_horizontal_card = 2131427432;
	public static int djx_item_drama_vertical_card = 2131427433;
	public static int djx_item_draw_video = 2131427434;
	public static int djx_item_draw_video_ad = 2131427435;
	public static int djx_item_draw_video_ad_over_layout = 2131427436;
	public static int djx_item_empty_content = 2131427437;
	public static int djx_item_home_ad = 2131427438;
	public static int djx_item_report_list = 2131427439;
	public static int djx_item_share_dialog = 2131427440;
	public static int djx_layout_default_footer = 2131427441;
	public static int djx_layout_dmt_loading = 2131427442;
	public static int djx_layout_history_drama = 2131427443;
	public static int djx_layout_hot_drama = 2131427444;
	public static int djx_view_controller_layout = 2131427445;
	public static int djx_view_controller_layout2 = 2131427446;
	public static int djx_view_dmt_load = 2131427447;
	public static int djx_view_dmt_refresh = 2131427448;
	public static int djx_view_draw_ad_comm_layout = 2131427449;
	public static int djx_view_draw_guide = 2131427450;
	public static int djx_view_draw_line_bar = 2131427451;
	public static int djx_view_draw_seek = 2131427452;
	public static int djx_view_draw_title_bar = 2131427453;
	public static int djx_view_draw_title_refresh = 2131427454;
	public static int djx_view_error = 2131427455;
	public static int djx_view_like_layout = 2131427456;
	public static int djx_view_loadmore = 2131427457;
	public static int djx_view_music_layout = 2131427458;
	public static int djx_view_refresh = 2131427459;
	public static int djx_view_refresh_empty = 2131427460;
	public static int djx_view_toast = 2131427461;
	public static int djx_view_toast_draw = 2131427462;
	public static int mtrl_layout_snackbar = 2131427710;
	public static int mtrl_layout_snackbar_include = 2131427711;
	/**
	 * The notification_ run is contiguous again, 2131427725 through 2131427739 for fifteen names.
	 */
	public static int notification_action = 2131427725;
	public static int notification_action_tombstone = 2131427726;
	public static int notification_media_action = 2131427727;
	public static int notification_media_cancel_action = 2131427728;
	public static int notification_template_big_media = 2131427729;
	public static int notification_template_big_media_custom = 2131427730;
	public static int notification_template_big_media_narrow = 2131427731;
	public static int notification_template_big_media_narrow_custom = 2131427732;
	public static int notification_template_custom_big = 2131427733;
	public static int notification_template_icon_group = 2131427734;
	public static int notification_template_lines_media = 2131427735;
	public static int notification_template_media = 2131427736;
	public static int notification_template_media_custom = 2131427737;
	public static int notification_template_part_chronometer = 2131427738;
	public static int notification_template_part_time = 2131427739;
	/**
	 * The largest literal, 2131427868 for support_simple_spinner_dropdown_item, sits 16,055,779
	 * below Integer.MAX_VALUE (2147483647), so every value fits a signed int without wrapping.
	 */
	public static int select_dialog_item_material = 2131427865;
	public static int select_dialog_multichoice_material = 2131427866;
	public static int select_dialog_singlechoice_material = 2131427867;
	public static int support_simple_spinner_dropdown_item = 2131427868;
	/** Layouts of this app, aliases of the generated com.ralretec.R.layout. */
	public static int activity_interstitial = com.ralretec.R.layout.activity_interstitial;
	/**
	 * These fields and activity_interstitial hold no literals; they copy their values from the
	 * same-named fields when the class is initialized. A change to those source values therefore
	 * reaches these fields at the next compile, while the literals above stay as written.
	 */
	public static int activity_invite = com.ralretec.R.layout.activity_invite;
	public static int activity_kyc = com.ralretec.R.layout.activity_kyc;
}
