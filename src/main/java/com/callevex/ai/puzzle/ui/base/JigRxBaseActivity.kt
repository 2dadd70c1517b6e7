package com.callevex.ai.puzzle.ui.base

import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.mvp.AttachablePresenter
import com.zaldelia.rxlife.ui.RxBaseActivity

/**
 * The game's screens that hold a presenter of their own; the lifecycle and hooks come from
 * [RxBaseActivity]. One background track plays across the screens: a screen that pauses stops it
 * only if no other screen resumes within MusicController's delay, so it stops when the app leaves.
 */
abstract class JigRxBaseActivity<P : AttachablePresenter<*>> : RxBaseActivity<P>() {
    override fun onResume() {
        super.onResume()
        playScreenMusic()
    }

    override fun onPause() {
        super.onPause()
        MusicController.scheduleStop()
    }
}

/** A screen came to the front: the background track plays on, or starts, and a pending stop is called off. */
internal fun playScreenMusic() {
    MusicController.cancelStop()
    // As text, as play keeps the track it plays: the same track asked again plays on.
    MusicController.play("${R.raw.bgm1}", true)
    MusicController.resumeMusic()
}
