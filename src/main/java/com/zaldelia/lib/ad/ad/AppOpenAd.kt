/*
 * Keeps one app-open ad loaded from construction onward and shows it on request. The constructor
 * registers this object for ad and revenue callbacks, then starts the first load. Failed loads
 * retry on the main thread with a doubling delay, and a successful load resets that delay. Hiding
 * the ad or failing to display it starts the next load. Every load request is reported to both
 * listeners before it is sent.
 */
package com.zaldelia.lib.ad.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.sdk.AppLovinSdk
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.lib.ad.listener.AdListener
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class AppOpenAd(id: String, context: Context) : BaseAd() {
    private val context = context
    private val adUnitId = id
    private val appOpenAdLazy = lazy { MaxAppOpenAd(adUnitId, context) }
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    private var retryCount = 0

    private val appOpenAd: MaxAppOpenAd by appOpenAdLazy
    private val handler by handlerLazy

    init {
        appOpenAd.setListener(this)
        appOpenAd.setRevenueListener {
            trackAdRevenue(it)
        }
        loadAd()
    }

    override fun getAdType(): String =
        "OpenApp"

    private fun loadAd() {
        AdInfo().apply {
            this.adId = appOpenAd.adUnitId
            this.type = getAdType()
            this.name = ""
            this.page = ""
        }.also {
            getPrimaryListener()?.onAdRequest(it)
            getSecondaryListener()?.onAdRequest(it)
        }
        appOpenAd.loadAd()
    }

    fun show(listener: AdListener?) {
        setPrimaryListener(listener)
        // The listener is stored before this check, so it receives later callbacks even when
        // nothing is shown on this call.
        if (!AppLovinSdk.getInstance(context).isInitialized) return
        if (appOpenAd.isReady) {
            appOpenAd.showAd()
        } else {
            // When the ad is not ready, nothing is shown on this call and a new load is requested
            // instead.
            loadAd()
        }
    }

    override fun isReady(): Boolean {
        if (!AppLovinSdk.getInstance(context).isInitialized) return false
        return appOpenAd.isReady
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
}
