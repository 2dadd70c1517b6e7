/*
 * Gives every Animator.AnimatorListener callback an empty body, so subclasses override only the
 * callbacks they need.
 */
package animation

import android.animation.Animator

abstract class AnimatorAdapter : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }
}
