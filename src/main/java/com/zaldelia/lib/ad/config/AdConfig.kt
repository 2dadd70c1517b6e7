/*
 * Names a few app flags stored in one shared-preferences file, each with its key and default, and
 * reads or writes them through PreferenceUtil. The companion's init must run first, because it
 * sets the application context that every accessor passes on.
 */
package com.zaldelia.lib.ad.config

import android.content.Context
import app.util.PreferenceUtil

enum class AdConfig(private val key: String, private val valueDef: Any) {
    /**
     * 游戏内购移除广告标记（bug）
     */
    GAME_BUG_IN_APP_REMOVE_BANNER_AD("game_bug_in_app_remove_ad", false),

    /**
     * 获取当前订阅的skuId
     */
    GET_CURRENT_SUB_SKU_ID("get_current_sub_sku_id", ""),

    /**
     * 是否使用订阅交互
     */
    IS_USE_SUB("is_use_subscribe", false),

    /**
     * 是否订阅
     */
    IS_SUBSCRIBE("is_subscribe", false)
    ;

    /**
     * The result is cast unchecked to V, so the caller must ask for the type of the stored value,
     * such as String for GET_CURRENT_SUB_SKU_ID.
     */
    fun <V> value(): V {
        return PreferenceUtil.getPreference(
            appContext,
            "zaldelia_eyewind_config",
            key,
            valueDef
        ) as V
    }

    fun <V> value(value: V) {
        PreferenceUtil.putPreference(
            appContext,
            "zaldelia_eyewind_config",
            key,
            value
        )
    }

    /**
     * The flag as a property; every key read or written this way holds a Boolean.
     */
    var value: Boolean
        get() = value<Boolean>()
        set(value) = value(value)

    /**
     * This does the same read as value<V>(), under the getValue name.
     */
    fun <V> getValue(): V {
        return PreferenceUtil.getPreference(
            appContext,
            "zaldelia_eyewind_config",
            key,
            valueDef
        ) as V
    }

    fun <V> setValue(value: V) {
        PreferenceUtil.putPreference(
            appContext,
            "zaldelia_eyewind_config",
            key,
            value
        )
    }

    companion object{
        private var appContext: Context? = null

        fun init(context: Context){
            appContext = context.applicationContext
        }
    }
}
