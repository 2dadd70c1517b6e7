/*
 * Builds a new SpaceItemDecoration on each call, with 8dp converted to pixels and truncated to an
 * int.
 */
package com.callevex.ai.puzzle.ui.activity

import decoration.SpaceItemDecoration
import app.util.ScreenUtil

private object PaddingProvider : () -> SpaceItemDecoration {
    override fun invoke(): SpaceItemDecoration {
        return SpaceItemDecoration(ScreenUtil.dpToPx(8f).toInt())
    }
}
