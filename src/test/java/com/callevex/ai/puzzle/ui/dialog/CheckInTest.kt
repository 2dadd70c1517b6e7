/*
 * Tests the daily check-in on a fixed 360x640 dp mdpi screen through Home's launch, tap, dialog,
 * settle and watchAd helpers. start writes the claimed-day count, the streak and the last claim
 * time into SPConfig before the home screen launches, so the screen starts from that state.
 * claimToday goes through the check-in dialog and whichever reward dialog follows, pausing the
 * choreographer while the multiplier arrow sweeps. The tests cover the first day's claim with an
 * ad multiplier, the 7- and 14-day streak gifts, a missed day restarting the streak and the
 * automatic daily showing.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import ads.manager.AdManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.watchAd
import com.callevex.ai.puzzle.utils.ImageUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The daily check-in as the home screen's gift button opens it: the day's reward, its multiplier, the streak gifts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class CheckInTest {
    @After
    fun tearDown() = Home.stop()

    /**
     * Twelve hours before today's start, which always falls on the previous day, so a claim at
     * this time keeps the streak unbroken.
     */
    private val yesterday get() = ImageUtils.getTodayStart().timeInMillis - 12 * 3600_000L

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun visible(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    /** Starts the app with the stored check-in state: days claimed, days in a row, the last claim's time. */
    private fun start(claimed: Int, inARow: Int, lastClaim: Long): FragmentActivity {
        // The values are written before launch, so the gift's red dot and the dialog are built
        // from them.
        SPConfig.SIGN_INDEX.value = claimed
        SPConfig.CONTINUOUS_SIGN_INDEX.value = inARow
        SPConfig.SIGN_LAST_TIME.value = lastClaim
        return launch().get()
    }

    /** The multiplier's arrow sweeps for ever: while it does, frames run only as the clock moves. */
    private fun arrowSweeps(sweeps: Boolean) = ShadowChoreographer.setPaused(sweeps)

    private fun openCheckIn(activity: FragmentActivity): View {
        tap(activity.findViewById(R.id.iv_gift))
        return dialog<CheckInDialog>(activity)!!.requireView()
    }

    /** Claims today's reward without an ad, through whichever reward dialog the day has. */
    private fun claimToday(activity: FragmentActivity) {
        val checkIn = openCheckIn(activity)
        // Pausing frames stops the endlessly sweeping arrow from keeping the looper busy while the
        // dialogs are tapped.
        arrowSweeps(true)
        tap(checkIn.findViewById(R.id.tv_sign))
        // Some days show a CheckInRewardDialog and some do not. ?.let taps Continue only when the
        // dialog is there, after 3000 ms to let it settle.
        dialog<CheckInRewardDialog>(activity)?.let {
            settle(3000)
            tap(it.requireView().findViewById(R.id.ll_continue))
        }
        // Frames resume before the final settle so that the closing animations can finish.
        arrowSweeps(false)
        settle(5000)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun todaysRewardIsClaimedOnceAndAWatchedAdMultipliesItByTheMarkUnderTheArrow() {
        com.callevex.ai.puzzle.Screens.warmUp()
        val activity = start(0, 0, 0L)
        // With nothing claimed, the gift button's red dot shows.
        assertTrue(visible(activity.window.decorView, R.id.view_gift_red))
        val checkIn = openCheckIn(activity)
        // Day 1 pays 15, and the third sum shows 40.
        assertEquals(listOf("Day 1", "Day 7", "+15", "+40"), listOf(R.id.tv_day1, R.id.tv_day7, R.id.tv_sum1, R.id.tv_sum3).map { text(checkIn, it) })
        assertTrue(visible(checkIn, R.id.iv_focus1))
        // At this screen size, tv_sum7_3 fits on one line.
        assertEquals(1, checkIn.findViewById<TextView>(R.id.tv_sum7_3).lineCount)
        arrowSweeps(true)
        tap(checkIn.findViewById(R.id.tv_sign))
        val reward = dialog<CheckInRewardDialog>(activity)!!.requireView()
        // The first reward row shows today's 15 coins.
        assertEquals("15", text((reward.findViewById<ViewGroup>(R.id.ll_rewards)).getChildAt(0), R.id.tv_num))

        // An ad closed early multiplies nothing and claims nothing.
        tap(reward.findViewById(R.id.ll_ad))
        watchAd(activity, false)
        // After an ad that is not watched to its end, both gold and the claim count stay at 0.
        assertEquals(0, SPConfig.getGold())
        assertEquals(0, SPConfig.SIGN_INDEX.value)

        // The mark under the arrow when the ad starts is the one paid: x2.5 of 15 is 38 (rounded up).
        val mark = reward.findViewById<TextView>(R.id.tv_scale_cur)
        // The clock is stepped 10 ms at a time, for up to 300 steps, until the mark reads x2.5;
        // once it does, no further step runs.
        repeat(300) { if (mark.text.toString() != "x2.5") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        assertEquals("x2.5", mark.text.toString())
        // 510 ms pass before the click, past the half-second in which a second tap on the same
        // view is dropped.
        Thread.sleep(510)
        // Clicking directly, with no idle after it, keeps the arrow on x2.5 when the ad starts.
        reward.findViewById<View>(R.id.ll_ad).performClick()
        arrowSweeps(false)
        watchAd(activity, true)
        settle(5000)
        // 15 x 2.5 = 37.5, rounded up to 38. The reward dialog closes and the red dot goes.
        assertEquals(38, SPConfig.getGold())
        assertNull(dialog<CheckInRewardDialog>(activity))
        assertFalse(visible(activity.window.decorView, R.id.view_gift_red))

        // Claimed: day 1 is ticked and the button only says to come back tomorrow.
        val again = openCheckIn(activity)
        assertTrue(visible(again, R.id.iv_get1))
        // A second claim on the same day shows the already-claimed tip and changes neither the
        // count nor the gold.
        tap(again.findViewById(R.id.tv_sign))
        assertEquals(activity.getString(R.string.jig_reward_today), text(dialog<TipDialog>(activity)!!.requireView(), R.id.tv_content))
        assertEquals(1, SPConfig.SIGN_INDEX.value)
        assertEquals(38, SPConfig.getGold())
    }

    @Test
    fun sevenDaysInARowOpenTheFirstGiftAndAMissedDayStartsTheCountAgain() {
        // Six days have been claimed in a row, the last one yesterday, so today's claim is the
        // seventh.
        val activity = start(6, 6, yesterday)
        // Before the streak is full the gift only shows what it holds.
        tap(openCheckIn(activity).findViewById(R.id.fl_gift_1))
        assertTrue(visible(dialog<CheckInDialog>(activity)!!.requireView(), R.id.ll_gift))
        tap(dialog<CheckInDialog>(activity)!!.requireView().findViewById(R.id.iv_close))
        // Before the streak reaches 7, the first gift only shows its contents, and closing it pays
        // nothing.
        assertEquals(0, SPConfig.getGold())

        // Day 7 of the first week: 100 coins and a skin, then two hours of unlimited sections.
        claimToday(activity)
        // Day 7 pays 100 coins and skin 2004, and both counts reach 7.
        assertEquals(100, SPConfig.getGold())
        assertTrue(SPConfig.isSkinUnLock(2, 2004))
        assertEquals(listOf(7, 7), listOf(SPConfig.SIGN_INDEX.value, SPConfig.CONTINUOUS_SIGN_INDEX.value))
        val limit = dialog<PropLimitRewardDialog>(activity)!!
        assertEquals("Unlimited for 120 minutes", text(limit.requireView(), R.id.tv_time))
        // The time-limited reward reads 120 minutes, and prop 10006 is unlimited.
        assertTrue(ImageUtils.isPropUnlimited(10006))
        tap(limit.requireView().findViewById(R.id.ll_continue))
        assertNull(dialog<PropLimitRewardDialog>(activity))

        tap(openCheckIn(activity).findViewById(R.id.fl_gift_1))
        assertNotNull(dialog<RewardDialog2>(activity))
        // With 7 days in a row, the first gift opens RewardDialog2: gold goes from 100 to 200 and
        // tips read 10.
        assertEquals(listOf(200, 10), listOf(SPConfig.getGold(), SPConfig.getTip()))
        dialog<RewardDialog2>(activity)!!.dismissAllowingStateLoss()
        tap(dialog<CheckInDialog>(activity)!!.requireView().findViewById(R.id.fl_gift_1))
        // A second tap on the opened gift pays nothing more.
        assertEquals(listOf(200, 10), listOf(SPConfig.getGold(), SPConfig.getTip()))
        tap(dialog<CheckInDialog>(activity)!!.requireView().findViewById(R.id.iv_close))

        // The next claim after a missed day counts one day in a row.
        SPConfig.SIGN_LAST_TIME.value = yesterday - 2 * 24 * 3600_000L
        // The last claim is moved two more days back, so at least one day is missed, and this
        // claim restarts the streak at 1.
        claimToday(activity)
        assertEquals(1, SPConfig.CONTINUOUS_SIGN_INDEX.value)
    }

    @Test
    fun fourteenDaysInARowOpenTheSecondGift() {
        // Thirteen days in a row, so today's claim makes 14; the second gift then adds 200 coins
        // and 15 tips to whatever the claim left.
        val activity = start(13, 13, yesterday)
        claimToday(activity)
        assertEquals(14, SPConfig.CONTINUOUS_SIGN_INDEX.value)
        val gold = SPConfig.getGold()
        val tips = SPConfig.getTip()
        tap(openCheckIn(activity).findViewById(R.id.fl_gift_2))
        assertEquals(listOf(gold + 200, tips + 15), listOf(SPConfig.getGold(), SPConfig.getTip()))
    }

    @Test
    fun afterTheFirstFinishedPuzzleTheCheckInOpensByItselfOnceADay() {
        SPConfig.IS_AUTO_SHOW_SIGN.value = true
        // With IS_AUTO_SHOW_SIGN set, the check-in shows by itself on a resume once the
        // interstitial has loaded.
        val controller = launch()
        val activity = controller.get()
        // The interstitial must load before the pause and resume that bring the check-in up.
        Home.waitFor { AdManager.isInterstitialLoaded() }
        controller.pause().resume()
        settle()
        tap(dialog<CheckInDialog>(activity)!!.requireView().findViewById(R.id.iv_close))
        assertNull(dialog<CheckInDialog>(activity))
        controller.pause().resume()
        settle()
        // A second resume on the same day shows no check-in.
        assertNull(dialog<CheckInDialog>(activity))
    }
}
