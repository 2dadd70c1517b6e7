/*
 * Drives the collection tab and the album screen under Robolectric, with Flow starting the content
 * server and loading the data before each test and closing every opened screen after it. album
 * taps a list cell, builds the PictureActivity that the tap asked for and waits until its loading
 * view is gone, so that later lookups see the listed pictures. The coin test follows the progress
 * count, the favourite toggle, a locked picture's route to the shop and the whole-album purchase.
 * The VIP test follows the routes to the subscription screen, the reward tip and play once
 * subscribed.
 */
package com.callevex.ai.puzzle.ui.albums

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.ConfigUpdater
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.albums.Flow.cell
import com.callevex.ai.puzzle.ui.albums.Flow.opened
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import com.callevex.ai.puzzle.ui.albums.Flow.waitFor
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.fragment.CollectFragment
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The collection tab opens an album: its pictures, favourite, whole-album unlock and completion reward. */
@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    /**
     * Flow.start must run before any screen is built, since the tab lists the data it loads.
     */
    @Before fun setUp() = Flow.start()
    /**
     * Flow.stop destroys the opened screens, newest first, and stops the server, so no screen
     * keeps running into the next test.
     */
    @After fun tearDown() = Flow.stop()

    /** Opens the album at [position] of the collection tab once its pictures are listed. */
    private fun album(position: Int, tab: CollectFragment = Flow.tab(CollectFragment())): PictureActivity {
        // When no tab is passed, the default argument hosts a fresh collection tab. The tap only
        // records an intent, which opened then turns into the album screen.
        tap(cell(tab.requireView().findViewById(R.id.rv), position))
        val album = opened(tab.requireActivity(), PictureActivity::class.java)
        // waitFor runs the main looper in 20 ms steps, for at most 400 rounds, and then fails the
        // test with "the pictures".
        waitFor("the pictures") { album.findViewById<View>(R.id.ll_loading).visibility == View.GONE }
        return album
    }

    /**
     * loaded returns the cell only once its iv_load view is gone, so taps land on a cell whose
     * picture is shown.
     */
    private fun picture(album: PictureActivity, position: Int) = Flow.loaded(album.findViewById(R.id.rv), position)

    private fun text(album: PictureActivity, id: Int) = album.findViewById<TextView>(id).text.toString()

    /**
     * Taps OK on the newest TipDialog of the album; the !! fails the test at once if no
     * confirmation is showing.
     */
    private fun confirm(album: PictureActivity) = tap(Flow.dialog<TipDialog>(album)!!.requireView().findViewById(R.id.tv_ok))

    @Test
    fun coinAlbumShowsItsProgressAndIsFavouredAndUnlockedWholeForAFifthOfItsPrices() {
        // A finished picture, as the game reports it, counts in the album's progress.
        val tab = Flow.tab(CollectFragment())
        val albums = tab.requireView().findViewById<RecyclerView>(R.id.rv)
        // Before any play, the first album shows 0 of its 2 pictures as finished.
        assertEquals("0/2", cell(albums, 0).findViewById<TextView>(R.id.tv_num).text.toString())
        SPConfig.addPlayImageCount("t1001_1")
        // The count is saved first and the change announced second, as the game reports it; the
        // cell is then polled until it reads 1/2.
        ConfigUpdater.notifyPlayChange("t1001_1", "play", 1f, 36)
        waitFor("the progress") { cell(albums, 0).findViewById<TextView>(R.id.tv_num).text.toString() == "1/2" }

        val album = album(0, tab)
        assertEquals("Cats", text(album, R.id.tv_title))
        assertEquals("2 puzzles", text(album, R.id.tv_sub_title))
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.ll_coin_unlock).visibility)
        // The whole-album price shows 50 struck down to 10, a fifth of it: 50 / 5 = 10.
        assertEquals("50" to "10", text(album, R.id.tv_src_coin) to text(album, R.id.tv_dst_coin))

        // Favourite on at once; off after a confirmation.
        tap(album.findViewById(R.id.iv_collect))
        assertTrue(SPConfig.isCollectTheme("1001"))
        tap(album.findViewById(R.id.iv_collect))
        // Removing a favourite goes through a TipDialog, so the second tap alone leaves the theme
        // favoured until confirm taps OK.
        confirm(album)
        assertFalse(SPConfig.isCollectTheme("1001"))

        // The locked picture, which only the whole album unlocks, shows the lock in its tag, and
        // offers the whole album; without the coins the shop opens instead.
        assertTrue(picture(album, 1).findViewById<View>(R.id.iv_lock).isShown)
        tap(picture(album, 1))
        // The prompt names the 10-coin album price. Confirming with no gold opens CoinDialogs
        // instead of buying, so picture t1001_2 stays unbought.
        assertTrue(Flow.dialog<TipDialog>(album)!!.requireView().findViewById<TextView>(R.id.tv_content).text.contains("10"))
        confirm(album)
        assertNotNull(Flow.dialog<CoinDialogs>(album))
        assertFalse(SPConfig.isBuyImage("t1001_2"))

        // 15 coins cover the 10-coin price, which leaves 15 - 10 = 5 after the purchase.
        SPConfig.addGold(15, false)
        tap(album.findViewById(R.id.ll_buy))
        confirm(album)
        assertEquals(5, SPConfig.getGold())
        assertTrue(SPConfig.isBuyTheme("1001") && SPConfig.isBuyImage("t1001_2"))
        // Once the album is bought, the bottom buy bar is gone and picture 2 no longer shows its
        // lock.
        assertEquals(View.GONE, album.findViewById<View>(R.id.fl_bottom).visibility)
        assertFalse(picture(album, 1).findViewById<View>(R.id.iv_lock).isShown)
        tap(picture(album, 1))
        assertEquals("t1001_2", opened(album, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun vipAlbumLeadsToVipAndShowsTheCompletionRewardTip() {
        com.callevex.ai.puzzle.Screens.warmUp()
        val album = album(1)
        assertEquals("Flowers", text(album, R.id.tv_title))
        // This album offers VIP instead of coins. Both the buy bar and the VIP-only picture open
        // SubActivity, and back returns to the album each time.
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.ll_vip).visibility)
        tap(album.findViewById(R.id.ll_buy))
        Flow.back(opened(album, SubActivity::class.java))
        tap(picture(album, 1))
        Flow.back(opened(album, SubActivity::class.java))

        tap(album.findViewById(R.id.iv_gift))
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.fl_rewards).visibility)
        // The gift's tip shows the album's completion reward of 50 coins.
        assertEquals("+50", text(album, R.id.tv_gift_coin))
        // The tip, right-aligned with the gift, starts on the screen.
        assertTrue(album.findViewById<View>(R.id.fl_rewards).x >= 0)

        // A VIP player plays the VIP-only picture.
        AdConfig.IS_SUBSCRIBE.value = true
        // With the subscription flag set, the same tap that opened SubActivity before now opens
        // the game on t1002_2.
        tap(picture(album, 1))
        assertEquals("t1002_2", opened(album, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
    }
}
