/*
 * Maps dimension names to fixed int resource ids, one public static field per name, so other code
 * can hold and pass these ids as plain integers. Every value shares the upper 16 bits 0x7F06 and
 * differs only in its lower 16 bits, which in Android's packed id layout are package 0x7F, type
 * 0x06 and an entry index. The fields appear in strictly ascending value order, so no two fields
 * share an id. Each value is a literal in its own initializer, so there is no call order to
 * respect: the fields hold their values as soon as the class is initialized.
 */
package app.res;

/**
 * Declared abstract and given no instance members, so it cannot be instantiated directly and
 * serves as a holder for the static fields. Because the fields are static but not final, they are
 * not compile-time constants. The compiler does not inline them into callers, and each read goes
 * through this class at run time. They cannot appear as case labels in a switch. An assignment to
 * any of them changes the id that every later reader gets.
 */
public abstract class DimenIds {
  /**
   * Lowest value in the table, with entry index 0. As a signed int it is 2131099648: 0x7F000000
   * (2130706432) plus 0x060000 (393216). The top byte 0x7F leaves the sign bit clear, and every
   * later value is larger, so every id here is a positive int.
   */
  public static int abc_action_bar_content_inset_material = 0x7F060000;
  public static int abc_action_bar_content_inset_with_nav = 0x7F060001;
  public static int abc_action_bar_default_height_material = 0x7F060002;
  public static int abc_action_bar_default_padding_end_material = 0x7F060003;
  public static int abc_action_bar_default_padding_start_material = 0x7F060004;
  public static int abc_action_bar_elevation_material = 0x7F060005;
  public static int abc_action_bar_icon_vertical_padding_material = 0x7F060006;
  public static int abc_action_bar_overflow_padding_end_material = 0x7F060007;
  public static int abc_action_bar_overflow_padding_start_material = 0x7F060008;
  public static int abc_action_bar_stacked_max_height = 0x7F060009;
  /**
   * Lower half 0x000A is index 10. The ids are consecutive from index 0 up to this point, so this
   * entry sits ten above the first field.
   */
  public static int abc_action_bar_stacked_tab_max_width = 0x7F06000A;
  public static int abc_action_bar_subtitle_bottom_margin_material = 0x7F06000B;
  public static int abc_action_bar_subtitle_top_margin_material = 0x7F06000C;
  public static int abc_action_button_min_height_material = 0x7F06000D;
  public static int abc_action_button_min_width_material = 0x7F06000E;
  public static int abc_action_button_min_width_overflow_material = 0x7F06000F;
  public static int abc_alert_dialog_button_bar_height = 0x7F060010;
  public static int abc_alert_dialog_button_dimen = 0x7F060011;
  public static int abc_button_inset_horizontal_material = 0x7F060012;
  public static int abc_button_inset_vertical_material = 0x7F060013;
  public static int abc_button_padding_horizontal_material = 0x7F060014;
  public static int abc_button_padding_vertical_material = 0x7F060015;
  public static int abc_cascading_menus_min_smallest_width = 0x7F060016;
  /**
   * The name mixes camelCase into the snake_case pattern. Java field references match the spelling
   * exactly, so use it as written.
   */
  public static int abc_config_prefDialogWidth = 0x7F060017;
  public static int abc_control_corner_material = 0x7F060018;
  public static int abc_control_inset_material = 0x7F060019;
  public static int abc_control_padding_material = 0x7F06001A;
  public static int abc_dialog_corner_radius_material = 0x7F06001B;
  public static int abc_dialog_fixed_height_major = 0x7F06001C;
  public static int abc_dialog_fixed_height_minor = 0x7F06001D;
  public static int abc_dialog_fixed_width_major = 0x7F06001E;
  public static int abc_dialog_fixed_width_minor = 0x7F06001F;
  public static int abc_dialog_list_padding_bottom_no_buttons = 0x7F060020;
  public static int abc_dialog_list_padding_top_no_title = 0x7F060021;
  public static int abc_dialog_min_width_major = 0x7F060022;
  public static int abc_dialog_min_width_minor = 0x7F060023;
  public static int abc_dialog_padding_material = 0x7F060024;
  public static int abc_dialog_padding_top_material = 0x7F060025;
  public static int abc_dialog_title_divider_material = 0x7F060026;
  public static int abc_disabled_alpha_material_dark = 0x7F060027;
  public static int abc_disabled_alpha_material_light = 0x7F060028;
  public static int abc_dropdownitem_icon_width = 0x7F060029;
  public static int abc_dropdownitem_text_padding_left = 0x7F06002A;
  public static int abc_dropdownitem_text_padding_right = 0x7F06002B;
  public static int abc_edit_text_inset_bottom_material = 0x7F06002C;
  public static int abc_edit_text_inset_horizontal_material = 0x7F06002D;
  public static int abc_edit_text_inset_top_material = 0x7F06002E;
  public static int abc_floating_window_z = 0x7F06002F;
  public static int abc_list_item_height_large_material = 0x7F060030;
  public static int abc_list_item_height_material = 0x7F060031;
  public static int abc_list_item_height_small_material = 0x7F060032;
  public static int abc_list_item_padding_horizontal_material = 0x7F060033;
  public static int abc_panel_menu_list_width = 0x7F060034;
  public static int abc_progress_bar_height_material = 0x7F060035;
  public static int abc_search_view_preferred_height = 0x7F060036;
  public static int abc_search_view_preferred_width = 0x7F060037;
  public static int abc_seekbar_track_background_height_material = 0x7F060038;
  public static int abc_seekbar_track_progress_height_material = 0x7F060039;
  /**
   * Index 0x3A (58) is followed by 0x3E (62) on the next field. Adding 1 to this id gives
   * 0x7F06003B, which is not abc_switch_padding, so never step between neighbouring fields by
   * arithmetic.
   */
  public static int abc_select_dialog_padding_start_material = 0x7F06003A;
  public static int abc_switch_padding = 0x7F06003E;
  public static int abc_text_size_body_1_material = 0x7F06003F;
  public static int abc_text_size_body_2_material = 0x7F060040;
  public static int abc_text_size_button_material = 0x7F060041;
  public static int abc_text_size_caption_material = 0x7F060042;
  public static int abc_text_size_display_1_material = 0x7F060043;
  public static int abc_text_size_display_2_material = 0x7F060044;
  public static int abc_text_size_display_3_material = 0x7F060045;
  public static int abc_text_size_display_4_material = 0x7F060046;
  public static int abc_text_size_headline_material = 0x7F060047;
  public static int abc_text_size_large_material = 0x7F060048;
  public static int abc_text_size_medium_material = 0x7F060049;
  public static int abc_text_size_menu_header_material = 0x7F06004A;
  public static int abc_text_size_menu_material = 0x7F06004B;
  public static int abc_text_size_small_material = 0x7F06004C;
  public static int abc_text_size_subhead_material = 0x7F06004D;
  public static int abc_text_size_subtitle_material_toolbar = 0x7F06004E;
  public static int abc_text_size_title_material = 0x7F06004F;
  /**
   * Ends the abc group at index 0x50 (80). The next field, cardview_compat_inset_shadow, starts at
   * 0x55 (85), which leaves four indices between them with no field in this table.
   */
  public static int abc_text_size_title_material_toolbar = 0x7F060050;
  public static int cardview_compat_inset_shadow = 0x7F060055;
  public static int cardview_default_elevation = 0x7F060056;
  public static int cardview_default_radius = 0x7F060057;
  /**
   * Index jumps from 0x57 (87) to 0x59 (89) between cardview_default_radius and this field. Any
   * loop over ids must skip 0x58 rather than assume a dense range.
   */
  public static int compat_button_inset_horizontal_material = 0x7F060059;
  public static int compat_button_inset_vertical_material = 0x7F06005A;
  public static int compat_button_padding_horizontal_material = 0x7F06005B;
  public static int compat_button_padding_vertical_material = 0x7F06005C;
  public static int compat_control_corner_material = 0x7F06005D;
  public static int compat_notification_large_icon_max_height = 0x7F06005E;
  public static int compat_notification_large_icon_max_width = 0x7F06005F;
  /**
   * Starts the design group at 0x61 (97), two above the last compat field at 0x5F (95).
   */
  public static int design_appbar_elevation = 0x7F060061;
  public static int design_bottom_navigation_active_item_max_width = 0x7F060062;
  public static int design_bottom_navigation_active_item_min_width = 0x7F060063;
  public static int design_bottom_navigation_active_text_size = 0x7F060064;
  public static int design_bottom_navigation_elevation = 0x7F060065;
  public static int design_bottom_navigation_height = 0x7F060066;
  public static int design_bottom_navigation_icon_size = 0x7F060067;
  public static int design_bottom_navigation_item_max_width = 0x7F060068;
  public static int design_bottom_navigation_item_min_width = 0x7F060069;
  /**
   * Index 0x6B (107) follows 0x69 (105) on the line above. The design_bottom_navigation fields are
   * therefore not one unbroken run of ids, even though their names are grouped.
   */
  public static int design_bottom_navigation_margin = 0x7F06006B;
  public static int design_bottom_navigation_shadow_height = 0x7F06006C;
  public static int design_bottom_navigation_text_size = 0x7F06006D;
  /**
   * Another gap of one: 0x6D (109) is followed by 0x6F (111).
   */
  public static int design_bottom_sheet_modal_elevation = 0x7F06006F;
  public static int design_bottom_sheet_peek_height_min = 0x7F060070;
  public static int design_fab_border_width = 0x7F060071;
  public static int design_fab_elevation = 0x7F060072;
  public static int design_fab_image_size = 0x7F060073;
  public static int design_fab_size_mini = 0x7F060074;
  public static int design_fab_size_normal = 0x7F060075;
  public static int design_fab_translation_z_hovered_focused = 0x7F060076;
  public static int design_fab_translation_z_pressed = 0x7F060077;
  public static int design_navigation_elevation = 0x7F060078;
  public static int design_navigation_icon_padding = 0x7F060079;
  public static int design_navigation_icon_size = 0x7F06007A;
  public static int design_navigation_item_horizontal_padding = 0x7F06007B;
  public static int design_navigation_item_icon_padding = 0x7F06007C;
  /**
   * Skips from 0x7C (124) to 0x7E (126).
   */
  public static int design_navigation_max_width = 0x7F06007E;
  public static int design_navigation_padding_bottom = 0x7F06007F;
  public static int design_navigation_separator_vertical_padding = 0x7F060080;
  public static int design_snackbar_action_inline_max_width = 0x7F060081;
  /**
   * Skips from 0x81 (129) to 0x83 (131) within the design_snackbar names. Code that derives one
   * snackbar id from another by an offset would land on the wrong value.
   */
  public static int design_snackbar_background_corner_radius = 0x7F060083;
  public static int design_snackbar_elevation = 0x7F060084;
  public static int design_snackbar_extra_spacing_horizontal = 0x7F060085;
  public static int design_snackbar_max_width = 0x7F060086;
  public static int design_snackbar_min_width = 0x7F060087;
  public static int design_snackbar_padding_horizontal = 0x7F060088;
  public static int design_snackbar_padding_vertical = 0x7F060089;
  public static int design_snackbar_padding_vertical_2lines = 0x7F06008A;
  public static int design_snackbar_text_size = 0x7F06008B;
  public static int design_tab_max_width = 0x7F06008C;
  public static int design_tab_scrollable_min_width = 0x7F06008D;
  public static int design_tab_text_size = 0x7F06008E;
  public static int design_tab_text_size_2line = 0x7F06008F;
  public static int design_textinput_caption_translate_y = 0x7F060090;
  public static int disabled_alpha_material_dark = 0x7F060091;
  public static int disabled_alpha_material_light = 0x7F060092;
  /**
   * Opens an unbroken run that ends at djx_video_single_card_item_shadow_height. Indices go from
   * 0x93 (147) to 0x11D (285), which is 285 − 147 + 1 = 139 consecutive ids for 139 fields, so
   * within this run each field is exactly one above the field before it.
   */
  public static int djx_author2_cover_height = 0x7F060093;
  public static int djx_comment_goto_icon_size = 0x7F060094;
  public static int djx_comment_goto_icon_size_xl = 0x7F060095;
  public static int djx_comment_other = 0x7F060096;
  public static int djx_cps_tabs_text_normal_size = 0x7F060097;
  public static int djx_cps_tabs_text_selected_size = 0x7F060098;
  public static int djx_default_loading_side = 0x7F060099;
  public static int djx_dimen_grid_item_height = 0x7F06009A;
  public static int djx_dimen_report_btn_height = 0x7F06009B;
  public static int djx_dimen_report_btn_text_size = 0x7F06009C;
  public static int djx_dimen_report_btn_width = 0x7F06009D;
  public static int djx_dimen_report_et_limit_text_size = 0x7F06009E;
  public static int djx_dimen_report_split_line_height = 0x7F06009F;
  public static int djx_dimen_report_text_size = 0x7F0600A0;
  public static int djx_dislike_detail_default_bar_height = 0x7F0600A1;
  public static int djx_dislike_dialog_arrow_shift = 0x7F0600A2;
  public static int djx_dislike_dialog_max_width = 0x7F0600A3;
  public static int djx_dislike_dialog_radius = 0x7F0600A4;
  public static int djx_dislike_dialog_tobar_space = 0x7F0600A5;
  public static int djx_dislike_feed_item_horizontal_margin = 0x7F0600A6;
  public static int djx_dislike_list_item_horizontal_outside_padding = 0x7F0600A7;
  public static int djx_drama_enter_bg_default_height = 0x7F0600A8;
  public static int djx_home_page_cover_offset = 0x7F0600A9;
  public static int djx_home_page_title_height = 0x7F0600AA;
  public static int djx_input_hint_text_size = 0x7F0600AB;
  /**
   * Pairs a name with its _xl form at the next index, 0xAB (171) then 0xAC (172). They are two
   * separate ids, and picking one is a choice of field.
   */
  public static int djx_input_hint_text_size_xl = 0x7F0600AC;
  public static int djx_input_icon_pen_size = 0x7F0600AD;
  public static int djx_input_icon_pen_size_xl = 0x7F0600AE;
  public static int djx_iv_input_text_size = 0x7F0600AF;
  public static int djx_iv_input_text_size_xl = 0x7F0600B0;
  public static int djx_iv_submit_icon_size = 0x7F0600B1;
  public static int djx_native_ad_button_radius = 0x7F0600B2;
  public static int djx_native_ad_click_area_radius = 0x7F0600B3;
  public static int djx_news_big_image_height = 0x7F0600B4;
  public static int djx_news_channel_text_size = 0x7F0600B5;
  public static int djx_news_comment_margin_left = 0x7F0600B6;
  public static int djx_news_detail_favor_img_height = 0x7F0600B7;
  /**
   * Height and width come in interleaved _xl pairs: 0xB7 and 0xB8 for height, 0xB9 and 0xBA for
   * width. The offset from a base name to its _xl partner is 1 here.
   */
  public static int djx_news_detail_favor_img_height_xl = 0x7F0600B8;
  public static int djx_news_detail_favor_img_width = 0x7F0600B9;
  public static int djx_news_detail_favor_img_width_xl = 0x7F0600BA;
  public static int djx_news_detail_like_divide_line_height = 0x7F0600BB;
  public static int djx_news_detail_like_divide_line_width = 0x7F0600BC;
  public static int djx_news_detail_like_img_height = 0x7F0600BD;
  public static int djx_news_detail_like_img_height_xl = 0x7F0600BE;
  public static int djx_news_detail_like_layout_height = 0x7F0600BF;
  public static int djx_news_detail_like_margin = 0x7F0600C0;
  public static int djx_news_detail_like_text_size = 0x7F0600C1;
  public static int djx_news_detail_search_text_item_size = 0x7F0600C2;
  public static int djx_news_detail_search_text_item_size_xl = 0x7F0600C3;
  public static int djx_news_detail_search_title = 0x7F0600C4;
  public static int djx_news_detail_search_title_xl = 0x7F0600C5;
  public static int djx_news_detail_share_img_height = 0x7F0600C6;
  public static int djx_news_detail_share_img_height_xl = 0x7F0600C7;
  public static int djx_news_detail_share_img_width = 0x7F0600C8;
  public static int djx_news_detail_share_img_width_xl = 0x7F0600C9;
  public static int djx_news_detail_text_sub_title = 0x7F0600CA;
  public static int djx_news_detail_text_sub_title_xl = 0x7F0600CB;
  public static int djx_news_detail_text_title = 0x7F0600CC;
  public static int djx_news_detail_text_title_xl = 0x7F0600CD;
  public static int djx_news_detail_video_ad_title = 0x7F0600CE;
  public static int djx_news_detail_video_ad_title_xl = 0x7F0600CF;
  public static int djx_news_detail_video_close_ad = 0x7F0600D0;
  public static int djx_news_detail_video_close_ad_xl = 0x7F0600D1;
  public static int djx_news_detail_video_name_title = 0x7F0600D2;
  public static int djx_news_detail_video_name_title_xl = 0x7F0600D3;
  public static int djx_news_detail_video_pt_time = 0x7F0600D4;
  public static int djx_news_detail_video_pt_time_xl = 0x7F0600D5;
  public static int djx_news_detail_video_title = 0x7F0600D6;
  public static int djx_news_detail_video_title_xl = 0x7F0600D7;
  public static int djx_news_detail_video_view_more = 0x7F0600D8;
  public static int djx_news_detail_video_view_more_xl = 0x7F0600D9;
  public static int djx_news_dislike_height = 0x7F0600DA;
  public static int djx_news_dislike_margin_right = 0x7F0600DB;
  public static int djx_news_dislike_width = 0x7F0600DC;
  public static int djx_news_error_toast_width = 0x7F0600DD;
  public static int djx_news_image_rect_round_radius = 0x7F0600DE;
  public static int djx_news_item_divider_height = 0x7F0600DF;
  public static int djx_news_no_network_icon_height = 0x7F0600E0;
  public static int djx_news_no_network_icon_width = 0x7F0600E1;
  public static int djx_news_no_network_text_margin_top = 0x7F0600E2;
  public static int djx_news_no_network_text_size = 0x7F0600E3;
  public static int djx_news_no_update_toast_width = 0x7F0600E4;
  public static int djx_news_small_image_layout_height = 0x7F0600E5;
  public static int djx_news_small_image_margin_left = 0x7F0600E6;
  public static int djx_news_small_image_width = 0x7F0600E7;
  public static int djx_news_small_image_width_xl = 0x7F0600E8;
  public static int djx_news_small_video_duration_bg_height = 0x7F0600E9;
  public static int djx_news_small_video_duration_bg_height_xl = 0x7F0600EA;
  public static int djx_news_source_margin_bottom = 0x7F0600EB;
  public static int djx_news_source_margin_top = 0x7F0600EC;
  public static int djx_news_source_text_size = 0x7F0600ED;
  public static int djx_news_source_text_size_xl = 0x7F0600EE;
  public static int djx_news_three_image_height = 0x7F0600EF;
  public static int djx_news_three_image_height_xl = 0x7F0600F0;
  public static int djx_news_three_image_margin_left = 0x7F0600F1;
  public static int djx_news_title_margin_left = 0x7F0600F2;
  public static int djx_news_title_margin_top = 0x7F0600F3;
  public static int djx_news_title_text_size = 0x7F0600F4;
  public static int djx_news_title_text_size_xl = 0x7F0600F5;
  public static int djx_news_toast_height = 0x7F0600F6;
  public static int djx_news_toast_layout_height = 0x7F0600F7;
  public static int djx_news_toast_text_size = 0x7F0600F8;
  public static int djx_news_toast_text_size_xl = 0x7F0600F9;
  public static int djx_news_update_toast_width = 0x7F0600FA;
  public static int djx_news_video_duration_bg_height = 0x7F0600FB;
  public static int djx_news_video_duration_bg_width = 0x7F0600FC;
  public static int djx_news_video_duration_bg_width_xl = 0x7F0600FD;
  public static int djx_news_video_duration_margin_bottom = 0x7F0600FE;
  public static int djx_news_video_duration_margin_right = 0x7F0600FF;
  /**
   * First djx index past one byte: the previous field is 0xFF (255), this one is 0x100 (256). The
   * entry still fits in the lower 16 bits, so the 0x7F06 upper half is unchanged.
   */
  public static int djx_news_video_duration_text_size = 0x7F060100;
  public static int djx_news_video_duration_text_size_xl = 0x7F060101;
  public static int djx_news_video_play_size = 0x7F060102;
  public static int djx_refresh_load_more_text_size_xl = 0x7F060103;
  public static int djx_status_text_view_size = 0x7F060104;
  public static int djx_status_text_view_size_xl = 0x7F060105;
  public static int djx_toast_text_size = 0x7F060106;
  public static int djx_toast_text_size_default = 0x7F060107;
  /**
   * The _xl form of djx_toast_text_size is 0x108, two above the base 0x106, because
   * djx_toast_text_size_default sits at 0x107 between them. The +1 pattern seen in other pairs
   * does not hold here, so choose the field by name rather than by offset.
   */
  public static int djx_toast_text_size_xl = 0x7F060108;
  public static int djx_tv_comment_count_text_size = 0x7F060109;
  public static int djx_tv_comment_count_text_size_xl = 0x7F06010A;
  public static int djx_video_card_dislike_height = 0x7F06010B;
  public static int djx_video_card_dislike_width = 0x7F06010C;
  public static int djx_video_card_footer_width = 0x7F06010D;
  public static int djx_video_card_item_divider_width = 0x7F06010E;
  public static int djx_video_card_item_height = 0x7F06010F;
  public static int djx_video_card_item_offset = 0x7F060110;
  public static int djx_video_card_item_shadow_height = 0x7F060111;
  public static int djx_video_card_item_width = 0x7F060112;
  public static int djx_video_card_iv_margin_top = 0x7F060113;
  public static int djx_video_card_iv_round_radius = 0x7F060114;
  public static int djx_video_card_load_text_size = 0x7F060115;
  public static int djx_video_card_margin = 0x7F060116;
  public static int djx_video_card_margin_bottom = 0x7F060117;
  public static int djx_video_card_refresh_anim_height = 0x7F060118;
  public static int djx_video_card_refresh_anim_width = 0x7F060119;
  public static int djx_video_card_refresh_text_margin_left = 0x7F06011A;
  public static int djx_video_card_text_size = 0x7F06011B;
  public static int djx_video_card_text_size_xl = 0x7F06011C;
  public static int djx_video_single_card_item_shadow_height = 0x7F06011D;
  /**
   * Continues directly after the djx run at 0x11E (286), so the ids stay consecutive across the
   * change of prefix.
   */
  public static int fastscroll_default_thickness = 0x7F06011E;
  public static int fastscroll_margin = 0x7F06011F;
  public static int fastscroll_minimum_range = 0x7F060120;
  public static int highlight_alpha_material_colored = 0x7F060121;
  public static int highlight_alpha_material_dark = 0x7F060122;
  public static int highlight_alpha_material_light = 0x7F060123;
  public static int hint_alpha_material_dark = 0x7F060124;
  public static int hint_alpha_material_light = 0x7F060125;
  public static int hint_pressed_alpha_material_dark = 0x7F060126;
  public static int hint_pressed_alpha_material_light = 0x7F060127;
  public static int item_touch_helper_max_drag_scroll_per_frame = 0x7F060128;
  public static int item_touch_helper_swipe_escape_max_velocity = 0x7F060129;
  public static int item_touch_helper_swipe_escape_velocity = 0x7F06012A;
  /**
   * Widest jump in the table: from 0x12A (298) on the previous field to 0x3C9 (969). That leaves
   * 969 − 298 − 1 = 670 indices with no field here. The name also uses camelCase, so spell it
   * exactly as written.
   */
  public static int mtrl_bottomappbar_fabOffsetEndMode = 0x7F0603C9;
  /**
   * Index 0x3CB (971) follows 0x3C9 (969), a gap of one within the mtrl_bottomappbar names.
   */
  public static int mtrl_bottomappbar_fab_cradle_margin = 0x7F0603CB;
  public static int mtrl_bottomappbar_fab_cradle_rounded_corner_radius = 0x7F0603CC;
  public static int mtrl_bottomappbar_fab_cradle_vertical_offset = 0x7F0603CD;
  public static int mtrl_bottomappbar_height = 0x7F0603CE;
  public static int mtrl_btn_corner_radius = 0x7F0603CF;
  public static int mtrl_btn_dialog_btn_min_width = 0x7F0603D0;
  public static int mtrl_btn_disabled_elevation = 0x7F0603D1;
  public static int mtrl_btn_disabled_z = 0x7F0603D2;
  public static int mtrl_btn_elevation = 0x7F0603D3;
  public static int mtrl_btn_focused_z = 0x7F0603D4;
  public static int mtrl_btn_hovered_z = 0x7F0603D5;
  public static int mtrl_btn_icon_btn_padding_left = 0x7F0603D6;
  public static int mtrl_btn_icon_padding = 0x7F0603D7;
  public static int mtrl_btn_inset = 0x7F0603D8;
  public static int mtrl_btn_letter_spacing = 0x7F0603D9;
  /**
   * Skips from 0x3D9 (985) to 0x3DB (987) within the mtrl_btn names.
   */
  public static int mtrl_btn_padding_bottom = 0x7F0603DB;
  public static int mtrl_btn_padding_left = 0x7F0603DC;
  public static int mtrl_btn_padding_right = 0x7F0603DD;
  public static int mtrl_btn_padding_top = 0x7F0603DE;
  public static int mtrl_btn_pressed_z = 0x7F0603DF;
  /**
   * Skips from 0x3DF (991) to 0x3E1 (993).
   */
  public static int mtrl_btn_stroke_size = 0x7F0603E1;
  public static int mtrl_btn_text_btn_icon_padding = 0x7F0603E2;
  public static int mtrl_btn_text_btn_padding_left = 0x7F0603E3;
  public static int mtrl_btn_text_btn_padding_right = 0x7F0603E4;
  public static int mtrl_btn_text_size = 0x7F0603E5;
  public static int mtrl_btn_z = 0x7F0603E6;
  /**
   * Jumps from 0x3E6 (998) to 0x415 (1045), with 46 indices between them. The mtrl fields form
   * several separate runs, not one block.
   */
  public static int mtrl_card_elevation = 0x7F060415;
  public static int mtrl_card_spacing = 0x7F060416;
  public static int mtrl_chip_pressed_translation_z = 0x7F060417;
  public static int mtrl_chip_text_size = 0x7F060418;
  /**
   * Index 0x42C (1068) follows 0x418 (1048). The next field then skips one more index, to 0x42E
   * (1070).
   */
  public static int mtrl_fab_elevation = 0x7F06042C;
  public static int mtrl_fab_translation_z_hovered_focused = 0x7F06042E;
  public static int mtrl_fab_translation_z_pressed = 0x7F06042F;
  /**
   * Jumps from 0x42F (1071) to 0x43B (1083).
   */
  public static int mtrl_navigation_elevation = 0x7F06043B;
  public static int mtrl_navigation_item_horizontal_padding = 0x7F06043C;
  public static int mtrl_navigation_item_icon_padding = 0x7F06043D;
  /**
   * Jumps from 0x43D (1085) to 0x466 (1126). The next field is two higher again, at 0x468 (1128).
   */
  public static int mtrl_snackbar_background_corner_radius = 0x7F060466;
  public static int mtrl_snackbar_margin = 0x7F060468;
  /**
   * Jumps from 0x468 (1128) to 0x471 (1137). The next four fields run consecutively up to 0x475
   * (1141).
   */
  public static int mtrl_textinput_box_corner_radius_medium = 0x7F060471;
  public static int mtrl_textinput_box_corner_radius_small = 0x7F060472;
  public static int mtrl_textinput_box_label_cutout_padding = 0x7F060473;
  public static int mtrl_textinput_box_stroke_width_default = 0x7F060474;
  public static int mtrl_textinput_box_stroke_width_focused = 0x7F060475;
  /**
   * Skips from 0x475 (1141) to 0x478 (1144). The following field then skips one more index, to
   * 0x47A (1146).
   */
  public static int mtrl_textinput_outline_box_expanded_padding = 0x7F060478;
  public static int mtrl_toolbar_default_height = 0x7F06047A;
  /**
   * Starts a consecutive run from 0x481 (1153) to 0x48F (1167) at notification_top_pad_large_text:
   * 15 ids for 15 fields.
   */
  public static int notification_action_icon_size = 0x7F060481;
  public static int notification_action_text_size = 0x7F060482;
  public static int notification_big_circle_margin = 0x7F060483;
  public static int notification_content_margin_start = 0x7F060484;
  public static int notification_large_icon_height = 0x7F060485;
  public static int notification_large_icon_width = 0x7F060486;
  public static int notification_main_column_padding_top = 0x7F060487;
  public static int notification_media_narrow_margin = 0x7F060488;
  public static int notification_right_icon_size = 0x7F060489;
  public static int notification_right_side_padding_top = 0x7F06048A;
  public static int notification_small_icon_background_padding = 0x7F06048B;
  public static int notification_small_icon_size_as_large = 0x7F06048C;
  public static int notification_subtext_size = 0x7F06048D;
  public static int notification_top_pad = 0x7F06048E;
  public static int notification_top_pad_large_text = 0x7F06048F;
  /**
   * Jumps from 0x48F (1167) to 0x4BD (1213). From here the ids run consecutively to the end of the
   * table.
   */
  public static int subtitle_corner_radius = 0x7F0604BD;
  public static int subtitle_outline_width = 0x7F0604BE;
  public static int subtitle_shadow_offset = 0x7F0604BF;
  public static int subtitle_shadow_radius = 0x7F0604C0;
  public static int tooltip_corner_radius = 0x7F0604C1;
  public static int tooltip_horizontal_padding = 0x7F0604C2;
  public static int tooltip_margin = 0x7F0604C3;
  public static int tooltip_precise_anchor_extra_offset = 0x7F0604C4;
  public static int tooltip_precise_anchor_threshold = 0x7F0604C5;
  public static int tooltip_vertical_padding = 0x7F0604C6;
  public static int tooltip_y_offset_non_touch = 0x7F0604C7;
  /**
   * Highest value in the table. Since the values ascend, no field is larger than index 0x4C8
   * (1224), which as a full int is 2131099648 + 1224 = 2131100872.
   */
  public static int tooltip_y_offset_touch = 0x7F0604C8;
}
