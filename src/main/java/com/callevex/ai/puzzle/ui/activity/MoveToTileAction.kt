/*
 * Moves the moving view to the on-screen centre of the piece at the bean's index over 380 ms.
 */
package com.callevex.ai.puzzle.ui.activity

import com.callevex.ai.puzzle.model.PuzzleData

class MoveToTileAction(
    private val activity: PvpGameActivity,
    private val bean: PuzzleData
) : Function0<Unit> {
    override fun invoke() {
        val pos = activity.puzzleView.getPieceCenterOnScreen(bean.index)
        activity.moveView.moveTo(pos[0], pos[1], 380L)
    }
}
