/*
 * Base for MAX ad wrappers that turns each SDK callback into AdInfo events for up to two
 * listeners, notifying the primary before the secondary. Subclasses supply the type label and the
 * readiness check, and use the protected getters to send their own loading events. A loaded flag
 * records whether the last load arrived while the subclass reported ready, and load or display
 * failures clear it. Revenue callbacks can be forwarded to Adjust when the revenue config enables
 * it.
 */
package com.zaldelia.lib.ad.ad

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.zaldelia.lib.ad.model.AdInfo
import ads.manager.AdManager
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.config.AdRevenueConfig

abstract class BaseAd: MaxAdListener {

    /**
     * Replaced on every subclass show call; the secondary is changed only through
     * setSecondaryListener, so both can receive the same events.
     */
    private var primaryListener: AdListener? = null
    private var secondaryListener: AdListener? = null
    private var loaded = false

    abstract fun getAdType(): String

    abstract fun isReady(): Boolean

    protected fun getSecondaryListener(): AdListener? = secondaryListener

    protected fun getPrimaryListener(): AdListener? = primaryListener

    fun isLoaded(): Boolean {
        return loaded
    }

    fun setSecondaryListener(listener: AdListener?) {
        this.secondaryListener = listener
    }

    fun setPrimaryListener(listener: AdListener?) {
        this.primaryListener = listener
    }

    protected fun trackAdRevenue(ad: MaxAd?) {
        // Skipped when Adjust reporting is disabled or the SDK passes null; revenue is reported in
        // USD with the mediation network, unit and placement.
        if (AdRevenueConfig.isAdjustEnabled() && ad != null) {
            val adRevenue = AdjustAdRevenue("applovin_max_sdk")
            adRevenue.setRevenue(ad.revenue, "USD")
            adRevenue.setAdRevenueNetwork(ad.networkName)
            adRevenue.setAdRevenueUnit(ad.adUnitId)
            adRevenue.setAdRevenuePlacement(ad.placement)
            Adjust.trackAdRevenue(adRevenue)
        }
    }
    // ==================== MaxAdListener ====================
    override fun onAdLoaded(ad: MaxAd) {
        // Reset first so that a load arriving while isReady() is false leaves loaded false and
        // sends no onAdLoaded.
        loaded = false
        if (isReady()) {
            loaded = true
            val adInfo = AdManager.buildAdInfo(getAdType(), ad)
            primaryListener?.onAdLoaded(adInfo)
            secondaryListener?.onAdLoaded(adInfo)
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        val adInfo = AdManager.buildAdInfo(getAdType(), ad)
        primaryListener?.onAdDisplayed(adInfo)
        secondaryListener?.onAdDisplayed(adInfo)
        // Each display is also reported as an impression, after onAdDisplayed has reached both
        // listeners.
        primaryListener?.onAdImpression(adInfo)
        secondaryListener?.onAdImpression(adInfo)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        loaded = false
        val adInfo = AdManager.buildAdInfo(getAdType(), ad)
        // Uses the SDK message, or a built one naming the type and unit id when that message is
        // null.
        val e = Exception(error.message ?: "${getAdType()}  onAdDisplayFailed adUnitId->  ${ad.adUnitId} ")
        primaryListener?.onAdDisplayFailed(adInfo, e)
        secondaryListener?.onAdDisplayFailed(adInfo, e)
    }

    override fun onAdClicked(ad: MaxAd) {
        val adInfo = AdManager.buildAdInfo(getAdType(), ad)
        primaryListener?.onAdClicked(adInfo)
        secondaryListener?.onAdClicked(adInfo)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loaded = false
        // No MaxAd exists on a load failure, so AdInfo is built by hand from the unit id with
        // empty name and page.
        val adInfo = AdInfo()
        adInfo.adId = adUnitId
        adInfo.type = getAdType()
        adInfo.name = ""
        adInfo.page = ""
        val e = Exception(error.message ?: "${getAdType()}  onAdLoadFailed:  adUnitId-> $adUnitId ")
        primaryListener?.onAdLoadFailed(adInfo, e)
        secondaryListener?.onAdLoadFailed(adInfo, e)
    }

    override fun onAdHidden(ad: MaxAd) {
        val adInfo = AdManager.buildAdInfo(getAdType(), ad)
        primaryListener?.onAdHidden(adInfo)
        secondaryListener?.onAdHidden(adInfo)
        // Hiding is reported twice, as onAdHidden and then onAdClosed.
        primaryListener?.onAdClosed(adInfo)
        secondaryListener?.onAdClosed(adInfo)
    }
}
