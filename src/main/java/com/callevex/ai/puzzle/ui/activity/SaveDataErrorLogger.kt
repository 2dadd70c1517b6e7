/*
 * Logs a failed save under the "saveData" tag with the error's message.
 */
package com.callevex.ai.puzzle.ui.activity

import app.util.LogUtil

private object SaveDataErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LogUtil.logError("saveData", error.message)
    }
}
