/*
 * Robolectric tests of the VIP page, opened with the intent that the settings screen's VIP banner
 * starts. Billing is replaced by ShadowBillingClient, whose owned map holds the store's purchases
 * by product type. tearDown empties that map so that a kept purchase cannot leak into another
 * test. The tests check the shown plan prices, whether the free-trial panel or the plain weekly
 * plan shows, and what restore does with and without a kept subscription.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.ShadowBillingClient
import com.callevex.ai.puzzle.utils.ImageUtils
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The VIP page as Settings' banner opens it: the store's plans, the free trial, restore. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = [ShadowBillingClient::class])
class VipPageTest {

    @After
    fun tearDown() = ShadowBillingClient.owned.clear()

    private fun open(): SubActivity {
        val settings = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        PlayRobot.click(settings.findViewById(R.id.fl_vip))
        // The page is built from the intent that Settings started, so it gets the same extras as
        // in the app.
        val page = Robolectric.buildActivity(SubActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        PlayRobot.idle(100)
        return page
    }

    private fun text(page: SubActivity, id: Int) = page.findViewById<TextView>(id).text.toString()

    @Test
    fun thePlansShowTheStorePricesAndRestoreFindsOnlyAKeptSubscription() {
        val page = open()
        // Every plan shows "$1.99", the price the store answers with here.
        for (id in intArrayOf(R.id.tv_week_price, R.id.tv_monthly_price, R.id.tv_yearly_price)) assertEquals("$1.99", text(page, id))
        // The store offers no trial here: the plain weekly plan shows.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rl_weekly).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_free).visibility)

        // Nothing kept in the store: the player stays unpaid.
        PlayRobot.click(page.findViewById(R.id.tv_sub_reset))
        assertFalse(ImageUtils.isSubscribed())
        assertFalse(page.isFinishing)

        // A kept, acknowledged weekly subscription, with an empty signature.
        ShadowBillingClient.owned["subs"] = listOf(Purchase(
            "{\"orderId\":\"GPA.kept\",\"packageName\":\"com.callevex.ai.puzzle\",\"productIds\":[\"cartoonjigsaw_weekly\"]," +
                "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"kept\",\"acknowledged\":true}", ""))
        PlayRobot.click(page.findViewById(R.id.tv_sub_reset))
        assertTrue(ImageUtils.isSubscribed())
        // A restore that finds the subscription marks the player subscribed and closes the page.
        assertTrue(page.isFinishing)
    }

    @Test
    fun theWeeklyTrialIsOfferedOnlyToPlayersWhoNeverSubscribed() {
        // ProductDetails has no public constructor, so it is built by reflection from the store's
        // JSON.
        val parse = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        // Two pricing phases: a free three-day phase (P3D), then $1.99 weekly (P1W); the expected
        // tip is built from "3" and "$1.99", matching them.
        val trial = parse.newInstance("{\"productId\":\"cartoonjigsaw_weekly\",\"type\":\"subs\",\"title\":\"t\",\"name\":\"n\"," +
            "\"description\":\"d\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"trial\",\"basePlanId\":\"plan\"," +
            "\"offerId\":\"weekly-freetrial\",\"offerTags\":[],\"pricingPhases\":[" +
            "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P3D\",\"recurrenceMode\":2}," +
            "{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\",\"recurrenceMode\":1}]}]}")
        // The store's answer when it offers the trial.
        var page = open()
        // The store's answer is fed straight to the page, standing in for a real query.
        page.onSkuDetails(listOf(trial))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_free).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.rl_weekly).visibility)
        assertEquals(page.getString(R.string.sub_free_tip2, "3", "$1.99"), text(page, R.id.tv_price))

        // A player who once subscribed gets the plain weekly plan.
        AdConfig.IS_USE_SUB.value = true
        page = open()
        page.onSkuDetails(listOf(trial))
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_free).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rl_weekly).visibility)
    }
}
