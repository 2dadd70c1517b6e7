package com.callevex.ai.puzzle.utils

import app.config.ConfigUpdater
import com.callevex.ai.puzzle.constant.SPConfig

/**
 * Records the rewards that finishing a picture grants, as it grants them.
 */
object RewardRecorder {

    /**
     * Reports an album's completion reward; the caller has already stored it as paid.
     */
    @JvmStatic
    fun recordThemeReward(atlasId: String) {
        EventTracker.logEvent("unlock", "theme_reward", atlasId)
    }

    /**
     * Stores the badge as unlocked, so it pays once, lights the badge red dot and tells the badge
     * screens.
     */
    @JvmStatic
    fun recordBadgeUnlock(id: Int) {
        SPConfig.setBadgeUnLockState(id, true)
        SPConfig.RED_BADGE_IMG.setValue(true)
        ConfigUpdater.notifyRedPoint()
        ConfigUpdater.notifyBadge()
    }
}
