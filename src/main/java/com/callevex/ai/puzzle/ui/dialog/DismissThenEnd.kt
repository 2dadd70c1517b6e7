package com.callevex.ai.puzzle.ui.dialog

/** Resets UI, runs the completion callback, then makes the dialog interactive again. */
internal class DismissThenEnd(
    private val dialog: PlayDoneDialog,
    private val end: (() -> Unit)?,
) : () -> Unit {
    /**
     * Buttons are laid out and state reset before the callback, so the callback sees the reset
     * dialog.
     */
    override fun invoke() {
        dialog.layoutSaveContainer()
        dialog.checkRate()
        end?.invoke()
        // Re-enabled only after the callback returns, so input stays blocked while it runs.
        dialog.isInteractive = true
    }
}
