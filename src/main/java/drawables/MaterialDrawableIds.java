/*
 * Holds a table of named integer identifiers, one public static int field per drawable name, each
 * set by a literal in its initializer and read elsewhere by field name. Nothing here computes
 * anything. The class has no methods, so it is used only through static access. The values rise
 * down the list in several unbroken runs separated by jumps, so a value can be looked up by name
 * but should not be derived from another field's value by arithmetic across those jumps.
 */
package drawables;

/**
 * Declared abstract and holding only static fields, so callers read each value as
 * MaterialDrawableIds.name without an instance, and the class cannot be created with new.
 */
public abstract class MaterialDrawableIds {

    /**
     * The fields are static but not final, so they are not compile-time constants. javac does not
     * inline them into callers; each read fetches the field's current value at run time, and any
     * code can assign a new value that all later readers then see. The initializers run in
     * declaration order when the class is first initialized, for example on the first read of any
     * field here.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131165226;
    public static int abc_action_bar_item_background_material = 2131165227;
    public static int abc_btn_borderless_material = 2131165228;
    public static int abc_btn_check_material = 2131165229;
    public static int abc_btn_check_material_anim = 2131165230;
    /**
     * Names that end in a three-digit suffix such as _000 and _015 are separate fields whose
     * values differ by one, 2131165231 and 2131165232. The suffix is only part of the name and
     * plays no part in the value.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131165231;
    public static int abc_btn_check_to_on_mtrl_015 = 2131165232;
    public static int abc_btn_colored_material = 2131165233;
    public static int abc_btn_default_mtrl_shape = 2131165234;
    public static int abc_btn_radio_material = 2131165235;
    public static int abc_btn_radio_material_anim = 2131165236;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131165237;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131165238;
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
    public static int abc_star_black_48dp = 2131165289;
    public static int abc_star_half_black_48dp = 2131165290;
    public static int abc_switch_thumb_material = 2131165291;
    public static int abc_switch_track_mtrl_alpha = 2131165292;
    public static int abc_tab_indicator_material = 2131165293;
    public static int abc_tab_indicator_mtrl_alpha = 2131165294;
    public static int abc_text_cursor_material = 2131165295;
    public static int abc_text_select_handle_left_mtrl = 2131165296;
    public static int abc_text_select_handle_middle_mtrl = 2131165297;
    public static int abc_text_select_handle_right_mtrl = 2131165298;
    public static int abc_textfield_activated_mtrl_alpha = 2131165299;
    public static int abc_textfield_default_mtrl_alpha = 2131165300;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131165301;
    public static int abc_textfield_search_default_mtrl_alpha = 2131165302;
    public static int abc_textfield_search_material = 2131165303;
    public static int abc_vector_test = 2131165304;
    public static int avd_hide_password = 2131165305;
    /**
     * This field closes the first unbroken run. 2131165306 minus 2131165226 is 80, so there are 81
     * consecutive values for the 81 fields from abc_ab_share_pack_mtrl_alpha down to here, and no
     * unused value lies inside that range.
     */
    public static int avd_show_password = 2131165306;
    /**
     * The value jumps here from 2131165306 to 2131165438, a step of 132 rather than 1, so this
     * field cannot be reached by adding a small offset to a field from the earlier run.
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
     * 2131165446 is skipped between btn_radio_on_to_off_mtrl_animation at 2131165445 and this
     * field at 2131165447. The five design_ fields then run without gaps to 2131165451.
     */
    public static int design_fab_background = 2131165447;
    public static int design_ic_visibility = 2131165448;
    public static int design_ic_visibility_off = 2131165449;
    public static int design_password_eye = 2131165450;
    public static int design_snackbar_background = 2131165451;
    /**
     * Another jump, from 2131165451 to 2131165605. Inside the next few ic_ fields the values also
     * skip: 2131165606 is absent before ic_clear_black_24, 2131165609 to 2131165611 before
     * ic_keyboard_black_24dp, and 2131165620 before ic_search_black_24. Neighbouring names
     * therefore do not imply neighbouring values.
     */
    public static int ic_arrow_back_black_24 = 2131165605;
    public static int ic_clear_black_24 = 2131165607;
    public static int ic_clock_black_24dp = 2131165608;
    public static int ic_keyboard_black_24dp = 2131165612;
    /**
     * The seven fields from here through ic_mtrl_chip_close_circle hold consecutive values,
     * 2131165613 to 2131165619.
     */
    public static int ic_m3_chip_check = 2131165613;
    public static int ic_m3_chip_checked_circle = 2131165614;
    public static int ic_m3_chip_close = 2131165615;
    public static int ic_mtrl_checked_circle = 2131165616;
    public static int ic_mtrl_chip_checked_black = 2131165617;
    public static int ic_mtrl_chip_checked_circle = 2131165618;
    public static int ic_mtrl_chip_close_circle = 2131165619;
    public static int ic_search_black_24 = 2131165621;
    /**
     * A long unbroken run starts here. From 2131165879 to notify_panel_notification_icon_bg at
     * 2131165949 there are 71 values for the 71 fields in between, each one higher than the field
     * above it.
     */
    public static int m3_avd_hide_password = 2131165879;
    public static int m3_avd_show_password = 2131165880;
    public static int m3_bottom_sheet_drag_handle = 2131165881;
    public static int m3_password_eye = 2131165882;
    public static int m3_popupmenu_background_overlay = 2131165883;
    public static int m3_radiobutton_ripple = 2131165884;
    public static int m3_selection_control_ripple = 2131165885;
    public static int m3_tabs_background = 2131165886;
    public static int m3_tabs_line_indicator = 2131165887;
    public static int m3_tabs_rounded_line_indicator = 2131165888;
    public static int m3_tabs_transparent_background = 2131165889;
    public static int material_cursor_drawable = 2131165890;
    public static int material_ic_calendar_black_24dp = 2131165891;
    public static int material_ic_clear_black_24dp = 2131165892;
    public static int material_ic_edit_black_24dp = 2131165893;
    public static int material_ic_keyboard_arrow_left_black_24dp = 2131165894;
    public static int material_ic_keyboard_arrow_next_black_24dp = 2131165895;
    public static int material_ic_keyboard_arrow_previous_black_24dp = 2131165896;
    public static int material_ic_keyboard_arrow_right_black_24dp = 2131165897;
    public static int material_ic_menu_arrow_down_black_24dp = 2131165898;
    public static int material_ic_menu_arrow_up_black_24dp = 2131165899;
    public static int mtrl_bottomsheet_drag_handle = 2131165900;
    public static int mtrl_checkbox_button = 2131165901;
    /**
     * Names that differ only in word order, such as the _checked_unchecked and _unchecked_checked
     * variants, are separate fields with distinct values, 2131165902 and 2131165910. Swapping the
     * words selects a different entry.
     */
    public static int mtrl_checkbox_button_checked_unchecked = 2131165902;
    public static int mtrl_checkbox_button_icon = 2131165903;
    public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131165904;
    public static int mtrl_checkbox_button_icon_checked_unchecked = 2131165905;
    public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131165906;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131165907;
    public static int mtrl_checkbox_button_icon_unchecked_checked = 2131165908;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131165909;
    public static int mtrl_checkbox_button_unchecked_checked = 2131165910;
    public static int mtrl_dialog_background = 2131165911;
    public static int mtrl_dropdown_arrow = 2131165912;
    public static int mtrl_ic_arrow_drop_down = 2131165913;
    public static int mtrl_ic_arrow_drop_up = 2131165914;
    public static int mtrl_ic_cancel = 2131165915;
    public static int mtrl_ic_check_mark = 2131165916;
    public static int mtrl_ic_checkbox_checked = 2131165917;
    public static int mtrl_ic_checkbox_unchecked = 2131165918;
    public static int mtrl_ic_error = 2131165919;
    public static int mtrl_ic_indeterminate = 2131165920;
    public static int mtrl_navigation_bar_item_background = 2131165921;
    public static int mtrl_popupmenu_background = 2131165922;
    public static int mtrl_popupmenu_background_overlay = 2131165923;
    /**
     * The ten mtrl_switch_thumb fields take 2131165924 to 2131165933 in the alphabetical order of
     * their names. So mtrl_switch_thumb_checked_pressed at 2131165926 comes before
     * mtrl_switch_thumb_checked_unchecked at 2131165927.
     */
    public static int mtrl_switch_thumb = 2131165924;
    public static int mtrl_switch_thumb_checked = 2131165925;
    public static int mtrl_switch_thumb_checked_pressed = 2131165926;
    public static int mtrl_switch_thumb_checked_unchecked = 2131165927;
    public static int mtrl_switch_thumb_pressed = 2131165928;
    public static int mtrl_switch_thumb_pressed_checked = 2131165929;
    public static int mtrl_switch_thumb_pressed_unchecked = 2131165930;
    public static int mtrl_switch_thumb_unchecked = 2131165931;
    public static int mtrl_switch_thumb_unchecked_checked = 2131165932;
    public static int mtrl_switch_thumb_unchecked_pressed = 2131165933;
    public static int mtrl_switch_track = 2131165934;
    public static int mtrl_switch_track_decoration = 2131165935;
    public static int mtrl_tabs_default_indicator = 2131165936;
    public static int navigation_empty_icon = 2131165937;
    /**
     * The notification_ and notify_ fields continue the same run without gaps, from 2131165938
     * through 2131165949.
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
     * The last jump, from 2131165949 to 2131166092, starts the final run of three consecutive
     * values, 2131166092 to 2131166094.
     */
    public static int test_level_drawable = 2131166092;
    public static int tooltip_frame_dark = 2131166093;
    /**
     * This is the largest value in the class, and abc_ab_share_pack_mtrl_alpha at 2131165226 is
     * the smallest. The spread is 2131166094 minus 2131165226, which is 868, so the 180 fields
     * occupy 180 of the 869 values in that range and leave the rest unused.
     */
    public static int tooltip_frame_light = 2131166094;
}
