package com.callevex.ai.puzzle.ui.activity

import app.config.GameRules
import com.callevex.ai.puzzle.utils.GridSplitter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.sqrt

/** The rules the board rests on: where a dropped piece lands, and how sections split a grid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BoardRulesTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    @Test
    fun aPieceDroppedNearItsSlotSnapsInAndElsewhereStaysLoose() {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        val board = game.peekPuzzleView()

        // A quarter of a cell off still lands in the slot.
        val cell = board.getPieceCenterOnScreen(1)[0] - board.getPieceCenterOnScreen(0)[0]
        val near = PlayRobot.dragFirst(game, offset = cell / 4)
        assertTrue(board.mergeMap.containsKey(near))

        // On another piece's slot it stays where it was dropped, outside the tray and unmerged.
        val other = (0 until 16).first { it != near && it != game.peekDragHelper().getPoints()[0].index }
        val loose = PlayRobot.dragFirst(game, other)
        assertFalse(board.mergeMap.containsKey(loose))
        assertEquals(1, board.illegalCount)
        assertFalse(game.peekDragHelper().getPoints().any { it.index == loose })
    }

    @Test
    fun sectionsCoverEveryPieceOfABigGridOnceAndSmallGridsHaveNone() {
        for (grid in listOf(4, 9, 16, 36, 64)) assertEquals(1, GameRules.getGridGroup(grid))
        for (grid in listOf(100, 144, 225, 400)) {
            val count = GameRules.getGridGroup(grid)
            val parts = GridSplitter.splitGrid(sqrt(grid.toDouble()).toInt(), count)
            assertEquals(count, parts.size)
            assertTrue(parts.none { it.isEmpty() })
            assertEquals((0 until grid).toList(), parts.flatten().sorted())
        }
    }
}
