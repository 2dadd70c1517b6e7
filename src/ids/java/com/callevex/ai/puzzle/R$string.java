/*
 * Maps each string resource name to an int identifier, with one public static field per name.
 * Fields are sorted by character code, and their values rise in the same order. The class has no
 * logic and no instance state: a caller reads a field by name and passes the number on. The fields
 * are static but not final, so Java does not inline them at compile time. Every read therefore
 * fetches the field's current value from this class at run time, and an assignment anywhere would
 * change what all later readers see.
 */
package com.callevex.ai.puzzle;

/**
 * Final, with only static members, so it is used by naming its fields directly; together with the
 * private constructor at the end, it cannot be subclassed or instantiated.
 */
public final class R$string {
    /**
     * Values rise with field order but are not contiguous: admob_app_id and ads differ by 1, while
     * ads (2131886113) and app_click_exit_tip (2131886169) differ by 56, so one identifier cannot
     * be derived from another by adding an offset.
     */
    public static int admob_app_id = 2131886112;
    public static int ads = 2131886113;
    public static int app_click_exit_tip = 2131886169;
    public static int app_jigsaw_vip = 2131886170;
    public static int app_name = 2131886171;
    public static int banner_unit_id = 2131886184;
    public static int buy = 2131886187;
    public static int cancel = 2131886191;
    public static int cc_more_game = 2131886192;
    public static int cc_msg_feedback = 2131886193;
    public static int cc_privacy = 2131886194;
    /**
     * The three cc_sub_price fields happen to be consecutive, 2131886195 to 2131886197, but each
     * should still be read by name rather than counted from the first.
     */
    public static int cc_sub_price_monthly = 2131886195;
    public static int cc_sub_price_weekly = 2131886196;
    public static int cc_sub_price_yearly = 2131886197;
    public static int cc_sub_reset = 2131886198;
    public static int cc_terms = 2131886199;
    /**
     * coin_balance and coins are distinct constants, one value apart: 2131886205 and 2131886206.
     */
    public static int coin_balance = 2131886205;
    public static int coins = 2131886206;
    /**
     * This field's value, 2131886207, follows coins by one, while congratulation comes 42 further
     * on at 2131886249.
     */
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886207;
    public static int congratulation = 2131886249;
    /**
     * Sorting by character code puts cs_Loading_fail, with its upper-case L, ahead of
     * cs_click_screen_close; a new field keeps the listing sorted only if it follows the same
     * rule.
     */
    public static int cs_Loading_fail = 2131886251;
    public static int cs_click_screen_close = 2131886252;
    public static int cs_colors = 2131886253;
    public static int cs_day_sum = 2131886254;
    public static int cs_delete = 2131886255;
    public static int cs_double_sign = 2131886256;
    public static int cs_download = 2131886257;
    public static int cs_exit = 2131886258;
    public static int cs_import_first_tip = 2131886259;
    public static int cs_import_tip = 2131886260;
    public static int cs_know = 2131886261;
    public static int cs_new = 2131886262;
    public static int cs_rotate = 2131886263;
    public static int cs_saving = 2131886264;
    public static int cs_saving_fail = 2131886265;
    public static int cs_saving_success = 2131886266;
    public static int cs_shop = 2131886267;
    public static int cs_size = 2131886268;
    public static int cs_spend = 2131886269;
    public static int cs_stay_tuned = 2131886270;
    public static int cs_sub_help_all = 2131886271;
    public static int cs_subscribe_network = 2131886272;
    public static int cs_sup_ad = 2131886273;
    public static int cs_title_exit = 2131886274;
    public static int cs_today = 2131886275;
    /**
     * cs_unSupport comes before cs_un_lock_all for the same reason: upper-case S has a lower
     * character code than the underscore.
     */
    public static int cs_unSupport = 2131886276;
    public static int cs_un_lock_all = 2131886277;
    public static int daily_sub_title = 2131886278;
    /**
     * done_page_title is 2131886280, and daily_sub_title is 2131886278, a step of 2 that skips one
     * value.
     */
    public static int done_page_title = 2131886280;
    public static int error_count = 2131886298;
    public static int facebook_app_id = 2131886303;
    public static int facebook_client_token = 2131886304;
    public static int fb_login_protocol_scheme = 2131886308;
    public static int feedback_email = 2131886309;
    public static int game_clear_err_sub = 2131886311;
    public static int game_clear_err_title = 2131886312;
    public static int game_lock_color_sub = 2131886313;
    public static int game_lock_color_title = 2131886314;
    /**
     * gcm_defaultSenderId keeps its mixed-case name as written; the fields from game_clear_err_sub
     * to google_storage_bucket run from 2131886311 to 2131886321 without a gap.
     */
    public static int gcm_defaultSenderId = 2131886315;
    public static int get_tip_app = 2131886316;
    public static int get_title = 2131886317;
    public static int google_api_key = 2131886318;
    public static int google_app_id = 2131886319;
    public static int google_crash_reporting_api_key = 2131886320;
    public static int google_storage_bucket = 2131886321;
    public static int home = 2131886323;
    public static int home_all = 2131886324;
    public static int home_free = 2131886325;
    public static int interstitial_unit_id = 2131886333;
    public static int jia_vip_unlock = 2131886335;
    /**
     * From jig_Hint (2131886336) through jw_title_my_puzzle (2131886482), the 147 fields take 147
     * consecutive values, one per field in listing order.
     */
    public static int jig_Hint = 2131886336;
    public static int jig_ad_gold = 2131886337;
    public static int jig_album_done = 2131886338;
    public static int jig_atlas_reward = 2131886339;
    public static int jig_badge = 2131886340;
    public static int jig_badge_gift_reward = 2131886341;
    public static int jig_badge_reward = 2131886342;
    public static int jig_best_sale = 2131886343;
    public static int jig_challenge = 2131886344;
    public static int jig_choose_album = 2131886345;
    public static int jig_claim = 2131886346;
    public static int jig_claim_reward = 2131886347;
    public static int jig_claim_skin = 2131886348;
    public static int jig_close = 2131886349;
    public static int jig_collect_next = 2131886350;
    public static int jig_complete = 2131886351;
    public static int jig_confirm = 2131886352;
    public static int jig_contact_us = 2131886353;
    public static int jig_continue = 2131886354;
    public static int jig_daily_puzzle = 2131886355;
    public static int jig_day = 2131886356;
    public static int jig_delete_tip = 2131886357;
    public static int jig_dev_wait = 2131886358;
    public static int jig_difficulty = 2131886359;
    public static int jig_edit_photo = 2131886360;
    public static int jig_enter = 2131886361;
    public static int jig_event_more = 2131886362;
    public static int jig_event_tip = 2131886363;
    public static int jig_event_title_card = 2131886364;
    public static int jig_event_title_card_dsc = 2131886365;
    public static int jig_event_title_puzzle = 2131886366;
    public static int jig_event_title_puzzle_dsc = 2131886367;
    public static int jig_event_title_theme = 2131886368;
    public static int jig_free = 2131886369;
    public static int jig_game_rate = 2131886370;
    public static int jig_game_record = 2131886371;
    public static int jig_game_started = 2131886372;
    public static int jig_game_won = 2131886373;
    public static int jig_get = 2131886374;
    public static int jig_gold = 2131886375;
    public static int jig_guide_close = 2131886376;
    public static int jig_guide_tip = 2131886377;
    public static int jig_history_card = 2131886378;
    public static int jig_history_puzzle = 2131886379;
    public static int jig_history_theme = 2131886380;
    public static int jig_in_progress = 2131886381;
    public static int jig_leave = 2131886382;
    public static int jig_match_title = 2131886383;
    public static int jig_minute = 2131886384;
    public static int jig_more = 2131886385;
    public static int jig_most_popular = 2131886386;
    public static int jig_music = 2131886387;
    public static int jig_net_err = 2131886388;
    public static int jig_new_badge_unlock = 2131886389;
    public static int jig_new_badge_unlock_content = 2131886390;
    public static int jig_new_event = 2131886391;
    public static int jig_overlay = 2131886392;
    public static int jig_overlay_sub = 2131886393;
    public static int jig_pause = 2131886394;
    public static int jig_pic_vip_tip = 2131886395;
    public static int jig_pieces = 2131886396;
    public static int jig_play = 2131886397;
    public static int jig_play_again = 2131886398;
    public static int jig_play_now = 2131886399;
    public static int jig_privacy = 2131886400;
    public static int jig_prop_limit_time = 2131886401;
    public static int jig_puzzle_pieces = 2131886402;
    public static int jig_pvp_exp = 2131886403;
    public static int jig_pvp_matching = 2131886404;
    public static int jig_pvp_time = 2131886405;
    public static int jig_pvp_unlock_tip = 2131886406;
    public static int jig_quadrant = 2131886407;
    public static int jig_quadrant_done_tip = 2131886408;
    public static int jig_quadrant_dsc = 2131886409;
    public static int jig_quadrant_select = 2131886410;
    public static int jig_rate = 2131886411;
    public static int jig_rate_title = 2131886412;
    public static int jig_rate_us = 2131886413;
    public static int jig_really = 2131886414;
    public static int jig_recommend = 2131886415;
    /**
     * The numbered jig_remove_ad_info fields are three separate constants, 2131886416 to
     * 2131886418, not an array, so code that goes through them must name each one.
     */
    public static int jig_remove_ad_info1 = 2131886416;
    public static int jig_remove_ad_info2 = 2131886417;
    public static int jig_remove_ad_info3 = 2131886418;
    public static int jig_remove_ad_title = 2131886419;
    public static int jig_restart = 2131886420;
    public static int jig_retry = 2131886421;
    public static int jig_return = 2131886422;
    public static int jig_reward = 2131886423;
    public static int jig_reward_today = 2131886424;
    public static int jig_reward_today_first = 2131886425;
    public static int jig_save_image = 2131886426;
    public static int jig_save_img_tip = 2131886427;
    public static int jig_select_next = 2131886428;
    public static int jig_share = 2131886429;
    public static int jig_sign_sub_title = 2131886430;
    public static int jig_sign_title = 2131886431;
    public static int jig_skin = 2131886432;
    public static int jig_skin_time_out = 2131886433;
    public static int jig_skin_time_out_go = 2131886434;
    public static int jig_sound = 2131886435;
    public static int jig_take_photo = 2131886436;
    public static int jig_trial_time = 2131886437;
    public static int jig_turn_off = 2131886438;
    public static int jig_turn_off_tip = 2131886439;
    public static int jig_unlock_all = 2131886440;
    public static int jig_unlock_picture = 2131886441;
    public static int jig_unlock_skin = 2131886442;
    public static int jig_vibration = 2131886443;
    public static int jig_vip_coin = 2131886444;
    public static int jig_vip_coin_hint = 2131886445;
    public static int jig_vip_hint = 2131886446;
    public static int jig_vip_mark = 2131886447;
    public static int jig_vip_only = 2131886448;
    public static int jig_vip_reward = 2131886449;
    public static int jig_vip_sub_title = 2131886450;
    public static int jig_vip_unlimited_hints = 2131886451;
    public static int jig_vip_unlimited_quadrant = 2131886452;
    public static int jig_vip_unlock = 2131886453;
    /**
     * jig_vip_unlock_2 sorts directly after jig_vip_unlock because the shorter name is a prefix of
     * the longer one.
     */
    public static int jig_vip_unlock_2 = 2131886454;
    public static int jig_vip_unlock_all_skin = 2131886455;
    public static int jig_vip_user = 2131886456;
    public static int jig_vip_welcome = 2131886457;
    public static int jig_vip_welcome_tip = 2131886458;
    public static int jig_wait = 2131886459;
    public static int jig_welcome_back = 2131886460;
    /**
     * The jis_ fields continue that run without a gap after jig_welcome_back, starting at
     * 2131886461.
     */
    public static int jis_add_favorites = 2131886461;
    public static int jis_coin_reward = 2131886462;
    public static int jis_dont_tip = 2131886463;
    public static int jis_in_use = 2131886464;
    public static int jis_net_reconnect = 2131886465;
    public static int jis_no_ad = 2131886466;
    public static int jis_no_coin = 2131886467;
    public static int jis_pvp_pause_title = 2131886468;
    public static int jis_record_num = 2131886469;
    public static int jis_record_time = 2131886470;
    public static int jis_remove = 2131886471;
    public static int jis_remove_favorites = 2131886472;
    public static int jis_shop_ad_coin_tip = 2131886473;
    public static int jis_spin = 2131886474;
    public static int jis_spin_time_down = 2131886475;
    public static int jis_use = 2131886476;
    public static int jw_course = 2131886477;
    public static int jw_title_collection = 2131886478;
    public static int jw_title_daily = 2131886479;
    public static int jw_title_discover = 2131886480;
    public static int jw_title_event = 2131886481;
    public static int jw_title_my_puzzle = 2131886482;
    /**
     * max_sdk_key, at 2131886534, sits 52 above jw_title_my_puzzle and ends the long consecutive
     * run.
     */
    public static int max_sdk_key = 2131886534;
    public static int my_import = 2131886597;
    /**
     * my_work sorts before my_work_collect because it is a prefix of it; the my_work fields run
     * from 2131886598 to 2131886606 without a gap.
     */
    public static int my_work = 2131886598;
    public static int my_work_collect = 2131886599;
    public static int my_work_collections = 2131886600;
    public static int my_work_done = 2131886601;
    public static int my_work_gallery = 2131886602;
    public static int my_work_import = 2131886603;
    public static int my_work_in_progress = 2131886604;
    public static int my_work_owned = 2131886605;
    public static int my_work_progress = 2131886606;
    public static int no_thanks = 2131886610;
    public static int not_coin = 2131886611;
    public static int not_coin_sub = 2131886612;
    public static int open_app_unit_id = 2131886624;
    /**
     * picture_sum through rewarded_unit_id take 2131886630 to 2131886641 with no gaps.
     */
    public static int picture_sum = 2131886630;
    public static int premium = 2131886631;
    public static int premium_sub_tip = 2131886632;
    public static int project_id = 2131886633;
    public static int receive = 2131886634;
    public static int remove_ad = 2131886635;
    public static int remove_ad_tip = 2131886636;
    public static int remove_ad_tip_sub = 2131886637;
    public static int remove_pop_ads = 2131886638;
    public static int remove_pop_ads_dsc = 2131886639;
    public static int remove_watermark = 2131886640;
    public static int rewarded_unit_id = 2131886641;
    /**
     * set and set_daily are 2131886650 and 2131886651; the step up from rewarded_unit_id is 9.
     */
    public static int set = 2131886650;
    public static int set_daily = 2131886651;
    public static int spend_buy_theme = 2131886656;
    public static int store_channel = 2131886658;
    public static int sub_free = 2131886659;
    public static int sub_free_tip = 2131886660;
    public static int sub_free_tip2 = 2131886661;
    /**
     * tip_subscribe_fail is 2131886663, two above sub_free_tip2 at 2131886661; the fields from
     * tip_title to title_loading then follow one apart, up to 2131886671.
     */
    public static int tip_subscribe_fail = 2131886663;
    public static int tip_title = 2131886664;
    public static int title_cancel = 2131886665;
    public static int title_dev = 2131886666;
    public static int title_download_fail = 2131886667;
    public static int title_downloading = 2131886668;
    public static int title_empty = 2131886669;
    public static int title_import = 2131886670;
    public static int title_loading = 2131886671;
    /**
     * watch_ad jumps 163, from title_loading (2131886671) to 2131886834, the widest step in the
     * listing.
     */
    public static int watch_ad = 2131886834;
    public static int welcome_back = 2131886836;

    /**
     * Private, so no instance is ever created; the class only holds the static identifiers above.
     */
    private R$string() {
    }
}
