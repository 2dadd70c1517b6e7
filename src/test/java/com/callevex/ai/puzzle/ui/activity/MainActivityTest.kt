/*
 * Launches MainActivity through Home and checks the home screen: tab paging, the top-bar buttons,
 * exiting with back, daily rewards, restoring a subscription, the spin and coin-gift timers, and
 * the interstitial countdown. Online time is moved forward in two ways. minutesOnline posts the
 * app's minute tick on RxBus. useTestClock swaps the RxJava computation scheduler for a
 * TestScheduler that a test advances by hand. Teardown stops Home and then resets RxJavaPlugins,
 * so a swapped scheduler never leaks into the next test.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.Purchase
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.ShadowBillingClient
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.nextStarted
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tab
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.waitFor
import com.callevex.ai.puzzle.ui.dialog.CheckInDialog
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.CoinGiftDialog
import com.callevex.ai.puzzle.ui.dialog.RewardDialog
import com.callevex.ai.puzzle.ui.dialog.RewardDialog2
import com.callevex.ai.puzzle.ui.dialog.SpinDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The home screen as the launcher opens it: its tabs, its top bar, its rewards and timers, and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh clock. Its time moves
     * only when advanceTimeBy is called.
     */
    private val clock = TestScheduler()

    @After
    fun tearDown() {
        Home.stop()
        // Undoes setComputationSchedulerHandler. Without it, later tests' interval timers would
        // stay frozen on a clock nobody advances.
        RxJavaPlugins.reset()
    }

    /** The screens' interval timers run on this clock from now on. */
    private fun useTestClock() = RxJavaPlugins.setComputationSchedulerHandler { clock }

    /** The app's one-minute tick, as MainApplication posts it while the app is in front. */
    private fun minutesOnline(minutes: Int) {
        // Each post counts as one minute online, so minutesOnline(9) sends nine ticks.
        repeat(minutes) { RxBus.getInstance().post(RxBusEvent("on_time_change", "")) }
        // Lets the main looper deliver the ticks before the caller checks the screen.
        settle(500)
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstStartListsTheBundledContentAndTheTabsSwitchPages() {
        val activity = launch().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // The Discover page is the pager's first child. Its inner tab pager's first page holds the
        // picture grid.
        val discoverGrid = pager.getChildAt(0).findViewById<ViewPager>(R.id.tab_paper).getChildAt(0)
            .findViewById<RecyclerView>(R.id.rv)
        // Day one reveals the first two free pictures.
        assertEquals(2, discoverGrid.adapter!!.itemCount)

        // The list ends on Discover, so after the loop the pager is back at page 0, as the first
        // tab expects.
        val pages = listOf(R.id.tv_daily to 1, R.id.tv_collect to 2, R.id.tv_event to 3, R.id.tv_my to 4, R.id.tv_discover to 0)
        for ((label, page) in pages) {
            tap(tab(activity, label))
            assertEquals(page, pager.currentItem)
        }
        tap(tab(activity, R.id.tv_daily))
        // Home.fragment walks nested child fragments as well, so it finds DailyFragment however
        // deep it is hosted.
        val dailyList = Home.fragment<com.callevex.ai.puzzle.ui.fragment.DailyFragment>(activity).requireView()
            .findViewById<RecyclerView>(R.id.rv)
        assertEquals(1, dailyList.adapter!!.itemCount)
        tap(tab(activity, R.id.tv_collect))
        val albums = Home.fragment<com.callevex.ai.puzzle.ui.fragment.CollectFragment>(activity).requireView()
            .findViewById<RecyclerView>(R.id.rv)
        // The album list holds two albums on a fresh start.
        assertEquals(2, albums.adapter!!.itemCount)

        // My Puzzles swaps the coin row for the logo and the settings button.
        tap(tab(activity, R.id.tv_my))
        // On My Puzzles the coin row is hidden and the settings button shows. Tapping back to
        // Discover reverses both.
        assertFalse(visible(activity, R.id.ll_top_main))
        assertTrue(visible(activity, R.id.iv_set))
        tap(tab(activity, R.id.tv_discover))
        assertTrue(visible(activity, R.id.ll_top_main))
        assertFalse(visible(activity, R.id.iv_set))
    }

    @Test
    fun topBarButtonsOpenTheirScreensAndTheCoinCounterFollowsTheBalance() {
        val activity = launch().get()
        tap(activity.findViewById(R.id.fl_coin))
        assertNotNull(dialog<CoinDialogs>(activity))
        dialog<CoinDialogs>(activity)!!.dismissAllowingStateLoss()
        tap(activity.findViewById(R.id.iv_gift))
        assertNotNull(dialog<CheckInDialog>(activity))
        dialog<CheckInDialog>(activity)!!.dismissAllowingStateLoss()
        tap(activity.findViewById(R.id.iv_badge))
        // Buttons that open activities are checked through the next started intent, since
        // Robolectric does not start them.
        assertEquals(BadgeActivity::class.java.name, nextStarted(activity))
        tap(activity.findViewById(R.id.fl_pvp))
        assertEquals(PvpSelectActivity::class.java.name, nextStarted(activity))
        tap(tab(activity, R.id.tv_my))
        tap(activity.findViewById(R.id.iv_set))
        assertEquals(SetActivity::class.java.name, nextStarted(activity))

        // The test expects "120" from a fresh balance of 0. The 3-second settle gives the counter
        // time to follow the balance change.
        SPConfig.addGold(120, true)
        settle(3000)
        assertEquals("120", activity.findViewById<TextView>(R.id.tv_coin).text.toString())
    }

    @Test
    fun backTwiceExitsForEveryPlayer() {
        for (adFree in listOf(false, true)) {
            // The exit must work both with and without the ad-free flag, so each pass sets it
            // before launching.
            AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = adFree
            val activity = launch().get()
            // Waits 3.1 s of real time after launch. The first back press must then leave the
            // screen open and the second must finish it.
            Thread.sleep(3100)
            activity.onBackPressed()
            assertFalse(activity.isFinishing)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun welcomeBackGivesTwentyCoinsOnceADayAfterThirtyFiveMinutesOnline() {
        // Last online time set to now, with 36 × 60 × 1000 = 2,160,000 ms (36 minutes) already
        // online today, one minute past the 35 the reward needs.
        SPConfig.LOGIN_ONLINE_LAST_TIME.value = System.currentTimeMillis()
        SPConfig.TODAY_ONLINE_TIME.value = 36 * 60 * 1000L
        val first = launch()
        assertEquals(20, SPConfig.getGold())
        val dialog = dialog<RewardDialog2>(first.get())!!
        assertTrue(dialog.requireView().findViewById<TextView>(R.id.tv_title).text.toString().contains("Welcome back"))
        // The first screen is destroyed and a second launch follows on the same day. The balance
        // stays at 20, so the reward is paid once a day.
        first.pause().stop().destroy()

        launch()
        assertEquals(20, SPConfig.getGold())
    }

    @Test
    fun aSubscriberGetsTheDailyVipRewardOnce() {
        AdConfig.IS_SUBSCRIBE.value = true
        val activity = launch().get()
        assertNotNull(dialog<RewardDialog>(activity))
        // A subscriber's daily reward is 50 coins and 30 tips. The second launch below must leave
        // the coins at 50.
        assertEquals(50, SPConfig.getGold())
        assertEquals(30, SPConfig.getTip())
        launch()
        assertEquals(50, SPConfig.getGold())
    }

    @Test
    @Config(shadows = [ShadowBillingClient::class])
    fun afterConsentTheStoreIsAskedAndAKeptSubscriptionIsRestored() {
        // Makes the billing shadow report one owned subscription under "subs", with the token
        // "week" and not yet acknowledged.
        ShadowBillingClient.owned["subs"] = listOf(Purchase(
            "{\"orderId\":\"GPA.1\",\"packageName\":\"com.callevex.ai.puzzle\"," +
                "\"productIds\":[\"cartoonjigsaw_weekly\"],\"purchaseTime\":1,\"purchaseState\":0," +
                "\"purchaseToken\":\"week\",\"acknowledged\":false}", ""))
        // The finally block clears the shadow's shared owned and acknowledged collections, so no
        // other test sees this subscription.
        try {
            launch()
            assertTrue(AdConfig.IS_SUBSCRIBE.value)
            // After launch, the purchase is both restored as a subscription and acknowledged by
            // its token.
            assertTrue(ShadowBillingClient.acknowledged.contains("week"))
        } finally {
            ShadowBillingClient.owned.clear()
            ShadowBillingClient.acknowledged.clear()
        }
    }

    @Test
    fun spinButtonShowsAfterTenMinutesOnlineOnTheFirstDayAndOpensTheWheel() {
        val activity = launch().get()
        // Nine minutes online is not enough; the tenth tick shows the spin button and its red dot.
        minutesOnline(9)
        assertFalse(visible(activity, R.id.fl_spin))
        minutesOnline(1)
        assertTrue(visible(activity, R.id.fl_spin))
        assertTrue(visible(activity, R.id.view_spin_red))
        tap(activity.findViewById(R.id.fl_spin))
        assertNotNull(dialog<SpinDialog>(activity))
    }

    @Test
    fun freeCoinGiftIsOfferedAfterFiveMinutesOnlineAtMostTwice() {
        val controller = launch()
        val activity = controller.get()
        fun offered(): Boolean {
            // Pausing and resuming the screen gives it the chance to offer the gift. The gift is
            // dismissed whenever it shows, so the next check starts clean.
            controller.pause().resume()
            settle()
            val gift = dialog<CoinGiftDialog>(activity) ?: return false
            gift.dismissAllowingStateLoss()
            settle()
            return true
        }
        // Trace: at 0 minutes there is no offer. At 6 minutes the first offer comes. At 15
        // minutes, 9 after that offer, there is none. At 17 minutes, 11 after it, the second offer
        // comes. Eleven more minutes bring nothing, so there are at most two offers.
        assertFalse(offered())
        minutesOnline(6)
        assertTrue(offered())
        // The next offer waits ten more minutes online.
        minutesOnline(9)
        assertFalse(offered())
        minutesOnline(2)
        assertTrue(offered())
        minutesOnline(11)
        assertFalse(offered())
    }

    @Test
    fun offTheFirstTabAnInterstitialFollowsAFiveSecondCountdown() {
        // Must run before launch so the screen's interval timers are created on the test clock.
        useTestClock()
        val activity = launch().get()
        tap(tab(activity, R.id.tv_daily))
        // Moves the test clock four minutes while the Daily tab is showing.
        clock.advanceTimeBy(4, TimeUnit.MINUTES)
        settle(500)
        val wait = dialog<WaitDialog>(activity)!!
        val message = wait.requireView().findViewById<TextView>(R.id.tv_load)
        // The wait message starts its countdown at "(5)".
        assertTrue(message.text.toString().endsWith("(5)"))
        // The countdown ticks once a second, then the dialog makes way for the ad.
        waitFor { message.text.toString().endsWith("(4)") }
        waitFor { dialog<WaitDialog>(activity) == null }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The ad is the last view added to the content root whose first child is a TextView
        // reading "Ad".
        waitFor { ((content.getChildAt(content.childCount - 1) as? ViewGroup)?.getChildAt(0) as? TextView)?.text == "Ad" }
    }
}
