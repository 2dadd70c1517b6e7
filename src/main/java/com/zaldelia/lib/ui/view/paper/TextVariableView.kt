/*
 * Draws the title into an offscreen bitmap at the maximum text size, then draws that bitmap in
 * onDraw through a matrix, so the text grows from the minimum to the maximum size and fades from
 * the default color to the selected color as progress goes from 0 to 1. onLayout creates the
 * bitmap at the view's size, and setProgress redraws it, updates the matrix and posts an
 * invalidate. The title, color and size setters only store their values, so they show up on the
 * next layout or progress change.
 */
package com.zaldelia.lib.ui.view.paper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.View
import androidx.core.view.ViewCompat
import view.util.DisplayUtils

class TextVariableView(context: Context) : View(context) {

    private val offsetPx: Float = DisplayUtils.dpToPx(context, 6f)
    /**
     * Turns on anti-aliasing and bitmap filtering for onDraw, which smooths the bitmap when the
     * matrix scales it down.
     */
    private val drawFilter: PaintFlagsDrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private val matrix: Matrix = Matrix()

    private var progress: Float = 0f
    private var title: String = ""
    private var maxStateTextSize: Float = DisplayUtils.dpToPx(context, 20f)
    private var minStateTextSize: Float = DisplayUtils.dpToPx(context, 12f)
    private var textSelectColor: Int = Color.BLACK
    private var textDefaultColor: Int = Color.parseColor("#808080")

    /**
     * These start fully opaque, and the color setters replace them with the alpha byte of the new
     * color; 0x80FF0000 gives 0x80, which is 128.
     */
    private var defaultAlpha: Int = 0xff
    private var selectAlpha: Int = 0xff

    init {
        configurePaint()
    }

    fun setProgress(progress: Float)
    {
        this.progress = progress
        refresh()
    }

    fun setTitle(title: String)
    {
        this.title = title
    }

    fun setMaxStateTextSize(size: Float)
    {
        maxStateTextSize = size
        // The bitmap text is always drawn at the maximum size, and the matrix shrinks it for
        // smaller states.
        paint.textSize = size
    }

    fun setMinStateTextSize(size: Float)
    {
        minStateTextSize = size
    }

    fun setTextSelectColor(color: Int)
    {
        textSelectColor = color
        selectAlpha = (color shr 24) and 0xff
    }

    fun setTextDefaultColor(color: Int)
    {
        textDefaultColor = color
        defaultAlpha = (color shr 24) and 0xff
    }

    private fun updateBitmap()
    {
        if (width > 0 && height > 0) {
            // A new bitmap is made when there is none, when it was recycled or when the view size
            // no longer matches; otherwise the current one is kept.
            if (bitmap == null || bitmap?.isRecycled == true || width != bitmap?.width || height != bitmap?.height) {
                bitmap?.takeIf { !it.isRecycled }?.recycle()
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                canvas = Canvas(bitmap!!)
                // The new bitmap starts blank, so the title is drawn into it again at once.
                refresh()
            }
        }
    }

    // Cross-fades the default-colored text out and the selected-colored text in as progress grows
    private fun drawTexts()
    {
        // Clears to transparent so the two passes below do not pile up over earlier frames.
        canvas?.drawColor(0x00000000, PorterDuff.Mode.CLEAR)
        paint.color = textDefaultColor
        // Setting the color also sets the alpha, so the alpha is applied after it; with progress
        // 0.25 and an alpha of 255 this pass gets 191 and the selected pass gets 63.
        paint.alpha = (defaultAlpha * (1 - progress)).toInt()
        // With centered alignment the text is centered across the width, and its baseline sits at
        // three quarters of the height.
        canvas?.drawText(title, bitmap!!.width / 2f, bitmap!!.height * 3 / 4f, paint)
        paint.color = textSelectColor
        paint.alpha = (selectAlpha * progress).toInt()
        canvas?.drawText(title, bitmap!!.width / 2f, bitmap!!.height * 3 / 4f, paint)
    }

    private fun configurePaint()
    {
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = maxStateTextSize
        paint.isFakeBoldText = true
    }

    private fun refresh()
    {
        drawTexts()
        updateMatrix()
        ViewCompat.postInvalidateOnAnimation(this)
    }

    // Scales from the min text size (progress 0) to the max text size (progress 1)
    private fun updateMatrix()
    {
        // Interpolates from min/max up to 1; with 12dp and 20dp the ratio is 0.6, so progress 0.5
        // gives 0.6 + 0.4 × 0.5 = 0.8.
        val scale = minStateTextSize / maxStateTextSize + (1f - minStateTextSize / maxStateTextSize) * progress
        // The pivot is the same point as the text anchor, so the text scales about its baseline
        // center and stays in place.
        matrix.setScale(scale, scale, width / 2f, height * 3 / 4f)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A layout pass is where width and height are known, so this is where the bitmap gets
        // created or resized.
        updateBitmap()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Evaluates to false for both a null bitmap and a recycled one, so nothing is drawn before
        // the first layout.
        if (bitmap?.isRecycled == false) {
            canvas?.drawFilter = drawFilter
            canvas?.drawBitmap(bitmap!!, matrix, null)
        }
    }

}
