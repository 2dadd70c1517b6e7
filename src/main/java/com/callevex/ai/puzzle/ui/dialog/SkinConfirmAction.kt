/*
 * Applies a skin choice only when the confirmation reports acceptance: records the grid position
 * on the dialog, stores the skin's name in settings, then notifies the config updater.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.SkinBean
import app.config.ConfigUpdater

/** Persists chosen skin after confirmation. */
internal class SkinConfirmAction(
    private val dialog: PlayDoneDialog,
    private val pos: Int,
    private val bean: SkinBean,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        if (accepted) {
            dialog.setGridIndex(pos)
            SPConfig.SKIN_FAME_FILE_NAME.setValue(bean.useName)
            ConfigUpdater.notifySkinFrame()
        }
    }
}
