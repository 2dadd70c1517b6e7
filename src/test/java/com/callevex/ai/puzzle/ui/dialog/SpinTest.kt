package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.utils.ImageUtils
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lucky wheel as the home screen's spin button opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class SpinTest {
    @After
    fun tearDown() = Home.stop()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun visible(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    private fun won(): List<Int> = Gson().fromJson(SPConfig.LAST_SPIN_DATA.value, IntArray::class.java).toList()

    /** Opens the wheel from the home screen, with today's spins as stored. */
    private fun openWheel(spun: String = ""): Pair<FragmentActivity, View> {
        SPConfig.IS_SHOW_SPIN.value = true
        // The wheel came up today, up to three hours ago (it shows for four).
        SPConfig.LAST_SPIN_START_TIME.value = maxOf(ImageUtils.getTodayStart().timeInMillis, System.currentTimeMillis() - 3 * 3600_000L)
        SPConfig.LAST_SPIN_DATA.value = spun
        val activity = launch().get()
        tap(activity.findViewById(R.id.fl_spin))
        return activity to dialog<SpinDialog>(activity)!!.requireView()
    }

    private fun spin(button: View) {
        tap(button)
        settle(8000)
    }

    /** Closes the wheel with its close button, as it stops its countdown only then. */
    private fun close(activity: FragmentActivity, wheel: View) {
        tap(wheel.findViewById(R.id.iv_close))
        settle()
        assertNull(dialog<SpinDialog>(activity))
    }

    /** The wheel's slots: prop and count; the first two spins of a day land only on the cheap ones. */
    private val slots = listOf(10001 to 40, 10003 to 1, 10006 to 3, 10002 to 3, 10001 to 35, 10003 to 3, 10006 to 1, 10002 to 5)
    private val cheap = setOf(1, 3, 4, 6)

    private fun counts() = listOf(SPConfig.getGold(), SPConfig.getTip(), SPConfig.getGameAlphaTool(), SPConfig.getQuadrant())

    private fun countsFor(won: List<Int>) = listOf(10001, 10002, 10003, 10006).map { id ->
        won.filter { slots[it].first == id }.sumOf { slots[it].second }
    }

    /** "Next spin in hh:mm:ss" as seconds. */
    private fun countdown(wheel: View) =
        text(wheel, R.id.tv_time_down).substringAfterLast(' ').split(':').fold(0L) { total, part -> total * 60 + part.toLong() }

    @Test
    fun theFirstSpinIsFreeThenAnAdOrThirtyCoinsBuyTheNextUntilMidnight() {
        SPConfig.addGold(30, false)
        val (activity, wheel) = openWheel()
        assertEquals("Free", text(wheel, R.id.tv_start))
        assertEquals(listOf(false, false, false), listOf(R.id.ll_btn_coin, R.id.iv_ad, R.id.tv_time_down).map { visible(wheel, it) })

        spin(wheel.findViewById(R.id.ll_play))
        assertEquals(1, won().size)
        assertEquals(slots[won()[0]].second.toString(), text(wheel, R.id.tv_cur_target))
        assertEquals("Spin", text(wheel, R.id.tv_start))
        assertEquals(listOf(true, true, true), listOf(R.id.ll_btn_coin, R.id.iv_ad, R.id.tv_time_down).map { visible(wheel, it) })
        // The wheel's day ends one second past midnight, counted down each second.
        Home.waitFor { text(wheel, R.id.tv_time_down).isNotEmpty() }
        val untilMidnight = (ImageUtils.getTodayStart().timeInMillis + 86_401_000L - System.currentTimeMillis()) / 1000
        val before = countdown(wheel)
        assertTrue(Math.abs(before - untilMidnight) < 5)
        Home.waitFor { countdown(wheel) < before }
        // Back leaves the wheel open: only its close button closes it.
        dialog<SpinDialog>(activity)!!.dialog!!.onBackPressed()
        settle()
        assertNotNull(dialog<SpinDialog>(activity))

        spin(wheel.findViewById(R.id.ll_btn_coin))
        assertEquals(2, won().toSet().size)
        assertTrue(cheap.containsAll(won()))

        // An ad closed early spins nothing; one watched to its end spins.
        tap(wheel.findViewById(R.id.ll_play))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        Home.waitFor { content.childCount > 1 }
        content.getChildAt(content.childCount - 1).performClick()
        settle(8000)
        assertEquals(2, won().size)
        tap(wheel.findViewById(R.id.ll_play))
        settle(14000)
        assertEquals(3, won().toSet().size)
        assertEquals(countsFor(won()), counts())
        close(activity, wheel)
    }

    @Test
    fun aCoinSpinWithoutThirtyCoinsOpensTheShopAndTheLastSlotEndsTheDaysWheel() {
        SPConfig.addGold(10, false)
        val (activity, wheel) = openWheel("[1]")
        // The second spin of the day draws only among the cheap slots still open.
        val draw = SpinDialog::class.java.getDeclaredMethod("pickRandomIndex").apply { isAccessible = true }
        assertEquals(setOf(3, 4, 6), (1..100).map { draw.invoke(dialog<SpinDialog>(activity)) as Int }.toSet())
        tap(wheel.findViewById(R.id.ll_btn_coin))
        assertNotNull(dialog<CoinDialogs>(activity))
        settle(6000)
        assertEquals(listOf(1), won())
        assertEquals(10, SPConfig.getGold())
        tap(dialog<CoinDialogs>(activity)!!.requireView().findViewById(R.id.iv_close))
        close(activity, wheel)
        Home.stop()

        // Seven slots won: the ad's spin can only land on the eighth, and then the wheel is done.
        val (activity2, wheel2) = openWheel("[1,3,4,6,0,2,5]")
        assertTrue(!visible(wheel2, R.id.ll_btn_coin))
        tap(wheel2.findViewById(R.id.ll_play))
        settle(14000)
        assertEquals(7, won().last())
        assertEquals(listOf(10, 5, 0, 0), counts())
        assertEquals("Completed", text(wheel2, R.id.tv_start))
        assertTrue(!visible(wheel2, R.id.ll_btn_coin) && !visible(wheel2, R.id.iv_ad))
        tap(wheel2.findViewById(R.id.ll_play))
        assertEquals(activity2.getString(R.string.jig_quadrant_done_tip), text(dialog<TipDialog>(activity2)!!.requireView(), R.id.tv_content))
        dialog<TipDialog>(activity2)!!.dismissAllowingStateLoss()
        close(activity2, wheel2)
    }
}
