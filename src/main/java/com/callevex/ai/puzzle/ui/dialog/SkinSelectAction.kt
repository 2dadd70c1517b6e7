package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.model.SkinBean

/** Runs the unlock flow for a skin at the chosen position. */
internal class SkinSelectAction(
    private val dialog: PlayDoneDialog,
    private val bean: SkinBean,
) : (Int) -> Unit {
    override fun invoke(pos: Int) {
        // The chosen position is applied only once the unlock is confirmed.
        dialog.checkSkinFile(bean, SkinConfirmAction(dialog, pos, bean))
    }
}
