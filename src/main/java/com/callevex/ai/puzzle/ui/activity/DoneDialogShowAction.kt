/*
 * Hides the mask and the progress layout and runs the top-out animation. It then opens
 * PlayDoneDialog with the activity's image and play keys and the puzzle view's play info. The
 * dialog gets two callbacks: one frees the preview bitmap, and the other closes the screen.
 */
package com.callevex.ai.puzzle.ui.activity

import android.app.Activity
import android.os.Build
import android.view.View
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.dialog.PlayDoneDialog

internal class DoneDialogShowAction(
    private val maskView: View,
    private val activity: GameActivity,
) : () -> Unit {
    override fun invoke() {
        maskView.visibility = View.GONE
        activity.hideProgressLayout()
        activity.animateTopOut()
        PlayDoneDialog.show(
            activity.peekContext(),
            false,
            activity.imageKey,
            activity.playKey,
            activity.peekPuzzleView().playViewInfo,
            {
                // The first dialog callback releases the activity's preview bitmap.
                activity.releasePreviewBitmap()
            },
            {
                val containerView = activity.findViewById<View>(R.id.fl_root)
                // The root is hidden before finish, and the close transition uses the empty
                // animation for both enter and exit.
                containerView.visibility = View.INVISIBLE
                activity.finish()
                // Below Android 14 the deprecated overridePendingTransition is used; from Android
                // 14 on, overrideActivityTransition is used with the close type and background
                // color 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    @Suppress("DEPRECATION")
                    activity.overridePendingTransition(R.anim.empty_0_anim, R.anim.empty_0_anim)
                } else {
                    activity.overrideActivityTransition(
                        Activity.OVERRIDE_TRANSITION_CLOSE,
                        R.anim.empty_0_anim,
                        R.anim.empty_0_anim,
                        0
                    )
                }
            }
        )
    }
}
