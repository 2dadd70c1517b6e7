package com.callevex.ai.puzzle.ui.activity

import kotlin.jvm.internal.Ref

/**
 * Clears the tray selection after a piece goes back, for the puzzle screen and the battle screen.
 */
class ResetSelectionAction private constructor(private val reset: () -> Unit) : () -> Unit {

    constructor(activity: GameActivity, vFirstIndex: Ref.IntRef) : this({
        // -1 clears both the adapter selection and the drag index before the item is removed.
        activity.peekPointAdapter().setSelectPosition(-1)
        activity.peekDragHelper().setMovePosition(-1)
        activity.peekDragHelper().restore(vFirstIndex.element, false)
        // refill the drag list from the board once it runs empty
        if (activity.peekDragHelper().getPoints().isEmpty()) {
            activity.peekDragHelper().setData(activity.peekPuzzleView().getAvailablePieces(false))
        }
    })

    constructor(activity: PvpGameActivity, vFirstIndex: Ref.IntRef) : this({
        // -1 clears the list selection and the board drag index.
        activity.listAdapter.setSelectPosition(-1)
        activity.pieceController.setMovePosition(-1)
        activity.pieceController.restore(vFirstIndex.element, false)
        // Pending pieces are rebuilt only when empty, so existing ones are kept.
        if (activity.pieceController.getPoints().isEmpty()) {
            activity.pieceController.setData(
                activity.puzzleView.getAvailablePieces(false)
            )
        }
    })

    override fun invoke() = reset()
}
