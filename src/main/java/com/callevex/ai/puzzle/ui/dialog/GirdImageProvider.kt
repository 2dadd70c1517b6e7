/*
 * Supplies the dialog's iv_gird image view, doing a fresh lookup on every invocation.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.appcompat.widget.AppCompatImageView
import com.callevex.ai.puzzle.R

internal class GirdImageProvider(private val dialog: PlayDoneDialog) : Function0<AppCompatImageView> {
    override fun invoke() = dialog.findViewById<AppCompatImageView>(R.id.iv_gird)
}
