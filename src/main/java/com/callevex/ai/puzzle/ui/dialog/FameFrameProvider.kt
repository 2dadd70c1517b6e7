/*
 * Supplies the dialog's fl_fame view, looked up again on each invocation.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import com.callevex.ai.puzzle.R

internal class FameFrameProvider(private val dialog: PlayDoneDialog) : Function0<View> {
    override fun invoke(): View = dialog.findViewById<View>(R.id.fl_fame)
}
