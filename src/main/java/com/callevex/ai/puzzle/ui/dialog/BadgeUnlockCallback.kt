/*
 * Handles a badge result: an id of -1 means nothing was unlocked and passes null on; otherwise it
 * saves the unlock state, sets the red badge flag, notifies listeners and passes the badge on.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.BadgeBean
import app.config.ConfigUpdater

internal class BadgeUnlockCallback(private val end: Function1<BadgeBean?, Unit>) : Function1<BadgeBean, Unit> {
    override fun invoke(bean: BadgeBean) {
        if (bean.id != -1) {
            SPConfig.setBadgeUnLockState(bean.id, true)
            SPConfig.RED_BADGE_IMG.setValue(true)
            ConfigUpdater.notifyRedPoint()
            ConfigUpdater.notifyBadge()
            end.invoke(bean)
        } else {
            end.invoke(null)
        }
    }
}
