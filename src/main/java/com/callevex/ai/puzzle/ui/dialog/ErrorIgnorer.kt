/*
 * Error handler that discards every throwable it receives and does nothing.
 */
package com.callevex.ai.puzzle.ui.dialog

internal object ErrorIgnorer : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {}
}
