/*
 * Supplies the dialog's iv_fame AnimationImageView, looked up again each time it is invoked.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.view.AnimationImageView

internal class FameImageProvider(private val dialog: PlayDoneDialog) : Function0<AnimationImageView> {
    override fun invoke() = dialog.findViewById<AnimationImageView>(R.id.iv_fame)
}
