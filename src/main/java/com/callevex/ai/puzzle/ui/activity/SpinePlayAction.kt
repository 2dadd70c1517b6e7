/*
 * Sets the spine view's offset from the first two size values, then starts the named animation
 * with a SpineEndCallback for cleanup.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import app.spine.SpineFragment
import app.spine.SpineView

class SpinePlayAction (
    private val size: FloatArray,
    private val animName: String,
    private val activity: PvpGameActivity,
    private val showEnd: (() -> Unit)?,
    private val flSpine: View,
    private val fragment: SpineFragment
) : Function1<SpineView, Unit> {
    override fun invoke(control: SpineView) {
        // The size array needs at least two entries, or this indexing throws.
        control.setOffset(size[0], size[1])
        control.playAnimation(0, animName, false, SpineEndCallback(
            activity,
            showEnd,
            flSpine,
            fragment
        ))
    }
}
