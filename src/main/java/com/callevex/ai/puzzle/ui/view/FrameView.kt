/*
 * Draws a circular swatch: a filled circle in the background colour, an optional nine-patch image
 * confined to that circle, and a ring when selected. Layout sets bounds from the padding and
 * starts the image load. The load is skipped while bounds are empty, so calling setBitmapPath
 * before layout only stores the path. A loaded nine-patch triggers a redraw. Colour setters only
 * take effect at the next redraw.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import app.util.ScreenUtil
import com.zaldelia.utils.bitmap.BitmapLoader
import kotlin.math.min

/**
 * 貼圖框
 */
class FrameView(context: Context?, attrs: AttributeSet?) : View(context,attrs) {
    // 边框
    private var ninePatch: NinePatch? = null
    /**
     * SRC_IN keeps only the nine-patch pixels that fall on the circle already drawn in the layer.
     */
    private var xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val patchRect: RectF = RectF()
    private val bounds = RectF()
    /**
     * Inset applied on every side when bounds are computed.
     */
    private var padding = 0f
    private var bgColor = Color.WHITE
    private var selectColor = Color.RED
    private var bitmapPath: String? = null

    private var selected = false

    init {
        paint.run {
            strokeCap = Paint.Cap.ROUND
            textAlign = Paint.Align.CENTER
            // Gives the selection ring a 1.5 dp width; the style set here is overridden in
            // drawSelf.
            strokeWidth = ScreenUtil.dpToPx(1.5f).toFloat()
            style = Paint.Style.STROKE
        }

    }

    private fun redraw() {
        invalidate()
    }

    private fun drawSelf(canvas: Canvas) {

        if (!bounds.isEmpty) {
            val radius: Float
            // Reset to FILL on every draw because the selection ring leaves the paint in STROKE.
            paint.style = Paint.Style.FILL

            if (ninePatch != null) {
                paint.color = bgColor
                radius = min(bounds.width() / 2f, bounds.height() / 2f)
                // Draws into an offscreen layer so SRC_IN blends only with the circle and not with
                // what lies behind the view.
                val sc: Int = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), paint, Canvas.ALL_SAVE_FLAG)
                canvas.drawCircle(
                        width / 2f,
                        height / 2f,
                        radius, paint
                )
                paint.xfermode = xfermode
                // 边框只在圆形底色范围内显示
                patchRect.set(
                        width / 2f - radius + (radius * 2) / 4, height / 2f - radius + (radius * 2) / 4,
                        width / 2f - radius + (radius * 2) * 3 / 4, height / 2f - radius + (radius * 2) * 3 / 4
                )
                // The nine-patch is drawn with this paint, so it uses the SRC_IN mode.
                ninePatch!!.setPaint(paint)
                ninePatch!!.draw(canvas, patchRect)
                canvas.restoreToCount(sc)
                // Cleared so the selection ring and later draws are not masked.
                paint.xfermode = null
            } else {
                paint.color = bgColor
                canvas.drawCircle(width / 2f, height / 2f, min(bounds.width() / 2f, bounds.height() / 2f), paint)
            }

            if (selected) {
                paint.color = selectColor
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(width / 2f, height / 2f, min(bounds.width() / 2f, bounds.height() / 2f), paint)
            }
        }
    }

    companion object {
        private val defaultPadding = ScreenUtil.dpToPx(4f)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawSelf(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Bounds depend on width and height, which are only known here; the image load then runs
        // with a real size.
        bounds.set(padding, padding, width.toFloat() - padding, height.toFloat() - padding)
        if (!TextUtils.isEmpty(bitmapPath)) {
            setBitmapPath(bitmapPath!!)
        }
    }

    fun setBgColor(color: Int) {
        // Does not redraw on its own.
        bgColor = color
    }

    fun setBitmapPath(bimap: String?) {
        bitmapPath = bimap
        if (!TextUtils.isEmpty(bitmapPath) && !bounds.isEmpty) {
            val options = BitmapFactory.Options()
            options.run {
                inScaled = true
                inDensity = 420
                inTargetDensity = resources.displayMetrics.densityDpi
            }
            var size = min(bounds.width().toInt(), bounds.height().toInt())
            // Loads at least 250 px. Example: 200×180 bounds give min 180, raised to 250. The size
            // is also part of the cache key.
            size = if (size < 250) 250 else size
            BitmapLoader.create(context).setPath(bitmapPath!!).setOptions(options).setSize(size, size).setKeyProvider { "${it}*${size}*${size}" }
                    .setLoadResult { cacheKey, bitmap ->
                        if (cacheKey == bitmapPath) {
                            if (NinePatch.isNinePatchChunk(bitmap?.ninePatchChunk)) {
                                val chunk = bitmap!!.ninePatchChunk
                                ninePatch = NinePatch(bitmap, chunk, null)
                                redraw()
                            }
                        }
                    }.load()
        } else {
            // Also runs when the path is set but bounds are still empty; onLayout then loads it.
            ninePatch = null
        }
    }

    fun setPadding(padding: Float) {
        this.padding = padding
        // Before layout the width is 0, so the bounds come out empty until onLayout recomputes
        // them.
        bounds.set(padding, padding, width.toFloat() - padding, height.toFloat() - padding)
        redraw()
    }

    fun setSelectColor(color: Int) {
        // Takes effect at the next redraw, for example after setSelectState.
        selectColor = color
    }

    /**
     * Set select state
     *
     * @param selected True if selected otherwise false
     */
    fun setSelectState(selected: Boolean) {
        this.selected = selected
        redraw()
    }
}
