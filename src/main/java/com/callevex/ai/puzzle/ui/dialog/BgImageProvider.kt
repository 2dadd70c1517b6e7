/*
 * Supplies the dialog's iv_bg image view, looking it up again on each invocation.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.appcompat.widget.AppCompatImageView
import com.callevex.ai.puzzle.R

internal class BgImageProvider(private val dialog: PlayDoneDialog) : Function0<AppCompatImageView> {
    override fun invoke() = dialog.findViewById<AppCompatImageView>(R.id.iv_bg)
}
