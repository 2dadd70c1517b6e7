package com.callevex.ai.puzzle.ui.activity

import mvp.AttachablePresenter

interface TimerContract : AttachablePresenter<OnTimeListener>
