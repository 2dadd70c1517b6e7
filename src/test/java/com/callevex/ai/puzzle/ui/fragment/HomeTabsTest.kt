/*
 * Checks that the Daily, Collection and Events tabs of the home screen open what they list, and
 * that tabs fill in after a refresh that first found no data. Each test launches MainActivity
 * through Home, switches tabs with tab and tap, finds the tab's list or container through
 * Home.fragment, and reads the next started intent with nextIntent. The last test saves and then
 * empties the repository's themes, activities and daily banners and posts on_resources_refresh. It
 * opens the tabs while they are empty, restores the data and posts again.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.data.ContentRepository
import com.callevex.ai.puzzle.ui.activity.DailyActivity
import com.callevex.ai.puzzle.ui.activity.EventAllActivity
import com.callevex.ai.puzzle.ui.activity.EventCardActivity
import com.callevex.ai.puzzle.ui.activity.EventDetailsActivity
import com.callevex.ai.puzzle.ui.activity.EventPuzzleActivity
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.nextIntent
import com.callevex.ai.puzzle.ui.activity.Home.tab
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Daily, Collection and Events tabs open what they list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class HomeTabsTest {

    @After
    fun tearDown() = Home.stop()

    @Test
    fun aMonthOfTheDailyTabOpensItsPictures() {
        val activity = launch().get()
        tap(tab(activity, R.id.tv_daily))
        val months = Home.fragment<DailyFragment>(activity).requireView().findViewById<RecyclerView>(R.id.rv)
        tap(months.findViewHolderForAdapterPosition(0)!!.itemView)
        val intent = nextIntent(activity)!!
        assertEquals(DailyActivity::class.java.name, intent.component!!.className)
        // daily_banner_1 is the key of the first month in the test data.
        assertEquals("daily_banner_1", intent.getStringExtra("groupKey"))
    }

    @Test
    fun anAlbumOfTheCollectionTabOpensIt() {
        val activity = launch().get()
        tap(tab(activity, R.id.tv_collect))
        val albums = Home.fragment<CollectFragment>(activity).requireView().findViewById<RecyclerView>(R.id.rv)
        tap(albums.findViewHolderForAdapterPosition(0)!!.itemView)
        val intent = nextIntent(activity)!!
        assertEquals(PictureActivity::class.java.name, intent.component!!.className)
        assertEquals("1001", intent.getStringExtra("groupKey"))
    }

    @Test
    fun theEventsTabOpensEachEventByItsKindAndListsPastOnesByKind() {
        val activity = launch().get()
        tap(tab(activity, R.id.tv_event))
        val events = Home.fragment<EventsFragment>(activity).requireView()
        // Every event in view shows its banner once it is fetched: none stays on its spinner.
        fun spinners(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { spinners(v.getChildAt(it)) }
            else listOf(v).filter { it.id == R.id.iv_load && it.isShown }
        Home.waitFor { spinners(events).isEmpty() }
        // Events 1-2 head the tab, 3-7 are recommended, the rest are past events listed by kind.
        val newEvents = events.findViewById<android.view.ViewGroup>(R.id.ll_new_event)
        assertEquals(2, newEvents.childCount)
        // The first new event is a puzzle event and the second a card event, so each one opens a
        // different activity.
        tap(newEvents.getChildAt(0))
        assertEquals(EventPuzzleActivity::class.java.name, nextIntent(activity)!!.component!!.className)
        tap(newEvents.getChildAt(1))
        assertEquals(EventCardActivity::class.java.name, nextIntent(activity)!!.component!!.className)
        val recommended = events.findViewById<RecyclerView>(R.id.rv_recommend)
        recommended.scrollToPosition(0)
        // The 300 ms settle lays out the holder at position 0 before it is read.
        Home.settle(300)
        tap(recommended.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(EventDetailsActivity::class.java.name, nextIntent(activity)!!.component!!.className)

        // Pairs each section's more button with the eventType extra it must send: 0 theme, 1 card,
        // 2 puzzle. The default of -1 makes a missing extra fail.
        for ((section, kind) in listOf(R.id.tv_theme_more to 0, R.id.tv_card_more to 1, R.id.tv_puzzle_more to 2)) {
            val more = events.findViewById<View>(section)
            // The section row must be shown, which requires past events of that kind in the data.
            assertTrue((more.parent as View).isShown)
            tap(more)
            val intent = nextIntent(activity)!!
            assertEquals(EventAllActivity::class.java.name, intent.component!!.className)
            assertEquals(kind, intent.getIntExtra("eventType", -1))
        }
    }

    @Test
    fun tabsThatFoundNoDataFillInWhenTheResourcesRefresh() {
        val activity = Home.launchLoaded().get()
        // Kept so the data can be restored after the empty refresh.
        val themes = ContentRepository.getThemes()
        val events = ContentRepository.getActivityData()
        val months = ContentRepository.getDailyData()
        // Daily reloads, and Collection and Events first open, while no data is in.
        ContentRepository.setThemes(emptyList())
        ContentRepository.setActivities(emptyList())
        ContentRepository.setDailyBanners(emptyList())
        RxBus.getInstance().post(RxBusEvent("on_resources_refresh", ""))
        // Collection and Events are opened while the repository is empty, so their first load
        // finds nothing.
        tap(tab(activity, R.id.tv_collect))
        tap(tab(activity, R.id.tv_event))
        ContentRepository.setThemes(themes)
        ContentRepository.setActivities(events)
        ContentRepository.setDailyBanners(months)
        RxBus.getInstance().post(RxBusEvent("on_resources_refresh", ""))
        val daily = Home.fragment<DailyFragment>(activity).contentView.findViewById<RecyclerView>(R.id.rv)
        val albums = Home.fragment<CollectFragment>(activity).requireView().findViewById<RecyclerView>(R.id.rv)
        // Waiting on the album list gives the second refresh time to land before the daily list
        // and the events are read.
        Home.waitFor { albums.adapter!!.itemCount > 0 }
        // Daily must list every restored month, not only some of them.
        assertEquals(months.size, daily.adapter!!.itemCount)
        val newEvents = Home.fragment<EventsFragment>(activity).requireView().findViewById<ViewGroup>(R.id.ll_new_event)
        assertEquals(2, newEvents.childCount)
    }
}
