/*
 * Keeps one rewarded ad loaded and shows it in a given activity, reporting load requests and
 * earned rewards to a primary and a secondary listener. Construction registers this object for ad
 * and revenue callbacks and starts the first load. Failed loads retry after a delay that doubles
 * up to a cap, and a successful load resets it. A hidden ad or a failed display starts the next
 * load.
 */
package com.zaldelia.lib.ad.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.lib.ad.listener.AdListener
import ads.manager.AdManager
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class RewardedAd(id: String, context: Context) : BaseAd(), MaxRewardedAdListener {

    private var retryCount = 0


    override fun getAdType(): String =
        "Rewarded"

    /**
     * This must stay declared above the init block, because initializers run in source order and
     * init uses this field, retryCount and handlerLazy.
     */
    private val rewardedAd: MaxRewardedAd = MaxRewardedAd.getInstance(id, context)

    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }

    private val handler by handlerLazy

    init {
        rewardedAd.setListener(this)
        rewardedAd.setRevenueListener {
            trackAdRevenue(it)
        }
        loadAd()
    }

    private fun loadAd() {
        AdInfo().apply {
            this.adId = rewardedAd.adUnitId
            this.type = getAdType()
            this.name = ""
            this.page = ""
        }.also {
            getPrimaryListener()?.onAdRequest(it)
            getSecondaryListener()?.onAdRequest(it)
        }
        rewardedAd.loadAd()
    }

    /**
     * 设置监听，广告已就绪时显示奖励广告
     */
    fun show(activity: Activity, listener: AdListener?) {
        setPrimaryListener(listener)
        // Unlike the app-open ad, a rewarded ad that is not ready is simply skipped and no load is
        // started. Readiness therefore depends on the loads from construction, hiding, display
        // failure and retries.
        if (isReady()) {
            rewardedAd.showAd(activity)
        }
    }

    override fun isReady(): Boolean {
        return rewardedAd.isReady
    }

    /**
     * 奖励视频完成不作处理
     */
    override fun onRewardedVideoCompleted(ad: MaxAd) {

    }

    /**
     * 奖励视频开始不作处理
     */
    override fun onRewardedVideoStarted(ad: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        super.onAdDisplayFailed(ad, error)
        loadAd()
    }

    override fun onAdHidden(ad: MaxAd) {
        super.onAdHidden(ad)
        loadAd()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        super.onAdLoadFailed(adUnitId, error)
        retryCount++
        // 指数退避重试，最长间隔64秒
        val backoff = (2.0.pow(min(6, retryCount)) * TimeUnit.SECONDS.toMillis(1)).toLong()
        handler.postDelayed({ loadAd() }, backoff)
    }

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        retryCount = 0
    }

    // 用户获得奖励
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // Each listener gets its own AdInfo, built separately from the same rewarded ad.
        getPrimaryListener()?.onAdRewarded(AdManager.buildAdInfo(getAdType(), ad))
        getSecondaryListener()?.onAdRewarded(AdManager.buildAdInfo(getAdType(), ad))
    }
}
