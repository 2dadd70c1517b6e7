/*
 * Completion callback for a spine animation. It posts work to the main handler that runs the
 * optional end action, hides the spine container and removes the spine fragment.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import androidx.core.view.isVisible
import app.spine.SpineFragment

internal class PostRemoveFragmentAction(
    private val activity: GameActivity,
    private val showEnd: (() -> Unit)?,
    private val flSpine: View,
    private val fragment: SpineFragment,
) : () -> Void? {
    override fun invoke(): Void? {
        // Posting defers the removal out of the animation callback onto the main handler's queue.
        activity.peekMainHandler().post {
            hideFragment(showEnd, flSpine, activity, fragment)
        }
        return null
    }

    private companion object {
        private fun hideFragment(
            showEnd: (() -> Unit)?,
            flSpine: View,
            activity: GameActivity,
            fragment: SpineFragment,
        ) {
            showEnd?.invoke()
            flSpine.isVisible = false
            // Allowing state loss lets the removal go through even after the activity's state has
            // been saved.
            activity.supportFragmentManager.beginTransaction().remove(fragment)
                .commitNowAllowingStateLoss()
        }
    }
}
