/*
 * Supplies the dialog's rv_frame ScrollRecyclerView, doing the view lookup on every invocation
 * instead of keeping the result.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.view.ScrollRecyclerView

internal class FrameRecyclerProvider(private val dialog: PlayDoneDialog) : Function0<ScrollRecyclerView> {
    override fun invoke(): ScrollRecyclerView = dialog.findViewById<ScrollRecyclerView>(R.id.rv_frame)
}
