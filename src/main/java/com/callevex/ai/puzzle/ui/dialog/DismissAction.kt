/*
 * Calls the dialog's onShow callback if set, then shows the prop reward.
 */
package com.callevex.ai.puzzle.ui.dialog

internal class DismissAction(private val dialog: PlayDoneDialog) : Function0<Unit> {
    override fun invoke() {
        dialog.onShow?.invoke()
        dialog.showPropReward()
    }
}
