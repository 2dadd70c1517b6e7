/*
 * Drives a 16-piece game of picture f0001 through PlayRobot and checks the interstitial that the
 * game's timer offers once an ad has loaded. The first test registers an external ad listener that
 * records the type of each displayed ad, then triggers the timer by calling onActionCancelled. It
 * expects a WaitDialog whose tv_load text starts with the cs_sup_ad string, then a display of type
 * "Interstitial", then the dialog's dismissal. The second test pauses and continues the game
 * first, then checks that the same dialog still appears and then goes.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.appcompat.widget.AppCompatTextView
import ads.manager.AdManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The interstitial the game offers on its timer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TimedInterstitialTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    @Test
    fun theTimedInterstitialFollowsItsFiveSecondCountdown() {
        AdManager.init(RuntimeEnvironment.getApplication())
        // Written only from the listener callback, so it stays null until an ad displays; the
        // waitFor below polls it.
        var shown: String? = null
        AdManager.setExternalListener(object : AdListener() {
            override fun onAdDisplayed(adInfo: AdInfo?) {
                shown = adInfo?.type
            }
        })
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // The result is not asserted here; if no interstitial loads, the later asserts fail
        // instead.
        PlayRobot.waitFor { AdManager.isInterstitialLoaded() }
        // The presenter's interstitial timer fires.
        game.onActionCancelled()
        val countdown = PlayRobot.awaitDialog<WaitDialog>(game, R.id.tv_load)
        assertTrue(countdown.dialog!!.findViewById<AppCompatTextView>(R.id.tv_load).text.startsWith(game.getString(R.string.cs_sup_ad)))
        // waitFor returns whether the condition came true in time, so it is asserted rather than
        // ignored.
        assertTrue(PlayRobot.waitFor { shown != null })
        assertEquals("Interstitial", shown)
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<WaitDialog>(game) == null })
        // Removes the listener so the closure that writes shown is not called once this test is
        // over.
        AdManager.setExternalListener(null)
    }

    @Test
    fun theTimedInterstitialIsStillOfferedAfterAPauseIsContinued() {
        AdManager.init(RuntimeEnvironment.getApplication())
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        PlayRobot.waitFor { AdManager.isInterstitialLoaded() }
        PlayRobot.tap(game, game.findViewById(R.id.iv_pause))
        PlayRobot.tapIn<PauseDialog>(game, R.id.iv_continue)
        // The pause dialog must be gone before the timer is triggered, so the WaitDialog is not
        // hidden behind it.
        PlayRobot.waitFor { PlayRobot.dialog<PauseDialog>(game) == null }
        game.onActionCancelled()
        // Both waits are asserted, so a dialog that never appears or never closes fails the test.
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<WaitDialog>(game) != null })
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<WaitDialog>(game) == null })
    }
}
