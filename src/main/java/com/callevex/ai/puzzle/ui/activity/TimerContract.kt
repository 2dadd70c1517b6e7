/*
 * Presenter contract whose attachable view is an OnTimeListener.
 */
package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.rxlife.mvp.AttachablePresenter

interface TimerContract : AttachablePresenter<OnTimeListener>
