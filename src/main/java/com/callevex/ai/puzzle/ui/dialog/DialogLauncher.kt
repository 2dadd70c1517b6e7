/*
 * Builds and immediately shows an ImageControlPopup; the listener's callbacks default to doing
 * nothing, so callers override only those they need.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View

object DialogLauncher {
    fun show(context: Context, clickView: View, actionListener: ActionListener) {
        ImageControlPopup(context, clickView, actionListener).show()
    }

    interface ActionListener {
        fun onConfirm() {}
        fun onCancel() {}
        fun onClose() {}
    }
}
