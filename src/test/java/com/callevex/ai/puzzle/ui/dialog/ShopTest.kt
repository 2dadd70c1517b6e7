/*
 * Opens the shop from the home screen's coin button and checks its counters, its pack amounts and
 * the daily allowance of three rewarded-ad coin grants. It also checks what happens when a pack
 * purchase is never paid, and how an open shop holds back the online timer. The day's allowance
 * returns once LOGIN_LAST_TIME is moved before today's start and the activity resumes. The timer
 * runs on a TestScheduler the test installs as RxJava's computation scheduler; teardown stops Home
 * and resets RxJava's hooks.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import android.widget.TextView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.watchAd
import com.callevex.ai.puzzle.utils.ImageUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The shop as the home screen opens it: the counters, the packs, and thirty free coins a watched ad, three a day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class ShopTest {
    /**
     * A virtual clock, installed only by the online-clock test; time on it moves only when that
     * test advances it.
     */
    private val clock = TestScheduler()

    @After
    fun tearDown() {
        Home.stop()
        RxJavaPlugins.reset()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun theShopShowsTheCountsAndGivesThirtyCoinsAWatchedAdThreeTimesADay() {
        SPConfig.addTip(5, false)
        SPConfig.addGameAlphaTool(2, false)
        SPConfig.addQuadrant(1, false)
        val controller = launch()
        val activity = controller.get()
        tap(activity.findViewById(R.id.fl_coin))
        val shop = dialog<CoinDialogs>(activity)!!.requireView()
        // Coins, hints, overlay tools and sections as set before launch: 0, 5, 2 and 1.
        assertEquals(listOf("0", "5", "2", "1"), listOf(R.id.tv_coin, R.id.tv_tip, R.id.tv_img, R.id.tv_quadrant).map { text(shop, it) })
        assertEquals(listOf("+30", "+720", "+1340", "+48", "+1200", "+6", "+50", "+5200", "+150", "+20", "+15"),
            listOf(R.id.tv_sum_1, R.id.tv_sum_2, R.id.tv_sum_3, R.id.tv_sum_4, R.id.tv_sum_5_1, R.id.tv_sum_5_2,
                R.id.tv_sum_5_3, R.id.tv_sum_7_1, R.id.tv_sum_7_2, R.id.tv_sum_7_3, R.id.tv_sum_7_4).map { text(shop, it) })
        // The day's remaining free-coin ads.
        assertEquals("3", text(shop, R.id.tv_ad_sum))

        // An ad closed before its end gives nothing and keeps the day's count.
        tap(shop.findViewById(R.id.ll_buy_coin1))
        watchAd(activity, false)
        assertEquals(0, SPConfig.getGold())
        assertEquals("3", text(shop, R.id.tv_ad_sum))
        repeat(3) {
            tap(shop.findViewById(R.id.ll_buy_coin1))
            watchAd(activity, true)
        }
        // Three completed ads at 30 coins each give 90 and use up the day's three.
        assertEquals(90, SPConfig.getGold())
        assertEquals("90", text(shop, R.id.tv_coin))
        assertEquals("0", text(shop, R.id.tv_ad_sum))
        // The fourth of the day is refused with a tip.
        tap(shop.findViewById(R.id.ll_buy_coin1))
        assertEquals(activity.getString(R.string.jis_shop_ad_coin_tip),
            text(dialog<TipDialog>(activity)!!.requireView(), R.id.tv_content))
        // A long settle after the refusal confirms that no coins arrive later.
        settle(6000)
        assertEquals(90, SPConfig.getGold())

        // The next day's first start gives three again.
        SPConfig.LOGIN_LAST_TIME.value = ImageUtils.getTodayStart().timeInMillis - 3600_000L
        // Pause and resume count as the next day's first start, because the last login now falls
        // an hour before today began.
        controller.pause().resume()
        settle()
        assertEquals("3", text(shop, R.id.tv_ad_sum))
    }

    @Test
    fun anUnpaidPackGivesNothingAndComingBackFromTheStoreOffersTheFreeCoinGift() {
        val controller = launch()
        val activity = controller.get()
        tap(activity.findViewById(R.id.fl_coin))
        val shop = dialog<CoinDialogs>(activity)!!.requireView()
        // The host has no store: the purchase is never paid.
        tap(shop.findViewById(R.id.ll_buy_gift))
        // Leaving and returning to the activity is what brings the gift; it must not appear while
        // the activity is stopped.
        controller.pause().stop()
        settle()
        assertNull(dialog<CoinGiftDialog>(activity))
        controller.start().resume()
        settle()
        // The unpaid pack granted no coins, hints or overlay tools.
        assertEquals(listOf(0, 0, 0), listOf(SPConfig.getGold(), SPConfig.getTip(), SPConfig.getGameAlphaTool()))
        assertNotNull(dialog<CoinGiftDialog>(activity))
    }

    @Test
    fun theShopHoldsTheOnlineClockUntilItsCloseButtonClosesIt() {
        // The app's one-minute tick runs on this clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val activity = launch().get()
        fun minutes(count: Long) {
            clock.advanceTimeBy(count, TimeUnit.MINUTES)
            settle(500)
        }
        tap(activity.findViewById(R.id.fl_coin))
        // A back press leaves the shop open; only its close button closes it.
        dialog<CoinDialogs>(activity)!!.dialog!!.onBackPressed()
        settle()
        assertNotNull(dialog<CoinDialogs>(activity))
        // Ten minutes pass with the shop open, and the wheel's button stays hidden.
        minutes(10)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fl_spin).visibility)
        tap(dialog<CoinDialogs>(activity)!!.requireView().findViewById(R.id.iv_close))
        assertNull(dialog<CoinDialogs>(activity))
        // Ten minutes online bring the lucky wheel's button.
        minutes(10)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fl_spin).visibility)
    }
}
