/*
 * Acts on a finished skin download: success passes true to the callback, while failure shows a tip
 * dialog whose retry button checks the skin file again with the same callback, so end is not
 * called until that retry finishes.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.SkinBean

internal class DownloadResultAction(
    private val result: Boolean,
    private val end: Function1<Boolean, Unit>,
    private val dialog: PlayDoneDialog,
    private val bean: SkinBean
) : Function0<Unit> {
    override fun invoke() {
        if (result) {
            end.invoke(true)
        } else {
            TipDialog.create(dialog.mContext, false, dialog.getString(R.string.title_download_fail), RetryDownloadAction(dialog, bean, end)).setOkText(dialog.getString(R.string.jig_retry))
        }
    }
}
