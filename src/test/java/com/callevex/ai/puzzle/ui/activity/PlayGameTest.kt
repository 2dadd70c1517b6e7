/*
 * Robolectric tests that play one picture in single-player mode, from its detail screen to the
 * finish, and then check the board and the stored state. Every test goes through PlayRobot, in the
 * same order: openDetail, then chooseGrid, then play, which returns the GameActivity. The board is
 * driven through the activity's real touch dispatch with dragFirst and tap, and dialogs are driven
 * with tapIn. Assertions read the live board through peekPuzzleView and peekDragHelper, and read
 * saved progress through SPConfig, PlayInfoDao and PlayDataStore, all keyed by the play code
 * derived from the image id.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import ads.manager.AdManager
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.play.PlayDataStore
import com.callevex.ai.puzzle.ui.activity.PlayRobot.idle
import com.callevex.ai.puzzle.ui.dialog.PauseDialog
import com.callevex.ai.puzzle.ui.dialog.PlayDoneDialog
import com.callevex.ai.puzzle.ui.dialog.PlayDoneRewardDialog
import com.callevex.ai.puzzle.ui.dialog.QuadrantDialog
import com.callevex.ai.puzzle.ui.dialog.RewardDialog2
import com.callevex.ai.puzzle.ui.dialog.SkinDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Playing a picture from its detail screen: the board, its tools, pause and the finish. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayGameTest {

    /**
     * Ads, downloads and the content server are process-wide, so each test starts from the
     * program's first-run state instead of whatever the previous test left behind.
     */
    @Before
    fun setUp() = PlayRobot.start()

    /**
     * Stopping also swaps in a new bus, so a done dialog still listening from this test cannot
     * answer the next test's events.
     */
    @After
    fun tearDown() = PlayRobot.stop()

    /**
     * The view under the id is cast to AppCompatTextView, so this helper only suits ids of that
     * type.
     */
    private fun text(game: GameActivity, id: Int) = game.findViewById<AppCompatTextView>(id).text.toString()

    @Test
    fun aPictureIsPlayedToTheEndStoredAndPaysItsGridReward() {
        // The subscription is made before the detail screen opens, so every "image_play_change"
        // report of this game is collected; the bus is replaced in tearDown, so this subscriber
        // does not outlive the test.
        val changes = ArrayList<PuzzleSettings>()
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "image_play_change" }.subscribe { changes.add(it.data as PuzzleSettings) }
        val select = PlayRobot.openDetail("f0001")
        // 16 is first in chooseGrid's order, so this taps the cell at adapter position 0.
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // Before any move, the tray holds every piece of the grid.
        assertEquals(16, game.peekDragHelper().getCount())

        // Each dragFirst drops the tray's first piece on its own slot: 8 correct pieces of 16 give
        // 8 / 16 = 0.5 progress and "8" on the counter.
        repeat(8) { PlayRobot.dragFirst(game) }
        assertEquals(0.5f, game.peekPuzzleView().progress)
        assertEquals("8", text(game, R.id.tv_progress))
        PlayRobot.shot(game, "play-board-midgame")
        // placeAll pauses frames before the last piece; after that, frames advance only when the
        // test idles, so the reward dialog's looping animation cannot keep idle from returning.
        PlayRobot.placeAll(game)

        // Fireworks, then the result with its piece-count reward: one coin for 16 pieces.
        PlayRobot.waitFor { PlayRobot.dialog<PlayDoneDialog>(game) != null }
        // Continuing from the reward dialog pays the coin; the wait ends once a single dialog is
        // left and the gold reads 1.
        PlayRobot.tapIn<PlayDoneRewardDialog>(game, R.id.ll_continue)
        PlayRobot.waitFor { PlayRobot.dialogs(game).size == 1 && SPConfig.getGold() == 1 }
        // Gives the remaining animation time to settle before the screenshot.
        idle(1000)
        PlayRobot.shot(game, "play-result")
        assertEquals(1, SPConfig.getGold())

        // The play code from the image id is the key for both the DAO row and the saved piece
        // data.
        val code = SPConfig.getImageConnectPlayCode("f0001")
        val info = PlayInfoDao.getInstance().query(code)
        // A finished game stores state 1 with progress 1f, its grid size, and all 16 indices in
        // the saved map.
        assertEquals(1, info.state)
        assertEquals(1f, info.progress)
        assertEquals(16, info.grid)
        assertEquals(16, PlayDataStore.load(code).completeIndexMap.size)
        // The play count goes up once, and the best time stored for this image and grid equals the
        // game's own playTime.
        assertEquals(1, SPConfig.getImagePlayCount("f0001"))
        assertEquals(info.playTime, SPConfig.getImagePlayTime("f0001", 16))
        // The lists are told: the last report is the finished game.
        assertEquals(1f, changes.last().ratio)
        assertEquals("f0001", changes.last().title)
    }

    @Test
    fun pauseTogglesSoundsSavesAndTheSavedGameRestartsEmpty() {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // Holds the three piece indices that dragFirst returns, in the order they were placed.
        val placed = List(3) { PlayRobot.dragFirst(game) }

        // The pause icon is tapped through touch dispatch, which opens the PauseDialog.
        PlayRobot.tap(game, game.findViewById(R.id.iv_pause))
        // tapIn waits for the view to show, then 700 ms for the entrance, and clicks spaced at
        // least 510 ms apart, because the screens drop a second click within 500 ms; each tap
        // flips one setting.
        PlayRobot.tapIn<PauseDialog>(game, R.id.rl_music)
        PlayRobot.tapIn<PauseDialog>(game, R.id.rl_sound)
        PlayRobot.tapIn<PauseDialog>(game, R.id.rl_vib)
        assertFalse(SPConfig.IS_MUSIC_STATE.getValue<Boolean>())
        assertFalse(SPConfig.IS_SOUND_STATE.getValue<Boolean>())
        assertFalse(SPConfig.IS_VIBRATION_STATE.getValue<Boolean>())
        // Exiting saves and finishes the activity; waitFor returns true only if that happens
        // within 10 s of real time.
        PlayRobot.tapIn<PauseDialog>(game, R.id.iv_exit)
        assertTrue(PlayRobot.waitFor { game.isFinishing })

        val code = SPConfig.getImageConnectPlayCode("f0001")
        // Three of 16 pieces placed is 3 / 16 = 0.1875.
        assertEquals(3 / 16f, PlayInfoDao.getInstance().query(code).progress)
        assertEquals(placed.toSet(), PlayDataStore.load(code).completeIndexMap.keys)

        // Continue from the detail screen: the three pieces are back on the board.
        val again = PlayRobot.play(PlayRobot.openDetail("f0001", code))
        // The play key passed to the detail screen is forwarded unchanged in the game's intent.
        assertEquals(code, again.intent.getStringExtra("play_key"))
        // The three saved pieces are restored onto the board, so the tray holds 16 - 3 = 13.
        assertEquals(placed.toSet(), again.peekPuzzleView().mergeMap.keys)
        assertEquals(13, again.peekDragHelper().getCount())

        PlayRobot.tap(again, again.findViewById(R.id.iv_pause))
        // Restart refills the tray to all 16 pieces and sets progress back to 0; the saved map may
        // lag behind, so it is polled.
        PlayRobot.tapIn<PauseDialog>(again, R.id.iv_restart)
        PlayRobot.waitFor { again.peekDragHelper().getCount() == 16 }
        assertEquals(0f, again.peekPuzzleView().progress)
        assertTrue(PlayRobot.waitFor { PlayDataStore.load(code).completeIndexMap.isEmpty() })
    }

    @Test
    fun toolsSpendTheirPropsAndHelpPlacePieces() {
        // freshAds cleared the ad manager in setUp, and the rewarded "+4 hints" step at the end
        // needs it initialised again.
        AdManager.init(RuntimeEnvironment.getApplication())
        // One tip and one overlay prop are granted, so spending each tool once is seen as the
        // count falling to 0.
        SPConfig.addTip(1, false)
        SPConfig.addGameAlphaTool(1, false)
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        val board = game.peekPuzzleView()

        // Hint: one tip flies a tray piece onto its slot.
        PlayRobot.tap(game, game.findViewById(R.id.fl_tip))
        PlayRobot.waitFor { board.progress > 0f }
        // The hint places exactly one piece: 1 / 16 = 0.0625.
        assertEquals(1 / 16f, board.progress)
        assertEquals(0, SPConfig.getTip())

        // Overlay: paid once, then it toggles for free for the rest of the game.
        PlayRobot.tap(game, game.findViewById(R.id.fl_alpha))
        assertTrue(board.dim)
        // Two more taps bring the overlay back on, with the prop count still 0, so toggling costs
        // nothing.
        PlayRobot.tap(game, game.findViewById(R.id.fl_alpha))
        PlayRobot.tap(game, game.findViewById(R.id.fl_alpha))
        assertTrue(board.dim)
        assertEquals(0, SPConfig.getGameAlphaTool())

        // Edge filter: only border pieces of the 4 x 4 grid stay in the tray.
        PlayRobot.tap(game, game.findViewById(R.id.iv_out_rect))
        // In a 4 x 4 grid the border pieces are the ones at x or y index 0 or 3.
        val tray = game.peekDragHelper().getPoints()
        assertTrue(tray.all { it.sourceSize.xIndex in listOf(0, 3) || it.sourceSize.yIndex in listOf(0, 3) })
        assertTrue(tray.size < 15)
        // Turning the filter off shows all 15 remaining pieces again, which is 16 minus the piece
        // the hint placed.
        PlayRobot.tap(game, game.findViewById(R.id.iv_out_rect))
        assertEquals(15, game.peekDragHelper().getCount())

        // Whole picture on and off.
        PlayRobot.tap(game, game.findViewById(R.id.iv_all_img))
        assertTrue(board.highlight)
        PlayRobot.tap(game, game.findViewById(R.id.iv_all_img))
        assertFalse(board.highlight)

        // A piece dropped on another slot stays misplaced; clear sends it back to the tray.
        val first = game.peekDragHelper().getPoints()[0].index
        PlayRobot.dragFirst(game, (0 until 16).first { it != first && !board.mergeMap.containsKey(it) })
        // The piece stays on the board as misplaced, leaving 14 in the tray.
        assertEquals(1, board.illegalCount)
        assertEquals(14, game.peekDragHelper().getCount())
        // Clear returns the misplaced piece, so the tray is back to 15.
        PlayRobot.tap(game, game.findViewById(R.id.iv_clear))
        PlayRobot.waitFor { board.illegalCount == 0 }
        assertEquals(15, game.peekDragHelper().getCount())

        // Skins open over the board.
        PlayRobot.tap(game, game.findViewById(R.id.iv_skin))
        PlayRobot.tapIn<SkinDialog>(game, R.id.iv_close)

        // "+4 hints": the presenter's coin timer shows the button, a rewarded ad pays four hints.
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() && AdManager.isRewardedLoaded() }
        // The action callback is called directly; the test then waits for the ad button to become
        // visible.
        game.onActionPerformed()
        PlayRobot.waitFor { game.findViewById<View>(R.id.ll_ad_coin).visibility == View.VISIBLE }
        idle(500)
        PlayRobot.tap(game, game.findViewById(R.id.ll_ad_coin))
        // The rewarded ad takes the tips from 0 to 4 and opens a RewardDialog2.
        assertTrue(PlayRobot.waitFor { SPConfig.getTip() == 4 })
        assertNotNull(PlayRobot.dialog<RewardDialog2>(game))
    }

    @Test
    fun sectionsNarrowTheTrayAndAreChargedOnlyWhenFirstChosen() {
        // A single section prop is granted, so the first choice can be seen to spend it.
        SPConfig.addQuadrant(1, false)
        val select = PlayRobot.openDetail("f0001")
        // 100 is at position 3 in chooseGrid's order.
        PlayRobot.chooseGrid(select, 100)
        val game = PlayRobot.play(select)
        assertEquals(100, game.peekDragHelper().getCount())

        PlayRobot.tap(game, game.findViewById(R.id.fl_quadrant))
        // 100 pieces come in two sections: top and bottom half.
        PlayRobot.waitFor { PlayRobot.dialog<QuadrantDialog>(game)?.dialog?.findViewById<View>(R.id.ll_size_2)?.isShown == true }
        // Choosing the second section leaves only pieces 50 to 99 in the tray, and the one prop is
        // spent.
        PlayRobot.tapIn<QuadrantDialog>(game, R.id.fl_size_2_2)
        PlayRobot.waitFor { game.peekDragHelper().getCount() == 50 }
        assertTrue(game.peekDragHelper().getPoints().all { it.index >= 50 })
        assertEquals(0, SPConfig.getQuadrant())

        // Switching to the other section costs nothing more.
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() }
        PlayRobot.tap(game, game.findViewById(R.id.fl_quadrant))
        // The other section holds pieces 0 to 49; the prop count stays at 0.
        PlayRobot.tapIn<QuadrantDialog>(game, R.id.fl_size_2_1)
        PlayRobot.waitFor { game.peekDragHelper().getPoints().all { it.index < 50 } }
        assertEquals(50, game.peekDragHelper().getCount())
        assertEquals(0, SPConfig.getQuadrant())

        // Turn off asks first, then brings every piece back to the tray.
        PlayRobot.waitFor { PlayRobot.dialogs(game).isEmpty() }
        PlayRobot.tap(game, game.findViewById(R.id.fl_quadrant))
        // Turning sections off opens a confirmation TipDialog; it has already been awaited, so it
        // is clicked directly.
        PlayRobot.tapIn<QuadrantDialog>(game, R.id.tv_exit)
        val tip = PlayRobot.awaitDialog<TipDialog>(game, R.id.tv_ok)
        assertEquals("Confirm", tip.dialog!!.findViewById<TextView>(R.id.tv_ok).text.toString())
        PlayRobot.click(tip.dialog!!.findViewById(R.id.tv_ok))
        // After confirming, all 100 pieces are back in the tray.
        assertTrue(PlayRobot.waitFor { game.peekDragHelper().getCount() == 100 })
    }

    @Test
    fun aBackgroundSkinMissingOnDiskStillLetsThePictureBePlayed() {
        // PlayRobot.start copies only bg1 to disk, so the skin name set here has no file behind
        // it.
        SPConfig.SKIN_BG_FILE_NAME.value = "bg_missing"
        // As on a device, an error that reaches the main thread unhandled ends the game.
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        // The handler rethrows, so an error that reaches the main thread fails this test instead
        // of being lost.
        main.setUncaughtExceptionHandler { _, e -> throw e }
        try {
            val select = PlayRobot.openDetail("f0001")
            PlayRobot.chooseGrid(select, 16)
            val game = PlayRobot.play(select)
            PlayRobot.dragFirst(game)
            // A single correct piece still counts: 1 / 16.
            assertEquals(1 / 16f, game.peekPuzzleView().progress)
        } finally {
            // Restored in finally, so later tests on this thread keep the original handler.
            main.uncaughtExceptionHandler = before
        }
    }
}
