/*
 * Sets the view to GONE when its animation ends, so it no longer takes layout space.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.view.animation.Animation
import animation.AnimationListener

private class HideViewListener(
    private val view: View,
) : AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
