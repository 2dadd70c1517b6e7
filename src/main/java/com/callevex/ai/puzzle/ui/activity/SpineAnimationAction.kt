/*
 * Once the spine view is ready, offsets it by size[0] and size[1] and plays animName.
 * PostRemoveFragmentAction then removes the fragment when the animation finishes.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import app.spine.SpineFragment
import app.spine.SpineView

private class SpineAnimationAction(
    private val size: FloatArray,
    private val animName: String,
    private val activity: GameActivity,
    private val showEnd: (() -> Unit)?,
    private val flSpine: View,
    private val fragment: SpineFragment,
) : (SpineView) -> Unit {
    override fun invoke(control: SpineView) {
        control.setOffset(size[0], size[1])
        control.playAnimation(
            0,
            animName,
            false,
            PostRemoveFragmentAction(activity, showEnd, flSpine, fragment)
        )
    }
}
