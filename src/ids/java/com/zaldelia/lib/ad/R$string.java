/*
 * Maps each string resource name of this Android package to the integer id that the platform's
 * resource lookup expects. There is one public static int per name, so code can pass a field such
 * as app_name to Context.getString or Resources.getString instead of a literal number. Values
 * follow the standard Android resource id layout 0xPPTTEEEE: the top byte is the package (0x7f for
 * app resources), the next byte is the resource type, and the low 16 bits are the entry. Every
 * field here shares the prefix 0x7f12, so fields differ only in their entry part.
 */
package com.zaldelia.lib.ad;

/**
 * The class is final and its only constructor is private, so it serves purely as a namespace for
 * its static fields. It cannot be subclassed, and code outside it cannot create an instance.
 */
public final class R$string {
    /**
     * Fields appear in ascending id order, which matches sorting their names by character code.
     * Upper-case letters sort before lower-case ones, so this name comes first and holds the
     * lowest entry. For example, 0x7f120001 splits into package 0x7f, type 0x12 and entry 0x0001.
     */
    public static int EAS_APP_ID = 0x7f120001;
    /**
     * None of these fields is final, so none is a compile-time constant. They cannot serve as case
     * labels in a switch statement. Any code that assigns one changes which resource every later
     * lookup through that name resolves to, for the rest of the process.
     */
    public static int abc_action_bar_home_description = 0x7f120002;
    public static int abc_action_bar_up_description = 0x7f120003;
    public static int abc_action_menu_overflow_description = 0x7f120004;
    public static int abc_action_mode_done = 0x7f120005;
    public static int abc_activity_chooser_view_see_all = 0x7f120006;
    public static int abc_activitychooserview_choose_application = 0x7f120007;
    public static int abc_capital_off = 0x7f120008;
    public static int abc_capital_on = 0x7f120009;
    public static int abc_menu_alt_shortcut_label = 0x7f12000a;
    public static int abc_menu_ctrl_shortcut_label = 0x7f12000b;
    public static int abc_menu_delete_shortcut_label = 0x7f12000c;
    public static int abc_menu_enter_shortcut_label = 0x7f12000d;
    public static int abc_menu_function_shortcut_label = 0x7f12000e;
    public static int abc_menu_meta_shortcut_label = 0x7f12000f;
    public static int abc_menu_shift_shortcut_label = 0x7f120010;
    public static int abc_menu_space_shortcut_label = 0x7f120011;
    public static int abc_menu_sym_shortcut_label = 0x7f120012;
    public static int abc_prepend_shortcut_label = 0x7f120013;
    public static int abc_search_hint = 0x7f120014;
    public static int abc_searchview_description_clear = 0x7f120015;
    public static int abc_searchview_description_query = 0x7f120016;
    public static int abc_searchview_description_search = 0x7f120017;
    public static int abc_searchview_description_submit = 0x7f120018;
    public static int abc_searchview_description_voice = 0x7f120019;
    public static int abc_shareactionprovider_share_with = 0x7f12001a;
    public static int abc_shareactionprovider_share_with_application = 0x7f12001b;
    public static int abc_toolbar_collapse_description = 0x7f12001c;
    /**
     * Ids are not contiguous. The field above holds entry 0x001c and this one holds 0x001e, and no
     * field here is assigned 0x001d. Always refer to a resource by its field. Computing an id by
     * adding an offset to a neighbour, such as abc_toolbar_collapse_description + 1, gives
     * 0x7f12001d, which no field in this class names.
     */
    public static int ad_sdk_key = 0x7f12001e;
    public static int adjust_token = 0x7f12001f;
    public static int admob_app_id = 0x7f120020;
    /**
     * From here the al_exo_ names run without a break from entry 0x0022 to 0x0057. Each field is
     * one step above the last, 54 fields in all, because their names sort next to each other.
     */
    public static int al_exo_controls_cc_disabled_description = 0x7f120022;
    public static int al_exo_controls_cc_enabled_description = 0x7f120023;
    public static int al_exo_controls_custom_playback_speed = 0x7f120024;
    public static int al_exo_controls_fastforward_description = 0x7f120025;
    public static int al_exo_controls_fullscreen_enter_description = 0x7f120026;
    public static int al_exo_controls_fullscreen_exit_description = 0x7f120027;
    public static int al_exo_controls_hide = 0x7f120028;
    public static int al_exo_controls_next_description = 0x7f120029;
    public static int al_exo_controls_overflow_hide_description = 0x7f12002a;
    public static int al_exo_controls_overflow_show_description = 0x7f12002b;
    public static int al_exo_controls_pause_description = 0x7f12002c;
    public static int al_exo_controls_play_description = 0x7f12002d;
    public static int al_exo_controls_playback_speed = 0x7f12002e;
    public static int al_exo_controls_playback_speed_normal = 0x7f12002f;
    public static int al_exo_controls_previous_description = 0x7f120030;
    public static int al_exo_controls_repeat_all_description = 0x7f120031;
    public static int al_exo_controls_repeat_off_description = 0x7f120032;
    public static int al_exo_controls_repeat_one_description = 0x7f120033;
    public static int al_exo_controls_rewind_description = 0x7f120034;
    public static int al_exo_controls_seek_bar_description = 0x7f120035;
    public static int al_exo_controls_settings_description = 0x7f120036;
    /**
     * This name follows al_exo_controls_settings_description because 'h' sorts after 'e' at the
     * first differing character, and its entry 0x0037 is correspondingly one higher than 0x0036.
     */
    public static int al_exo_controls_show = 0x7f120037;
    public static int al_exo_controls_shuffle_off_description = 0x7f120038;
    public static int al_exo_controls_shuffle_on_description = 0x7f120039;
    public static int al_exo_controls_stop_description = 0x7f12003a;
    public static int al_exo_controls_time_placeholder = 0x7f12003b;
    public static int al_exo_controls_vr_description = 0x7f12003c;
    public static int al_exo_download_completed = 0x7f12003d;
    public static int al_exo_download_description = 0x7f12003e;
    public static int al_exo_download_downloading = 0x7f12003f;
    public static int al_exo_download_failed = 0x7f120040;
    public static int al_exo_download_notification_channel_name = 0x7f120041;
    public static int al_exo_download_paused = 0x7f120042;
    public static int al_exo_download_paused_for_network = 0x7f120043;
    public static int al_exo_download_paused_for_wifi = 0x7f120044;
    public static int al_exo_download_removing = 0x7f120045;
    public static int al_exo_item_list = 0x7f120046;
    public static int al_exo_track_bitrate = 0x7f120047;
    public static int al_exo_track_mono = 0x7f120048;
    public static int al_exo_track_resolution = 0x7f120049;
    public static int al_exo_track_role_alternate = 0x7f12004a;
    public static int al_exo_track_role_closed_captions = 0x7f12004b;
    public static int al_exo_track_role_commentary = 0x7f12004c;
    public static int al_exo_track_role_supplementary = 0x7f12004d;
    public static int al_exo_track_selection_auto = 0x7f12004e;
    public static int al_exo_track_selection_none = 0x7f12004f;
    public static int al_exo_track_selection_title_audio = 0x7f120050;
    public static int al_exo_track_selection_title_text = 0x7f120051;
    public static int al_exo_track_selection_title_video = 0x7f120052;
    public static int al_exo_track_stereo = 0x7f120053;
    public static int al_exo_track_surround = 0x7f120054;
    public static int al_exo_track_surround_5_point_1 = 0x7f120055;
    public static int al_exo_track_surround_7_point_1 = 0x7f120056;
    public static int al_exo_track_unknown = 0x7f120057;
    /**
     * After 0x0057 the next entry here is 0x005b, a jump of four. A field's position in this list
     * therefore says nothing reliable about the numeric distance between two ids.
     */
    public static int app_name = 0x7f12005b;
    public static int appbar_scrolling_view_behavior = 0x7f12005c;
    public static int applovin_agree_message = 0x7f12005d;
    public static int applovin_alt_privacy_policy_text = 0x7f12005e;
    public static int applovin_continue_button_text = 0x7f12005f;
    public static int applovin_creative_debugger_disabled_text = 0x7f120060;
    public static int applovin_creative_debugger_no_ads_text = 0x7f120061;
    public static int applovin_list_item_image_description = 0x7f120062;
    public static int applovin_pp_and_tos_title = 0x7f120063;
    public static int applovin_pp_title = 0x7f120064;
    public static int applovin_privacy_policy_text = 0x7f120065;
    public static int applovin_terms_of_service_text = 0x7f120066;
    public static int applovin_terms_of_use_text = 0x7f120067;
    /**
     * This name sorts between applovin_terms_of_use_text and bottom_sheet_behavior, and its entry
     * 0x0068 sits between theirs, 0x0067 and 0x0069, as the name order requires.
     */
    public static int banner_unit_id = 0x7f120068;
    public static int bottom_sheet_behavior = 0x7f120069;
    public static int bottomsheet_action_expand_halfway = 0x7f12006a;
    /**
     * The entry jumps from 0x006a to 0x0078 here, a difference of 14.
     */
    public static int character_counter_content_description = 0x7f120078;
    public static int character_counter_overflowed_content_description = 0x7f120079;
    public static int character_counter_pattern = 0x7f12007a;
    public static int chip_text = 0x7f12007b;
    public static int clear_text_end_icon_content_description = 0x7f12007c;
    /**
     * The entry jumps from 0x007c to 0x0097 here, a difference of 27.
     */
    public static int common_google_play_services_enable_button = 0x7f120097;
    public static int common_google_play_services_enable_text = 0x7f120098;
    public static int common_google_play_services_enable_title = 0x7f120099;
    public static int common_google_play_services_install_button = 0x7f12009a;
    public static int common_google_play_services_install_text = 0x7f12009b;
    public static int common_google_play_services_install_title = 0x7f12009c;
    public static int common_google_play_services_notification_channel_name = 0x7f12009d;
    public static int common_google_play_services_notification_ticker = 0x7f12009e;
    public static int common_google_play_services_unknown_issue = 0x7f12009f;
    public static int common_google_play_services_unsupported_text = 0x7f1200a0;
    public static int common_google_play_services_update_button = 0x7f1200a1;
    public static int common_google_play_services_update_text = 0x7f1200a2;
    public static int common_google_play_services_update_title = 0x7f1200a3;
    public static int common_google_play_services_updating_text = 0x7f1200a4;
    public static int common_google_play_services_wear_update_text = 0x7f1200a5;
    public static int common_open_on_phone = 0x7f1200a6;
    public static int common_signin_button_text = 0x7f1200a7;
    public static int common_signin_button_text_long = 0x7f1200a8;
    /**
     * Two steps above common_signin_button_text_long: 0x00aa follows 0x00a8.
     */
    public static int copy_toast_msg = 0x7f1200aa;
    /**
     * The entry jumps from 0x00aa to 0x00db, a difference of 49, before resuming single steps
     * through 0x00e6.
     */
    public static int error_icon_content_description = 0x7f1200db;
    public static int exposed_dropdown_menu_content_description = 0x7f1200dc;
    public static int fab_transformation_scrim_behavior = 0x7f1200dd;
    public static int fab_transformation_sheet_behavior = 0x7f1200de;
    public static int facebook_app_id = 0x7f1200df;
    public static int fallback_menu_item_copy_link = 0x7f1200e1;
    public static int fallback_menu_item_open_in_browser = 0x7f1200e2;
    public static int fallback_menu_item_share_link = 0x7f1200e3;
    public static int fb_login_protocol_scheme = 0x7f1200e4;
    public static int feedback_email = 0x7f1200e5;
    public static int feelback_email = 0x7f1200e6;
    public static int hide_bottom_view_on_scroll_behavior = 0x7f1200f2;
    public static int icon_content_description = 0x7f1200fc;
    public static int interstitial_unit_id = 0x7f1200fd;
    public static int item_view_role_description = 0x7f1200fe;
    /**
     * From here on, entries pass 0xff; for example, 0x0193 is 403 in decimal. The entry occupies
     * the full low 16 bits, so such values still leave the 0x7f12 prefix unchanged. This entry
     * follows 0x00fe, a difference of 149.
     */
    public static int m3_ref_typeface_brand_display_regular = 0x7f120193;
    public static int m3_ref_typeface_brand_medium = 0x7f120194;
    public static int m3_ref_typeface_brand_regular = 0x7f120195;
    public static int m3_ref_typeface_plain_medium = 0x7f120196;
    public static int m3_ref_typeface_plain_regular = 0x7f120197;
    public static int m3_sys_motion_easing_accelerated = 0x7f120198;
    public static int m3_sys_motion_easing_decelerated = 0x7f120199;
    public static int m3_sys_motion_easing_emphasized = 0x7f12019a;
    public static int m3_sys_motion_easing_linear = 0x7f12019b;
    public static int m3_sys_motion_easing_standard = 0x7f12019c;
    public static int m3_sys_typescale_body_large_font = 0x7f12019d;
    public static int m3_sys_typescale_body_medium_font = 0x7f12019e;
    public static int m3_sys_typescale_body_small_font = 0x7f12019f;
    public static int m3_sys_typescale_display_large_font = 0x7f1201a0;
    public static int m3_sys_typescale_display_medium_font = 0x7f1201a1;
    public static int m3_sys_typescale_display_small_font = 0x7f1201a2;
    public static int m3_sys_typescale_headline_large_font = 0x7f1201a3;
    public static int m3_sys_typescale_headline_medium_font = 0x7f1201a4;
    public static int m3_sys_typescale_headline_small_font = 0x7f1201a5;
    public static int m3_sys_typescale_label_large_font = 0x7f1201a6;
    public static int m3_sys_typescale_label_medium_font = 0x7f1201a7;
    public static int m3_sys_typescale_label_small_font = 0x7f1201a8;
    public static int m3_sys_typescale_title_large_font = 0x7f1201a9;
    public static int m3_sys_typescale_title_medium_font = 0x7f1201aa;
    public static int m3_sys_typescale_title_small_font = 0x7f1201ab;
    /**
     * The entry jumps from 0x01ab to 0x01b2 here, a difference of 7.
     */
    public static int material_clock_display_divider = 0x7f1201b2;
    public static int material_clock_toggle_content_description = 0x7f1201b3;
    public static int material_hour_selection = 0x7f1201b4;
    public static int material_hour_suffix = 0x7f1201b5;
    public static int material_minute_selection = 0x7f1201b6;
    public static int material_minute_suffix = 0x7f1201b7;
    public static int material_motion_easing_accelerated = 0x7f1201b8;
    public static int material_motion_easing_decelerated = 0x7f1201b9;
    public static int material_motion_easing_emphasized = 0x7f1201ba;
    public static int material_motion_easing_linear = 0x7f1201bb;
    public static int material_motion_easing_standard = 0x7f1201bc;
    public static int material_slider_range_end = 0x7f1201bd;
    public static int material_slider_range_start = 0x7f1201be;
    public static int material_timepicker_am = 0x7f1201bf;
    public static int material_timepicker_clock_mode_description = 0x7f1201c0;
    public static int material_timepicker_hour = 0x7f1201c1;
    public static int material_timepicker_minute = 0x7f1201c2;
    public static int material_timepicker_pm = 0x7f1201c3;
    public static int material_timepicker_select_time = 0x7f1201c4;
    public static int material_timepicker_text_input_mode_description = 0x7f1201c5;
    public static int max_sdk_key = 0x7f1201c6;
    /**
     * The entry goes from 0x01c6 to 0x01e1 here, a difference of 27. The following mtrl_ names
     * then climb by exactly one through 0x0204.
     */
    public static int mtrl_badge_numberless_content_description = 0x7f1201e1;
    public static int mtrl_chip_close_icon_content_description = 0x7f1201e2;
    public static int mtrl_exceed_max_badge_number_content_description = 0x7f1201e3;
    public static int mtrl_exceed_max_badge_number_suffix = 0x7f1201e4;
    public static int mtrl_picker_a11y_next_month = 0x7f1201e5;
    public static int mtrl_picker_a11y_prev_month = 0x7f1201e6;
    public static int mtrl_picker_announce_current_selection = 0x7f1201e7;
    public static int mtrl_picker_cancel = 0x7f1201e8;
    public static int mtrl_picker_confirm = 0x7f1201e9;
    public static int mtrl_picker_date_header_selected = 0x7f1201ea;
    public static int mtrl_picker_date_header_title = 0x7f1201eb;
    public static int mtrl_picker_date_header_unselected = 0x7f1201ec;
    public static int mtrl_picker_day_of_week_column_header = 0x7f1201ed;
    public static int mtrl_picker_invalid_format = 0x7f1201ee;
    public static int mtrl_picker_invalid_format_example = 0x7f1201ef;
    public static int mtrl_picker_invalid_format_use = 0x7f1201f0;
    public static int mtrl_picker_invalid_range = 0x7f1201f1;
    public static int mtrl_picker_navigate_to_year_description = 0x7f1201f2;
    public static int mtrl_picker_out_of_range = 0x7f1201f3;
    public static int mtrl_picker_range_header_only_end_selected = 0x7f1201f4;
    public static int mtrl_picker_range_header_only_start_selected = 0x7f1201f5;
    public static int mtrl_picker_range_header_selected = 0x7f1201f6;
    public static int mtrl_picker_range_header_title = 0x7f1201f7;
    public static int mtrl_picker_range_header_unselected = 0x7f1201f8;
    public static int mtrl_picker_save = 0x7f1201f9;
    public static int mtrl_picker_text_input_date_hint = 0x7f1201fa;
    public static int mtrl_picker_text_input_date_range_end_hint = 0x7f1201fb;
    public static int mtrl_picker_text_input_date_range_start_hint = 0x7f1201fc;
    public static int mtrl_picker_text_input_day_abbr = 0x7f1201fd;
    public static int mtrl_picker_text_input_month_abbr = 0x7f1201fe;
    public static int mtrl_picker_text_input_year_abbr = 0x7f1201ff;
    public static int mtrl_picker_toggle_to_calendar_input_mode = 0x7f120200;
    public static int mtrl_picker_toggle_to_day_selection = 0x7f120201;
    public static int mtrl_picker_toggle_to_text_input_mode = 0x7f120202;
    public static int mtrl_picker_toggle_to_year_selection = 0x7f120203;
    public static int mtrl_timepicker_confirm = 0x7f120204;
    /**
     * Entry 0x0220 follows 0x0204, a difference of 28.
     */
    public static int open_app_unit_id = 0x7f120220;
    public static int password_toggle_content_description = 0x7f120221;
    public static int path_password_eye = 0x7f120222;
    public static int path_password_eye_mask_strike_through = 0x7f120223;
    public static int path_password_eye_mask_visible = 0x7f120224;
    public static int path_password_strike_through = 0x7f120225;
    /**
     * Entry 0x0231 follows 0x0225, a difference of 12.
     */
    public static int rewarded_unit_id = 0x7f120231;
    public static int search_menu_title = 0x7f120239;
    public static int status_bar_notification_info_overflow = 0x7f120241;
    public static int store_channel = 0x7f120242;
    public static int the_eu_agreement_account_token = 0x7f120246;
    /**
     * Mixed-case names still sort by character code. The umeng_ prefix places this name after
     * the_, and within the umeng_ names the upper-case G of GDPR sorts before the lower-case s of
     * sdk. So this field takes entry 0x02ef and umeng_sdk_key takes 0x02f0.
     */
    public static int umeng_GDPR_CHOOSE = 0x7f1202ef;
    public static int umeng_sdk_key = 0x7f1202f0;
    /**
     * This is the highest id in the class: entry 0x02f1, which is 753 in decimal. That leaves most
     * of the 16-bit entry range of the 0x7f12 prefix unused.
     */
    public static int unity_zone_id = 0x7f1202f1;

    /**
     * The constructor has an empty body and is private. Its only effect is to block instantiation
     * from outside the class, and nothing in the class calls it.
     */
    private R$string() {
    }
}
