/*
 * Opens the shop dialog and the VIP screen with ShadowBillingClient in place of the billing
 * library's client, taps their buttons, and then plays the store's answer by calling the captured
 * purchase listener through deliver. Each test first runs Screens.warmUp, which must come before a
 * screen starts. Coin packs are checked for a single grant per token plus a consume, remove-ads
 * for the banner flag, and the weekly subscription for the VIP flag plus an acknowledgement.
 */
package com.callevex.ai.puzzle.billing

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.utils.ImageUtils
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Purchases from the shop and the VIP screen, handed to the project's purchase listener by the test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBillingClient::class])
class PurchaseTest {

    @Before
    fun warmUp() = com.callevex.ai.puzzle.Screens.warmUp()

    private fun idle() {
        // Five passes let callbacks that post further main-looper work settle before the
        // assertions.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Builds a purchase from the JSON the billing library parses: one product, purchase state 0,
     * not yet acknowledged, with the token that later shows up in consumed or acknowledged. The
     * signature is an empty string.
     */
    private fun purchase(product: String, token: String) = Purchase(
        "{\"orderId\":\"GPA.$token\",\"packageName\":\"com.callevex.ai.puzzle\",\"productIds\":[\"$product\"]," +
            "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"$token\",\"acknowledged\":false}", "")

    /** A player's tap; the dialogs ignore a second tap on one button within half a second. */
    private fun tap(view: View) {
        // Waiting 600 ms clears the half-second guard, so consecutive taps in one test all
        // register.
        Thread.sleep(600)
        view.performClick()
        idle()
    }

    private fun deliver(code: Int, vararg purchases: Purchase) {
        // Passes null rather than an empty list when no purchases are given.
        ShadowBillingClient.purchaseListener.onPurchasesUpdated(ShadowBillingClient.result(code),
            if (purchases.isEmpty()) null else purchases.toMutableList())
        idle()
    }

    @Test
    fun shopGrantsACoinPackOnceAndRemoveAdsAndNothingForACancelledOrFailedPurchase() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        CoinDialogs.show(activity)
        idle()
        val shop = activity.supportFragmentManager.fragments.filterIsInstance<CoinDialogs>().single()
        val gold = SPConfig.getGold()
        // The third bundle's four amounts and its price fit its row.
        assertEquals(1, shop.requireView().findViewById<TextView>(R.id.tv_sum_7_4).lineCount)
        shop.requireView().findViewById<View>(R.id.tv_price_07).let { assertTrue(it.right <= (it.parent as View).width) }

        tap(shop.requireView().findViewById(R.id.ll_buy_coin2))
        // A cancel with no purchase, and an error carrying one, must both leave the gold
        // unchanged.
        deliver(BillingResponseCode.USER_CANCELED)
        deliver(BillingResponseCode.ERROR, purchase("com.cartoon.jigsaw.puzzles.art.gold1", "failed"))
        assertEquals(gold, SPConfig.getGold())

        tap(shop.requireView().findViewById(R.id.ll_buy_coin2))
        val paid = purchase("com.cartoon.jigsaw.puzzles.art.gold1", "gold")
        deliver(BillingResponseCode.OK, paid)
        // The same purchase is delivered twice, yet gold rises by 720 only once and the token is
        // consumed only once.
        deliver(BillingResponseCode.OK, paid)
        assertEquals(gold + 720, SPConfig.getGold())
        assertEquals(listOf("gold"), ShadowBillingClient.consumed)

        // The banner still shows before remove-ads is bought, so the true afterwards proves the
        // purchase changed it.
        assertFalse(ImageUtils.shouldHideBannerAd())
        tap(shop.requireView().findViewById(R.id.ll_buy_ads))
        deliver(BillingResponseCode.OK, purchase("com.cartoon.jigsaw.puzzles.art.removeads", "ads"))
        assertTrue(AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value)
        assertTrue(ImageUtils.shouldHideBannerAd())
    }

    @Test
    fun subscriptionMakesTheSubscriberVip() {
        val activity = Robolectric.buildActivity(SubActivity::class.java).setup().get()
        idle()
        assertFalse(ImageUtils.isSubscribed())

        tap(activity.findViewById(R.id.rl_weekly))
        deliver(BillingResponseCode.OK, purchase("cartoonjigsaw_weekly", "vip"))
        assertTrue(AdConfig.IS_SUBSCRIBE.value)
        // A subscription is acknowledged, not consumed, so its token must appear in acknowledged.
        assertTrue(ShadowBillingClient.acknowledged.contains("vip"))
    }
}
