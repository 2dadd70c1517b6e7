/*
 * Draws a Path fitted to the view as a progress line over a faded copy of itself, with optional
 * centered text. setPath stores the path and, once onLayout has set the inset bounds, centers and
 * scales it into a PathMeasure; onLayout repeats this on every layout. onDraw draws the full
 * length as a track and the first progress fraction on top. Nothing, not even the text, is drawn
 * until a non-empty path has been measured.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import view.util.PaintUtils
import kotlin.math.abs

/**
 * Draws a path as a progress line, with an optional text in the center.
 */
class TimeDownView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    var strokeWidth = 0f
        set(strokeWidth) {
            field = strokeWidth
            pathPaint.strokeWidth = strokeWidth
        }
    var pathColor = 0
        set(pathColor) {
            field = pathColor
            pathPaint.color = pathColor
        }
    /**
     * A fraction of the path length from 0 to 1. Each assignment invalidates the view, and 0
     * leaves the progress part empty.
     */
    var progress = 0f
        set(progress) {
            field = progress
            redraw()
        }
    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var hideText = false
        set(hidden) {
            field = hidden
            postInvalidate()
        }
    var textColor = Color.WHITE
        set(color) {
            field = color
            textPaint.color = color
        }
    var textSize = 0f
        set(size) {
            field = size
            textPaint.textSize = size
        }
    private var textWidth = 0f
    private var textHeight = 0f
    /**
     * Assigning text does not invalidate. The new text shows on the next redraw, such as after a
     * progress change.
     */
    var text: String = ""


    private val bounds = RectF()
    private val path = Path()
    private val scaledPath = Path()
    private val pathMeasure = PathMeasure()

    init {
        initPaints()
    }

    private fun drawContent(canvas: Canvas) {
        if (pathMeasure.length <= 0) return
        // faded full track first, then the progress part on top
        pathPaint.color = Color.WHITE
        pathPaint.alpha = 127
        pathPaint.style = Paint.Style.STROKE
        // The track uses half alpha and two thirds of strokeWidth. pathColor and strokeWidth are
        // reapplied below because the track settings overwrote them on the shared paint.
        pathPaint.strokeWidth =  strokeWidth * 2.0f/3
        scaledPath.reset()
        pathMeasure.getSegment(0f, pathMeasure.length, scaledPath, true)
        canvas.drawPath(scaledPath, pathPaint)
        pathPaint.alpha = 255
        pathPaint.color =  pathColor
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeWidth = strokeWidth
        scaledPath.reset()
        // getSegment clamps the stop distance to the length, so a progress above 1 draws the whole
        // path.
        pathMeasure.getSegment(0f, progress * pathMeasure.length, scaledPath, true)
        canvas.drawPath(scaledPath, pathPaint)
        if (hideText) return
        textWidth = textPaint.measureText(text, 0, text.length)
        val fontMetrics = textPaint.fontMetrics
        textHeight = (abs(fontMetrics.ascent) + fontMetrics.descent)
        val baseline = PaintUtils.getCenteredBaseline(textPaint, height / 2.0f)
        canvas.drawText(text, width / 2.0f - textWidth / 2, baseline, textPaint)
    }

    private fun initPaints() {
        pathPaint.isAntiAlias = true
        pathPaint.isDither = true
        pathPaint.strokeCap = Paint.Cap.ROUND
        pathPaint.strokeJoin = Paint.Join.ROUND
        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.FILL
    }

    private fun redraw() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawContent(canvas)

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This indexed assignment calls RectF.set(left, top, right, bottom) and insets the bounds
        // by strokeWidth on each side. A 200x100 view with stroke 10 gives 10, 10, 190, 90.
        bounds[strokeWidth, strokeWidth, width - strokeWidth] = height - strokeWidth.toFloat()
        if (!path.isEmpty) {
            setPath(path)
        }
    }

    fun setPath(path: Path) {
        this.path.set(path)
        // Before the first layout the bounds are empty, so only the copy is kept and onLayout does
        // the fitting later.
        if (bounds.isEmpty) return
        // center the path in the view and scale it to 90% of the available bounds
        val pathBounds = RectF()
        this.path.computeBounds(pathBounds, false)
        val matrix = Matrix()
        matrix.setTranslate(
            -pathBounds.centerX() + width / 2f,
            -pathBounds.centerY() + height / 2f
        )
        val factor =
            Math.min(bounds.width() / pathBounds.width(),
                bounds.height() / pathBounds.height()) * 0.9f
        // The scale is the smaller ratio of bounds to path size times 0.9, applied around the view
        // center. A 100x50 path in 180x80 bounds gives min(1.8, 1.6) * 0.9 = 1.44.
        matrix.postScale(factor, factor, width / 2.0f, height / 2.0f)

        val transformedPath = Path()
        this.path.transform(matrix, transformedPath)
        pathMeasure.setPath(transformedPath, false)
    }
}
