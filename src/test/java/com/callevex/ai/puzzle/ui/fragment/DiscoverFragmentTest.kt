/*
 * Launches the home screen under Robolectric and checks the Discover tab. The banner carousel must
 * scroll on its own and open four kinds of destination, and a banner whose image file is already
 * stored must be marked at once. The test also covers the category tabs, the all-categories
 * dialog, locked pictures, the last-played card and the remove-ads offer. The discover helper
 * reaches the tab's view through Home.fragment, and launchLoaded waits for the first data load and
 * then for banner items. Screens that get started are read with nextIntent or nextStarted.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.config.ConfigUpdater
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.data.ContentRepository
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.DailyBean
import com.callevex.ai.puzzle.model.HomeBannerBean
import com.callevex.ai.puzzle.ui.activity.DailyActivity
import com.callevex.ai.puzzle.ui.activity.EventPuzzleActivity
import com.callevex.ai.puzzle.ui.activity.GameActivity
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.nextIntent
import com.callevex.ai.puzzle.ui.activity.Home.nextStarted
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.waitFor
import com.callevex.ai.puzzle.ui.activity.MainActivity
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.dialog.ClassifyAllDialog
import com.callevex.ai.puzzle.ui.dialog.RemoveAdDialog
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.google.android.material.tabs.TabLayout
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Discover tab as the home screen shows it: banners, categories, the last puzzle, the remove-ads offer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class DiscoverFragmentTest {

    @After
    fun tearDown() = Home.stop()

    /**
     * requireView throws if the fragment has no view yet, so this is only called after the
     * activity is launched.
     */
    private fun discover(activity: MainActivity) = Home.fragment<DiscoverFragment>(activity).requireView()

    /** Taps the banner for entry [index] of the banner config, scrolled into view (a touch holds the auto-scroll 8 s). */
    private fun tapBanner(banners: RecyclerView, index: Int) {
        // This is a synthetic cancel at the origin rather than a tap, so it cannot click a banner.
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        banners.scrollToPosition(index)
        // The 300 ms lets the scroll lay out the holder; without it
        // findViewHolderForAdapterPosition can return null and the !! below throws.
        settle(300)
        tap(banners.findViewHolderForAdapterPosition(index)!!.itemView)
    }

    /** Starts the home screen once its first data load is in, and waits for the Discover banners. */
    private fun launchLoaded(): MainActivity {
        val activity = Home.launchLoaded().get()
        // itemCount falls back to 0 while the adapter is still null, so the wait covers both a
        // missing adapter and an empty one.
        waitFor { (discover(activity).findViewById<RecyclerView>(R.id.rv_banner).adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    @Test
    fun bannersScrollByThemselvesAndOpenADailyMonthAnAlbumAnEventAndTheVipOffer() {
        // The banners load on the io threads and scroll every 4 s once they are in; that reload starts the wait again.
        val activity = launchLoaded()
        val banners = discover(activity).findViewById<RecyclerView>(R.id.rv_banner)
        // Twice: a banner that stops one page on (its neighbour still in view) is caught by the second.
        repeat(2) {
            val from = banners.computeHorizontalScrollOffset()
            // Settles at most 60 times, one second each, while the offset has not grown, so each
            // round waits about a minute before the assert.
            repeat(60) { if (banners.computeHorizontalScrollOffset() <= from) settle(1000) }
            assertTrue("from $from to ${banners.computeHorizontalScrollOffset()}", banners.computeHorizontalScrollOffset() > from)
            settle(1000)
        }

        tapBanner(banners, 0)
        // The banner order in the test data is: 0 a daily month, 1 album 1001, 2 an event, 3 the
        // VIP page.
        var intent = nextIntent(activity)!!
        assertEquals(DailyActivity::class.java.name, intent.component!!.className)
        // The group key must match the key of the repository's first daily entry.
        assertEquals((ContentRepository.getDailyData()[0] as DailyBean).key, intent.getStringExtra("groupKey"))
        tapBanner(banners, 1)
        intent = nextIntent(activity)!!
        assertEquals(PictureActivity::class.java.name, intent.component!!.className)
        assertEquals("1001", intent.getStringExtra("groupKey"))
        tapBanner(banners, 2)
        assertEquals(EventPuzzleActivity::class.java.name, nextStarted(activity))
        tapBanner(banners, 3)
        assertEquals(SubActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun aBannerWhoseFileIsAlreadyStoredShowsItAndTheTabStillHearsLaterEvents() {
        SPConfig.CURRENT_PLAY_IMAGE_ID.value = "f0001"
        val activity = launchLoaded()
        val banners = discover(activity).findViewById<RecyclerView>(R.id.rv_banner)
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        banners.scrollToPosition(2)
        // Read by reflection because the field is not public; entry 2 wraps an ActivityBean in a
        // HomeBannerBean.
        val bannerData = DiscoverFragment::class.java.getDeclaredField("bannerData").apply { isAccessible = true }
            .get(Home.fragment<DiscoverFragment>(activity)) as List<*>
        val event = (bannerData[2] as HomeBannerBean).bean as ActivityBean
        // Waits for the first binding to mark the file as stored before the flag is cleared.
        waitFor { event.isExistImg }
        // Bound again before the tab has marked it (another screen stored the file): the download reports at once.
        event.isExistImg = false
        // Rebinds only position 2; the assert checks that the rebind alone sets isExistImg back to
        // true.
        banners.adapter!!.notifyItemChanged(2)
        settle()
        assertTrue(event.isExistImg)
        // A game_open event on the bus must hide the last-play card, which shows the fragment
        // still receives bus events after the rebind.
        RxBus.getInstance().post(RxBusEvent("game_open", ""))
        settle()
        assertEquals(View.GONE, discover(activity).findViewById<View>(R.id.fl_last_play).visibility)
    }

    @Test
    fun eachCategoryHasItsPageAndTheAllCategoriesDialogJumpsToOne() {
        val activity = launch().get()
        val tabs = discover(activity).findViewById<TabLayout>(R.id.tab_layout)
        val pager = discover(activity).findViewById<ViewPager>(R.id.tab_paper)
        // The test data has three categories, so the tab count and the pager's page count must
        // both be 3.
        assertEquals(3, tabs.tabCount)
        assertEquals(3, pager.adapter!!.count)

        tap(discover(activity).findViewById(R.id.iv_classify_more))
        val all = dialog<ClassifyAllDialog>(activity)!!.requireView().findViewById<RecyclerView>(R.id.rv)
        settle()
        // The assert below expects position 2 of the dialog to select pager page 2.
        tap(all.findViewHolderForAdapterPosition(2)!!.itemView)
        settle()
        assertEquals(2, pager.currentItem)
        // "Nature" holds the one revealed picture of category 2.
        val nature = Home.all(activity).filterIsInstance<DiscoverClassifyFragment>()
            .map { it.requireView().findViewById<RecyclerView>(R.id.rv) }
        // Home.all returns every fragment, so the check passes if any classify list holds exactly
        // one item.
        assertTrue(nature.any { it.adapter!!.itemCount == 1 })
    }

    @Test
    fun picturesOpenTheirDetailOrTheUnlockDialogOrTheVipPageAsTheirLockSays() {
        val activity = launch().get()
        val pager = discover(activity).findViewById<ViewPager>(R.id.tab_paper)
        // Takes the first DiscoverClassifyFragment whose view is a direct child of the pager,
        // since other instances can exist.
        val all = Home.all(activity).filterIsInstance<DiscoverClassifyFragment>().first { it.requireView().parent == pager }
            .requireView().findViewById<RecyclerView>(R.id.rv)
        // A picture opens once its preview is fetched from the content server.
        waitFor { ContentRepository.getClassifyMap()[0]!!.list.all { it.isExistImg } }
        settle()

        tap(all.findViewHolderForAdapterPosition(0)!!.itemView)
        val intent = nextIntent(activity)!!
        assertEquals(SelectGirdActivity::class.java.name, intent.component!!.className)
        assertEquals("f0001", intent.getStringExtra("image_key"))
        // Position 1 is locked, so the unlock dialog opens instead of a screen; it is dismissed
        // and settled so it cannot catch the next tap.
        tap(all.findViewHolderForAdapterPosition(1)!!.itemView)
        assertNotNull(dialog<UnlockPictureDialog>(activity))
        dialog<UnlockPictureDialog>(activity)!!.dismissAllowingStateLoss()
        settle()
        // A VIP-only picture (five ads' worth) sends the player to the VIP page.
        ContentRepository.getClassifyMap()[0]!!.list[1].adState = 5
        tap(all.findViewHolderForAdapterPosition(1)!!.itemView)
        assertEquals(SubActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun theLastUnfinishedPuzzleCanBeContinuedDismissedOrFollowedToMyPuzzles() {
        // A stored current image id is what makes the last-play card show.
        SPConfig.CURRENT_PLAY_IMAGE_ID.value = "f0001"
        var activity = launch().get()
        val card = discover(activity).findViewById<View>(R.id.fl_last_play)
        assertEquals(View.VISIBLE, card.visibility)
        tap(card)
        val intent = nextIntent(activity)!!
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        assertEquals("f0001", intent.getStringExtra("image_key"))

        // Launched again for the second half, so the card's other actions run on a new home
        // screen.
        activity = launch().get()
        tap(discover(activity).findViewById(R.id.tv_last_more))
        // tv_last_more moves the main pager to page 4, the My Puzzles page.
        assertEquals(4, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        tap(Home.tab(activity, R.id.tv_discover))
        tap(discover(activity).findViewById(R.id.iv_close))
        // Closing the card clears the stored id to an empty string as well as hiding the card.
        assertEquals("", SPConfig.CURRENT_PLAY_IMAGE_ID.value)
        assertEquals(View.GONE, discover(activity).findViewById<View>(R.id.fl_last_play).visibility)
    }

    @Test
    fun afterTwentyMinutesOnTheFirstDayTheRemoveAdsOfferCountsDownAnHour() {
        val controller = launch()
        val activity = controller.get()
        val offer = discover(activity).findViewById<View>(R.id.fl_remove_ad)
        assertEquals(View.GONE, offer.visibility)
        // Twenty-one on_time_change events are posted to carry play time past the twenty minutes
        // after which the offer shows.
        repeat(21) { RxBus.getInstance().post(RxBusEvent("on_time_change", "")) }
        // The offer is looked at when the tab comes back to the front.
        controller.pause().resume()
        // The countdown starts at one hour, so right after it appears its text reads 00:59:ss.
        waitFor { offer.visibility == View.VISIBLE && discover(activity).findViewById<TextView>(R.id.tv_remove_time).text.startsWith("00:59:") }
        tap(offer)
        assertNotNull(dialog<RemoveAdDialog>(activity))
        // Once ads are bought away the offer goes.
        AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = true
        // The flag is set before the notification so that the fragment, when notified, sees ads as
        // removed.
        ConfigUpdater.notifyRemoveAd()
        settle()
        assertEquals(View.GONE, offer.visibility)
    }
}
