/*
 * Draws a translucent overlay across its whole area with a transparent rounded rectangle punched
 * out; setRectInfo supplies the rectangle's size and center. The overlay and the hole go into a
 * saved layer, so the CLEAR erase removes only the overlay color inside the hole and leaves
 * whatever is under the view alone.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

class HoleView : View {
    // 画笔
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 透明框的大小
    private var rectSize: FloatArray = FloatArray(2)

    // 透明框的位置
    private var rectCenter: FloatArray = FloatArray(2)
    /**
     * ARGB with alpha 0x80, so the overlay is roughly half-transparent black until setMaskColor
     * changes it.
     */
    private var maskColor: Int = Color.parseColor("#80000000")

    private val clearMode: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 保存一个图层，记住layer的index
        val saved = canvas.saveLayer(
            0f, 0f,
            width.toFloat(), height.toFloat(), null
        )
        canvas.drawColor(maskColor)
        // 拉洞
        paint.xfermode = clearMode

        // The rectangle extends half its size each way from the center, with 30px corners; size
        // [200, 100] and center [300, 400] give x 200..400 and y 350..450.
        canvas.drawRoundRect(
            rectCenter[0] - rectSize[0] / 2.0f,
            rectCenter[1] - rectSize[1] / 2.0f,
            rectCenter[0] + rectSize[0] / 2.0f,
            rectCenter[1] + rectSize[1] / 2.0f,
            30f, 30f,
            paint
        )

        // Merging the layer back applies the punched-out overlay to the view in one step.
        canvas.restoreToCount(saved)

        // Resets the paint so CLEAR does not linger on it between frames.
        paint.xfermode = null
    }

    fun setMaskColor(color: Int) {
        maskColor = color
        invalidate()
    }

    /**
     * 设置透明框的信息，在此处让view重回
     *
     * @param size   透明框的大小
     * @param center 透明框的位置
     */
    fun setRectInfo(size: FloatArray, center: FloatArray) {
        // The arrays are kept by reference, so changing their contents later moves or resizes the
        // hole on the next redraw.
        rectSize = size
        rectCenter = center
        invalidate()
    }
}
