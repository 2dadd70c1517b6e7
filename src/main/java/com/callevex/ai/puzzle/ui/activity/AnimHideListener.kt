/*
 * Animation end callback that hides both views together using INVISIBLE, so they keep their layout
 * space after the animation.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.view.animation.Animation
import animation.AnimationListener

private class AnimHideListener(
    private val firstView: View,
    private val secondView: View,
) : AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        super.onAnimationEnd(animation)
        firstView.visibility = View.INVISIBLE
        secondView.visibility = View.INVISIBLE
    }
}
