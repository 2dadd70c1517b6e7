/*
 * Shows the image inside a centred square (ratio times the smaller view side), with an optional
 * nine-patch frame drawn over that square. A frame path triggers an asynchronous load in
 * loadFrame; an accepted result becomes ninePatch and its padding. updateFrameAnimation then
 * shrinks and shifts the image to fit inside that padding, animated or at once. Before layout,
 * onDraw applies only baseMatrix. After layout it adds the scale and offset around the square's
 * centre, then draws the frame. Setters recompute bounds and baseMatrix before they start a load.
 */
package com.callevex.ai.puzzle.ui.view

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import app.util.BitmapHelper
import app.util.MatrixUtil
import app.util.NinePatchChunk
import app.util.ScreenUtil
import com.zaldelia.utils.bitmap.BitmapLoader

/**
 * 它主要用于展示带有动画效果的图片视图，支持设置背景图片、边框纹理以及动画效果，通过一系列参数调整图片的缩放、位移等效果
 */
class AnimationImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs, 0) {
    //框架
    private var ninePatch: NinePatch? = null
    /**
     * Set only from the result of setPaperBitmapPath, which tiles the loaded image.
     */
    private var paperBitmap: Bitmap? = null
    /**
     * The centred square where the frame goes; it stays empty until a layout or setFrameBitmapPath
     * gives it a size.
     */
    private val bounds = RectF()
    private val padding = Rect()
    private val scratchRect = RectF()
    private val drawMatrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Current image scale, moved from 1 toward the frame's inner fit by updateFrameAnimation.
     */
    private var scale = 1f // 缩放比例
    private var lastScale = 1f
    /**
     * Stored already multiplied by scale, both here and in onAnimationUpdate.
     */
    private var animX = 0f //X轴偏移值
    private var animY = 0f //Y轴偏移值


    private val path = Path()
    private var paperPath: String? = null
    private var framePath: String? = null

    /**
     * 0 measures frame padding against the bounds width; any other value measures it against the
     * nine-patch's own size.
     */
    private var frameMode = 0

    /**
     * Default ratio of two thirds.
     */
    private var ratio = 0.6666667f
    private var animator: ValueAnimator? = null
    /**
     * Turns on anti-aliasing and bitmap filtering for everything drawn in onDraw.
     */
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val baseMatrix = Matrix()

    private var showAnimation = true
    //是否显示动画效果。


    /**
     * 绘制边框
     * 如果边框图片（ninePatch）不为空且有效（通过BitmapHelper.isUsable判断），则将其绘制到画布的指定边界bounds上，以实现边框效果
     */
    private fun drawNinePatch(canvas: Canvas) {
        // An unusable bitmap is skipped, so the image still draws without a frame.
        if (ninePatch != null && BitmapHelper.isUsable(ninePatch!!.bitmap)) {
            ninePatch?.draw(canvas, bounds)
        }
    }

    /**
     * 平铺
     * 根据传入的位图b的尺寸和当前视图的宽高，计算出平铺的起始位置和范围，然后通过循环逐块绘制位图，以生成平铺效果的新位图
     */
    private fun getBitmapPaper(flags: Any, b: Bitmap?): Bitmap? {
        if (!BitmapHelper.isUsable(b)) {
            return b
        }
        // The output is bounds-sized, but the loops run over the full view size, so tiles outside
        // it are clipped.
        val bitmap = Bitmap.createBitmap(bounds.width().toInt(), bounds.height().toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val widthNum = (width / 2f + b!!.width / 2f) / b.width
        // Shifts the start left so that one tile is centred. Example: width 1000 and tile 300 give
        // widthNum 2.1667 and startLeft -250, so the tiles sit at -250, 50, 350, 650 and 950; the
        // one at 350 to 650 is centred on 500.
        var startLeft = (widthNum - (widthNum.toInt() + 1)) * b.width

        val heightNum = (height / 2f + b.height / 2f) / b.height
        var startTop = (heightNum - (heightNum.toInt() + 1)) * b.height
        for (x in startLeft.toInt() until width step b.width) {
            for (y in startTop.toInt() until height step b.height) {
                canvas.drawBitmap(b, x.toFloat(), y.toFloat(), null)
            }
        }
        return bitmap
    }

    private fun getPaperPathKey(o: Any): String {
        // Adds the bounds size to the key, so the same source tiled for different sizes gets
        // different keys.
        return "${o}*${bounds.width()}*${bounds.height()}"
    }

    /**
     * 当动画触发时，通过post的方式安排一次重新绘制，以确保动画的平滑显示
     *
     */
    private fun invalidateOnAnimation() {
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /**
     * 计算边框大小
     */
    private fun updateBounds(ratio: Float) {
        // Example: a 1080×1440 view with ratio 0.6667 gives size 720 and bounds (180, 360, 900,
        // 1080).
        val size = kotlin.math.min(this.width * ratio, this.height * ratio)
        bounds.set((this.width - size) / 2f, (this.height - size) / 2f, (this.width + size) / 2f, (this.height + size) / 2f)
    }

    /**
     * 根据相框路径加载相框位图（framePath），并根据加载结果 (bitmap) 更新边框图片（ninePatch）
     *
     */
    private fun loadFrame() {
        if (TextUtils.isEmpty(framePath)) {
            return
        }
        // Decodes as if at 420 dpi and rescales to the screen density, for example by 560/420 on a
        // 560 dpi screen.
        val options = BitmapFactory.Options()
        options.run {
            inScaled = true
            inDensity = 420
            inTargetDensity = resources.displayMetrics.densityDpi
        }
        BitmapLoader.create(context).setSource(framePath!!).setOptions(options).setLoadResult { cacheKey, bitmap ->
            if (cacheKey == framePath) {
                if (!bounds.isEmpty && BitmapHelper.isUsable(bitmap)) {
                    val chunk = bitmap!!.ninePatchChunk
                    if (NinePatch.isNinePatchChunk(chunk)) {
                        ninePatch = NinePatch(bitmap, chunk, null)
                        padding.set(NinePatchChunk.parse(chunk).padding)
                        if (ninePatch != null) {
                            updateFrameAnimation(true)
                        }
                    }
                }
            }
        }.load()
    }

    /**
     * 设置动画图片的缩放、平移等动画效果更新，如果动画开启，则进行平滑过渡
     */
    private fun updateFrameAnimation(updateFrame: Boolean) {
        // Cancels any running animation so that two animators never write scale and the offsets at
        // once.
        animator?.cancel()
        animator?.removeAllUpdateListeners()
        val finalScale: Float
        // Fits the image inside the frame's padding. Example: bounds width 720 with 40 px padding
        // on each side gives a scale of 1 - 80/720 ≈ 0.889. With updateFrame false the result is
        // 1, and ninePatch is never read.
        if (frameMode == 0) {
            finalScale = kotlin.math.min(
                if (updateFrame) 1 - (padding.left + padding.right) / bounds.width() else 1f,
                if (updateFrame) 1 - (padding.top + padding.bottom) / bounds.width() else 1f
            )
        } else {
            finalScale = kotlin.math.min(
                if (updateFrame) 1 - (padding.left + padding.right) / ninePatch!!.width.toFloat() else 1f,
                if (updateFrame) 1 - (padding.top + padding.bottom) / ninePatch!!.height.toFloat() else 1f
            )
        }
        // Moves the image toward the side with more padding, scaled from nine-patch pixels to
        // bounds pixels; it is 0 when the padding is equal.
        val finalX = if (updateFrame) (padding.left - padding.right) * bounds.width() / ninePatch!!.width else 0f
        val finalY = if (updateFrame) (padding.top - padding.bottom) * bounds.height() / ninePatch!!.height else 0f
        if (showAnimation) {
            // Starts from the current values, so a new frame carries on smoothly from wherever the
            // last animation stopped.
            animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("s", scale, finalScale),
                PropertyValuesHolder.ofFloat("x", animX, finalX),
                PropertyValuesHolder.ofFloat("y", animY, finalY)
            ).setDuration(300)
            animator?.interpolator = DecelerateInterpolator()
            animator?.addUpdateListener(::onAnimationUpdate)
            animator?.start()
        } else {
            // Without animation, jumps straight to the end state that onAnimationUpdate would
            // reach.
            scale = finalScale
            lastScale = finalScale
            animX = finalScale * finalX
            animY = finalScale * finalY

            invalidateOnAnimation()
        }
    }

    /**
     * Called on each frame of the 300 ms decelerating animation; it copies the animated values
     * into the fields and requests a redraw.
     */
    private fun onAnimationUpdate(animation: ValueAnimator) {
        val s = animation.getAnimatedValue("s") as Float
        scale = s
        lastScale = s
        animX = (animation.getAnimatedValue("x") as Float) * scale
        animY = (animation.getAnimatedValue("y") as Float) * scale

        invalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawFilter = drawFilter
        // Until bounds exist, the image is drawn through the base matrix. Afterwards, the image is
        // drawn with the animated scale and offset applied, followed by the nine-patch frame.
        if (bounds.isEmpty) {
            // Recomputed on every draw until bounds exist, so screen-size values are always
            // current.
            updateBaseMatrix(ratio)
            drawMatrix.set(baseMatrix)
            canvas.save()
            canvas.concat(drawMatrix)
            super.onDraw(canvas)
            canvas.restore()
        } else {
            drawMatrix.set(baseMatrix)
            // Scales around the frame's centre so the image shrinks into the frame's opening.
            drawMatrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
            drawMatrix.postTranslate(animX, animY)
            canvas.save()
            canvas.concat(drawMatrix)
            super.onDraw(canvas)
            canvas.restore()
            drawNinePatch(canvas)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs once the view has a size and bounds are empty or differ from the view size; it then
        // resizes the square and reloads the frame for it.
        if (this.width > 0 && this.height > 0 && (bounds.isEmpty || this.width.toFloat() != bounds.width() || this.height.toFloat() != bounds.height())) {
            updateBounds(ratio)
            loadFrame()
        }
    }


    /**
     * 按屏幕宽度与三分之二屏幕高度中的较小值，计算居中缩放的基础矩阵
     */
    private fun updateBaseMatrix(ratio: Float) {
        // Uses the screen, not the view. Example: on 1080×2400, viewWidth is min(1080, 1600) =
        // 1080, size is 720 at ratio 0.6667, and the offset is (180, 440).
        val viewWidth = kotlin.math.min(ScreenUtil.getScreenWidth().toFloat(), ScreenUtil.getScreenHeight() * 2 / 3f)
        val size = viewWidth * ratio
        val scaleX = kotlin.math.min(ScreenUtil.getScreenWidth().toFloat(), ScreenUtil.getScreenHeight() * 2 / 3f)
        MatrixUtil.centerMatrix(baseMatrix, floatArrayOf(scaleX, scaleX), size, size)
        baseMatrix.postTranslate((ScreenUtil.getScreenWidth() - size) / 2f, (ScreenUtil.getScreenHeight() * 2 / 3f - size) / 2f)
    }

    fun setFrameBitmapPath(frameStyle: Int, frameMode: Int, ratio: Float, framePath: String?) {
        // Bounds and baseMatrix are built from the argument before this.ratio is stored.
        updateBounds(ratio)
        updateBaseMatrix(ratio)
        this.ratio = ratio
        this.frameStyle = frameStyle
        this.frameMode = frameMode
        this.framePath = framePath
        if (TextUtils.isEmpty(framePath)) {
            // With no frame, the image animates back to scale 1 and zero offset.
            ninePatch = null
            updateFrameAnimation(false)
        } else {
            loadFrame()
        }
    }

    fun setPaperBitmapPath(paperPath: String?) {
        // Stored before loading so that the result check compares against the latest path.
        this.paperPath = paperPath
        if (!TextUtils.isEmpty(paperPath)) {
            BitmapLoader.create(context).setSource(paperPath!!).setKeyProvider(::getPaperPathKey).setPostProcessor(::getBitmapPaper).setLoadResult { cacheKey, bitmap ->
                if (cacheKey == this.paperPath) {
                    paperBitmap = bitmap
                    invalidateOnAnimation()
                }
            }.load()
        } else {
            paperBitmap = null
            invalidateOnAnimation()
        }
    }

    fun setShowAnimation(anim: Boolean) {
        // Applies from the next frame change; a running animation keeps going.
        showAnimation = anim
    }

    private var frameStyle: Int = 1
    private var xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    init {
        // Builds baseMatrix at construction so it is ready before the first layout or setter call.
        updateBaseMatrix(ratio)
    }

}
