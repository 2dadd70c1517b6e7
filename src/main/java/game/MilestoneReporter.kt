package game

import app.config.ConfigUpdater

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
    // take note of it, and they are not joined here yet.
    fun onSkinType1Unlocked() {}

    fun onSkinType2Unlocked() {}

    fun onSkinType3Unlocked() {}
}
