package com.callevex.ai.puzzle.ui.base

import com.zaldelia.rxlife.mvp.AttachablePresenter
import com.zaldelia.rxlife.ui.RxBaseActivity

/**
 * The game's screens that hold a presenter of their own; the lifecycle and hooks come from
 * [RxBaseActivity].
 */
abstract class JigRxBaseActivity<P : AttachablePresenter<*>> : RxBaseActivity<P>()
