/*
 * Handles the reward ad for the countdown. onAdRewarded sets the shared flag, and onAdClosed then
 * either grants the reward or resumes the countdown timer.
 */
package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.dialog.RewardDialog2
import kotlin.jvm.internal.Ref

internal class RewardAdListener(
    private val rewarded: Ref.BooleanRef,
    private val activity: GameActivity,
) : AdListener() {
    override fun onAdClosed(adInfo: AdInfo?) {
        super.onAdClosed(adInfo)
        // Only onAdRewarded sets this flag, so an ad closed without earning the reward takes the
        // else branch.
        if (rewarded.element) {
            // Adds four tips, then shows the reward dialog listing the same count of 4; the
            // dialog's callback clears loading.
            SPConfig.addTip(4, false)
            val items = arrayListOf(
                PropItem().apply {
                    propId = 10002
                    count = 4
                }
            )
            RewardDialog2.create(
                activity.peekContext(),
                "ad_time_down_open",
                false,
                1f,
                items,
            ) {
                activity.setLoading(false)
            }
            // The ad timer is stopped and started again only while the game is not completed.
            if (!activity.isCompleted()) {
                (activity.peekPresenter() as AdTimerPresenter?)?.stopTimer()
                (activity.peekPresenter() as AdTimerPresenter?)?.startTimer()
            }
        } else {
            activity.setLoading(false)
            // With no reward, loading is cleared and the countdown timer start is posted to the
            // time-down view.
            activity.peekTimeDownView().post {
                activity.peekTimeDownTimer().start()
            }
        }
    }

    override fun onAdRewarded(adInfo: AdInfo?) {
        super.onAdRewarded(adInfo)
        rewarded.element = true
    }
}
