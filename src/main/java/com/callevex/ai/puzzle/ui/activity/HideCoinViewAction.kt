/*
 * Hides the ad coin view with INVISIBLE, so its layout space is kept.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View

private class HideCoinViewAction(
    private val adCoinView: View,
) : () -> Unit {
    override fun invoke() {
        adCoinView.visibility = View.INVISIBLE
    }
}
