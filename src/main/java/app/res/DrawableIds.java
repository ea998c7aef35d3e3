/*
 * Holds a table of named integer IDs, one public static int per name, grouped by name prefix
 * (abc_, avd_, btn_, design_, djx_, ic_mtrl_, mtrl_, notification_ and others). The values rise
 * strictly down the list, so no two fields share a value. There are no methods, so the class
 * serves only as a namespace: callers read a field such as DrawableIds.djx_close and pass the
 * number on. Because the fields are not final, every read goes to the field at run time instead of
 * being folded into the caller as a constant, and any code with access can reassign a value. No
 * call order is needed, since all values are set when the class initializes.
 */
package app.res;

/**
 * Being abstract, the class cannot be created with new, and since every member is static an
 * instance would carry no state anyway.
 */
public abstract class DrawableIds {

    /**
     * This is the smallest value in the table, 2131165226. Because these fields are not constant
     * variables, they cannot appear as case labels in a switch; callers have to compare with
     * if/else chains or look values up in a map.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131165226;
    public static int abc_action_bar_item_background_material = 2131165227;
    public static int abc_btn_borderless_material = 2131165228;
    public static int abc_btn_check_material = 2131165229;
    /**
     * The _anim entry, 2131165230, directly follows its plain counterpart at 2131165229, and the
     * _mtrl_000 and _mtrl_015 entries take 2131165231 and 2131165232. The four check-button names
     * therefore occupy one unbroken run of four values.
     */
    public static int abc_btn_check_material_anim = 2131165230;
    public static int abc_btn_check_to_on_mtrl_000 = 2131165231;
    public static int abc_btn_check_to_on_mtrl_015 = 2131165232;
    public static int abc_btn_colored_material = 2131165233;
    public static int abc_btn_default_mtrl_shape = 2131165234;
    /**
     * The radio-button names repeat the check-button pattern with 2131165235 through 2131165238:
     * plain, _anim, then the _000 and _015 entries.
     */
    public static int abc_btn_radio_material = 2131165235;
    public static int abc_btn_radio_material_anim = 2131165236;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131165237;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131165238;
    /**
     * These two switch entries hold consecutive values, 2131165239 and 2131165240, although their
     * name suffixes 00001 and 00012 differ by 11. The digits in a name say nothing about the
     * distance between IDs.
     */
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131165239;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131165240;
    public static int abc_cab_background_internal_bg = 2131165241;
    public static int abc_cab_background_top_material = 2131165242;
    public static int abc_cab_background_top_mtrl_alpha = 2131165243;
    public static int abc_control_background_material = 2131165244;
    public static int abc_dialog_material_background = 2131165245;
    public static int abc_edit_text_material = 2131165246;
    public static int abc_ic_ab_back_material = 2131165247;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131165248;
    public static int abc_ic_clear_material = 2131165249;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131165250;
    public static int abc_ic_go_search_api_material = 2131165251;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131165252;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131165253;
    public static int abc_ic_menu_overflow_material = 2131165254;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131165255;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131165256;
    public static int abc_ic_menu_share_mtrl_alpha = 2131165257;
    public static int abc_ic_search_api_material = 2131165258;
    public static int abc_ic_voice_search_api_material = 2131165259;
    public static int abc_item_background_holo_dark = 2131165260;
    public static int abc_item_background_holo_light = 2131165261;
    public static int abc_list_divider_material = 2131165262;
    public static int abc_list_divider_mtrl_alpha = 2131165263;
    public static int abc_list_focused_holo = 2131165264;
    public static int abc_list_longpressed_holo = 2131165265;
    public static int abc_list_pressed_holo_dark = 2131165266;
    public static int abc_list_pressed_holo_light = 2131165267;
    public static int abc_list_selector_background_transition_holo_dark = 2131165268;
    public static int abc_list_selector_background_transition_holo_light = 2131165269;
    public static int abc_list_selector_disabled_holo_dark = 2131165270;
    public static int abc_list_selector_disabled_holo_light = 2131165271;
    public static int abc_list_selector_holo_dark = 2131165272;
    public static int abc_list_selector_holo_light = 2131165273;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131165274;
    public static int abc_popup_background_mtrl_mult = 2131165275;
    public static int abc_ratingbar_indicator_material = 2131165276;
    public static int abc_ratingbar_material = 2131165277;
    public static int abc_ratingbar_small_material = 2131165278;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131165279;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131165280;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131165281;
    public static int abc_scrubber_primary_mtrl_alpha = 2131165282;
    public static int abc_scrubber_track_mtrl_alpha = 2131165283;
    public static int abc_seekbar_thumb_material = 2131165284;
    public static int abc_seekbar_tick_mark_material = 2131165285;
    public static int abc_seekbar_track_material = 2131165286;
    public static int abc_spinner_mtrl_am_alpha = 2131165287;
    public static int abc_spinner_textfield_background_material = 2131165288;
    /**
     * The previous field holds 2131165288 and this one holds 2131165291, so 2131165289 and
     * 2131165290 belong to no field here. Code that walks a range of IDs cannot assume the values
     * are contiguous.
     */
    public static int abc_switch_thumb_material = 2131165291;
    public static int abc_switch_track_mtrl_alpha = 2131165292;
    public static int abc_tab_indicator_material = 2131165293;
    public static int abc_tab_indicator_mtrl_alpha = 2131165294;
    public static int abc_text_cursor_material = 2131165295;
    /**
     * This field opens another gap: 2131165295 is followed by 2131165299, which leaves 2131165296
     * through 2131165298 unassigned in this table.
     */
    public static int abc_textfield_activated_mtrl_alpha = 2131165299;
    public static int abc_textfield_default_mtrl_alpha = 2131165300;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131165301;
    public static int abc_textfield_search_default_mtrl_alpha = 2131165302;
    public static int abc_textfield_search_material = 2131165303;
    public static int abc_vector_test = 2131165304;
    public static int avd_hide_password = 2131165305;
    public static int avd_show_password = 2131165306;
    /**
     * The value jumps from 2131165306 to 2131165438, skipping 131 values. A check such as "between
     * the first and last field" would accept many numbers that no field holds.
     */
    public static int btn_checkbox_checked_mtrl = 2131165438;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165439;
    public static int btn_checkbox_unchecked_mtrl = 2131165440;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165441;
    public static int btn_radio_off_mtrl = 2131165442;
    public static int btn_radio_off_to_on_mtrl_animation = 2131165443;
    public static int btn_radio_on_mtrl = 2131165444;
    public static int btn_radio_on_to_off_mtrl_animation = 2131165445;
    /**
     * The single value 2131165446, between btn_radio_on_to_off_mtrl_animation and this field, is
     * not used by any field.
     */
    public static int design_fab_background = 2131165447;
    public static int design_ic_visibility = 2131165448;
    public static int design_ic_visibility_off = 2131165449;
    public static int design_password_eye = 2131165450;
    public static int design_snackbar_background = 2131165451;
    /**
     * dj_note sorts just before the djx_ names and holds 2131165452. The djx_ block that follows
     * runs without a gap from 2131165453 to 2131165599, which is 147 values for 147 fields.
     */
    public static int dj_note = 2131165452;
    public static int djx_ad_close = 2131165453;
    public static int djx_ad_logo = 2131165454;
    public static int djx_ad_play = 2131165455;
    public static int djx_arrow_circle_icon = 2131165456;
    public static int djx_avatar_live_pendant = 2131165457;
    public static int djx_back = 2131165458;
    /**
     * djx_back and djx_back1 are separate fields one value apart. The trailing digit is part of
     * the name and does not index anything.
     */
    public static int djx_back1 = 2131165459;
    public static int djx_backgraoud_drama_home = 2131165460;
    public static int djx_background_author_draw_mix_item = 2131165461;
    public static int djx_background_banner_title = 2131165462;
    public static int djx_background_bubble = 2131165463;
    public static int djx_background_comment_count = 2131165464;
    public static int djx_background_comment_view = 2131165465;
    public static int djx_background_cps_grid_card = 2131165466;
    public static int djx_background_dialog_scrollbar = 2131165467;
    public static int djx_background_drama_btn = 2131165468;
    public static int djx_background_drama_card = 2131165469;
    public static int djx_background_drama_leave_reward_btn = 2131165470;
    public static int djx_background_drama_reward_dialog = 2131165471;
    public static int djx_background_drama_show_reward_btn = 2131165472;
    public static int djx_background_drama_title = 2131165473;
    public static int djx_background_empty_card = 2131165474;
    public static int djx_background_enter_live_btn = 2131165475;
    public static int djx_background_enter_live_btn_inner = 2131165476;
    public static int djx_background_expand_text = 2131165477;
    public static int djx_background_grid_card = 2131165478;
    public static int djx_background_linear_gradient_white = 2131165479;
    public static int djx_background_privacy_dialog = 2131165480;
    public static int djx_background_search = 2131165481;
    public static int djx_background_search_word = 2131165482;
    public static int djx_background_shake_btn = 2131165483;
    public static int djx_background_survey_option = 2131165484;
    public static int djx_background_survey_option_checked = 2131165485;
    public static int djx_background_tab = 2131165486;
    public static int djx_banner_default_indicator = 2131165487;
    public static int djx_banner_select_indicator = 2131165488;
    public static int djx_browser_progress_style = 2131165489;
    public static int djx_button_arrow_right = 2131165490;
    public static int djx_close = 2131165491;
    /**
     * As with the back pair, djx_close and djx_close1 are distinct names with adjacent values,
     * 2131165491 and 2131165492.
     */
    public static int djx_close1 = 2131165492;
    public static int djx_close_black = 2131165493;
    public static int djx_comment = 2131165494;
    public static int djx_comment_icon = 2131165495;
    public static int djx_comment_input_icon = 2131165496;
    public static int djx_dialog_close = 2131165497;
    public static int djx_drama_close = 2131165498;
    public static int djx_drama_default_cover = 2131165499;
    public static int djx_drama_grid_title = 2131165500;
    public static int djx_drama_grip_icon = 2131165501;
    public static int djx_drama_hot_icon = 2131165502;
    public static int djx_drama_hot_title = 2131165503;
    public static int djx_drama_lock = 2131165504;
    /**
     * Frames 01 through 10 hold 2131165505 through 2131165514, so frame n maps to 2131165504 + n.
     * For n = 7 that gives 2131165511, the value of djx_drama_playing_07. The formula only holds
     * while no code reassigns these non-final fields; djx_drama_playing_anim follows at
     * 2131165515.
     */
    public static int djx_drama_playing_01 = 2131165505;
    public static int djx_drama_playing_02 = 2131165506;
    public static int djx_drama_playing_03 = 2131165507;
    public static int djx_drama_playing_04 = 2131165508;
    public static int djx_drama_playing_05 = 2131165509;
    public static int djx_drama_playing_06 = 2131165510;
    public static int djx_drama_playing_07 = 2131165511;
    public static int djx_drama_playing_08 = 2131165512;
    public static int djx_drama_playing_09 = 2131165513;
    public static int djx_drama_playing_10 = 2131165514;
    public static int djx_drama_playing_anim = 2131165515;
    public static int djx_draw_ad_coupon_bg = 2131165516;
    public static int djx_draw_ad_coupon_divider = 2131165517;
    public static int djx_draw_ad_coupon_rmb = 2131165518;
    public static int djx_draw_ad_permission_dialog_bg = 2131165519;
    public static int djx_draw_item_video_ad_big_card_bg = 2131165520;
    public static int djx_draw_item_video_ad_btn_bg = 2131165521;
    public static int djx_draw_item_video_ad_btn_bg_blue = 2131165522;
    public static int djx_draw_item_video_ad_btn_bg_dark = 2131165523;
    public static int djx_draw_item_video_ad_small_card_bg = 2131165524;
    public static int djx_draw_mix_icon = 2131165525;
    public static int djx_draw_progress = 2131165526;
    public static int djx_draw_progress_blue = 2131165527;
    public static int djx_draw_progress_drag = 2131165528;
    public static int djx_draw_progress_drag_blue = 2131165529;
    public static int djx_draw_share_layout_bg = 2131165530;
    /**
     * The dragged and normal thumb entries are adjacent values, 2131165531 and 2131165532. The
     * dragged name sorts first, so it gets the smaller number.
     */
    public static int djx_draw_thumb_dragged = 2131165531;
    public static int djx_draw_thumb_normal = 2131165532;
    public static int djx_enter_live = 2131165533;
    public static int djx_favor_selected = 2131165534;
    public static int djx_favor_unselected = 2131165535;
    public static int djx_feed_bg_follow_sky_live_tag = 2131165536;
    /**
     * The name is used exactly as spelled. Renaming it would break every reference to
     * DrawableIds.djx_gird_divider.
     */
    public static int djx_gird_divider = 2131165537;
    public static int djx_go_to_watch_video_background = 2131165538;
    public static int djx_goto_watch_arrow_left = 2131165539;
    public static int djx_goto_watch_arrow_right = 2131165540;
    public static int djx_grid_item_bg = 2131165541;
    public static int djx_guide_arrow = 2131165542;
    public static int djx_guide_function_demo = 2131165543;
    public static int djx_guide_hand = 2131165544;
    public static int djx_head = 2131165545;
    public static int djx_icon_drama = 2131165546;
    public static int djx_icon_empty_drama_history = 2131165547;
    public static int djx_icon_enter_live_room_arrow_right = 2131165548;
    public static int djx_icon_enter_live_room_btn = 2131165549;
    public static int djx_icon_speaker_slash = 2131165550;
    public static int djx_icon_speaker_wavetwo = 2131165551;
    public static int djx_like = 2131165552;
    public static int djx_like_big = 2131165553;
    public static int djx_like_finger = 2131165554;
    public static int djx_like_gesture = 2131165555;
    public static int djx_like_selected = 2131165556;
    public static int djx_like_unselected = 2131165557;
    public static int djx_like_yes = 2131165558;
    public static int djx_live_sale_tag = 2131165559;
    public static int djx_loading_light = 2131165560;
    public static int djx_logo_pangle = 2131165561;
    public static int djx_more = 2131165562;
    public static int djx_music_avatar_default = 2131165563;
    public static int djx_music_bk = 2131165564;
    /**
     * The three note entries take consecutive values 2131165565 to 2131165567, so note k maps to
     * 2131165564 + k. For k = 2 that gives 2131165566.
     */
    public static int djx_music_note1 = 2131165565;
    public static int djx_music_note2 = 2131165566;
    public static int djx_music_note3 = 2131165567;
    public static int djx_play = 2131165568;
    public static int djx_progress = 2131165569;
    public static int djx_recent_icon = 2131165570;
    public static int djx_refresh_icon = 2131165571;
    public static int djx_report_btn_background_selector = 2131165572;
    public static int djx_report_item_radio_btn = 2131165573;
    public static int djx_report_radio = 2131165574;
    public static int djx_report_radio_select = 2131165575;
    public static int djx_shape_draw_bottom_bg = 2131165576;
    public static int djx_shape_draw_box_tab_bg = 2131165577;
    public static int djx_shape_draw_comment_bg = 2131165578;
    public static int djx_shape_draw_error_btn = 2131165579;
    public static int djx_shape_enter_live_room_btn = 2131165580;
    public static int djx_shape_guide_step = 2131165581;
    /**
     * The size and colour fragments in these names are plain identifier text. The values step by
     * one like their neighbours, from 2131165582 to 2131165585.
     */
    public static int djx_shape_radius_2_solid_80161823 = 2131165582;
    public static int djx_shape_radius_37_solid_33f = 2131165583;
    public static int djx_shape_radius_4_solid_80000000 = 2131165584;
    public static int djx_shape_radius_4_stroke_57f = 2131165585;
    public static int djx_shape_toast = 2131165586;
    public static int djx_shape_toast_draw = 2131165587;
    public static int djx_share = 2131165588;
    public static int djx_share_privacy_setting = 2131165589;
    public static int djx_share_report = 2131165590;
    public static int djx_speaker_selector = 2131165591;
    public static int djx_speed_icon = 2131165592;
    public static int djx_swipe_shadow_bottom = 2131165593;
    public static int djx_swipe_shadow_left = 2131165594;
    public static int djx_swipe_shadow_right = 2131165595;
    public static int djx_video_card_item_ad_bg = 2131165596;
    public static int djx_video_progress = 2131165597;
    public static int djx_white_back_icon = 2131165598;
    public static int djx_write_icon = 2131165599;
    /**
     * The value jumps from 2131165599 to 2131165617, so the 17 values 2131165600 through
     * 2131165616 are unassigned here.
     */
    public static int ic_mtrl_chip_checked_black = 2131165617;
    public static int ic_mtrl_chip_checked_circle = 2131165618;
    public static int ic_mtrl_chip_close_circle = 2131165619;
    /**
     * The chip entries end at 2131165619 and this field starts at 2131165936, which skips 316
     * values. From here through notify_panel_notification_icon_bg the run is unbroken, 2131165936
     * to 2131165949.
     */
    public static int mtrl_tabs_default_indicator = 2131165936;
    public static int navigation_empty_icon = 2131165937;
    /**
     * The twelve notification_ names take 2131165938 through 2131165949 in name order. The _low
     * and _normal variants sit next to their pressed forms because their names sort together.
     */
    public static int notification_action_background = 2131165938;
    public static int notification_bg = 2131165939;
    public static int notification_bg_low = 2131165940;
    public static int notification_bg_low_normal = 2131165941;
    public static int notification_bg_low_pressed = 2131165942;
    public static int notification_bg_normal = 2131165943;
    public static int notification_bg_normal_pressed = 2131165944;
    public static int notification_icon_background = 2131165945;
    public static int notification_template_icon_bg = 2131165946;
    public static int notification_template_icon_low_bg = 2131165947;
    public static int notification_tile_bg = 2131165948;
    public static int notify_panel_notification_icon_bg = 2131165949;
    /**
     * The value jumps from 2131165949 to 2131166093, which leaves 143 values with no field.
     */
    public static int tooltip_frame_dark = 2131166093;
    /**
     * This is the largest value in the table, 2131166094. Code that needs the upper bound should
     * read this field rather than copy the number, because the field can be reassigned.
     */
    public static int tooltip_frame_light = 2131166094;
}
