package com.callevex.ai.puzzle.ui.dialog

import android.view.animation.Animation
import animation.AnimationListener

/**
 * Invokes onEnd only when the animation ends; other animation events do nothing here.
 */
internal class AnimationEndListener(
    private val onEnd: (() -> Unit)?,
) : AnimationListener {

    /**
     * onEnd runs each time an animation this listener is attached to ends. A null onEnd is
     * skipped.
     */
    override fun onAnimationEnd(animation: Animation?) {
        super.onAnimationEnd(animation)
        onEnd?.invoke()
    }
}
