/*
 * Covers the event screens opened from a bare home host. event picks the activity entry by id from
 * ContentRepository, opens it through ImageUtils and waits for the screen's loading view to go.
 * finish saves a play count and then announces each finished picture, so event progress moves
 * without a real game. The tests cover the card-event list, the album chain of event 103, the tile
 * grid of event 101 and the cards of event 102.
 */
package com.callevex.ai.puzzle.ui.albums

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.config.ConfigUpdater
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.data.ContentRepository
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.ui.activity.EventAllActivity
import com.callevex.ai.puzzle.ui.activity.EventCardActivity
import com.callevex.ai.puzzle.ui.activity.EventDetailsActivity
import com.callevex.ai.puzzle.ui.activity.EventPuzzleActivity
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.albums.Flow.cell
import com.callevex.ai.puzzle.ui.albums.Flow.opened
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import com.callevex.ai.puzzle.ui.albums.Flow.waitFor
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.fragment.EventDetailsFragment
import com.callevex.ai.puzzle.utils.ImageUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

/** The event screens: a list of one kind, the album event's album chain, the puzzle event's tiles, the card event's cards. */
@RunWith(RobolectricTestRunner::class)
class EventTest {
    @Before fun setUp() = Flow.start()
    @After fun tearDown() = Flow.stop()

    /** The event screen that the events tab opens for [id]. */
    private fun <A : Activity> event(id: String, type: Class<A>): A {
        val home = Flow.home()
        // single fails the test if no entry, or more than one, has this id.
        ImageUtils.openActivityBean(home, ContentRepository.getActivityData().single { it.id == id })
        val event = opened(home, type)
        waitFor("the event") { event.findViewById<View>(R.id.ll_loading).visibility == View.GONE }
        return event
    }

    /** What the game reports when a picture is finished. */
    private fun finish(vararg imageIds: String) = imageIds.forEach {
        SPConfig.addPlayImageCount(it)
        // Each id is saved first and announced second, the same order AlbumTest uses for one
        // picture.
        ConfigUpdater.notifyPlayChange(it, "play_$it", 1f, 36)
    }

    private fun visible(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun moreListsTheEventsOfOneKindAndOpensOne() {
        val home = Flow.home()
        // Kind 1 lists the card events, as the title and the 102 entry below show.
        EventAllActivity.start(home, 1)
        val list = opened(home, EventAllActivity::class.java)
        assertEquals("Card events", list.findViewById<TextView>(R.id.tv_title).text.toString())
        waitFor("the list") { list.findViewById<View>(R.id.ll_loading).visibility == View.GONE }
        val events = list.findViewById<RecyclerView>(R.id.rv)
        // Three card events are listed; the first opens event 102.
        assertEquals(3, events.adapter!!.itemCount)
        tap(cell(events, 0))
        assertEquals("102", opened(list, EventCardActivity::class.java).intent.getStringExtra("groupKey"))
    }

    @Test
    fun albumEventOpensTheNextAlbumOnlyOnceThePreviousIsFinished() {
        val event = event("103", EventDetailsActivity::class.java)
        assertEquals("Holidays", event.findViewById<TextView>(R.id.tv_title).text.toString())
        val pager = event.findViewById<ViewPager>(R.id.viewPager)
        // The pages are read from the fragment manager, so both EventDetailsFragment pages must
        // already exist; the size check proves it.
        val pages = event.supportFragmentManager.fragments.filterIsInstance<EventDetailsFragment>()
        assertEquals(2, pages.size)
        fun page(index: Int, id: Int) = pages[index].requireView().findViewById<View>(id)

        // Moving to page 1 and running the clock for 1000 ms lets the page change settle before
        // the buttons are read.
        pager.currentItem = 1
        Flow.idle(1000)
        assertTrue(visible(event, R.id.tv_btn_lock) && !visible(event, R.id.tv_btn_unlock))
        assertEquals(View.VISIBLE, page(1, R.id.iv_lock).visibility)
        tap(page(1, R.id.cardView))
        // Tapping the locked second album shows a TipDialog and starts no screen.
        assertNotNull(Flow.dialog<TipDialog>(event))
        assertNull(shadowOf(event).nextStartedActivity)

        // The event's badge promises its coins.
        tap(event.findViewById(R.id.iv_gift))
        // The event's badge promises 100 coins, the amount BadgeTest sees paid for badge 3.
        assertEquals("+100", event.findViewById<TextView>(R.id.tv_gift_coin).text.toString())

        val first = ImageInfoDao.getInstance().queryByAtlasId("2001").map { it.imageId }
        // Every picture of album 2001 but its first is finished, and the second album stays
        // locked; so the unlock waits for all of them, not for a count short of the last.
        finish(*first.drop(1).toTypedArray())
        assertEquals(View.VISIBLE, page(1, R.id.iv_lock).visibility)
        finish(first[0])
        // Album 2001 has 17 pictures. Finishing the first makes 17/17, marks page 0 done and
        // removes page 1's lock.
        assertEquals("17/17", (page(0, R.id.tv_num) as TextView).text.toString())
        assertEquals(View.VISIBLE, page(0, R.id.iv_done).visibility)
        assertEquals(View.GONE, page(1, R.id.iv_lock).visibility)
        assertTrue(visible(event, R.id.tv_btn_unlock))
        tap(event.findViewById(R.id.tv_btn_unlock))
        assertEquals("2002", opened(event, PictureActivity::class.java).intent.getStringExtra("groupKey"))
    }

    @Test
    fun puzzleEventRevealsTheBigPictureOnceEveryTileIsPlayed() {
        val event = event("101", EventPuzzleActivity::class.java)
        val pictures = event.findViewById<RecyclerView>(R.id.rv)
        // The puzzle event lists 16 pictures.
        assertEquals(16, pictures.adapter!!.itemCount)
        tap(Flow.loaded(pictures, 0))
        val game = opened(event, SelectGirdActivity::class.java)
        assertEquals("e2001_1", game.intent.getStringExtra("image_key"))

        // The tiles are album 2001's pictures without e2001_2, the big picture that the tiles
        // reveal.
        val tiles = ImageInfoDao.getInstance().queryByAtlasId("2001").map { it.imageId }.filter { it != "e2001_2" }
        // Every tile but the first is finished while the game screen is open; back then resumes
        // the event with the new progress.
        finish(*tiles.drop(1).toTypedArray())
        Flow.back(game)
        assertTrue(visible(event, R.id.grid_view) && !visible(event, R.id.fl_unlock))
        // The cover stays over the one unplayed tile, the first; the played ones show the picture below.
        val grid = event.findViewById<View>(R.id.grid_view)
        // The grid is drawn into a bitmap through Robolectric's legacy canvas shadow, which
        // records each rectangle drawn.
        val canvas = Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888))
        val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // Each round clears the history before drawing, so the count covers one draw only; the
        // wait ends as soon as any cover rectangle is drawn.
        waitFor("the cover") { drawn.resetCanvasHistory(); grid.draw(canvas); drawn.rectPaintHistoryCount > 0 }
        assertEquals(1, drawn.rectPaintHistoryCount)
        // Exactly one cover rectangle is drawn, at the grid's top-left corner (0, 0), over the
        // unplayed first tile.
        assertEquals(0f to 0f, drawn.getDrawnRect(0).left to drawn.getDrawnRect(0).top)

        finish(tiles[0])
        // Once the last tile is finished, the grid gives way to the unlock panel.
        assertTrue(!visible(event, R.id.grid_view) && visible(event, R.id.fl_unlock))
        waitFor("the enter button") { visible(event, R.id.tv_enter) }
        tap(event.findViewById(R.id.tv_enter))
        assertEquals("e2001_2", opened(event, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
    }

    @Test
    fun cardEventUnlocksItsPictureOnceEveryCardIsCollected() {
        val event = event("102", EventCardActivity::class.java)
        assertTrue(visible(event, R.id.iv_mask))
        val cards = event.findViewById<RecyclerView>(R.id.rv)
        // The card image is awaited first; its search mark shows until e2002_1 is finished.
        waitFor("the card") { cell(cards, 0).findViewById<View>(R.id.iv_image).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, cell(cards, 0).findViewById<View>(R.id.iv_search).visibility)
        tap(cell(cards, 0))
        val game = opened(event, SelectGirdActivity::class.java)
        assertEquals("e2002_1", game.intent.getStringExtra("image_key"))

        finish("e2002_1")
        Flow.back(game)
        // Once its one card is collected, the mask is gone and the unlock panel shows; its button
        // opens the event's picture e2002_2.
        assertTrue(!visible(event, R.id.iv_mask) && visible(event, R.id.fl_unlock))
        assertEquals(View.GONE, cell(cards, 0).findViewById<View>(R.id.iv_search).visibility)
        tap(event.findViewById(R.id.cv_unlock))
        assertEquals("e2002_2", opened(event, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
    }
}
