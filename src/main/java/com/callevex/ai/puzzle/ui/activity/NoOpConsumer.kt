/*
 * Accepts a cell image holder and does nothing with it.
 */
package com.callevex.ai.puzzle.ui.activity

object NoOpConsumer : Function1<CellImageHolder, Unit> {
    override fun invoke(t: CellImageHolder) {}
}
