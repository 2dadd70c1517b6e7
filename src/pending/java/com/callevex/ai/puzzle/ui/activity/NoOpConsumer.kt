package com.callevex.ai.puzzle.ui.activity

object NoOpConsumer : Function1<PlayLoadResult, Unit> {
    /**
     * Discards the load result.
     */
    override fun invoke(t: PlayLoadResult) {}
}
