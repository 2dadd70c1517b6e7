/*
 * Waits 800 ms after an animation ends, then calls the dialog's itemSize and afterwards the end
 * callback, both posted through the view.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.view.View
import android.view.animation.Animation
import animation.AnimationListener

/** Runs the completion callback a fixed time after the animation ends. */
class DelayedEndListener(
    private val view: View,
    private val dialog: PlayDoneDialog,
    private val end: () -> Unit,
) : AnimationListener {
    override fun onAnimationEnd(finished: Animation?) {
        super.onAnimationEnd(finished)
        view.postDelayed(
            {
                // Runs before end, so the callback sees the dialog after this call.
                dialog.itemSize()
                end.invoke()
            },
            800L,
        )
    }
}
