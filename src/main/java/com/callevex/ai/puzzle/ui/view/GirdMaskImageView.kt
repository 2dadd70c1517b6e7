/*
 * Shows its drawable in grayscale with a full-color region cut out by a shared mask image, plus a
 * shared overlay image on top, but only while playState is true; otherwise it draws like a plain
 * image view. Each frame the gray copy goes straight to the view canvas. The color copy goes to an
 * offscreen layer that the mask trims with DST_IN, and that layer is then composited over the gray
 * before the overlay is drawn. The layer is kept between frames, rebuilt when the view size
 * changes and recycled on detach, while the mask and overlay bitmaps are decoded once and shared
 * by every instance.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import app.util.BitmapRecycler

class GirdMaskImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Setting it triggers a redraw, so switching between the masked look and the plain look shows
     * at once.
     */
    var playState: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Offscreen layer the size of the view, reused across frames; layerCanvas always draws into
     * the current one.
     */
    private var layerBitmap: Bitmap? = null
    private var layerCanvas: Canvas? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    /**
     * Saturation 0 removes all color, so this filter turns the drawable into grayscale.
     */
    private val colorMatrix = ColorMatrix().apply { setSaturation(0f) }
    private val colorFilter = ColorMatrixColorFilter(colorMatrix)
    private val matrix = Matrix()
    /**
     * DST_IN keeps the layer's existing pixels scaled by the mask's alpha: where the mask is
     * transparent the color copy vanishes and the gray copy below shows through.
     */
    private val xfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    /**
     * Recycles the layer only when BitmapRecycler reports it usable, and clears both references so
     * the next masked draw allocates a fresh layer.
     */
    private fun releaseLayer() {
        layerBitmap.let {
            if (BitmapRecycler.isUsable(it)) {
                BitmapRecycler.recycle(it!!)
                layerBitmap = null
                layerCanvas = null
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseLayer()
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable
        val drawableBitmap = drawable?.toBitmap()
        // The masked path needs a drawable and a laid-out size; if any of these is missing, or
        // playState is false, the default ImageView drawing is used.
        if (playState && drawableBitmap != null && width > 0 && height > 0) {
            // 尺寸变化时重新创建中间图层
            if (layerBitmap == null ||
                layerBitmap?.width != width ||
                layerBitmap?.height != height) {
                releaseLayer()
                layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                layerCanvas = Canvas(layerBitmap!!)
            }

            // 先画灰度图
            paint.colorFilter = colorFilter
            // The single matrix is recomputed from the target canvas and bitmap before every draw,
            // because it is reused for the gray copy, the color copy, the mask and the overlay.
            ImageUtils.computeCenterMatrix(canvas, matrix, drawableBitmap!!)
            canvas.drawBitmap(drawableBitmap, matrix, paint)
            // The filter is cleared so the copy drawn on the layer keeps its colors.
            paint.colorFilter = null

            // 获取彩色的中间图层bitmao部分区域
            val bitmapCanvas = layerCanvas!!
            // Clears the layer to full transparency so pixels from the previous frame do not
            // survive the mask.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            ImageUtils.computeCenterMatrix(bitmapCanvas, matrix, drawableBitmap)
            bitmapCanvas.drawBitmap(drawableBitmap, matrix, paint)

            // 显示彩色的中间图层bitmap的部分区域
            paint.xfermode = xfermode
            ImageUtils.computeCenterMatrix(bitmapCanvas, matrix, loadMaskBitmap())
            bitmapCanvas.drawBitmap(loadMaskBitmap(), matrix, paint)
            // 重置画笔的xfermode
            paint.xfermode = null

            // Drawn after the gray copy, so colored pixels cover it only where the mask let them
            // through.
            canvas.drawBitmap(layerBitmap!!, 0f, 0f, null)
            // 最上层画pro图
            ImageUtils.computeCenterMatrix(canvas, matrix, loadProBitmap())
            canvas.drawBitmap(loadProBitmap(), matrix, null)
        } else {
            super.onDraw(canvas)
        }
    }

    companion object {
        private var maskBitmap: Bitmap? = null
        private var proBitmap: Bitmap? = null

        /**
         * Decodes the overlay resource through the application context on first use and returns
         * the cached bitmap afterwards.
         */
        fun loadProBitmap(): Bitmap {
            if (proBitmap == null) {
                proBitmap = BitmapFactory.decodeResource(MainApplication.getContext().resources, R.drawable.pic_pro)
            }
            return proBitmap!!
        }

        /**
         * Same lazy, shared caching as loadProBitmap, applied to the mask resource.
         */
        fun loadMaskBitmap(): Bitmap {
            if (maskBitmap == null) {
                maskBitmap = BitmapFactory.decodeResource(MainApplication.getContext().resources, R.drawable.pic_mask)
            }
            return maskBitmap!!
        }
    }
}
