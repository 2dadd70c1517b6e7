/*
 * Launches the home screen through Home's helpers and checks the offers it shows unprompted: the
 * free-coin gift, the subscriber's daily reward, a reward closed mid-animation and the remove-ads
 * offer after the day's fourth interstitial. It also checks that the ad-state row in settings is
 * hidden. Ads are finished or abandoned through watchAd, and purchases go through
 * ShadowBillingClient, whose listener the test calls by hand. The online timer runs on a
 * TestScheduler installed as RxJava's computation scheduler. Teardown stops Home, resets RxJava's
 * hooks and clears the recorded consumptions, so no test inherits another's state.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.ShadowBillingClient
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.waitFor
import com.callevex.ai.puzzle.ui.activity.Home.watchAd
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.callevex.ai.puzzle.ui.activity.SetActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** What the home screen offers by itself: the free-coin gift, the VIP's daily reward, the remove-ads offer; and the debug ad state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class OffersTest {
    @After
    fun tearDown() {
        Home.stop()
        // Undoes setComputationSchedulerHandler; otherwise later tests would keep the
        // TestScheduler, and their timers would move only when advanced by hand.
        RxJavaPlugins.reset()
        // consumed is shared across tests; clearing it keeps the single-token comparison in the
        // remove-ads test exact.
        ShadowBillingClient.consumed.clear()
    }

    /**
     * Reads the text of the TextView with this id under v as a String, for comparing with expected
     * labels.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun theFreeCoinGiftGivesThirtyCoinsAndAHintForAWatchedAd() {
        val controller = launch()
        val activity = controller.get()
        // The six time-change events, followed by a pause and resume, are the sequence this test
        // uses to bring up CoinGiftDialog.
        repeat(6) { RxBus.getInstance().post(RxBusEvent("on_time_change", "")) }
        controller.pause().resume()
        settle()
        val gift = dialog<CoinGiftDialog>(activity)!!
        // The prompt is a child fragment added after the gift itself, so its presence is polled
        // before single() takes it.
        waitFor { gift.childFragmentManager.fragments.any { it is CoinGiftDialog2 } }
        val prompt = gift.childFragmentManager.fragments.filterIsInstance<CoinGiftDialog2>().single().requireView()
        assertEquals(listOf("+30", "+1"), listOf(text(prompt, R.id.tv_coin), text(prompt, R.id.tv_hint)))

        tap(prompt.findViewById(R.id.ll_ad))
        // An ad not watched to the end leaves gold and hints at 0 and the day's free-coin count at
        // 3.
        watchAd(activity, false)
        assertEquals(listOf(0, 0, 3), listOf(SPConfig.getGold(), SPConfig.getTip(), SPConfig.SHOP_AD_COIN_COUNT.value))
        tap(prompt.findViewById(R.id.ll_ad))
        watchAd(activity, true)
        // The gift uses one of the day's three free-coin ads.
        assertEquals(listOf(30, 1, 2), listOf(SPConfig.getGold(), SPConfig.getTip(), SPConfig.SHOP_AD_COIN_COUNT.value))
        // The continue button appears only after the reward is paid, so its visibility is polled
        // before the tap.
        waitFor { prompt.findViewById<View>(R.id.ll_continue).visibility == View.VISIBLE }
        assertTrue(prompt.findViewById<View>(R.id.ll_continue).isShown)
        tap(prompt.findViewById(R.id.ll_continue))
        // The long settle gives the dialog time to close and the home coin label time to update
        // before either is checked.
        settle(5000)
        assertNull(dialog<CoinGiftDialog>(activity))
        assertEquals("30", activity.findViewById<TextView>(R.id.tv_coin).text.toString())
    }

    @Test
    fun theVipDailyRewardIsCollectedWithItsClaimButton() {
        // The subscription flag is set before launch, so the home screen opens RewardDialog as it
        // starts.
        AdConfig.IS_SUBSCRIBE.value = true
        val activity = launch().get()
        val reward = dialog<RewardDialog>(activity)!!.requireView()
        assertEquals(listOf("+50", "+30"), listOf(text(reward, R.id.tv_coin), text(reward, R.id.tv_hint)))
        tap(reward.findViewById(R.id.ll_ok))
        settle(5000)
        assertNull(dialog<RewardDialog>(activity))
        assertEquals("50", activity.findViewById<TextView>(R.id.tv_coin).text.toString())
    }

    @Test
    fun aRewardClaimedWhileItIsStillOpeningClosesAndCallsBackOnce() {
        val activity = launch().get()
        // Frames held: one runs per idle, and the card's opening moves 15 ms a frame. In one-second
        // idles the props fly and the reward is asked to close while the opening is still running.
        PlayRobot.pauseFrames()
        var closed = 0
        // The callback counts closes; the later check of exactly one fails if the interrupted
        // opening also closes the dialog.
        RewardDialog.showReward(activity, listOf(PropItem().apply { propId = 10001; count = 50 })) { closed++ }
        val card = { dialog<RewardDialog>(activity)?.view?.findViewById<View>(R.id.fl_root) }
        // The claim is tapped only once the card's animation has started, so it lands while the
        // opening is still running.
        assertTrue(PlayRobot.waitFor { card()?.animation?.hasStarted() == true })
        tap(card()!!.findViewById(R.id.ll_ok))
        // With one held frame per idle, these six idles move the opening by only 6 × 15 = 90 ms
        // while six seconds pass for everything else.
        repeat(6) { PlayRobot.idle(1000) }
        settle(5000)
        assertNull(dialog<RewardDialog>(activity))
        assertEquals(1, closed)
    }

    @Test
    @Config(shadows = [ShadowBillingClient::class])
    fun theDaysFourthInterstitialOffersRemoveAdsAndTheOfferGivesFiveHundredCoins() {
        // Three interstitials seen today; the home screen's timer brings the fourth.
        SPConfig.TODAY_SHOW_INTERSTITIAL_SUM.value = 3
        // Marks the last interstitial as shown now, alongside the count of 3 set just above.
        SPConfig.LAST_SHOW_INTERSTITIAL_TIME.value = System.currentTimeMillis()
        val clock = TestScheduler()
        // From here on, timers on the computation scheduler advance only through
        // clock.advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val activity = launch().get()
        tap(Home.tab(activity, R.id.tv_daily))
        // Four virtual minutes pass on the TestScheduler, and settle then runs the main-thread
        // work those timers posted.
        clock.advanceTimeBy(4, TimeUnit.MINUTES)
        settle(500)
        // The loading countdown runs five seconds of its own timer: waited for in two parts.
        waitFor { text(dialog<WaitDialog>(activity)!!.requireView(), R.id.tv_load).endsWith("(3)") }
        // The second part: the wait dialog is gone once its countdown has ended.
        waitFor { dialog<WaitDialog>(activity) == null }
        // The interstitial is watched to the end, after which RemoveAdDialog is expected.
        watchAd(activity, true)
        val offer = dialog<RemoveAdDialog>(activity)!!.requireView()
        assertEquals(listOf("500", "$1.99"), listOf(text(offer, R.id.tv_coin), text(offer, R.id.tv_buy)))

        tap(offer.findViewById(R.id.fl_buy))
        // The banner is still shown before the purchase arrives, so the later true can come only
        // from the purchase.
        assertFalse(ImageUtils.shouldHideBannerAd())
        // The purchase result is delivered by calling the listener held by ShadowBillingClient
        // with OK and one unacknowledged purchase, whose token "offer" is the one the consumption
        // check expects.
        ShadowBillingClient.purchaseListener.onPurchasesUpdated(ShadowBillingClient.result(BillingResponseCode.OK), mutableListOf(Purchase(
            "{\"orderId\":\"GPA.9\",\"packageName\":\"com.callevex.ai.puzzle\",\"productIds\":[\"com.cartoon.jigsaw.puzzles.art.bundle2\"]," +
                "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"offer\",\"acknowledged\":false}", "")))
        settle()
        // 500 coins credited from zero, the banner now hidden, the token consumed once and a
        // RewardDialog2 shown.
        assertEquals(500, SPConfig.getGold())
        assertTrue(ImageUtils.shouldHideBannerAd())
        assertEquals(listOf("offer"), ShadowBillingClient.consumed)
        assertNotNull(dialog<RewardDialog2>(activity))
    }

    @Test
    fun theAdStateDialogIsOnlyForADebugBuild() {
        // setup() takes the settings activity through create, start and resume.
        val settings = Robolectric.buildActivity(SetActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.rl_ads)
        assertEquals(View.GONE, row.visibility)
        // Both routes, clicking the hidden row and calling show directly, must leave no
        // AdStateDialog in this build.
        row.performClick()
        AdStateDialog.show(settings)
        settle()
        assertTrue(settings.supportFragmentManager.fragments.none { it is AdStateDialog })
    }
}
