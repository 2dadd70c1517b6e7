package com.callevex.ai.puzzle.ui.dialog

import android.view.animation.Animation
import animation.AnimationListener

/**
 * When the animation ends, invokes the given callback; the dialog's closeCallback then runs from
 * its onDismissed.
 */
internal class AnimationEndCallback(
    private val callback: (() -> Unit)?
) :
    AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        super.onAnimationEnd(animation)
        callback?.invoke()
    }
}
