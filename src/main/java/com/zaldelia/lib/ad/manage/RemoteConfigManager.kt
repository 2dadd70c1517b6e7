/*
 * Wraps Firebase Remote Config. init applies a minimum fetch interval, starts a fetch-and-activate
 * and marks the manager ready, and getString then returns a key's value.
 */
package com.zaldelia.lib.ad.manage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

class RemoteConfigManager() {

    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * 标识是否初始化远程配置
     */
    private var initialized = false

    /**
     * 主线程handler
     */
    private val handler = Handler(Looper.getMainLooper())

    fun init() {
        // 初始化远程配置
        remoteConfig = Firebase.remoteConfig
        // 配置每次获取的最小间隔时间
        val configSettings = remoteConfigSettings {
            // 3600 seconds is one hour.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig!!.setConfigSettingsAsync(configSettings)
        // 拉取远程配置
        fetchConfig()
        // 不论谷歌远程配置获取成功还是失败，都表示已经初始化过了
        initialized = true
    }

    private fun fetchConfig(){
        remoteConfig!!
            .fetchAndActivate()
            .addOnCompleteListener(::onFetchComplete)
    }

    private fun onFetchComplete(task: Task<Boolean>) {
        if (!task.isSuccessful) {
            // 获取失败时重试
            handler.postDelayed({
                // Failed fetches retry every 10 seconds with no limit, until one succeeds.
                fetchConfig()
            }, 10000) // 延迟10秒再次尝试获取配置
        }
    }

    /**
     * 获取配置项的值
     */
    fun getString(key: String?): String {
        // initialized is set as soon as the fetch starts, so after init this returns whatever
        // value is active at that moment, which may come from before the fetch finishes. Before
        // init, or for a null key, it returns an empty string.
        if (key == null || !initialized){
            return ""
        }
        return remoteConfig!!.getString(key)
    }
}
