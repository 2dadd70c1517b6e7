/*
 * Opens the grid picker for an image with its id and play code, but only when the image is
 * recorded as bought.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity

/** Opens the purchased image in the grid picker activity. */
internal class OpenImageAction(
    private val bean: ImageInfoBean,
    private val dialog: PlayDoneDialog,
) : () -> Unit {
    override fun invoke() {
        // Images not bought are ignored without feedback.
        if (SPConfig.isBuyImage(bean.imageId)) {
            SelectGirdActivity.start(dialog.mContext, bean.imageId, bean.playCode)
        }
    }
}
