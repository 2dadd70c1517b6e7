/*
 * Fills in the finished-play view, then starts the animation whose end runs AdShowAction.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.appcompat.widget.AppCompatTextView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.ImageUtils

internal class ResultViewUpdater(private val dialog: PlayDoneDialog) : Function0<Unit> {
    override fun invoke() {
        // Grid sizes above Grid_16 get the save-image label and others get the share label; a
        // missing image counts as 0.
        dialog.findViewById<AppCompatTextView>(R.id.tv_save).text =
            dialog.getString(if ((dialog.currImgBean?.gird ?: 0) > PuzzleView.PuzzleType.Grid_16.value) R.string.jig_save_image else R.string.jig_share)
        dialog.readNextImages(dialog.currImgBean?.atlasId ?: "")
        dialog.readSkinData()
        dialog
            .findViewById<AppCompatTextView>(R.id.tv_time).text =
            ImageUtils.formatDuration(dialog.playTime, false)
        // imgInfo must be non-null at this point, or this call throws.
        dialog.setAnim(dialog.imgInfo!!, AdShowAction(dialog))
    }
}
