package com.callevex.ai.puzzle.ui.activity

import kotlin.jvm.internal.Ref

private class ResetSelectionAction(
    private val activity: GameActivity,
    private val vFirstIndex: Ref.IntRef,
) : () -> Unit {
    override fun invoke() {
        // -1 clears both the adapter selection and the drag index before the item is removed.
        activity.peekPointAdapter().setSelectPosition(-1)
        activity.peekDragHelper().setDragIndex(-1)
        activity.peekDragHelper().removeItem(vFirstIndex.element, false)
        // refill the drag list from the board once it runs empty
        if (activity.peekDragHelper().currentItems().isEmpty()) {
            activity.peekDragHelper().addItems(activity.peekPuzzleView().collectFreePieces(false))
        }
    }
}
