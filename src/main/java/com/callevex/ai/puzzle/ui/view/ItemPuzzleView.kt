/*
 * Draws one bitmap scaled by a given factor and shifted so that a chosen point of the bitmap,
 * given in the bitmap's own pixels, lands at the view's center.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

class ItemPuzzleView : View {
    private var bitmap: Bitmap? = null
    private val matrix = Matrix()
    private var scale: Float = 1f
    private var center: FloatArray = FloatArray(2)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap.let {
            // Skips drawing when no bitmap is set or the bitmap has been recycled.
            if (it != null && !it.isRecycled) {
                matrix.setScale(scale, scale)
                // Example: scale 2 and center (100, 50) in a 300x200 view give offsets 50 and 0,
                // so bitmap point (100, 50) maps to (150, 100), the view center.
                val centerX = center[0] * scale - width / 2f
                val centerY = center[1] * scale - height / 2f
                matrix.postTranslate(-centerX, -centerY)

                canvas.drawBitmap(it, matrix, null)
            }
        }
    }

    fun setBitmap(bitmap: Bitmap, scale: Float, center: FloatArray) {
        this.bitmap = bitmap
        this.scale = scale
        // Stored by reference like the bitmap, so later changes to the array affect the next draw.
        this.center = center
        invalidate()
    }
}
