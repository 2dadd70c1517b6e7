/*
 * Opens the discover tab, taps its more-categories button and reads the first three names in the
 * ClassifyAllDialog list. It then picks the third name and checks that the dialog is gone and that
 * the tab's pager has moved to the same index.
 */
package com.callevex.ai.puzzle.ui.albums

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.albums.Flow.cell
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import com.callevex.ai.puzzle.ui.dialog.ClassifyAllDialog
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The discover tab's "all categories" button lists every category and jumps to the one picked. */
@RunWith(RobolectricTestRunner::class)
class ClassifyAllTest {
    @Before fun setUp() = Flow.start()
    @After fun tearDown() = Flow.stop()

    @Test
    fun pickingACategoryClosesTheListOnItsTab() {
        val tab = Flow.tab(DiscoverFragment())
        val host = tab.requireActivity()
        tap(tab.requireView().findViewById(R.id.iv_classify_more))
        val dialog = Flow.dialog<ClassifyAllDialog>(host)!!
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rv)
        assertEquals(listOf("All", "Animals", "Nature"),
            (0..2).map { cell(list, it).findViewById<TextView>(R.id.tv_name).text.toString() })

        // Position 2 is Nature. With All at 0, the list index matches the pager index, so picking
        // Nature sets currentItem to 2.
        tap(Flow.loaded(list, 2))
        assertNull(Flow.dialog<ClassifyAllDialog>(host))
        assertEquals(2, tab.requireView().findViewById<ViewPager>(R.id.tab_paper).currentItem)
    }
}
