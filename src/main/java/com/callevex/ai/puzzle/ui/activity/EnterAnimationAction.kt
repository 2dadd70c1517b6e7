/*
 * Slides a top view in from above and a progress view in from the left. Each view is made visible
 * before its animation starts so the motion can be seen, and both use the same 680 ms decelerating
 * timing.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import com.callevex.ai.puzzle.R

class EnterAnimationAction(
    private val flTop: View,
    private val activity: PvpGameActivity,
    private val llProgress: View
) : Function0<Unit> {

    override fun invoke() {
        flTop.setVisibility(View.VISIBLE)
        flTop.startAnimation(
            AnimationUtils.loadAnimation(
                activity,
                R.anim.enter_from_top
            ).apply {
                // Setting the duration here overrides the resource's value; both animations use
                // 680 ms so they finish together.
                duration = 680L
                interpolator = DecelerateInterpolator()
            }
        )
        llProgress.setVisibility(View.VISIBLE)
        llProgress.startAnimation(
            AnimationUtils.loadAnimation(
                activity,
                R.anim.enter_from_left
            ).apply {
                duration = 680L
                interpolator = DecelerateInterpolator()
            }
        )
    }
}
