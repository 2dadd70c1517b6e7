/*
 * Renders a label into an offscreen bitmap at the maximum text size, with an optional gradient
 * pill behind it and a small message dot, then draws that bitmap scaled between the minimum and
 * maximum sizes according to progress. On layout, ensureBitmap sizes the bitmap to the view.
 * redraw repaints the bitmap, updates the scale matrix and posts an invalidate, while onDraw only
 * blits the bitmap through that matrix. Setting progress, setFocus and setMsgColor redraw at once;
 * the title, color, size and background setters only store values that appear on the next redraw.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.callevex.ai.puzzle.R
import app.util.BitmapHelper
import app.util.ScreenUtil
import view.util.PaintUtils

class SOTextVariableView : View {
    private var textBitmap: Bitmap? = null
    private var textCanvas: Canvas? = null
    /**
     * Adds anti-aliasing and bitmap filtering when the scaled bitmap is drawn, smoothing the
     * shrunken text.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var title: String = ""
    private var maxTextSize: Float = ScreenUtil.dpToPx(20f)
    private var minTextSize: Float = ScreenUtil.dpToPx(12f)
    var progress: Float = 0f
        set(value) {
            field = value
            redraw()
        }

    //是否选中 是否渐变
    private var focused: Boolean = false
    private var hasGradient: Boolean = false

    //消息小点提示的 颜色和大小
    private var msgColor: Int = 0
    /**
     * msgColor starts at 0, fully transparent, so the dot stays invisible until setMsgColor is
     * called.
     */
    private var msgSize: Float = 0f

    private var gap = ScreenUtil.dpToPx(4f)
    private var selectColor: Int = Color.BLACK

    private var defaultTextColor: Int = Color.parseColor("#808080")
    private val scaleMatrix = Matrix()
    private var defaultAlpha: Int = 255
    private var selectAlpha: Int = 255

    //文字区域和背景框
    private val textBounds: Rect = Rect()
    private val gradientBounds: RectF = RectF()
    private var gradientColors: IntArray? = null
    private var gradientShader: Shader? = null

    init {
        initPaint()
    }


    /**
     * Does nothing before layout or when the bitmap already matches the view size; otherwise it
     * rebuilds the gradient for the new height, replaces the bitmap and repaints it.
     */
    private fun ensureBitmap() {
        if (width <= 0 || height <= 0) {
            return
        }
        if (BitmapHelper.isUsable(textBitmap) && width == textBitmap?.width && height == textBitmap?.height) {
            return
        }
        updateGradient(true)
        BitmapHelper.recycleAll(textBitmap)
        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        textCanvas = Canvas(textBitmap!!)
        redraw()
    }

    private fun drawContent() {
        // Before the first layout there is no bitmap canvas, so there is nothing to paint into.
        val canvas: Canvas = textCanvas ?: return
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Text is always painted at the maximum size; shrinking comes only from scaleMatrix in
        // onDraw.
        textPaint.textSize = maxTextSize
        //计算文字的基线位置
        val baseline: Float = PaintUtils.getCenteredBaseline(textPaint, textBitmap!!.height / 2f)
        if (hasGradient) {
            updateGradient(false)
            val font = textPaint.fontMetrics
            val textHeight = font.descent - font.ascent
            textPaint.shader = gradientShader
            // The pill fades in with progress; progress 0.5 gives alpha 127.
            textPaint.alpha = (progress * 255).toInt()
            textPaint.style = Paint.Style.FILL
            val padding: Float = edgePadding / 5
            // The pill is inset by edgePadding/5 horizontally and spans vertically the same band
            // the gradient was built for, with a corner radius of half the view height.
            gradientBounds.set(padding, (height - textHeight) / 3f, (width - padding), (height - (height - textHeight) / 3f))
            canvas.drawRoundRect(gradientBounds, (height / 2f), (height / 2f), textPaint)
            textPaint.shader = null
        }
        // 选中或渐变进度大于0.01时使用选中颜色
        textPaint.color = if (focused || (hasGradient && progress > 0.01f)) selectColor else defaultTextColor
        // Applies the chosen color's own alpha, overriding the alpha left from the gradient step.
        textPaint.alpha = if (focused || (hasGradient && progress > 0.01f)) selectAlpha else defaultAlpha
        canvas.drawText(title, textBitmap!!.width / 2f, baseline, textPaint)

        textPaint.getTextBounds(title, 0, title.length, textBounds)
        textPaint.color = msgColor


        // With centered text this is twice the text's right edge, so the dot lands at that edge
        // plus msgSize/6: bitmap width 200, text width 60 and msgSize 12 give x = (260 + 12)/2 - 4
        // = 132, just past the edge at 130.
        val textRight = (textBitmap!!.width + textBounds.width()).toFloat()
        // Top of the text when its bounds are centered vertically; the dot sits msgSize/6 above it
        // with radius msgSize/2.
        val textTop = (textBitmap!!.height - textBounds.height()) / 2f
        //绘制消息小点
        canvas.drawCircle((textRight + msgSize) / 2f - msgSize / 3f, textTop - msgSize / 6f, msgSize / 2f, textPaint)
    }


    private fun initPaint() {
        textPaint.run {
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            textSize = maxTextSize
            isFakeBoldText = true
            typeface = ResourcesCompat.getFont(context, R.font.rimouski_sb)
        }
    }

    /**
     * Returns early when no gradient is set, or when not forced and a shader already exists; a
     * size change forces a rebuild because the gradient depends on the height.
     */
    private fun updateGradient(force: Boolean) {
        if (!hasGradient || !force && gradientShader != null) {
            return
        }
        textPaint.textSize = maxTextSize
        val font = textPaint.fontMetrics
        val textHeight = font.descent - font.ascent

        // Vertical gradient over the band from (height - textHeight)/3 to height minus that
        // amount, using the first two colors, or the first color twice when only one is given;
        // setBgColor must provide at least one color.
        gradientShader = LinearGradient(
            0f, (height - textHeight) / 3f, 0f, (height - (height - textHeight) / 3f),
            gradientColors!![0],
            gradientColors!![if (gradientColors!!.size > 1) 1 else 0],
            Shader.TileMode.CLAMP
        )
    }

    private fun redraw() {
        drawContent()
        updateScale()
        ViewCompat.postInvalidateOnAnimation(this)
    }

    private fun updateScale() {
        // Interpolates the size ratio linearly: with sizes 12 and 20 the scale is 0.6 at progress
        // 0 and 1.0 at progress 1. Values outside 0..1 extrapolate, and maxTextSize must not be
        // zero.
        val scale = minTextSize / maxTextSize + (1 - minTextSize / maxTextSize) * progress
        // Pivot at the horizontal center and three quarters of the height, so shrinking pulls the
        // text toward the lower middle.
        scaleMatrix.setScale(scale, scale, width / 2f, height * 3 / 4f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (BitmapHelper.isUsable(textBitmap)) {
            canvas.drawFilter = drawFilter
            canvas.drawBitmap(textBitmap!!, scaleMatrix, null)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs on every layout pass so that a size change reallocates the bitmap.
        ensureBitmap()
    }


    /**
     * constructor
     */
    constructor(context: Context) : super(context)

    /**
     * 设置文字
     */
    fun setTitle(text: String) {
        // Does not redraw; the new text appears on the next redraw.
        title = text
    }

    fun setMsgColor(color: Int, msgSize: Float) {
        this.msgColor = color
        this.msgSize = msgSize
        redraw()
    }

    /**
     * 设置背景色
     */
    fun setBgColor(colors: IntArray) {
        gradientColors = colors
        hasGradient = true
        // Clearing the shader makes drawContent rebuild it from the new colors.
        gradientShader = null
    }

    fun setTextSelectColor(color: Int) {
        selectColor = color
        // Keeps the alpha byte of the ARGB color, so 0x80FFFFFF gives 128; drawContent reapplies
        // it after the pill has changed the paint's alpha.
        selectAlpha = (selectColor shr 24) and 0xFF
    }

    fun setTextDefaultColor(color: Int) {
        defaultTextColor = color
        defaultAlpha = (defaultTextColor shr 24) and 0xFF
    }

    /**
     * 设置是否选中
     */
    fun setFocus(focused: Boolean) {
        this.focused = focused
        redraw()
    }

    fun setMaxStateTextSize(maxTextSize: Float) {
        // Like setMinStateTextSize, this affects only the next redraw, both the painted size and
        // the scale ratio.
        this.maxTextSize = maxTextSize
    }

    fun setMinStateTextSize(minTextSize: Float) {
        this.minTextSize = minTextSize
    }

    companion object {
        /**
         * 20dp on large screens and 15dp otherwise; drawContent uses a fifth of it as the pill's
         * horizontal inset.
         */
        val edgePadding = ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 20f else 15f)
    }
}
