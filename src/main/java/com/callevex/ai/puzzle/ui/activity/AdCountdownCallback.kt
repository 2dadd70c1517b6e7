/*
 * Shows the countdown in the game's hint dialog while an ad wait runs. Each tick rewrites the
 * dialog message with the seconds left. When the countdown finishes, it closes the dialog, clears
 * loading, updates the accumulated play time and shows an interstitial ad.
 */
package com.callevex.ai.puzzle.ui.activity

import ads.manager.AdRemoveManager
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import app.timer.CountdownCallback

internal class AdCountdownCallback(
    private val activity: GameActivity,
) : CountdownCallback {
    override fun onFinish(time: Long) {
        activity.peekHintDialog().dismiss()
        activity.setLoading(false)
        activity.accumulatePlayTime(true)
        ImageUtils.showInterstitialAd(object : AdListener() {
            override fun onAdClosed(adInfo: AdInfo?) {
                super.onAdClosed(adInfo)
                // No further interstitial check runs if the screen is already finishing or ads
                // have been removed.
                if (!activity.isFinishing && !AdRemoveManager.isAdRemoved()) {
                    ImageUtils.checkShowInterstitial(activity.peekContext())
                }
            }
        })
    }

    override fun onTick(total: Long, passed: Long) {
        // remaining whole seconds
        val msg = activity.getString(R.string.cs_sup_ad) + "(" + ((total - passed) / 1000).toInt() + ")"
        activity.peekHintDialog().setMessage(
            msg,
            activity.getString(R.string.cs_click_screen_close)
        )
    }
}
