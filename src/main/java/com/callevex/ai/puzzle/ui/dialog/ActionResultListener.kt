/*
 * Turns a download listener's outcome into a boolean callback: after the base handling runs,
 * completion passes true and any error passes false.
 */
package com.callevex.ai.puzzle.ui.dialog

import app.download.SimpleDownloadListener

class ActionResultListener(private val end: Function1<Boolean, Unit>) : SimpleDownloadListener() {
    override fun onComplete(url: String?, path: String?, tag: Any?) {
        super.onComplete(url, path, tag)
        end.invoke(true)
    }

    override fun onError(url: String?, path: String?, error: Throwable?, tag: Any?) {
        super.onError(url, path, error, tag)
        end.invoke(false)
    }
}
