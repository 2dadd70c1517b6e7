/*
 * Spine callback that ignores the given CellImageHolder and does nothing.
 */
package com.callevex.ai.puzzle.ui.activity

private object NoopSpineListener : (CellImageHolder) -> Unit {
    override fun invoke(holder: CellImageHolder) = Unit
}
