/*
 * Runs one shared progress sweep for every registered ProgressFabButton. A java.util.Timer fires
 * every 8000 ms on its own thread and posts message 1001 to a handler on the main looper. The
 * handler starts an 800 ms linear ValueAnimator from 0 to 1, and each frame passes the value to
 * all listeners through setProgress. Registration is static through the companion: adding the
 * first distinct button creates the timer on the single INSTANCE, and removing the last one
 * cancels it. The first sweep therefore starts one full interval after scheduling.
 */
package com.zaldelia.lib.ui.view.fabutton

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.animation.LinearInterpolator
import java.util.Timer
import java.util.TimerTask

internal class FaButtonTicker {
    private val handler = TickHandler()
    private var timer: Timer? = null

    private fun startAnimator() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { onAnimationUpdate(it) }
        animator.start()
    }

    private fun notifyListeners(progress: Float) {
        for (progressFabButton in listeners) {
            progressFabButton.setProgress(progress)
        }
    }

    private fun scheduleTimer() {
        // Only the first registration creates a timer, so later additions join the sweep already
        // running.
        if (timer == null) {
            timer = Timer("fabutton")
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    // The timer thread has no Looper, so the tick is handed to the main thread,
                    // where the animator and view updates run.
                    handler.sendEmptyMessage(1001)
                }
            }
            timer!!.schedule(timerTask, interval, interval)
        }
    }

    companion object {
        private val INSTANCE: FaButtonTicker = FaButtonTicker()
        private val listeners = ArrayList<ProgressFabButton>()
        private const val interval: Long = 8000


        private const val duration: Long = 800

      fun getListeners(): List<ProgressFabButton> {
            return listeners
        }

        fun addListener(progressFabButton: ProgressFabButton) {
            // The contains check keeps each button in the list once and avoids rescheduling for a
            // repeat add.
            if (!listeners.contains(progressFabButton)) {
                listeners.add(progressFabButton)
                INSTANCE.scheduleTimer()
            }
        }

        fun removeListener(progressFabButton: ProgressFabButton) {
            if (listeners.contains(progressFabButton)) {
                listeners.remove(progressFabButton)
                if (listeners.isEmpty()) {
                    INSTANCE.cancelTimer()
                }
            }
        }
    }

    private fun cancelTimer() {
        timer?.cancel()
        // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
        // addListener builds a new one.
        timer = null
    }

    private inner class TickHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            if (message.what == 1001) {
                this@FaButtonTicker.startAnimator()
            }
        }
    }

    private fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        notifyListeners(valueAnimator.animatedValue as Float)
    }
}
