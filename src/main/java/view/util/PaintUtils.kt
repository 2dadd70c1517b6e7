/*
 * Finds the text baseline that vertically centers the paint's font box on a given y.
 */
package view.util

import android.graphics.Paint

object PaintUtils {
    fun getCenteredBaseline(paint: Paint, center: Float): Float {
        val fm = paint.fontMetrics
        // ascent is negative: with ascent -30, bottom 10 and center 100, the result is 100 - 20 +
        // 30 = 110.
        return center - (fm.bottom - fm.ascent) / 2 - fm.ascent
    }
}
