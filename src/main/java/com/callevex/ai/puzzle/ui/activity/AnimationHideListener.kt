/*
 * Hides both views together once an animation ends, after the base listener's own end handling has
 * run.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.view.animation.Animation
import animation.AnimationListener

class AnimationHideListener(private val firstView: View, private val secondView: View) :
    AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        super.onAnimationEnd(animation)
        // INVISIBLE keeps each view's layout space, unlike GONE.
        firstView.setVisibility(View.INVISIBLE)
        secondView.setVisibility(View.INVISIBLE)
    }
}
