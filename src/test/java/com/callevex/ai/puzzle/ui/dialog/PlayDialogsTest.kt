/*
 * Plays picture f0001 as a 16-piece game through PlayRobot and checks the dialogs the game opens.
 * These are AddPropDialog's prices and its coin and ad purchases, the sections counter during a
 * buy, TipDialog's cancel and confirm, and RateDialog's low-star path. Results are read back from
 * SPConfig's stored counts and, for hints, from the game's label. Each dialog is first awaited by
 * a view id inside it, then clicked.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import ads.manager.AdManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.GameActivity
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.callevex.ai.puzzle.ui.activity.PlayRobot.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The dialogs the game opens: buying props, tips and the rating prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayDialogsTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    /**
     * The shared path into a running game: the detail screen of f0001, a 16-piece grid, then play.
     */
    private fun game(): GameActivity {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        return PlayRobot.play(select)
    }

    /**
     * The price label of an open AddPropDialog.
     */
    private fun cost(dialog: AddPropDialog) = dialog.dialog!!.findViewById<AppCompatTextView>(R.id.tv_coin).text.toString()

    @Test
    fun propsCostThirtyFortyOrSixtyCoinsAndTheShopOpensWhenCoinsRunShort() {
        // A starting balance of 100 coins: 30 for hints leaves 70, and 60 for a section leaves 10,
        // which is too few for the 40-coin overlay.
        SPConfig.addGold(100, false)
        val game = game()
        // Out of hints, the hint tool offers three for 30 coins.
        PlayRobot.tap(game, game.findViewById(R.id.fl_tip))
        val hints = PlayRobot.awaitDialog<AddPropDialog>(game, R.id.ll_coin)
        assertEquals("30", cost(hints))
        PlayRobot.click(hints.dialog!!.findViewById(R.id.ll_coin))
        // The purchase closes every dialog before the counts are read.
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() }
        assertEquals(70, SPConfig.getGold())
        assertEquals(3, SPConfig.getTip())
        assertEquals("3", game.findViewById<AppCompatTextView>(R.id.tv_hint).text.toString())

        // Sections cost 60 (the game offers them from 100 pieces on).
        AddPropDialog(game).showQuadrantTips(game.supportFragmentManager, "", "", 1)
        val sections = PlayRobot.awaitDialog<AddPropDialog>(game, R.id.ll_coin)
        assertEquals("60", cost(sections))
        PlayRobot.click(sections.dialog!!.findViewById(R.id.ll_coin))
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() }
        assertEquals(10, SPConfig.getGold())
        assertEquals(1, SPConfig.getQuadrant())

        // The overlay costs 40: with 10 coins the shop opens and nothing is charged.
        PlayRobot.tap(game, game.findViewById(R.id.fl_alpha))
        val overlay = PlayRobot.awaitDialog<AddPropDialog>(game, R.id.ll_coin)
        assertEquals("40", cost(overlay))
        PlayRobot.click(overlay.dialog!!.findViewById(R.id.ll_coin))
        // With 10 coins against a price of 40, the shop dialog is expected instead of a charge.
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<CoinDialogs>(game) != null })
        assertEquals(10, SPConfig.getGold())
        assertEquals(0, SPConfig.getGameAlphaTool())
    }

    @Test
    fun aBoughtSectionCountsUpFromTheSectionsAlreadyOwned() {
        SPConfig.addGold(60, false)
        // Two sections are owned before the buy.
        SPConfig.addQuadrant(2, false)
        val game = game()
        AddPropDialog(game).showQuadrantTips(game.supportFragmentManager, "", "", 1)
        val offer = PlayRobot.awaitDialog<AddPropDialog>(game, R.id.ll_coin)
        // Frames held (one runs per idle), so the particles have not landed when the counter is read.
        PlayRobot.pauseFrames()
        PlayRobot.click(offer.dialog!!.findViewById(R.id.ll_coin))
        // Read right after the click while frames are held, so the counter still shows the 2 owned
        // before the purchase.
        val counter = PlayRobot.dialog<PropDialogs>(game)!!.dialog!!.findViewById<AppCompatTextView>(R.id.tv_quadrant)
        assertEquals("2", counter.text.toString())
    }

    @Test
    fun aPropIsAlsoGrantedForARewardedAd() {
        AdManager.init(RuntimeEnvironment.getApplication())
        val game = game()
        // The rewarded ad must be loaded before the overlay tool is tapped.
        PlayRobot.waitFor { AdManager.isRewardedLoaded() }
        PlayRobot.tap(game, game.findViewById(R.id.fl_alpha))
        PlayRobot.tapIn<AddPropDialog>(game, R.id.ll_ad)
        assertTrue(PlayRobot.waitFor { SPConfig.getGameAlphaTool() == 1 })
        // Gold stays at 0 because the ad pays for the overlay.
        assertEquals(0, SPConfig.getGold())
    }

    @Test
    fun aTipRunsItsActionOnlyWhenConfirmed() {
        val game = game()
        var confirmed = 0
        // The callback counts confirmations: cancel must leave it at 0, and OK must bring it to 1.
        TipDialog.create(game, false, "?") { confirmed++ }
        PlayRobot.tapIn<TipDialog>(game, R.id.tv_cancel)
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() }
        assertEquals(0, confirmed)
        TipDialog.create(game, false, "?") { confirmed++ }
        PlayRobot.tapIn<TipDialog>(game, R.id.tv_ok)
        assertTrue(PlayRobot.waitFor { confirmed == 1 })
    }

    @Test
    fun aLowRatingClosesThePromptWithoutTheStore() {
        val game = game()
        // Enables the automatic rating prompt before showRate; a low rating must then clear this
        // flag.
        SPConfig.IS_AUTO_SHOW_RATE.setValue(true)
        RateDialog.showRate(game)
        val rate = PlayRobot.awaitDialog<RateDialog>(game, R.id.fl_star_2)
        PlayRobot.click(rate.dialog!!.findViewById(R.id.fl_star_2))
        PlayRobot.click(rate.dialog!!.findViewById(R.id.tv_ok))
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<RateDialog>(game) == null })
        // No started activity means the store was not opened.
        assertNull(shadowOf(game).nextStartedActivity)
        assertFalse(SPConfig.IS_AUTO_SHOW_RATE.getValue<Boolean>())
    }
}
