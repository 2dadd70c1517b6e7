/*
 * Holds an effect bitmap meant for overlay drawing and recycles the previous bitmap whenever a new
 * one is set; its own drawing is skipped whenever that bitmap is not usable.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random
import app.util.BitmapRecycler
import app.util.ScreenUtil

class ItemClickView : View {
    //是否低于Android 9.0
    private val isBeforeApi28 = Build.VERSION.SDK_INT < Build.VERSION_CODES.P

    //用于叠加的效果bitmap
    private var effectBitmap: Bitmap? = null
    private val itemMap: HashMap<Any, Any> = HashMap()

    //事件圆圈的比例大小
    private val CIRCLE_WIDTH: Float by lazy() { ScreenUtil.getScreenWidth() * 60f / 360f }

    private val highlightColor = Color.parseColor("#99ffffff")
    private val matrix = Matrix()
    private val random = Random

    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing beyond the base View is drawn until a usable effect bitmap has been set.
        if (!BitmapRecycler.isUsable(effectBitmap))
            return

        for (entry in itemMap) {
        }
    }

    /*** 设置效果bitmap */
    fun setEffectBitmap(bitmap: Bitmap) {
        // The previous bitmap is recycled here, so callers must not keep drawing it elsewhere; no
        // redraw is requested, so the new bitmap shows only on the next invalidate.
        if (effectBitmap != null) BitmapRecycler.recycle(effectBitmap!!)
        effectBitmap = bitmap
    }
}
