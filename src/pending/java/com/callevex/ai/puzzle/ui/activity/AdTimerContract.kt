package com.callevex.ai.puzzle.ui.activity

import mvp.AttachablePresenter

interface AdTimerContract : AttachablePresenter<OnActionListener>
