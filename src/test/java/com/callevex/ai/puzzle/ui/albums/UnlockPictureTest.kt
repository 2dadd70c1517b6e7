/*
 * Opens the first daily month page before each test, with AdManager initialised so that the ad
 * option can run, and checks what UnlockPictureDialog offers and does for the page's locked
 * pictures. The coin test spends gold only when it covers the price. The other test covers VIP, an
 * ad closed early, an ad watched to its end and the VIP button.
 */
package com.callevex.ai.puzzle.ui.albums

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.manager.AdManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.data.ContentRepository
import com.callevex.ai.puzzle.ui.activity.DailyActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.albums.Flow.cell
import com.callevex.ai.puzzle.ui.albums.Flow.idle
import com.callevex.ai.puzzle.ui.albums.Flow.opened
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A locked picture of a month page asks for coins, an ad or VIP, by its unlock state and price. */
@RunWith(RobolectricTestRunner::class)
class UnlockPictureTest {
    private lateinit var page: DailyActivity

    @Before
    fun setUp() {
        Flow.start()
        // AdManager is initialised after Flow.start and before the page opens.
        AdManager.init(RuntimeEnvironment.getApplication())
        val home = Flow.home()
        DailyActivity.start(home, ContentRepository.getDailyData()[0].key)
        // page is set here and read by every helper, so the helpers only work after setUp.
        page = opened(home, DailyActivity::class.java)
        idle(1000)
    }

    @After fun tearDown() = Flow.stop()

    /** Taps the picture of the month page at [position] once its preview is there. */
    private fun tapPicture(position: Int) = tap(Flow.loaded(page.findViewById(R.id.rv), position))

    /**
     * The !! fails the test at once when no unlock dialog is showing.
     */
    private fun dialogView(id: Int): View = Flow.dialog<UnlockPictureDialog>(page)!!.requireView().findViewById(id)

    @Test
    fun coinsAreSpentOnlyWhenEnoughAndThePictureThenOpens() {
        tapPicture(0) // d0003: 30 coins
        // This picture can only be bought with coins, so the ad option is hidden.
        assertEquals(View.GONE, dialogView(R.id.ll_ad).visibility)
        assertEquals("30", (dialogView(R.id.tv_coin) as TextView).text.toString())

        // With no gold, the coin button opens CoinDialogs, buys nothing and starts no screen.
        tap(dialogView(R.id.ll_coin))
        assertNotNull(Flow.dialog<CoinDialogs>(page))
        assertFalse(SPConfig.isBuyImage("d0003"))
        assertNull(shadowOf(page).nextStartedActivity)

        SPConfig.addGold(40, false)
        tap(dialogView(R.id.ll_coin))
        // 40 coins cover the 30-coin price, which leaves 40 - 30 = 10; the dialog closes and the
        // game opens on d0003.
        assertEquals(10, SPConfig.getGold())
        assertTrue(SPConfig.isBuyImage("d0003"))
        assertNull(Flow.dialog<UnlockPictureDialog>(page))
        assertEquals("d0003", opened(page, SelectGirdActivity::class.java).intent.getStringExtra("image_key"))
        // Once bought, the picture's cell no longer shows its tag.
        assertEquals(View.GONE, cell(page.findViewById(R.id.rv), 0).findViewById<View>(R.id.fl_tag).visibility)
    }

    @Test
    fun vipOpensWhatVipUnlocksAndAnAdUnlocksOnlyAfterItsReward() {
        // A VIP player opens a coin-or-ad picture at once; a coin-only one still asks, and offers VIP.
        AdConfig.IS_SUBSCRIBE.value = true
        // Subscribed, picture 1 (d0002, coins or an ad) opens the game at once. Picture 0 (d0003,
        // coins only) still shows the dialog, which is closed here.
        tapPicture(1)
        Flow.back(opened(page, SelectGirdActivity::class.java))
        tapPicture(0)
        tap(dialogView(R.id.iv_close))
        assertNull(Flow.dialog<UnlockPictureDialog>(page))
        // The flag is reset so that the rest of the test runs without a subscription.
        AdConfig.IS_SUBSCRIBE.value = false

        tapPicture(1) // d0002: 25 coins or an ad
        assertEquals(View.VISIBLE, dialogView(R.id.ll_coin).visibility)
        assertEquals(View.VISIBLE, dialogView(R.id.ll_ad).visibility)
        // An ad closed before its end pays nothing.
        tap(dialogView(R.id.ll_ad))
        val content = page.findViewById<ViewGroup>(android.R.id.content)
        // The ad is the last child added to the content view; clicking it closes the ad before its
        // end.
        content.getChildAt(content.childCount - 1).performClick()
        idle(1000)
        assertFalse(SPConfig.isBuyImage("d0002"))
        assertNotNull(Flow.dialog<UnlockPictureDialog>(page))

        tap(dialogView(R.id.ll_ad))
        // 3000 ms into the ad the picture is still unbought. After 7000 ms in all, the reward is
        // paid and the picture opens.
        idle(3000)
        assertFalse(SPConfig.isBuyImage("d0002"))
        idle(4000)
        assertTrue(SPConfig.isBuyImage("d0002"))
        val picture = opened(page, SelectGirdActivity::class.java)
        assertEquals("d0002", picture.intent.getStringExtra("image_key"))
        // The ad unlock spends no gold.
        assertEquals(0, SPConfig.getGold())
        Flow.back(picture)

        tapPicture(0)
        // In the coin-only picture's dialog, tv_buy opens SubActivity.
        tap(dialogView(R.id.tv_buy))
        opened(page, SubActivity::class.java)
    }
}
