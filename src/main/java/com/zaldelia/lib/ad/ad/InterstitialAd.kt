/*
 * Wraps one MAX interstitial that starts loading at construction and keeps a next ad coming. It
 * reloads after the ad is hidden, after a display failure, and after a load failure with an
 * exponential delay posted on the main thread. show records the caller's listener and shows the ad
 * only when the SDK reports it ready.
 */
package com.zaldelia.lib.ad.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.zaldelia.lib.ad.model.AdInfo
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import com.zaldelia.lib.ad.listener.AdListener

class InterstitialAd(
    id: String,
    context: Context
) : BaseAd() {
    private val interstitialAd: MaxInterstitialAd =  MaxInterstitialAd(id, context)

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var failedLoadCount = 0

    init {
        interstitialAd.setListener(this)

        interstitialAd.setRevenueListener { ad ->
            trackAdRevenue(ad)
        }

        loadInterstitial()
    }

    private fun loadInterstitial() {
        val adInfo = AdInfo()
        adInfo.adId = interstitialAd.adUnitId
        adInfo.type = getAdType()
        adInfo.name = ""
        adInfo.page = ""
        getPrimaryListener()?.onAdLoading(adInfo)
        getSecondaryListener()?.onAdLoading(adInfo)
        interstitialAd.loadAd()
    }

    override fun getAdType(): String = "Interstitial"

    override fun isReady(): Boolean = interstitialAd.isReady

    /**
     * When not ready nothing is shown and no callback fires, but the listener still replaces the
     * previous primary one.
     */
    fun show(activity: Activity?, listener: AdListener?) {
        setPrimaryListener(listener)
        if (isReady()) {
            interstitialAd.showAd(activity)
        }
    }

    override fun onAdHidden(ad: MaxAd) {
        super.onAdHidden(ad)
        // The next ad is requested only after BaseAd has sent the hidden and closed events.
        loadInterstitial()
    }

    // ==================== Load retry ====================

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        failedLoadCount = 0
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        super.onAdLoadFailed(adUnitId, error)
        // Same schedule as the banner: 2^min(6, count) seconds, so 2 s after the first failure and
        // 64 s from the sixth on.
        failedLoadCount++
        // Exponential backoff, capped at 2^6 seconds
        val delayMs = TimeUnit.SECONDS.toMillis(
            2.0.pow(min(6, failedLoadCount)).toLong()
        )
        mainHandler.postDelayed({ loadInterstitial() }, delayMs)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        super.onAdDisplayFailed(ad, error)
        loadInterstitial()
    }
}
