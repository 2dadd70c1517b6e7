/*
 * Robolectric tests of the skin shop, with its background, effect and frame tabs (rv_bg,
 * rv_effect, rv_frame). A cell is picked, the unlock panel it shows is checked (coins, ad, VIP or
 * check-in), and then the use button is tapped. The effect is read from SPConfig: the coin
 * balance, isSkinUnLock(type, id), and the SKIN_*_FILE_NAME values of the skin in use. Home and
 * PlayRobot helpers launch the home screen, click, wait and watch ads. The last test swaps
 * RxJava's IO scheduler, and tearDown resets the RxJava plugins and stops Home so that nothing
 * leaks into the next test.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ads.manager.AdManager
import app.config.ConfigUpdater
import cdn.ContentServer
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.dialog.CheckInDialog
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.zaldelia.lib.ad.config.AdConfig
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The skin shop from the home screen's skin button: backgrounds, effects and frames, and how each unlocks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class SkinShopTest {

    @After
    fun tearDown() {
        Home.stop()
        RxJavaPlugins.reset()
    }

    /**
     * Skins load asynchronously, so a shop counts as open only once the background list has cells;
     * the !! assumes the adapter is already set.
     */
    private fun open(intent: Intent): SkinActivity {
        val shop = Robolectric.buildActivity(SkinActivity::class.java, intent).setup().get()
        PlayRobot.waitFor { shop.findViewById<RecyclerView>(R.id.rv_bg).adapter!!.itemCount > 0 }
        PlayRobot.idle(100)
        return shop
    }

    /** Picks the cell at [position] of the visible tab's list [list]. */
    private fun pick(shop: SkinActivity, list: Int, position: Int) {
        // The view holder is null for a cell that isn't laid out, and the !! then fails the test.
        PlayRobot.click(shop.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView)
    }

    private fun shown(shop: SkinActivity, id: Int) = shop.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Adds the difference to reach the target; for example, with 40 coins held, setGold(150) adds
     * 110.
     */
    private fun setGold(gold: Int) = SPConfig.addGold(gold - SPConfig.getGold(), true)

    @Test
    fun theHomeSkinButtonOpensTheShopWhereCoinsBuyAFrameThatIsThenUsed() {
        val home = Home.launch().get()
        Home.tap(home.findViewById(R.id.fl_skin))
        val intent = Home.nextIntent(home)!!
        assertEquals(SkinActivity::class.java.name, intent.component!!.className)
        val shop = open(intent)
        val backgrounds = shop.findViewById<RecyclerView>(R.id.rv_bg)
        // The shop lists four backgrounds.
        assertEquals(4, backgrounds.adapter!!.itemCount)
        // Their icons are fetched from the content server and shown in place of the loading view.
        assertTrue(PlayRobot.waitFor {
            (0..3).all { backgrounds.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.iv_skin)?.visibility == View.VISIBLE }
        })
        // The default background is in use.
        assertEquals(shop.getString(R.string.jis_in_use), shop.findViewById<TextView>(R.id.tv_use).text.toString())

        // 150 coins buy the 100-coin frame, leaving the 50 asserted after purchase.
        setGold(150)
        PlayRobot.click(shop.findViewById(R.id.fl_skin_frame))
        // No frame, the free frame, then the 100-coin frame.
        pick(shop, R.id.rv_frame, 2)
        assertTrue(shown(shop, R.id.ll_coin))
        assertEquals("100", shop.findViewById<TextView>(R.id.tv_unlock_coin).text.toString())
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        // The purchase is confirmed in the TipDialog that the first tap opens.
        PlayRobot.tapIn<TipDialog>(shop, R.id.tv_ok)
        assertEquals(50, SPConfig.getGold())
        // The frame just bought is checked as type 1, id 1002.
        assertTrue(SPConfig.isSkinUnLock(1, 1002))
        assertTrue(shown(shop, R.id.tv_use))
        // Once bought, the same button uses the frame, and the stored frame file becomes kuang2.
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        assertTrue(PlayRobot.waitFor { SPConfig.SKIN_FAME_FILE_NAME.value == "kuang2" })
        assertEquals(shop.getString(R.string.jis_in_use), shop.findViewById<TextView>(R.id.tv_use).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAdSkinIsUnlockedByAWatchedAdAndThenUsedInTheNextGame() {
        com.callevex.ai.puzzle.Screens.warmUp()
        val home = Home.launch().get()
        Home.tap(home.findViewById(R.id.fl_skin))
        val shop = open(Home.nextIntent(home)!!)
        // The last background is unlocked by a rewarded ad.
        pick(shop, R.id.rv_bg, 3)
        assertTrue(shown(shop, R.id.ll_ad))
        // The tap waits for a loaded rewarded ad; the wait's result itself is not asserted.
        PlayRobot.waitFor { AdManager.isRewardedLoaded() }
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        Home.watchAd(shop, true)
        // The rewarded background is checked as type 2, id 2005.
        assertTrue(SPConfig.isSkinUnLock(2, 2005))
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        // Its file is fetched from the content server before it is stored, so the next game shows it.
        assertTrue(PlayRobot.waitFor { SPConfig.SKIN_BG_FILE_NAME.value == "bg5" })
        // Opens f0001's detail screen, picks a 16-piece grid and starts the game, whose background
        // view must then hold a drawable.
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        assertNotNull(game.findViewById<ImageView>(R.id.iv_bg).drawable)
    }

    @Test
    fun vipSkinsOpenTheVipPageCheckInSkinsTheCalendarAndTooFewCoinsTheShop() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SkinActivity::class.java)
        var shop = open(intent)
        // Backgrounds: the default, a VIP one, a check-in one.
        pick(shop, R.id.rv_bg, 1)
        assertTrue(shown(shop, R.id.ll_vip))
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        // The VIP background sends a player without a subscription to the VIP page.
        assertEquals(SubActivity::class.java.name, shadowOf(shop).nextStartedActivity.component!!.className)
        pick(shop, R.id.rv_bg, 2)
        assertTrue(shown(shop, R.id.ll_sign))
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        // The check-in background opens the check-in calendar, awaited until its close button
        // exists.
        assertNotNull(PlayRobot.awaitDialog<CheckInDialog>(shop, R.id.iv_close))

        // 10 coins are too few for the first coin effect: confirming opens the coin dialog, and
        // neither the balance nor the unlock changes.
        setGold(10)
        shop = open(Intent(intent).putExtra("from", 1))
        pick(shop, R.id.rv_effect, 1)
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        PlayRobot.tapIn<TipDialog>(shop, R.id.tv_ok)
        assertNotNull(PlayRobot.dialog<CoinDialogs>(shop))
        assertEquals(10, SPConfig.getGold())
        assertFalse(SPConfig.isSkinUnLock(3, 3001))

        // A VIP uses VIP and coin skins freely, but check-in skins stay the calendar's. With the
        // content server unreachable, the VIP background's file can't be had: a tip, and the old one stays.
        AdConfig.IS_SUBSCRIBE.value = true
        ConfigUpdater.notifySub()
        // The shop is reopened after notifySub so it is built with the subscription already known.
        shop = open(intent)
        pick(shop, R.id.rv_bg, 1)
        assertTrue(shown(shop, R.id.tv_use))
        // Starting the server and stopping it at once leaves no server answering the download.
        ContentServer.start().stop()
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        val tip = PlayRobot.awaitDialog<TipDialog>(shop, R.id.tv_content)
        assertEquals(shop.getString(R.string.title_download_fail), tip.requireView().findViewById<TextView>(R.id.tv_content).text.toString())
        // The background in use stays bg1.
        assertEquals("bg1", SPConfig.SKIN_BG_FILE_NAME.value)
        // The check-in background still shows the sign panel for a VIP, while the coin effect
        // becomes usable.
        pick(shop, R.id.rv_bg, 2)
        assertTrue(shown(shop, R.id.ll_sign))
        PlayRobot.click(shop.findViewById(R.id.fl_skin_effect))
        pick(shop, R.id.rv_effect, 1)
        assertTrue(shown(shop, R.id.tv_use))
    }

    @Test
    fun tabsAndTheUseButtonTappedBeforeTheSkinsLoadDoNothingUntilTheyAreIn() {
        // The TestScheduler holds all IO work until triggerActions, so the taps below land before
        // any skin has loaded.
        val load = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { load }
        val shop = Robolectric.buildActivity(SkinActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SkinActivity::class.java)).setup().get()
        PlayRobot.click(shop.findViewById(R.id.fl_skin_effect))
        PlayRobot.click(shop.findViewById(R.id.ll_use))
        // Runs the held loading work; the early taps left no mark, as the default background still
        // shows as in use.
        load.triggerActions()
        PlayRobot.idle(100)
        assertEquals(4, shop.findViewById<RecyclerView>(R.id.rv_bg).adapter!!.itemCount)
        assertEquals(shop.getString(R.string.jis_in_use), shop.findViewById<TextView>(R.id.tv_use).text.toString())
    }
}
