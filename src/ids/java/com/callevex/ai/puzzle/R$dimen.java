/*
 * Supplies named int identifiers for sizes, spacings and text sizes, one public static field per
 * name, read by field name. Values are distinct and rise strictly with the alphabetical order of
 * the names, from card_10_bottom at 2131165312 to top_icon_margin_left_right at 2131166043. The
 * run has gaps, so a value does not tell how many names come before it. The fields are not final:
 * readers see the current value at runtime, and the values cannot be case labels in a switch.
 */
package com.callevex.ai.puzzle;

public final class R$dimen {
  /**
   * The private constructor blocks instances; every member is static, so the class is used only
   * through its fields.
   */
  private R$dimen() {}

  /**
   * The five card_10 fields take the consecutive values 2131165312 to 2131165316. The next name,
   * course_animation_height, is 2131165340, skipping 23 numbers, so values are consecutive only
   * inside such runs.
   */
  public static int card_10_bottom = 2131165312;

  public static int card_10_left = 2131165313;

  public static int card_10_radius = 2131165314;

  public static int card_10_right = 2131165315;

  public static int card_10_top = 2131165316;

  public static int course_animation_height = 2131165340;

  public static int course_pager_height = 2131165341;

  public static int course_pager_width = 2131165342;

  public static int dialog_btn_text_size = 2131165394;

  public static int dialog_close_padding = 2131165395;

  public static int dialog_content_text_size = 2131165396;

  public static int dialog_sign_day_text_size = 2131165397;

  public static int dialog_sign_prop_text_size = 2131165398;

  public static int dialog_tip_animation_height = 2131165399;

  public static int dialog_title_margin_top = 2131165400;

  public static int dialog_title_text_size = 2131165401;

  public static int fgm_main_item_margin_top = 2131165408;

  public static int fgm_main_logo_margin_top = 2131165409;

  public static int follow_json_height = 2131165410;

  public static int item_min_height = 2131165460;

  public static int jia_discover_tab_height = 2131165464;

  public static int jig_btn_height = 2131165465;

  /**
   * jig_btn_height_40 is 2131165466, right after jig_btn_height at 2131165465. Names are ordered
   * character by character, so a name that extends another with a suffix sorts straight after its
   * shorter base.
   */
  public static int jig_btn_height_40 = 2131165466;

  public static int jig_btn_icon_height = 2131165467;

  public static int jig_btn_icon_width = 2131165468;

  public static int jig_btn_remove_watermark_width = 2131165469;

  public static int jig_btn_width = 2131165470;

  /**
   * jig_btn_width_100 and jig_btn_width_150 follow jig_btn_width at 2131165470 as 2131165471 and
   * 2131165472, ordered by their digits as text.
   */
  public static int jig_btn_width_100 = 2131165471;

  public static int jig_btn_width_150 = 2131165472;

  public static int jig_card_radius = 2131165473;

  public static int jig_coin_icon_top_space = 2131165474;

  public static int jig_daily_icon_top = 2131165475;

  public static int jig_daily_item_height = 2131165476;

  public static int jig_daily_item_space = 2131165477;

  public static int jig_daily_item_width = 2131165478;

  public static int jig_daily_left_space = 2131165479;

  public static int jig_daily_right_width = 2131165480;

  public static int jig_dialog_btn_space = 2131165481;

  public static int jig_dialog_import_btn_height = 2131165482;

  public static int jig_dialog_reward_title_top = 2131165483;

  public static int jig_dialog_title_top = 2131165484;

  public static int jig_dialog_vip_btn_free_height = 2131165485;

  public static int jig_dialog_vip_btn_height = 2131165486;

  public static int jig_dialog_vip_btn_space = 2131165487;

  public static int jig_dialog_vip_btn_width = 2131165488;

  public static int jig_dialog_vip_min_btn_height = 2131165489;

  public static int jig_dialog_vip_min_btn_width = 2131165490;

  public static int jig_dialog_vip_title_top = 2131165491;

  public static int jig_done_center_size = 2131165492;

  public static int jig_done_download_space = 2131165493;

  public static int jig_done_item_size = 2131165494;

  public static int jig_event_card_mask_img_padding_right = 2131165495;

  public static int jig_event_card_size = 2131165496;

  public static int jig_event_puzzle_text_padding_lr = 2131165497;

  public static int jig_event_puzzle_text_padding_tb = 2131165498;

  public static int jig_event_viewpaper_top = 2131165499;

  public static int jig_game_gird_remain_tv = 2131165500;

  public static int jig_game_item_height = 2131165501;

  public static int jig_game_item_width = 2131165502;

  public static int jig_gird_bg_padding = 2131165503;

  public static int jig_gird_select_item_top = 2131165504;

  public static int jig_import_bar_height = 2131165505;

  public static int jig_import_bar_width = 2131165506;

  public static int jig_import_img_size = 2131165507;

  public static int jig_import_item_width = 2131165508;

  public static int jig_import_top_space = 2131165509;

  public static int jig_layout_set_btn_height = 2131165510;

  public static int jig_layout_set_top_space = 2131165511;

  public static int jig_main_btm_default_height = 2131165512;

  public static int jig_main_btm_focus_height = 2131165513;

  public static int jig_main_remove_ad_bottom = 2131165514;

  public static int jig_menu_coin_padding = 2131165515;

  public static int jig_menu_height = 2131165516;

  public static int jig_new_left = 2131165517;

  public static int jig_pic_buy_icon_size = 2131165518;

  public static int jig_pic_buy_icon_top = 2131165519;

  public static int jig_pic_page_top_height = 2131165520;

  public static int jig_play_top_space = 2131165521;

  public static int jig_poly_size = 2131165522;

  public static int jig_pvp_game_head_size = 2131165523;

  public static int jig_pvp_game_progress_height = 2131165524;

  public static int jig_pvp_game_progress_out_height = 2131165525;

  public static int jig_pvp_game_progress_width = 2131165526;

  public static int jig_pvp_info_head_size = 2131165527;

  public static int jig_pvp_info_item_first_top = 2131165528;

  public static int jig_pvp_info_item_height = 2131165529;

  public static int jig_pvp_result_head_size = 2131165530;

  public static int jig_pvp_select_head_size = 2131165531;

  public static int jig_pvp_select_match_content_left_top = 2131165532;

  public static int jig_pvp_select_match_content_right_top = 2131165533;

  public static int jig_pvp_select_match_head_size = 2131165534;

  public static int jig_pvp_select_match_head_top = 2131165535;

  public static int jig_pvp_select_progress_width = 2131165536;

  public static int jig_quadrant_iv_size = 2131165537;

  public static int jig_record_width = 2131165538;

  public static int jig_reward_content_top = 2131165539;

  public static int jig_reward_item_top = 2131165540;

  public static int jig_reward_title_lr = 2131165541;

  public static int jig_reward_title_top = 2131165542;

  public static int jig_set_banner_left = 2131165543;

  public static int jig_set_banner_top = 2131165544;

  public static int jig_shop_item_close_height = 2131165545;

  public static int jig_shop_item_height = 2131165546;

  public static int jig_shop_item_left_space = 2131165547;

  public static int jig_sign_icon_bottom = 2131165548;

  public static int jig_sign_item_light_size = 2131165549;

  public static int jig_sign_item_size = 2131165550;

  public static int jig_sign_title_bg_margin = 2131165551;

  public static int jig_sign_title_tv_top = 2131165552;

  public static int jig_spin_target_size = 2131165553;

  public static int jig_spin_target_top = 2131165554;

  public static int jig_sub_tv_dsc_width = 2131165555;

  public static int jig_text_14 = 2131165556;

  public static int jig_tip_content_height = 2131165557;

  public static int jig_tip_content_top = 2131165558;

  public static int jig_top_space_35 = 2131165559;

  /**
   * jig_vip_item2_left (2131165560) comes before jig_vip_item_left (2131165564) because the digit
   * 2 orders before the underscore. For the same reason, jig_vip_item_top (2131165565) comes
   * before jig_vip_items_left (2131165566).
   */
  public static int jig_vip_item2_left = 2131165560;

  public static int jig_vip_item2_top = 2131165561;

  public static int jig_vip_item3_top = 2131165562;

  public static int jig_vip_item4_top = 2131165563;

  public static int jig_vip_item_left = 2131165564;

  public static int jig_vip_item_top = 2131165565;

  public static int jig_vip_items_left = 2131165566;

  public static int jig_vip_sub_btn_height = 2131165567;

  public static int jig_vip_sub_btn_width = 2131165568;

  public static int jig_vip_title_left = 2131165569;

  public static int jig_vip_top_padding = 2131165570;

  public static int jig_vip_top_padding_2 = 2131165571;

  /**
   * m_rl_height is 2131165728, which is 157 above jig_vip_top_padding_2 at 2131165571. Code must
   * not assume that neighbouring names hold neighbouring numbers.
   */
  public static int m_rl_height = 2131165728;

  public static int main_btm_offset_y = 2131165729;

  public static int main_btm_sp = 2131165730;

  /**
   * overview_container_size is 2131165989, which is 259 above main_btm_sp at 2131165730. This is
   * the widest gap between adjacent values in this class.
   */
  public static int overview_container_size = 2131165989;

  public static int overview_margin_right = 2131165990;

  public static int overview_margin_top = 2131165991;

  public static int res_image_size = 2131165992;

  public static int res_progress_height = 2131165993;

  public static int set_padding_top = 2131165994;

  public static int sub_title_size = 2131165995;

  /**
   * text_size_10 through text_size_9 form one unbroken run of nineteen values, from 2131166014 to
   * 2131166032. The run follows text order, not numeric order.
   */
  public static int text_size_10 = 2131166014;

  public static int text_size_11 = 2131166015;

  public static int text_size_12 = 2131166016;

  public static int text_size_14 = 2131166017;

  public static int text_size_16 = 2131166018;

  public static int text_size_18 = 2131166019;

  public static int text_size_20 = 2131166020;

  public static int text_size_22 = 2131166021;

  public static int text_size_25 = 2131166022;

  public static int text_size_26 = 2131166023;

  public static int text_size_30 = 2131166024;

  /**
   * text_size_4 is 2131166025, one above text_size_30 at 2131166024 and one below text_size_40 at
   * 2131166026, because the character 4 follows 3. Comparing these ids says nothing about the size
   * in the name.
   */
  public static int text_size_4 = 2131166025;

  public static int text_size_40 = 2131166026;

  public static int text_size_5 = 2131166027;

  public static int text_size_50 = 2131166028;

  public static int text_size_6 = 2131166029;

  public static int text_size_7 = 2131166030;

  public static int text_size_8 = 2131166031;

  public static int text_size_9 = 2131166032;

  public static int title_min_height = 2131166033;

  /**
   * top_icon_margin_left_right at 2131166042 sits nine above title_min_height at 2131166033.
   * top_icon_margin_top then takes 2131166043, the highest value here.
   */
  public static int top_icon_margin_left_right = 2131166042;

  public static int top_icon_margin_top = 2131166043;
}
