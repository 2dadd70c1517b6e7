/*
 * Calls the dialog's onShow, shows an interstitial unless this is the first play, then shows the
 * grid reward; one flag, set when that interstitial closes, decides whether the follow-up step
 * acts.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.utils.ImageUtils
import kotlin.jvm.internal.Ref

internal class AdShowAction(private val dialog: PlayDoneDialog) : Function0<Unit> {
    override fun invoke() {
        dialog.onShow?.invoke()
        val flag = Ref.BooleanRef()
        if (!ImageUtils.isFirstEventPlay()) {
            ImageUtils.showInterstitialAd(AdLoadedFlagListener(flag))
        }
        dialog.showGridReward(InterstitialCloseAction(flag, dialog))
    }
}
