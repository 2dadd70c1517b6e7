package app.config

import com.callevex.ai.puzzle.ui.view.PuzzleView.PuzzleType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The battle's rules: the EXP each level needs, the EXP and coins a game pays, the opponent's pace. */
@RunWith(RobolectricTestRunner::class)
class PuzzleBalanceTest {

    @Test
    fun eachLevelNeedsMoreExpInSteps() {
        assertEquals(30, PuzzleBalance.getTimeLimit(1))
        assertEquals(45, PuzzleBalance.getTimeLimit(2))
        assertEquals(165, PuzzleBalance.getTimeLimit(10))
        assertEquals(195, PuzzleBalance.getTimeLimit(11))
        assertEquals(525, PuzzleBalance.getTimeLimit(21))
        assertEquals(1785, PuzzleBalance.getTimeLimit(41))
        assertEquals(6465, PuzzleBalance.getTimeLimit(80))
        // Past level 80 each level adds a tenth.
        assertEquals(6465 + 646, PuzzleBalance.getTimeLimit(81))
    }

    @Test
    fun aWinPaysTheGridsFullExpAndCoinsALossPaysByProgress() {
        val grid = PuzzleType.Grid_100.value
        assertEquals(40, PuzzleBalance.getHintCount(grid, true, 0f))
        assertEquals(15, PuzzleBalance.getBonusCount(grid, true, 0f))
        // A loss: EXP counts progress up to 0.4 (then half the grid's), coins count the progress share.
        assertEquals(6, PuzzleBalance.getHintCount(grid, false, 0.3f))
        assertEquals(20, PuzzleBalance.getHintCount(grid, false, 0.9f))
        assertEquals(7, PuzzleBalance.getBonusCount(grid, false, 0.5f))
        // Next to nothing done still pays one of each.
        assertEquals(1, PuzzleBalance.getHintCount(grid, false, 0f))
        assertEquals(1, PuzzleBalance.getBonusCount(grid, false, 0.01f))
    }

    @Test
    fun theOpponentsPaceIsTheGridsDelayCutAtRandomNeverUnderOneAndAHalfSeconds() {
        val grid = PuzzleType.Grid_36.value
        repeat(200) {
            val normal = PuzzleBalance.getDelayMillis(grid, false, 0f)
            assertTrue(normal in 4800L..6000L)
            val hard = PuzzleBalance.getDelayMillis(grid, true, 0.95f)
            assertTrue(hard in 1800L..6000L)
            assertTrue(PuzzleBalance.getDelayMillis(PuzzleType.Grid_4.value, true, 0.95f) >= 1500L)
            // Under 70 % of games won, the hard pace is never rolled.
            assertTrue(PuzzleBalance.rollChance(0.69f))
        }
    }
}
