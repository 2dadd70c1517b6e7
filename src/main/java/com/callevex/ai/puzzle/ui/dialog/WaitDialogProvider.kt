/*
 * Creates a new WaitDialog on the dialog's context each time it is invoked.
 */
package com.callevex.ai.puzzle.ui.dialog

internal class WaitDialogProvider(private val dialog: PlayDoneDialog) : Function0<WaitDialog> {
    override fun invoke(): WaitDialog = WaitDialog(dialog.mContext)
}
