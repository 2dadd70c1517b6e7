package com.callevex.ai.puzzle.ui.dialog

import android.view.animation.Animation
import animation.AnimationListener

/**
 * Invokes callback only when the animation ends; other animation events do nothing here.
 */
class AnimationEndListener(private val callback: (() -> Unit)?) : AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        super.onAnimationEnd(animation)
        callback?.invoke()
    }
}
