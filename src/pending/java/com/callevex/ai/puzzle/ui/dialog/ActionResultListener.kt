package com.callevex.ai.puzzle.ui.dialog

import callback.ActionCallback

/**
 * Reduces both outcomes to a Boolean for end; url, path, error and tag are not passed on.
 */
class ActionResultListener(private val end: Function1<Boolean, Unit>) : ActionCallback() {
    override fun onSuccess(url: String?, path: String?, tag: Any?) {
        super.onSuccess(url, path, tag)
        end.invoke(true)
    }

    override fun onFailure(url: String?, path: String?, error: Throwable?, tag: Any?) {
        super.onFailure(url, path, error, tag)
        end.invoke(false)
    }
}
