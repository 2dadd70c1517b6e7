/*
 * Sets the shared boolean flag to true once an ad closes, after the base close handling has run.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import kotlin.jvm.internal.Ref

class AdLoadedFlagListener(private val flag: Ref.BooleanRef) : AdListener() {
    override fun onAdClosed(info: AdInfo) {
        super.onAdClosed(info)
        flag.element = true
    }
}
