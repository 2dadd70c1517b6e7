package com.callevex.ai.puzzle.ui.activity

object ThrowablePrinter : Function1<Throwable, Unit> {

    /**
     * Only prints the stack trace; the error is not rethrown.
     */
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
