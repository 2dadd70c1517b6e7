/*
 * Hides the mask, settles the result as true with the puzzle's current progress, releases game
 * resources, then finishes the activity.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View

class MaskDismissAction(
    private val maskView: View,
    private val activity: PvpGameActivity
) : Function0<Unit> {
    override fun invoke() {
        maskView.visibility = View.GONE
        activity.settleResult(
            true,
            activity.puzzleView.getProgress()
        )
        activity.releaseGameResources()
        activity.finish()
    }
}
