/*
 * Retries a failed skin download by running the dialog's skin file check again with the original
 * callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.model.SkinBean

internal class RetryDownloadAction(
    private val dialog: PlayDoneDialog,
    private val bean: SkinBean,
    private val end: Function1<Boolean, Unit>
) : Function0<Unit> {
    override fun invoke() {
        dialog.checkSkinFile(bean, end)
    }
}
