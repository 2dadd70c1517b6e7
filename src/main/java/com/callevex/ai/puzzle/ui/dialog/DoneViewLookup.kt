/*
 * Supplies the dialog's done image view by an id lookup that is repeated on every call, not
 * cached.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.appcompat.widget.AppCompatImageView
import com.callevex.ai.puzzle.R

/** Finds the done image view. */
internal class DoneViewLookup(private val dialog: PlayDoneDialog) : () -> AppCompatImageView {
    override fun invoke(): AppCompatImageView = dialog.findViewById<AppCompatImageView>(R.id.iv_done)
}
