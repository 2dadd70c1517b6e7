package com.callevex.ai.puzzle.ui.activity

import kotlin.jvm.internal.Ref

class ResetSelectionAction(
    private val activity: PvpGameActivity,
    private val vFirstIndex: Ref.IntRef
) : Function0<Unit> {

    override fun invoke() {
        // -1 clears the list selection and the board drag index.
        activity.getListAdapter().setSelectedPosition(-1)
        activity.getBoardAdapter().setDragIndex(-1)
        activity.getBoardAdapter().selectPiece(vFirstIndex.element, false)
        // Pending pieces are rebuilt only when empty, so existing ones are kept.
        if (activity.getBoardAdapter().getPendingPieces().isEmpty()) {
            activity.getBoardAdapter().setPendingPieces(
                activity.getGameLogic().buildPieces(false)
            )
        }
    }
}
