/*
 * Records through the shared flag whether the ad granted a reward; when the ad later closes with
 * the flag set, it marks the dialog's ad as removed and lays out the save container again.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import kotlin.jvm.internal.Ref

class InterstitialAdListener(private val flag: Ref.BooleanRef, private val dialog: PlayDoneDialog) :
    AdListener() {
    override fun onAdClosed(info: AdInfo) {
        super.onAdClosed(info)
        if (flag.element) {
            dialog.adRemove = true
            dialog.layoutSaveContainer()
        }
    }

    override fun onAdRewarded(info: AdInfo) {
        super.onAdRewarded(info)
        flag.element = true
    }
}
