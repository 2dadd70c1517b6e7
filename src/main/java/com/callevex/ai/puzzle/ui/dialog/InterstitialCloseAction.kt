/*
 * Runs after the grid reward; only when the interstitial was closed and the dialog is still added
 * does it ask ImageUtils to check the interstitial using the dialog's context.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.utils.ImageUtils
import kotlin.jvm.internal.Ref

internal class InterstitialCloseAction(private val flag: Ref.BooleanRef, private val dialog: PlayDoneDialog) :
    Function0<Unit> {
    override fun invoke() {
        if (flag.element && dialog.isAdded) {
            ImageUtils.checkShowInterstitial(dialog.mContext)
        }
    }
}
