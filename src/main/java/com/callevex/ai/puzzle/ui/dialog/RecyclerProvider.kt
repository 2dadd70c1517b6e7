/*
 * Supplies the dialog's rv RecyclerView, looked up again on each invocation.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R

internal class RecyclerProvider(private val dialog: PlayDoneDialog) : Function0<RecyclerView> {
    override fun invoke() = dialog.findViewById<RecyclerView>(R.id.rv)
}
