package com.callevex.ai.puzzle.constant

import android.app.Application
import android.content.Context
import app.util.PreferenceUtil
import com.callevex.ai.puzzle.utils.EventTracker
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import kotlin.math.max

/**
 * The player's settings, per-id flags and prop wallet, kept in one SharedPreferences file through
 * PreferenceUtil. Each item's default also picks its type, so a Long item has a Long default.
 */
object SPConfig {

    private const val FILE_NAME = "jigsaw_sp_config"

    private lateinit var context: Context

    /**
     * One stored setting. Callers read and write it as the property [value], through value() and
     * getValue() (typed, or cast to the type they name), and setValue(x). A Number given to
     * setValue is stored as the default's type.
     */
    class Item<T>(private val key: String, private val def: T) {
        @get:JvmName("readValue")
        @set:JvmName("writeValue")
        var value: T
            @Suppress("UNCHECKED_CAST")
            get() = PreferenceUtil.getPreference(context, FILE_NAME, key, def) as T
            set(v) = setValue(v)

        fun value(): T = value

        @Suppress("UNCHECKED_CAST")
        @JvmName("valueAs")
        fun <R> value(): R = value as R

        fun getValue(): T = value

        @Suppress("UNCHECKED_CAST")
        @JvmName("getValueAs")
        fun <R> getValue(): R = value as R

        fun setValue(v: Any?) {
            val stored = if (v is Number) {
                when (def) {
                    is Int -> v.toInt()
                    is Long -> v.toLong()
                    is Float -> v.toFloat()
                    else -> v
                }
            } else v
            PreferenceUtil.putPreference(context, FILE_NAME, key, stored ?: "")
        }
    }

    // A positive version names a downloaded config; a negative theme or images version means
    // "import on the next load".
    val VER_MAIN_CONFIG = Item("ver_main_config", 0)
    val VER_THEME = Item("ver_theme", -1)
    val VER_GAME_IMAGES = Item("ver_game_images", -1)
    val VER_EVENT = Item("ver_event", -1)
    val VER_BADGE = Item("ver_badge", -1)
    val VER_CLASSIFY = Item("ver_classify", -1)

    // Daily reveal of themes and free pictures; a zero time marks the first run.
    val THEME_UP_TIME = Item("theme_up_time", 0L)
    val THEME_UP_INDEX = Item("theme_up_index", 0)
    val DISCOVER_UP_TIME = Item("discover_up_time", 0L)
    val DISCOVER_UP_INDEX = Item("discover_up_index", 0)
    val LAST_DAILY_UP_IMG_SUM = Item("last_daily_up_img_sum", 0)

    // Red dots.
    val RED_BADGE_IMG = Item("red_badge_img", false)
    val RED_COLLECT_IMG = Item("red_collect_img", false)
    val RED_DAILY_IMG = Item("red_daily_img", false)
    val RED_FREE_IMG = Item("red_free_img", false)
    val RED_IMPORT_IMG = Item("red_import_img", false)
    val RED_PLAY_DONE_IMG = Item("red_play_done_img", false)
    val RED_PLAY_IMG = Item("red_play_img", false)
    val RED_THEME_IMG = Item("red_theme_img", false)
    val RED_PVP_INFO_CHANGE = Item("red_pvp_info_change", false)
    // Raised until the battle screen is first opened.
    val RED_PVP = Item("red_pvp", true)

    val CURRENT_PLAY_IMAGE_ID = Item("current_play_image_id", "")

    val IS_MUSIC_STATE = Item("is_music_state", true)
    val IS_SOUND_STATE = Item("is_sound_state", true)
    val IS_VIBRATION_STATE = Item("is_vibration_state", true)
    val IS_SHOW_GUIDE = Item("is_show_guide", true)
    val IS_AUTO_SHOW_RATE = Item("is_auto_show_rate", true)
    val IS_AUTO_SHOW_SIGN = Item("is_auto_show_sign", false)
    val IS_AUTO_SHOW_SIGN_LAST_TIME = Item("is_auto_show_sign_last_time", 0L)
    val IS_SHOW_SPIN = Item("is_show_spin", false)

    // A JSON int array.
    val LAST_SPIN_DATA = Item("last_spin_data", "")

    // Day stamps, compared with DateUtil.relativeDayCategory.
    val LAST_SPIN_START_TIME = Item("last_spin_start_time", 0L)
    val LOGIN_LAST_TIME = Item("login_last_time", 0L)
    val LOGIN_ONLINE_LAST_TIME = Item("login_online_last_time", 0L)
    val SIGN_LAST_TIME = Item("sign_last_time", 0L)
    val VIP_REWARD_TIME = Item("vip_reward_time", 0L)
    val LAST_SHOW_INTERSTITIAL_TIME = Item("last_show_interstitial_time", 0L)
    val SHOW_REMOVE_AD_EVENT_LAST_TIME = Item("show_remove_ad_event_last_time", 0L)
    val EVENT_AD_DAY_TIME = Item("event_ad_day_time", 0L)
    val REMOVE_AD_EVENT_START_TIME = Item("remove_ad_event_start_time", -1L)

    val PROP_HINT_UNLIMITED_END_TIME = Item("prop_hint_unlimited_end_time", 0L)
    val PROP_IMG_UNLIMITED_END_TIME = Item("prop_img_unlimited_end_time", 0L)
    val PROP_QUADRANT_UNLIMITED_END_TIME = Item("prop_quadrant_unlimited_end_time", 0L)

    val TODAY_ONLINE_TIME = Item("today_online_time", 0L)
    // -1 once today's welcome-back reward is given.
    val TODAY_ONLINE_TIME_SUM = Item("today_online_time_sum", 0)

    val LOGIN_DAY_SUM = Item("login_day_sum", 0)
    val SIGN_INDEX = Item("sign_index", 0)
    val CONTINUOUS_SIGN_INDEX = Item("continuous_sign_index", 0)
    val TODAY_SHOW_INTERSTITIAL_SUM = Item("today_show_interstitial_sum", 0)
    val SHOW_REMOVE_AD_EVENT_DAY_SUM = Item("show_remove_ad_event_day_sum", 0)
    val GET_INIT_USER_VERSION_CODE = Item("get_init_user_version_code", 0)
    val SHOP_AD_COIN_COUNT = Item("shop_ad_coin_count", 3)

    // Chosen skins: file names under the skin folders. The background must name a file that is
    // present before the first game; "bg1" is seeded from the assets on the first load.
    val SKIN_FAME_FILE_NAME = Item("skin_fame_file_name", "")
    val SKIN_EFFECT_FILE_NAME = Item("skin_effect_file_name", "")
    val SKIN_BG_FILE_NAME = Item("skin_bg_file_name", "bg1")

    val USER_NAME = Item("user_name", "You")
    // A head number from 1 to 30.
    val USER_HEAD_IMAGE_NAME = Item("user_head_image_name", "1")
    val USER_PVP_LEVEL = Item("user_pvp_level", 1)
    val USER_PVP_LEVEL_EXP = Item("user_pvp_level_exp", 0)
    val USER_PVP_PLAY_SUM = Item("user_pvp_play_sum", 0)
    val USER_PVP_PLAY_WIN_SUM = Item("user_pvp_play_win_sum", 0)

    // Milestone counters of the analytics reports.
    val EVENT_AD_ALL_SHOW_SUM = Item("event_ad_all_show_sum", 0)
    val EVENT_AD_DAY_ALL_SHOW_SUM = Item("event_ad_day_all_show_sum", 0)
    val EVENT_AD_REWARD_DONE_SUM = Item("event_ad_reward_done_sum", 0)
    val EVENT_FREE_PLAY_DONE_SUM = Item("event_free_play_done_sum", 0)
    val EVENT_PLAY_DONE_SUM = Item("event_play_done_sum", 0)
    val EVENT_PIC_UNLOCK_SUM = Item("event_pic_unlock_sum", 0)
    val EVENT_COIN_ALL_SPEND_INDEX = Item("event_coin_all_spend_index", 0)
    val COIN_ALL_SPEND = Item("coin_all_spend", 0)

    fun setApplication(application: Application) {
        context = application.applicationContext
    }

    /** The application context handed to [setApplication]. */
    fun getContext(): Context = context

    private fun get(key: String, def: Any): Any = PreferenceUtil.getPreference(context, FILE_NAME, key, def)

    private fun put(key: String, value: Any) {
        PreferenceUtil.putPreference(context, FILE_NAME, key, value)
    }

    private fun getInt(key: String) = get(key, 0) as Int

    private fun getFlag(key: String, def: Boolean) = get(key, def) as Boolean

    /** Adds count (which may be negative) to a prop, never below 0, and tells the screens if asked. */
    private fun addProp(key: String, count: Int, notify: Boolean, event: String) {
        put(key, max(0, getInt(key) + count))
        if (notify) {
            RxBus.getInstance().post(RxBusEvent(event, ""))
        }
    }

    fun getGold() = getInt("gold")

    fun getTip() = getInt("tip")

    fun getGameAlphaTool() = getInt("alpha_tool")

    fun getQuadrant() = getInt("quadrant")

    fun addGold(count: Int, notify: Boolean) {
        addProp("gold", count, notify, "gold_change")
        if (count < 0) {
            COIN_ALL_SPEND.setValue(COIN_ALL_SPEND.value - count)
            EventTracker.reportCoinSpend()
        }
    }

    fun addTip(count: Int, notify: Boolean) = addProp("tip", count, notify, "hint_change")

    fun addGameAlphaTool(count: Int, notify: Boolean) =
        addProp("alpha_tool", count, notify, "image_alpha_tool_change")

    fun addQuadrant(count: Int, notify: Boolean) = addProp("quadrant", count, notify, "quadrant_change")

    fun isBuyImage(imageId: String?) = getFlag("buy_image_$imageId", false)

    fun setBuyImageState(imageId: String?, state: Boolean) = put("buy_image_$imageId", state)

    fun isBuyTheme(atlasId: String?) = getFlag("buy_theme_$atlasId", false)

    fun setBuyThemeState(atlasId: String?, state: Boolean) = put("buy_theme_$atlasId", state)

    fun isCollectTheme(atlasId: String?) = getFlag("collect_theme_$atlasId", false)

    fun setCollectThemeState(atlasId: String?, state: Boolean) = put("collect_theme_$atlasId", state)

    fun getThemeRewardState(atlasId: String?) = getFlag("theme_reward_$atlasId", false)

    fun setThemeRewardState(atlasId: String?, state: Boolean) = put("theme_reward_$atlasId", state)

    fun isShowRewardState(atlasId: String?) = getFlag("show_reward_$atlasId", true)

    fun setShowRewardState(atlasId: String?, state: Boolean) = put("show_reward_$atlasId", state)

    fun isBadgeUnLock(id: Int) = getFlag("badge_unlock_$id", false)

    fun setBadgeUnLockState(id: Int, state: Boolean) = put("badge_unlock_$id", state)

    fun isSkinUnLock(type: Int, id: Int) = getFlag("skin_unlock_${type}_$id", false)

    fun setSkinUnLockState(type: Int, id: Int, state: Boolean) = put("skin_unlock_${type}_$id", state)

    fun isGiveGift(key: String) = getFlag(key, false)

    fun setGiveGiftState(key: String, state: Boolean) = put(key, state)

    /** True until the event is marked reported, so each such event is sent once. */
    fun isReportEvent(name: String) = getFlag("report_$name", true)

    fun setReportEvent(name: String, state: Boolean) = put("report_$name", state)

    fun isShowBuyRemoveAd(day: Int) = getFlag("show_buy_remove_ad_$day", true)

    fun setShowBuyRemoveAd(day: Int, state: Boolean) = put("show_buy_remove_ad_$day", state)

    /** The time played on login day [day]: today's online time while that day is today, else 0. */
    fun getDayPlayTime(day: Int): Long = if (day == LOGIN_DAY_SUM.value) TODAY_ONLINE_TIME.value else 0L

    /** The play code of the image's last game, or "" when none. */
    fun getImageConnectPlayCode(imageId: String?) = get("image_play_code_$imageId", "") as String

    fun setImageConnectPlayCode(imageId: String?, code: String?) = put("image_play_code_$imageId", code ?: "")

    fun getImagePlayCount(imageId: String?) = getInt("image_play_count_$imageId")

    fun addPlayImageCount(imageId: String?) = put("image_play_count_$imageId", getImagePlayCount(imageId) + 1)

    /** The best time for the image at this grid, in ms, or -1 when it was never completed. */
    fun getImagePlayTime(imageId: String?, grid: Int) = get("image_play_time_${imageId}_$grid", -1L) as Long

    fun setPlayImageTime(imageId: String?, grid: Int, time: Long) = put("image_play_time_${imageId}_$grid", time)
}
