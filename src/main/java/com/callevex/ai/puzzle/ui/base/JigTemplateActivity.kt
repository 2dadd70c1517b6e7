package com.callevex.ai.puzzle.ui.base

import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.ui.TemplateActivity

/**
 * The game's screens that need no presenter of their own. They play the background track as
 * [JigRxBaseActivity] does.
 */
abstract class JigTemplateActivity : TemplateActivity() {
    override fun onResume() {
        super.onResume()
        playScreenMusic()
    }

    override fun onPause() {
        super.onPause()
        MusicController.scheduleStop()
    }
}
