package com.callevex.ai.puzzle.ui.dialog

import android.view.animation.Animation
import animation.AnimationListener

/**
 * When the animation ends, invokes the given callback first and then the dialog's closeCallback.
 */
internal class AnimationEndCallback(
    private val callback: (() -> Unit)?,
    private val dialog: RewardDialog
) :
    AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        super.onAnimationEnd(animation)
        callback?.invoke()
        dialog.closeCallback?.invoke()
    }
}
