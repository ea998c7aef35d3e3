/*
 * Maps the name of each string resource to its int id through public static fields, so callers can
 * ask for a string by field name instead of a raw number. Every field is set from a literal when
 * the class is initialized, with no reference to any other class, so its initialization does not
 * depend on what else has loaded. The class performs no lookups itself. A value is useful only
 * where a string resource id is expected, and only while it matches the id in the packaged
 * resource table.
 */
package app.res;

// String resource ids.
public abstract class StringIds {
	/**
	 * The compiler cannot catch a string id passed where a layout id is expected, because both are
	 * plain int. This first value, 2131755008, lies 327680 above the first layout id, 2131427328,
	 * so it falls outside the layout range.
	 */
	public static int abc_action_bar_home_description = 2131755008;
	/**
	 * The class is abstract and declares no constructor, so it cannot be created with new, though
	 * a subclass could be. All access goes through the static fields by class name.
	 */
	public static int abc_action_bar_up_description = 2131755009;
	public static int abc_action_menu_overflow_description = 2131755010;
	public static int abc_action_mode_done = 2131755011;
	public static int abc_activity_chooser_view_see_all = 2131755012;
	public static int abc_activitychooserview_choose_application = 2131755013;
	public static int abc_capital_off = 2131755014;
	public static int abc_capital_on = 2131755015;
	public static int abc_menu_alt_shortcut_label = 2131755016;
	public static int abc_menu_ctrl_shortcut_label = 2131755017;
	public static int abc_menu_delete_shortcut_label = 2131755018;
	public static int abc_menu_enter_shortcut_label = 2131755019;
	public static int abc_menu_function_shortcut_label = 2131755020;
	public static int abc_menu_meta_shortcut_label = 2131755021;
	public static int abc_menu_shift_shortcut_label = 2131755022;
	public static int abc_menu_space_shortcut_label = 2131755023;
	public static int abc_menu_sym_shortcut_label = 2131755024;
	public static int abc_prepend_shortcut_label = 2131755025;
	public static int abc_search_hint = 2131755026;
	public static int abc_searchview_description_clear = 2131755027;
	public static int abc_searchview_description_query = 2131755028;
	public static int abc_searchview_description_search = 2131755029;
	public static int abc_searchview_description_submit = 2131755030;
	public static int abc_searchview_description_voice = 2131755031;
	public static int abc_shareactionprovider_share_with = 2131755032;
	public static int abc_shareactionprovider_share_with_application = 2131755033;
	/**
	 * The abc_ names run contiguously from 2131755008 to 2131755034, twenty-seven ids for
	 * twenty-seven fields.
	 */
	public static int abc_toolbar_collapse_description = 2131755034;
	/**
	 * After abc_toolbar_collapse_description at 2131755034, the next id jumps 71 to 2131755105.
	 * Ids are therefore not consecutive across name groups, and a new field's value has to come
	 * from the resource table rather than from counting.
	 */
	public static int app_name = 2131755105;
	public static int appbar_scrolling_view_behavior = 2131755106;
	public static int bottom_sheet_behavior = 2131755112;
	public static int character_counter_content_description = 2131755118;
	/**
	 * character_counter_pattern is 2131755120, two above the previous field, which is another
	 * break in the sequence.
	 */
	public static int character_counter_pattern = 2131755120;
	/**
	 * The djx_ fields run unbroken from 2131755122 to 2131755299: 178 fields spanning 177 steps.
	 * Each djx_ id therefore equals 2131755122 plus the field's zero-based position in this run;
	 * djx_back_tip, the fifth, is 2131755126.
	 */
	public static int djx_author_desc_more = 2131755122;
	public static int djx_author_loadmore_no = 2131755123;
	public static int djx_author_loadmore_yes = 2131755124;
	public static int djx_author_works_count = 2131755125;
	public static int djx_back_tip = 2131755126;
	public static int djx_block_author = 2131755127;
	public static int djx_block_author_dialog_hint = 2131755128;
	/**
	 * Numbered names such as the three dialog hints are separate ids, 2131755129 to 2131755131,
	 * not indexes into one resource. Code that picks one by a counter has to map each number to
	 * its own field.
	 */
	public static int djx_block_author_dialog_hint1 = 2131755129;
	public static int djx_block_author_dialog_hint2 = 2131755130;
	public static int djx_block_author_dialog_hint3 = 2131755131;
	public static int djx_block_author_failed = 2131755132;
	public static int djx_block_author_hint1 = 2131755133;
	public static int djx_block_author_hint2 = 2131755134;
	public static int djx_block_author_success = 2131755135;
	public static int djx_change_hint = 2131755136;
	public static int djx_comment_add_fail = 2131755137;
	public static int djx_comment_base_msg = 2131755138;
	public static int djx_comment_base_msg2 = 2131755139;
	public static int djx_comment_cancel = 2131755140;
	public static int djx_comment_delete = 2131755141;
	public static int djx_comment_delete_fail = 2131755142;
	public static int djx_comment_delete_success = 2131755143;
	public static int djx_comment_delete_v2 = 2131755144;
	public static int djx_complete = 2131755145;
	public static int djx_contract_text = 2131755146;
	public static int djx_dislike_index_dislike_hint = 2131755147;
	public static int djx_dislike_index_dislike_text = 2131755148;
	public static int djx_dislike_toast = 2131755149;
	/**
	 * The fields are not final, so an assignment such as StringIds.djx_dislike_video = x changes
	 * the id for every later reader in the same class loader.
	 */
	public static int djx_dislike_video = 2131755150;
	public static int djx_double_lick_to_like = 2131755151;
	public static int djx_drama_enter_text = 2131755152;
	public static int djx_drama_favor_text = 2131755153;
	public static int djx_drama_history_info = 2131755154;
	public static int djx_drama_home_title = 2131755155;
	public static int djx_drama_info = 2131755156;
	public static int djx_drama_is_favor_text = 2131755157;
	public static int djx_draw_ad_coupon_click_txt = 2131755158;
	public static int djx_draw_ad_coupon_tips = 2131755159;
	public static int djx_draw_ad_coupon_title = 2131755160;
	public static int djx_draw_follow_no_body = 2131755161;
	public static int djx_draw_follow_no_body_btn = 2131755162;
	public static int djx_draw_follow_succ = 2131755163;
	public static int djx_draw_item_native_ad_avatar_pendent = 2131755164;
	public static int djx_draw_item_native_ad_click_retry_text = 2131755165;
	public static int djx_draw_item_native_ad_enter_live_room = 2131755166;
	public static int djx_draw_item_native_ad_enter_live_tv = 2131755167;
	public static int djx_dynamic_skip = 2131755168;
	public static int djx_empty_drama_history_hint1 = 2131755169;
	public static int djx_empty_drama_history_hint2 = 2131755170;
	public static int djx_empty_favorite_video_hint1 = 2131755171;
	public static int djx_empty_favorite_video_hint2 = 2131755172;
	public static int djx_empty_focus_hint1 = 2131755173;
	public static int djx_empty_focus_hint2 = 2131755174;
	public static int djx_expand_text = 2131755175;
	public static int djx_follow_blocked_author_hint = 2131755176;
	public static int djx_follow_failed_tips = 2131755177;
	public static int djx_follow_hint = 2131755178;
	public static int djx_follow_hint_title = 2131755179;
	public static int djx_follow_part = 2131755180;
	public static int djx_follow_part_hint = 2131755181;
	public static int djx_follow_when_author_blocked = 2131755182;
	public static int djx_go_to_watch_video = 2131755183;
	public static int djx_got_it = 2131755184;
	public static int djx_grid_drama_title = 2131755185;
	public static int djx_guest = 2131755186;
	/**
	 * The two content entries come before step1_title because values follow the names'
	 * alphabetical order, with content sorting before title: 2131755187, 2131755188, 2131755189.
	 */
	public static int djx_guide_for_follow_step1_content_1 = 2131755187;
	public static int djx_guide_for_follow_step1_content_2 = 2131755188;
	public static int djx_guide_for_follow_step1_title = 2131755189;
	public static int djx_home_page_focus_text = 2131755190;
	public static int djx_home_page_focused_text = 2131755191;
	public static int djx_home_page_my_drama_count = 2131755192;
	public static int djx_home_page_my_favorite_video_count = 2131755193;
	public static int djx_home_page_my_focus_count = 2131755194;
	public static int djx_hot_drama_title = 2131755195;
	public static int djx_invalid_video_hint = 2131755196;
	public static int djx_ip_location_prefix = 2131755197;
	public static int djx_network_error_hint = 2131755198;
	public static int djx_news_draw_video_text = 2131755199;
	public static int djx_news_error_toast_text = 2131755200;
	public static int djx_news_favor_cancel_text = 2131755201;
	public static int djx_news_favor_success_text = 2131755202;
	public static int djx_news_favor_text = 2131755203;
	public static int djx_news_has_favor_text = 2131755204;
	public static int djx_news_has_like_text = 2131755205;
	public static int djx_news_like_text = 2131755206;
	public static int djx_news_loading_text = 2131755207;
	public static int djx_news_no_data = 2131755208;
	public static int djx_news_no_network_tip = 2131755209;
	public static int djx_news_no_update_toast_text = 2131755210;
	public static int djx_news_share_text = 2131755211;
	public static int djx_news_stick_text = 2131755212;
	public static int djx_news_update_toast_text = 2131755213;
	public static int djx_news_update_toast_text_for_recommendation = 2131755214;
	public static int djx_next_step = 2131755215;
	public static int djx_no_more_data_tip = 2131755216;
	public static int djx_no_more_drama_history_hint1 = 2131755217;
	public static int djx_no_more_drama_history_hint2 = 2131755218;
	public static int djx_no_more_follow_hint1 = 2131755219;
	public static int djx_no_more_follow_hint2 = 2131755220;
	public static int djx_no_more_video_hint1 = 2131755221;
	public static int djx_no_more_video_hint2 = 2131755222;
	public static int djx_open_live_from_micro_video_failed_hint = 2131755223;
	public static int djx_privacy_desc = 2131755224;
	public static int djx_product_sales = 2131755225;
	public static int djx_red_first_tip = 2131755226;
	public static int djx_report_commit = 2131755227;
	/**
	 * djx_report_default_input_num (2131755228) and djx_report_max_input_num (2131755238) are
	 * string ids, not counts. They are ten apart only because of their places in the alphabet.
	 */
	public static int djx_report_default_input_num = 2131755228;
	public static int djx_report_desc = 2131755229;
	public static int djx_report_desc_hint = 2131755230;
	public static int djx_report_fail_tip = 2131755231;
	public static int djx_report_input_num_divider = 2131755232;
	public static int djx_report_item_select_tip = 2131755233;
	public static int djx_report_link_guide_known = 2131755234;
	public static int djx_report_link_guide_tip = 2131755235;
	public static int djx_report_link_guide_title = 2131755236;
	public static int djx_report_mail = 2131755237;
	public static int djx_report_max_input_num = 2131755238;
	public static int djx_report_no_network_tip = 2131755239;
	public static int djx_report_original_correct_link_tip = 2131755240;
	public static int djx_report_original_link_tip = 2131755241;
	public static int djx_report_phone = 2131755242;
	public static int djx_report_please_input = 2131755243;
	public static int djx_report_real_name = 2131755244;
	public static int djx_report_reporter_profile = 2131755245;
	public static int djx_report_success_tip = 2131755246;
	public static int djx_request_fail_tip = 2131755247;
	public static int djx_search_related = 2131755248;
	public static int djx_shake_hint = 2131755249;
	public static int djx_skip = 2131755250;
	public static int djx_small_video = 2131755251;
	public static int djx_str_author_page_error = 2131755252;
	public static int djx_str_back = 2131755253;
	public static int djx_str_cancel = 2131755254;
	public static int djx_str_choose = 2131755255;
	public static int djx_str_clear = 2131755256;
	public static int djx_str_comment_count = 2131755257;
	public static int djx_str_comment_count2 = 2131755258;
	public static int djx_str_comment_tag1 = 2131755259;
	public static int djx_str_comment_tag2 = 2131755260;
	public static int djx_str_copy_success = 2131755261;
	public static int djx_str_copylink = 2131755262;
	public static int djx_str_draw_comment_error = 2131755263;
	public static int djx_str_draw_guide = 2131755264;
	public static int djx_str_draw_more = 2131755265;
	public static int djx_str_draw_ringtone = 2131755266;
	public static int djx_str_error_tip1 = 2131755267;
	public static int djx_str_fav_invalid_clear_msg = 2131755268;
	public static int djx_str_fav_invalid_clear_title = 2131755269;
	public static int djx_str_follow = 2131755270;
	public static int djx_str_follow_no = 2131755271;
	public static int djx_str_live_error = 2131755272;
	public static int djx_str_look_more = 2131755273;
	public static int djx_str_mine = 2131755274;
	public static int djx_str_network_error = 2131755275;
	public static int djx_str_network_error_retry = 2131755276;
	public static int djx_str_no_comment_tip = 2131755277;
	public static int djx_str_no_network_tip = 2131755278;
	public static int djx_str_no_wifi_tip = 2131755279;
	public static int djx_str_privacy_setting = 2131755280;
	public static int djx_str_product_error = 2131755281;
	public static int djx_str_refresh_error_retry = 2131755282;
	public static int djx_str_report = 2131755283;
	public static int djx_str_retry = 2131755284;
	public static int djx_str_seek_net_tip = 2131755285;
	public static int djx_str_settle = 2131755286;
	public static int djx_str_share_tag1 = 2131755287;
	public static int djx_str_video_error = 2131755288;
	public static int djx_str_video_replay = 2131755289;
	public static int djx_teenager_no_data = 2131755290;
	public static int djx_tips_drama_switch = 2131755291;
	public static int djx_title_personalized_recommendation = 2131755292;
	public static int djx_today_hot = 2131755293;
	public static int djx_unblock_author = 2131755294;
	public static int djx_unblock_author_failed = 2131755295;
	public static int djx_unblock_author_success = 2131755296;
	public static int djx_video_card_load_text = 2131755297;
	public static int djx_video_card_refresh_text = 2131755298;
	public static int djx_video_card_text = 2131755299;
	/**
	 * After djx_video_card_text at 2131755299, the ids step 4 to 2131755303 for
	 * fab_transformation_scrim_behavior, then rise by one to 2131755305.
	 */
	public static int fab_transformation_scrim_behavior = 2131755303;
	public static int fab_transformation_sheet_behavior = 2131755304;
	public static int hide_bottom_view_on_scroll_behavior = 2131755305;
	/**
	 * The tail of the list is sparse: 2131755408 here, then 2131755458, a step of 50, so the last
	 * fields share no common base.
	 */
	public static int mtrl_chip_close_icon_content_description = 2131755408;
	/**
	 * password_toggle_content_description and the four path_password_ names take the consecutive
	 * ids 2131755458 through 2131755462.
	 */
	public static int password_toggle_content_description = 2131755458;
	public static int path_password_eye = 2131755459;
	public static int path_password_eye_mask_strike_through = 2131755460;
	public static int path_password_eye_mask_visible = 2131755461;
	public static int path_password_strike_through = 2131755462;
	/**
	 * search_menu_title (2131755638) and the last field (2131755645) differ by 7. The largest
	 * value here still sits 15,728,002 below Integer.MAX_VALUE, so no literal wraps.
	 */
	public static int search_menu_title = 2131755638;
	/**
	 * Every field, this last one included, is an independent literal, so list order only aids
	 * reading: reordering the lines changes no value.
	 */
	public static int status_bar_notification_info_overflow = 2131755645;
}
