/*
 * Looks up the screen center of the piece at bean.index on the puzzle view and moves the move-poly
 * view there, x then y.
 */
package com.callevex.ai.puzzle.ui.activity

import com.callevex.ai.puzzle.model.PuzzleData

private class MoveToPieceAction(
    private val activity: GameActivity,
    private val bean: PuzzleData,
) : () -> Unit {
    override fun invoke() {
        val dstXy = activity.peekPuzzleView().getPieceCenterOnScreen(bean.index)
        activity.peekMovePolyView().moveTo(dstXy[0], dstXy[1], 380L)
    }
}
