/*
 * Runs an optional callback once an animation ends, after the adapter's own end handling.
 */
package com.zaldelia.lib.ui.view.fabutton

import android.animation.Animator

import animation.AnimatorAdapter

class AnimationEndListener(private val callback: (() -> Unit)?) : AnimatorAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        callback?.invoke()
    }

}
