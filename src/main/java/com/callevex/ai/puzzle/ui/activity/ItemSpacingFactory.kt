/*
 * Builds a list spacing decoration of 8 dp, converted to whole pixels on each call.
 */
package com.callevex.ai.puzzle.ui.activity

import decoration.SpaceItemDecoration
import app.util.ScreenUtil

object ItemSpacingFactory : Function0<SpaceItemDecoration> {
    override fun invoke(): SpaceItemDecoration {
        return SpaceItemDecoration(ScreenUtil.dpToPx(8f).toInt())
    }
}
