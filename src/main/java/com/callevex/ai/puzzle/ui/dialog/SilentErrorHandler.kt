package com.callevex.ai.puzzle.ui.dialog

/**
 * Pass this wherever a Throwable handler is required and errors should be dropped.
 */
internal object SilentErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        // Intentionally empty: errors are ignored
    }
}
