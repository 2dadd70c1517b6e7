/*
 * Draws a circle filled by two translucent waves whose level follows a progress fraction, with a
 * percentage label on top. onLayout must run first: it sets the inset bounds, the circle path and
 * the size that both wave builders use. onDraw renders the circle into an offscreen layer and
 * paints the waves over it with SRC_ATOP, so they only show inside the circle. setProgress
 * animates the shared progress field from its current value over one second and requests a redraw
 * on each frame.
 */
package com.zaldelia.lib.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.Size
import app.util.ColorUtil
import view.util.DisplayUtils

class WaveProgressView (context: Context, attrs: AttributeSet?)
    : View(context, attrs, 0) {
    private val padding: Float = DisplayUtils.dpToPx (context,
            if (DisplayUtils.isLargeScreen(context)) 18f else 12f)
    private val margin: Float = DisplayUtils.dpToPx(context, 0f)
    private val offsetY: Float = DisplayUtils.dpToPx(context, 2f)
    private var progress = 0f
    private var waveOffset = 0f
    private var waveColor = Color.WHITE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    private var size = 0f
    private var radius: Float = 0f

    private val circlePath = Path()

    private var animator: ValueAnimator? = null

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        paint.textSize = DisplayUtils.dpToPx(context, 11f)
    }

    /**
     * The circle goes into a new layer first, so SRC_ATOP has opaque pixels to paint over.
     * Restoring the layer then composites the clipped result onto the canvas.
     */
    private fun drawWaves(canvas: Canvas, paint: Paint) {
        paint.color = Color.WHITE
        val layer = canvas.saveLayer(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            null,
            Canvas.ALL_SAVE_FLAG
        )
        canvas.drawPath(circlePath, paint)
        // Waves are only drawn where they overlap the circle
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)

        // The first wave is more opaque, at alpha 200, than the second at 120, so the two read as
        // front and back layers.
        paint.color = ColorUtil.withAlpha(waveColor, 200)
        canvas.drawPath(getPath(), paint)
        paint.color = ColorUtil.withAlpha(waveColor, 120)
        canvas.drawPath(getPathTwo(), paint)

        canvas.restoreToCount(layer)
        // The paint is shared with drawProgressText, so the xfermode is cleared here; otherwise
        // the label would also be drawn with SRC_ATOP.
        paint.xfermode = null
    }

    private fun drawProgressText(canvas: Canvas, paint: Paint) {
        // Truncates rather than rounds: a progress of 0.456 shows "45%".
        val text = "${(progress * 100).toInt()}%"
        val textHeight = paint.fontMetrics.bottom - paint.fontMetrics.top
        paint.color = Color.BLACK
        // The baseline works out to height / 2 + fontMetrics.bottom, because textHeight is bottom
        // - top.
        canvas.drawText(
            text, width / 2f, (height + textHeight) / 2 +
                    (paint.fontMetrics.bottom + paint.fontMetrics.top) / 2, paint
        )
    }

    /**
     * Moves the path's own center onto the bounds center, then scales it evenly around that point
     * by the smaller ratio. Example: bounds of 200x100 give a circle of diameter 200, the scale is
     * min(1, 0.5) = 0.5, and the diameter becomes 100.
     */
    private fun fitPathToBounds() {
        if (!circlePath.isEmpty && !bounds.isEmpty) {
            val pathBounds = RectF()
            circlePath.computeBounds(pathBounds, false)

            val matrix = Matrix()
            matrix.setTranslate(
                -pathBounds.centerX() + bounds.centerX(),
                -pathBounds.centerY() + bounds.centerY()
            )
            val scale =
                Math.min(bounds.width() / pathBounds.width(), bounds.height() / pathBounds.height())
            matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())

            circlePath.transform(matrix)
        }
    }

    /**
     * Four quadratic segments, each size / 2 wide, make two full periods spanning 2 * size. They
     * start size to the left of the circle, so with waveOffset 0 they end at its right edge. The
     * shape then closes along the bottom of the view.
     */
    private fun getPath(): Path {
        val path = Path()
        path.reset()

        val itemWidth = size / 4
        val halfItemWidth = size / 12
        val startX = (width - size) / 2 - size + waveOffset
        // Wave baseline rises with the progress
        val startY = (height + size) / 2 - (size / 15) - (progress * (size - halfItemWidth))

        path.moveTo(startX, startY)

        path.quadTo(
            startX + itemWidth, startY + halfItemWidth,
            startX + itemWidth * 2, startY
        )
        path.quadTo(
            startX + itemWidth * 3, startY - halfItemWidth,
            startX + itemWidth * 4, startY
        )
        path.quadTo(
            startX + size + itemWidth, startY + halfItemWidth,
            startX + size + itemWidth * 2, startY
        )
        path.quadTo(
            startX + size + itemWidth * 3, startY - halfItemWidth,
            startX + size + itemWidth * 4, startY
        )

        path.lineTo((width + size) / 2f, height.toFloat())
        path.lineTo((width - size) / 2f, height.toFloat())
        path.close()

        return path
    }

    private fun getPathTwo(): Path {
        val path = Path()
        path.reset()

        val itemWidth = size / 4
        val halfItemWidth = size / 14
        // The start is shifted left by size / 5, and the control offset is size / 14 instead of
        // size / 12, so this wave is out of phase with getPath's and flatter.
        val startX = (width - size) / 2 - size + waveOffset - (size / 5)
        val startY = (height + size) / 2 - (size / 15) - (progress * (size - halfItemWidth))

        path.moveTo(startX, startY)

        path.quadTo(
            startX + itemWidth, startY + halfItemWidth,
            startX + itemWidth * 2, startY
        )
        path.quadTo(
            startX + itemWidth * 3, startY - halfItemWidth,
            startX + itemWidth * 4, startY
        )
        path.quadTo(
            startX + size + itemWidth, startY + halfItemWidth,
            startX + size + itemWidth * 2, startY
        )
        path.quadTo(
            startX + size + itemWidth * 3, startY - halfItemWidth,
            startX + size + itemWidth * 4, startY
        )

        path.lineTo((width + size) / 2f, height.toFloat())
        path.lineTo((width - size) / 2f, height.toFloat())
        path.close()
        return path
    }

    override fun onDraw(canvas: Canvas) {
        // Bounds stay empty until onLayout has run, so nothing is drawn before the first layout.
        if (bounds.isEmpty) return
        canvas.translate(0f, offsetY)

        drawWaves(canvas, paint)

        drawProgressText(canvas, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        
        if (width <= 0) return
        
        bounds.set(margin + padding,
            margin + padding,
            width - margin - padding,
            height - margin - padding
        )
        
        // size is the smaller side of the inset bounds. The wave builders use it to place the
        // waves at the circle's left and right edges.
        size = Math.min(bounds.width(), bounds.height())
        radius = size / 2f
        
        circlePath.reset()
        // The radius comes from the width, and fitPathToBounds shrinks the circle when the bounds
        // are taller or wider than a square.
        circlePath.addCircle(bounds.centerX(), bounds.centerY(),
            bounds.width() / 2f, Path.Direction.CW)
        
        fitPathToBounds()
    }

    fun setProgress(@Size progress: Float) {
        // Cancelling first makes start the progress reached mid-animation, so a new target
        // continues from where the wave currently is.
        animator?.takeIf { it.isRunning }?.cancel()

        val start = this.progress
        // A single value animates from 0 to the delta, and the listener adds start back. Example:
        // going from 0.2 to 0.5 yields 0 to 0.3, so progress moves from 0.2 to 0.5 over 1000 ms.
        animator = ValueAnimator.ofFloat(progress - start)
        animator!!.run {
            duration = 1000
            interpolator = LinearInterpolator()
            addUpdateListener {
                this@WaveProgressView.progress = start + it.animatedValue as Float
                this@WaveProgressView.postInvalidateOnAnimation()
            }
            this.start()
        }
    }

    /**
     * No invalidate is requested, so the new color appears on the next redraw, for example the
     * next progress frame.
     */
    fun setWaveColor(color: Int) {
        this.waveColor = color
    }
}
