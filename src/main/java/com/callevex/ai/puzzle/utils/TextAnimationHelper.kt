/*
 * Pulses a text view while counting its text from one integer to another. All five animators run
 * under playTogether. The scale-up and count start at once, taking 380 ms and 1000 ms. The
 * scale-down starts at 1000 ms and lasts 380 ms, so the pulse ends after 1380 ms. The started set
 * is returned so the caller can cancel it.
 */
package com.callevex.ai.puzzle.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator

import androidx.appcompat.widget.AppCompatTextView

object TextAnimationHelper {
    fun buildPulseAnimator(textView: AppCompatTextView, valFrom: Int, valTo: Int): AnimatorSet {
        // Starts from the current scale, so a pulse begun over a running one grows from where it
        // is.
        val scaleUpX = ObjectAnimator.ofFloat(textView, "scaleX", textView.scaleX, 1.2f)
        scaleUpX.setDuration(380)
        val scaleUpY = ObjectAnimator.ofFloat(textView, "scaleY", textView.scaleY, 1.2f)
        scaleUpY.setDuration(380)
        // Only the animated integer is used, and the update listener reads it.
        val valueAnimator = ObjectAnimator.ofInt(0, "value", valFrom, valTo)
        valueAnimator.addUpdateListener { updateTextValue(textView, it) }
        valueAnimator.setDuration(1000)
        val scaleDownX = ObjectAnimator.ofFloat(textView, "scaleX", 1.2f, 1f)
        scaleDownX.setStartDelay(1000)
        scaleDownX.setDuration(380)
        val scaleDownY = ObjectAnimator.ofFloat(textView, "scaleY", 1.2f, 1f)
        scaleDownY.setStartDelay(1000)
        scaleDownY.setDuration(380)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleUpX, scaleUpY, valueAnimator, scaleDownX, scaleDownY)
        animatorSet.start()
        return animatorSet
    }

    private fun updateTextValue(textView: AppCompatTextView, animator: ValueAnimator) {
        // For 10 to 20, the text steps through the integers toward 20 over 1000 ms; a frame can
        // skip a value.
        textView.text = animator.animatedValue.toString()
    }
}
