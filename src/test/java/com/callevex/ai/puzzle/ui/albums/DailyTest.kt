/*
 * Opens the daily tab, taps its first month and checks the DailyActivity that opens: its title,
 * the order of its days, each day's tag, and that the free day opens the game without spending
 * coins.
 */
package com.callevex.ai.puzzle.ui.albums

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.DailyActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.fragment.DailyFragment
import com.callevex.ai.puzzle.ui.albums.Flow.cell
import com.callevex.ai.puzzle.ui.albums.Flow.opened
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The daily tab opens a month page; its free pictures open the picture screen. */
@RunWith(RobolectricTestRunner::class)
class DailyTest {
    @Before fun setUp() = Flow.start()
    @After fun tearDown() = Flow.stop()

    @Test
    fun monthPageListsItsDaysNewestFirstAndOpensAFreePicture() {
        val tab = Flow.tab(DailyFragment())
        val months = tab.requireView().findViewById<RecyclerView>(R.id.rv)
        // cell waits only for the view holder, not the picture, so the month is tapped as soon as
        // it is laid out.
        tap(cell(months, 0))
        val page = opened(tab.requireActivity(), DailyActivity::class.java)

        assertEquals("2024-6", page.findViewById<TextView>(R.id.tv_title).text.toString())
        val days = page.findViewById<RecyclerView>(R.id.rv)
        // Days are listed newest first, so position 0 is day 3 and position 2 is day 1.
        assertEquals(listOf("3", "2", "1"), (0..2).map { cell(days, it).findViewById<TextView>(R.id.tv_day).text.toString() })
        // The coin picture wears the coin tag, the free one none.
        assertEquals(View.VISIBLE, cell(days, 0).findViewById<View>(R.id.iv_coin).visibility)
        assertEquals(View.GONE, cell(days, 2).findViewById<View>(R.id.fl_tag).visibility)

        // Day 1, at position 2, is the free picture d0001; opening it leaves gold at 0.
        tap(Flow.loaded(days, 2))
        assertEquals("d0001", opened(page, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
        assertEquals(0, SPConfig.getGold())
    }
}
