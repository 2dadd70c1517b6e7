/*
 * Checks ImageUtils' ad gating under three combinations of purchase flags. adsSeen sets the two
 * AdConfig flags, asks for an interstitial with a listener that records onAdDisplayed, advances
 * the main looper by ten seconds, and then reads shouldHideBannerAd. Before any check, the test
 * sets up a plain Activity, initialises AdManager and idles for one second.
 */
package com.callevex.ai.puzzle.utils

import android.app.Activity
import android.os.Looper
import ads.manager.AdManager
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Remove-ads and VIP keep banners and interstitials away; a player with neither sees them. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ads.manager"])
class AdGateTest {

    /**
     * Moves Robolectric's main-looper clock forward and runs the tasks due within that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Whether the banner shows and an interstitial is displayed, with the given purchase flags. */
    private fun adsSeen(removeAds: Boolean, vip: Boolean): Pair<Boolean, Boolean> {
        AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = removeAds
        AdConfig.IS_SUBSCRIBE.value = vip
        // This stays false unless onAdDisplayed fires during the ten seconds of idling.
        var displayed = false
        ImageUtils.showInterstitialAd(object : AdListener() {
            override fun onAdDisplayed(adInfo: AdInfo?) {
                displayed = true
            }
        })
        idle(10)
        // The first value is whether the banner shows, which is the inverse of hide; the second is
        // whether the interstitial was displayed.
        return !ImageUtils.shouldHideBannerAd() to displayed
    }

    @Test
    fun removeAdsAndVipHideBannersAndInterstitials() {
        Robolectric.buildActivity(Activity::class.java).setup()
        AdManager.init(RuntimeEnvironment.getApplication())
        idle(1)

        assertEquals(false to false, adsSeen(removeAds = true, vip = false))
        assertEquals(false to false, adsSeen(removeAds = false, vip = true))
        assertEquals(true to true, adsSeen(removeAds = false, vip = false))
    }
}
