/*
 * Drives the tutorial the way a player reaches it. The player starts on the home screen, taps
 * settings, then taps the help row, and each next screen is built from the intent the previous tap
 * started. The test waits for the hint hand, then checks the practice board: 61 of 64 pieces are
 * already merged and 3 wait in the tray. It drags each tray piece onto its slot with raw touch
 * events. The board must then be complete, and the close control must show and finish the screen
 * when tapped.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PuzzleData
import com.callevex.ai.puzzle.ui.view.ParticleView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The tutorial as Settings' "How to play" opens it: the practice board, the hand, the finish. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GuideTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() {
        // Both helpers are used here, so both are stopped. Home.stop also closes the home screens,
        // shuts the content server and resets downloads and the bus.
        PlayRobot.stop()
        Home.stop()
    }

    @Test
    fun thePracticePuzzleLeavesThreePiecesWithAHandToShowTheWayAndFinishCloses() {
        // From a fresh install's home screen, whose first load brings the bundled skin files in.
        val home = Home.launch().get()
        Home.tap(home.findViewById(R.id.iv_set))
        // The settings screen is built from the intent that the tap on home produced, which
        // PlayRobot.next returns.
        val settings = Robolectric.buildActivity(SetActivity::class.java, PlayRobot.next(home)).setup().get()
        PlayRobot.click(settings.findViewById(R.id.rl_help))
        val guide = Robolectric.buildActivity(GuideActivity::class.java, PlayRobot.next(settings)).setup().get()
        val board = guide.findViewById<PuzzleView>(R.id.puzzle_view)
        val tray = guide.findViewById<RecyclerView>(R.id.rv_list)
        val hand = guide.findViewById<View>(R.id.iv_hand)
        assertTrue(PlayRobot.waitFor { hand.visibility == View.VISIBLE })
        // 64 pieces, all but three already in place; the three wait in the tray.
        assertEquals(61, board.mergeMap.size)
        assertEquals(3, tray.adapter!!.itemCount)
        // The particles that a placed piece sends up have their picture.
        val particles = guide.findViewById<ParticleView>(R.id.view_item_click)
        // The ParticleView field effectBitmap is private, so reflection opens it. A non-null value
        // means the particle picture was loaded.
        assertNotNull(ParticleView::class.java.getDeclaredField("effectBitmap").apply { isAccessible = true }.get(particles))

        repeat(3) {
            // The adapter's private "list" is read by reflection to learn which piece sits at
            // position 0. Every pass takes position 0, so each placed piece must leave the tray
            // for the next one to move up.
            val piece = ((tray.adapter!!.javaClass.getDeclaredField("list").apply { isAccessible = true }
                .get(tray.adapter) as List<*>)[0] as PuzzleData).index
            val item = tray.findViewHolderForAdapterPosition(0)!!.itemView
            val from = IntArray(2).also { item.getLocationInWindow(it) }
            val x = from[0] + item.width / 2f
            val y = from[1] + item.height / 2f
            // The slot centre is relative to the board, so the board's window origin from the next
            // line is added before the touches, which use window coordinates.
            val slot = board.getPieceCenterOnScreen(piece)
            val at = IntArray(2).also { board.getLocationInWindow(it) }
            PlayRobot.touch(guide, MotionEvent.ACTION_DOWN, x, y)
            // A short 40-pixel move off the item and a pause come before the long jump to the
            // slot, so the gesture starts as a drag away from the list.
            PlayRobot.touch(guide, MotionEvent.ACTION_MOVE, x, y - 40)
            PlayRobot.idle(50)
            PlayRobot.touch(guide, MotionEvent.ACTION_MOVE, at[0] + slot[0], at[1] + slot[1])
            PlayRobot.idle(200)
            PlayRobot.touch(guide, MotionEvent.ACTION_UP, at[0] + slot[0], at[1] + slot[1])
            // Gives the drop time to finish before the next pass reads the tray's first item.
            PlayRobot.idle(600)
        }
        assertTrue(board.isComplete)
        val finish = guide.findViewById<View>(R.id.ll_close)
        assertTrue(PlayRobot.waitFor { finish.visibility == View.VISIBLE })
        // Saves a screenshot of the finished tutorial under the name "guide-finished".
        PlayRobot.shot(guide, "guide-finished")
        PlayRobot.click(finish)
        // isFinishing being true shows that the finish control closes the tutorial.
        assertTrue(guide.isFinishing)
    }
}
