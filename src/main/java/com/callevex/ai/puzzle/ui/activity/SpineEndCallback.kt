/*
 * Cleans up after a spine animation by posting work to the activity's main handler. That work runs
 * the optional end callback, hides the spine container, then removes the spine fragment.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import app.spine.SpineFragment

class SpineEndCallback(
    private val activity: PvpGameActivity,
    private val showEnd: (() -> Unit)?,
    private val flSpine: View,
    private val fragment: SpineFragment
) : Function0<Void?> {
    companion object {
        private fun hideAndRemoveFragment(
            showEnd: (() -> Unit)?,
            flSpine: View,
            activity: PvpGameActivity,
            fragment: SpineFragment
        ) {
            showEnd?.invoke()
            flSpine.visibility = View.GONE
            // commitNowAllowingStateLoss removes the fragment at once and does not throw if the
            // activity's state was already saved.
            activity.supportFragmentManager.beginTransaction().remove(
                fragment
            ).commitNowAllowingStateLoss()
        }
    }

    // Runs when the spine animation ends; the cleanup is posted to the UI thread.
    override fun invoke(): Void? {
        activity.mainHandler.post {
            SpineEndCallback.hideAndRemoveFragment(
                showEnd,
                flSpine,
                activity,
                fragment
            )
        }
        // The Void? return type needs an explicit null.
        return null
    }
}
