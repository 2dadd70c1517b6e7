package com.callevex.ai.puzzle.ui.base

import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.ui.TemplateActivity

/**
 * The game's screens that need no presenter of their own. They play the background track as
 * [JigRxBaseActivity] does.
 */
abstract class JigTemplateActivity : TemplateActivity() {
    override fun onResume() {
        super.onResume()
        MusicController.cancelStop()
        // As text, as play keeps the track it plays: the same track asked again plays on.
        MusicController.play("${R.raw.bgm1}", true)
        MusicController.resumeMusic()
    }

    override fun onPause() {
        super.onPause()
        MusicController.scheduleStop()
    }
}
