package game

import app.config.ConfigUpdater
import com.callevex.ai.puzzle.utils.EventTracker

/**
 * Reports a game to the screens: [reset] when it opens, then after each save [record] keeps the
 * save's figures and [commit] tells the screens, which refresh their lists and progress marks.
 */
object MilestoneReporter {

    private var imageId: String? = null
    private var playCode: String? = null
    private var progress = 0f
    private var grid = 0

    /** A game opens: nothing recorded is pending any more, and the screens are told. */
    fun reset() {
        imageId = null
        playCode = null
        ConfigUpdater.notifyGameOpen()
    }

    fun record(imageId: String?, playCode: String?, progress: Float, grid: Int) {
        this.imageId = imageId
        this.playCode = playCode
        this.progress = progress
        this.grid = grid
    }

    fun commit() {
        if (imageId != null) {
            ConfigUpdater.notifyPlayChange(imageId, playCode, progress, grid)
        }
    }

    // A skin won as a reward, by skin type (1 frame, 2 background, 3 effect): only the analytics
    // take note of it.
    fun onSkinType1Unlocked() = EventTracker.logEvent("unlock", "skin_reward", "skin_reward_frame")

    fun onSkinType2Unlocked() = EventTracker.logEvent("unlock", "skin_reward", "skin_reward_bg")

    fun onSkinType3Unlocked() = EventTracker.logEvent("unlock", "skin_reward", "skin_reward_effect")
}
