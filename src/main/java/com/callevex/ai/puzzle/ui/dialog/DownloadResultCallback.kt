/*
 * Receives the download outcome and dismisses the wait dialog first, running the result handling
 * only after that, so any retry prompt appears once the wait dialog has closed.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.model.SkinBean

internal class DownloadResultCallback(
    private val waitDialog: WaitDialog,
    private val end: Function1<Boolean, Unit>,
    private val dialog: PlayDoneDialog,
    private val bean: SkinBean
) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        waitDialog.dismissThen(DownloadResultAction(result, end, dialog, bean))
    }
}
