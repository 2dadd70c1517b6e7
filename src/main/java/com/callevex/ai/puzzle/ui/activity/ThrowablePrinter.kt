/*
 * Error callback that prints the throwable's stack trace to standard error.
 */
package com.callevex.ai.puzzle.ui.activity

object ThrowablePrinter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
