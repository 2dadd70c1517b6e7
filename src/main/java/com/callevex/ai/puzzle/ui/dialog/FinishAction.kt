package com.callevex.ai.puzzle.ui.dialog

/** Hands the completion callback to the dialog's follow-up step. */
internal class FinishAction(
    private val dialog: PlayDoneDialog,
    private val end: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // end is not called here; requestUnlockBadge decides when it runs.
        dialog.checkBadge(end)
    }
}
