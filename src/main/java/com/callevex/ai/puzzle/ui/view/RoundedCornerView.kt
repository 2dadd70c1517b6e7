/*
 * Draws a stroked rounded-rectangle outline over its full area; corner radius, stroke width and
 * stroke color are public properties, and the width and color setters feed the shared paint
 * directly.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RoundedCornerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read on each draw but has no setter logic, so call refresh after changing it.
     */
    var radius = 4f

    var outLineWidth = 3f
        set(value) {
            field = value
            outlinePaint.strokeWidth = value
        }

    /**
     * -0x1 is 0xFFFFFFFF, opaque white; like outLineWidth, the setter copies the value into
     * outlinePaint.
     */
    var outLineColor = -0x1
        set(value) {
            field = value
            outlinePaint.color = value
        }

    private var fillColor = -0xffff01

    private val bounds = RectF(
        outLineWidth / 2,
        outLineWidth / 2,
        width - outLineWidth / 2,
        height - outLineWidth / 2
    )
    private val outlinePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = outLineColor
        strokeWidth = outLineWidth
    }

    /**
     * Requests a redraw; the property setters do not invalidate on their own.
     */
    fun refresh() {
        invalidate()
    }

    /**
     * bounds is reset to (0, 0, width, height) through RectF.set on every draw, so its constructor
     * values never reach the canvas and size changes are picked up automatically.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 控件大小发生变化的时候，记得更新bounds
        bounds[0f, 0f, width * 1.0f] = height * 1.0f
        // 绘制空心圆角矩形
        canvas.drawRoundRect(bounds, radius, radius, outlinePaint)
    }
}
