/*
 * Wraps one AppLovin MAX banner view that starts loading as soon as it is constructed and reports
 * events through BaseAd. showBanner attaches the view to the bottom of the activity's content
 * frame, raised by offset pixels, makes it visible and starts auto-refresh. destroy detaches the
 * view, hides it and stops refreshing. Failed loads are retried on the main thread after an
 * exponential delay, a failed display reloads at once, and each successful load resets the failure
 * count.
 */
package com.zaldelia.lib.ad.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.zaldelia.lib.ad.R
import com.zaldelia.lib.ad.model.AdInfo
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import com.zaldelia.lib.ad.listener.AdListener

class BannerAd(
    id: String,
    context: Context
) : BaseAd(),MaxAdViewAdListener {

    private val adView: MaxAdView = MaxAdView(id, context)

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Consecutive load failures; it sets the retry delay and onAdLoaded resets it to 0.
     */
    private var failedLoadCount = 0

    init {
        adView.setListener(this)
        adView.setRevenueListener { ad ->
            trackAdRevenue(ad)
        }
        // Transparent and hidden until showBanner makes it visible.
        adView.setBackgroundColor(0)
        adView.visibility = View.GONE
        loadAdWithInfo()
    }

    private fun placeInLayout(activity: Activity, offset: Float) {
        val height = activity.resources.getDimensionPixelSize(R.dimen.zaldelia_banner_height)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
        params.gravity = Gravity.BOTTOM
        params.bottomMargin = offset.toInt()
        adView.layoutParams = params

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // A view can have only one parent, so it is detached from any earlier container before
        // being added again.
        if (adView.parent != null) {
            (adView.parent as ViewGroup).removeView(adView)
        }
        content.addView(adView)
        adView.loadAd()
    }

    private fun loadAdWithInfo() {
        val adInfo = AdInfo()
        // Falls back to a fixed id when the unit id is null, so listeners get a non-null adId.
        adInfo.adId = if (adView.adUnitId == null) "unknow" else adView.adUnitId
        adInfo.type = getAdType()
        adInfo.name = ""
        adInfo.page = ""
        getPrimaryListener()?.onAdLoading(adInfo)
        getSecondaryListener()?.onAdLoading(adInfo)
        adView.loadAd()
    }

    override fun getAdType(): String = "Banner"

    /**
     * Always true, so BaseAd.onAdLoaded marks every banner load as loaded and notifies listeners.
     */
    override fun isReady(): Boolean = true

    fun destroy() {
        if (adView.parent != null) {
            (adView.parent as ViewGroup).removeView(adView)
        }
        adView.visibility = View.GONE
        // Set before stopAutoRefresh so that the refresh stop takes this parameter into account.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView.stopAutoRefresh()
    }

    // ==================== Load retry ====================

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        failedLoadCount = 0
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        super.onAdLoadFailed(adUnitId, error)
        // Delay is 2^min(6, count) seconds: the first failure waits 2 s, the second 4 s, the sixth
        // and later 64 s.
        failedLoadCount++
        // Exponential backoff, capped at 2^6 seconds
        val delayMs = TimeUnit.SECONDS.toMillis(
            2.0.pow(minOf(6, failedLoadCount)).toLong()
        )
        mainHandler.postDelayed({ loadAdWithInfo() }, delayMs)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        super.onAdDisplayFailed(ad, error)
        loadAdWithInfo()
    }

    override fun onAdExpanded(ad: MaxAd) {}
    override fun onAdCollapsed(ad: MaxAd) {}

    // ==================== Public API ====================

    fun showBanner(activity: Activity, offset: Float, listener: AdListener?) {
        setPrimaryListener(listener)
        placeInLayout(activity, offset)
        adView.visibility = View.VISIBLE
        adView.startAutoRefresh()
    }
}
