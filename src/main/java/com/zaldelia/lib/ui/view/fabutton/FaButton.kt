/*
 * Draws a raised, rounded button as a custom View: a shadow shape that stays fixed at the bottom,
 * a face that slides down by pressSpace as the press progress goes from 0 to 1, and an optional
 * centred icon and text on the face, with a ripple or a diagonal flash stripe clipped to the face
 * shape. Touch events go to handlePress, which starts ValueAnimators; their update callbacks write
 * progress, rippleRadius or rippleAlpha and post an invalidate, and onDraw reads those fields
 * back. Appearance is read from XML attributes once in the constructor and can be changed later by
 * setters; the ones that change content size re-measure and may rewrite the layout params. The
 * stripe position comes in through setProgress and is used only while the button is not pressed
 * and its window has focus. On attach the button is added to FaButtonTicker, and each button joins
 * a FaButtonRegistry shared per Context when it is built.
 */
package com.zaldelia.lib.ui.view.fabutton

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.zaldelia.lib.ui.R

import animation.AnimatorAdapter
import view.util.PaintUtils

import kotlin.math.max
import kotlin.math.min

class FaButton : View, ProgressFabButton {
    /**
     * SRC_IN keeps the source pixels only where the destination already has alpha, which is how
     * the ripple and flash bitmaps are clipped to the rounded face.
     */
    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var buttonColor = Color.WHITE
    private var shadowColor = Color.GRAY
    /**
     * A flashColor of 0 means no stripe: updateFlashAnimation will not register with the ticker
     * while it is 0.
     */
    private var flashColor = 0
    private var playFlash = false
    /**
     * Height of the shadow strip in px, and how far the face travels when fully pressed.
     */
    private var pressSpace = 6f
    /**
     * A button built without attributes keeps 150 ms; from XML, a missing press_duration gives 100
     * ms.
     */
    private var pressDuration = 150L
    /**
     * A pressColor of 0 turns the ripple off completely, because animateRipple and fadeRipple both
     * return early.
     */
    private var pressColor = 0
    private var pressAnimator: ValueAnimator? = null
    private var rippleAnimator: ValueAnimator? = null
    /**
     * Press progress, from 0 (at rest) to 1 (fully pressed); the face and label are shifted down
     * by progress * pressSpace.
     */
    private var progress = 0f
    /**
     * Horizontal position of the flash stripe, from 0 to 1; the stripe is drawn only strictly
     * between the two.
     */
    private var flashProgress = 0f
    /**
     * Ripple opacity (0 to 1) and ripple size, as a fraction of the distance worked out in
     * rippleBitmap; a rippleRadius of 0 hides the ripple.
     */
    private var rippleAlpha = 0f
    private var rippleRadius = 0f
    /**
     * Touch point from ACTION_DOWN, used as the ripple centre; later move events do not update it.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var cornerRadius = 0f
    /**
     * When true, the corner radius is derived from the view size and cornerRadius is ignored.
     */
    private var autoRadius = true
    private var canClick = true
    private var text: String = ""
    private var textColor: Int = Color.BLACK
    private var textSize: Float = 10f
    private var drawablePadding: Float = 0f
    private var drawableId: Int = 0
    /**
     * Only "0" draws the label; any other value leaves the face without text or icon.
     */
    private var gravity: String = "0"
    private var textBold = false
    private val textBounds = Rect()

    /**
     * Raw layout_width and layout_height from XML: MATCH_PARENT (-1), WRAP_CONTENT (-2) or a px
     * size. They are only set in readAttributes, so measureContent keeps treating the view as wrap
     * or match even after it rewrites layoutParams with px values.
     */
    private var layoutWidth: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var layoutHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * The view's own press flag, separate from View.isPressed; it makes the release animation run
     * only after a press that was accepted.
     */
    private var pressed: Boolean = false
    /**
     * Window focus, kept from onWindowFocusChanged and used to gate the flash in setProgress.
     */
    private var focused: Boolean = false
    private var drawableBitmap: Bitmap? = null

    /**
     * Builds the flash layer on every read: it draws the face shape as a mask, draws the stripe on
     * a second bitmap, and combines them with SRC_IN, so only the stripe inside the face survives.
     * Each read allocates three view-sized ARGB_8888 bitmaps and recycles the two temporary ones.
     * It returns null before the view has a size.
     */
    private val flashBitmap: Bitmap?
        get() {
            if (width > 0 && height > 0) {
                val tempPaint = Paint(paint)
                val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawRoundRectBackground(Canvas(mask), tempPaint, Color.RED)
                val flashes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawFlashStripe(Canvas(flashes), tempPaint, flashColor)
                val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val resultCanvas = Canvas(result)
                val resultPaint = Paint(paint)
                resultCanvas.save()
                resultCanvas.drawBitmap(mask, 0f, 0f, resultPaint)
                resultPaint.xfermode = xfermode
                resultCanvas.drawBitmap(flashes, 0f, 0f, resultPaint)
                resultCanvas.restore()
                resultPaint.xfermode = null
                mask.recycle()
                flashes.recycle()
                return result
            }
            return null
        }

    /**
     * In auto mode the radius is half the smaller side minus pressSpace. For example, with 200x80
     * and pressSpace 6 the result is (80 - 6) / 2 = 37, which is half of the 74 px face height, so
     * the ends are fully round.
     */
    private fun getRadius(): Float {
        return if (autoRadius) {
            (min(width.toFloat(), height.toFloat()) - pressSpace) / 2f
        } else {
            cornerRadius
        }
    }

    /**
     * Same mask-and-SRC_IN combination as flashBitmap, but the source is a pressColor circle
     * centred on the touch point.
     */
    private val rippleBitmap: Bitmap?
        get() {
            if (width > 0 && height > 0) {
                val tempPaint = Paint(paint)
                val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawRoundRectBackground(Canvas(mask), tempPaint, Color.RED)
                val flashes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(flashes)
                tempPaint.color = pressColor
                // The largest of the touch offsets and the distances to the right and face-bottom
                // edges. For example, with width 200, height 80, pressSpace 6 and a touch at (30,
                // 20), the candidates are 30, 20, 170 and 54, giving 170; at rippleRadius 0.5 the
                // circle radius is 85.
                val diameter = max(max(touchX, touchY), max(width - touchX, height - pressSpace - touchY))
                val radius = rippleRadius * diameter
                canvas.drawCircle(touchX, touchY, radius, tempPaint)
                val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val resultCanvas = Canvas(result)
                val resultPaint = Paint(paint)
                resultCanvas.save()
                resultCanvas.drawBitmap(mask, 0f, 0f, resultPaint)
                resultPaint.xfermode = xfermode
                resultCanvas.drawBitmap(flashes, 0f, 0f, resultPaint)
                resultCanvas.restore()
                resultPaint.xfermode = null
                mask.recycle()
                flashes.recycle()
                return result
            }
            return null
        }

    /**
     * The attributes must be read first, because drawableId, the colours and textBold all come
     * from them and are used by the bitmap decode and initPaints below.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet, 0) {
        readAttributes(attributeSet)

        if (drawableId != 0) {
            drawableBitmap = BitmapFactory.decodeResource(getResources(), drawableId)
        }

        // 空的点击监听，使控件可点击以持续接收触摸事件
        setOnClickListener { }
        initPaints()
        // Adds this button to the FaButtonRegistry shared by every button created with the same
        // Context.
        attach(context, this)
    }

    /**
     * On attach it registers with the ticker only if the flash is enabled and has a colour. On
     * detach it always unregisters and resets flashProgress, so no stale stripe is left when the
     * view comes back.
     */
    private fun updateFlashAnimation(attached: Boolean) {
        if (!DEBUG_ENABLED) return
        if (attached) {
            if (playFlash && flashColor != 0) {
                FaButtonTicker.addListener(this)
            }
        } else {
            flashProgress = 0f
            FaButtonTicker.removeListener(this)
        }
    }

    private fun drawButton(canvas: Canvas) {
        drawShadow(canvas, paint, shadowColor)
        drawRoundRectBackground(canvas, paint, buttonColor)
        // While a ripple is visible, the flash stripe below is suppressed, so the two never
        // overlap.
        val isRippleVisible = rippleRadius > 0f

        if (isRippleVisible) {
            val bitmap = rippleBitmap
            if (bitmap != null) {
                // The shared ripplePaint is faded for this one draw and then restored to full
                // opacity for the next frame.
                ripplePaint.alpha = (rippleAlpha * 255).toInt()
                canvas.drawBitmap(bitmap, 0f, 0f, ripplePaint)
                ripplePaint.alpha = 255
            }
        }
        drawLabel(canvas, textPaint)

        // Drawing order is shadow, face, ripple, label and then the flash, so the stripe passes
        // over the text.
        if (!isRippleVisible && flashProgress > 0f && flashProgress < 1f) {
            flashBitmap?.let {
                canvas.drawBitmap(it, 0f, 0f, null)
            }
        }
    }

    private fun drawRoundRectBackground(canvas: Canvas, paint: Paint, color: Int) {
        val radius = getRadius()
        paint.color = color
        // The face is always height - pressSpace tall, and its top moves from 0 to pressSpace.
        // With height 80 and pressSpace 6 it spans 0..74 at rest and 6..80 when fully pressed,
        // which covers the shadow completely.
        val rect = RectF(0f, progress * pressSpace, width.toFloat(), progress * pressSpace + (height - pressSpace))
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun drawLabel(canvas: Canvas, paint: Paint) {
        paint.textSize = textSize
        paint.color = textColor
        paint.isFakeBoldText = textBold

        // Text size, colour and bold are set on the paint above whatever the gravity value is.
        if (gravity == "0") {
            drawTextOrIcon(canvas, paint)
        }
    }

    private fun drawTextOrIcon(canvas: Canvas, paint: Paint) {
        drawableBitmap?.let { bitmap ->
            val drawableWidth = bitmap.width
            val drawableHeight = bitmap.height
            if (!TextUtils.isEmpty(text)) {
                paint.getTextBounds(text, 0, text.length, textBounds)
                // The icon and text are centred as one group. For example, with width 200, icon
                // 24, padding 8 and text 64, the total is 96 and startX is 52; the icon is drawn
                // at 52 and the text centre at 52 + 24 + 8 + 32 = 116, because textAlign is
                // CENTER.
                val totalWidth = drawableWidth + drawablePadding + textBounds.width()
                val startX = (width - totalWidth) / 2f
                val drawableX = startX
                // The icon is centred vertically within the face and moves down with the press
                // progress, like the face itself.
                val drawableY = progress * pressSpace + (height - pressSpace - drawableHeight) / 2f
                canvas.drawBitmap(bitmap, drawableX, drawableY, null)

                val textX = startX + drawableWidth + drawablePadding + textBounds.width() / 2f
                val textY = progress * pressSpace + (height - pressSpace) / 2f // 保持文字在中央
                val baseline = PaintUtils.getCenteredBaseline(paint, textY) // 获取居中的baseline
                canvas.drawText(text, textX, baseline, paint)
            } else {
                val drawableX = (width - drawableWidth) / 2f
                val drawableY = progress * pressSpace + (height - pressSpace - drawableHeight) / 2f
                canvas.drawBitmap(bitmap, drawableX, drawableY, null)
            }
        } ?: run {
            if (!TextUtils.isEmpty(text)) {
                paint.getTextBounds(text, 0, text.length, textBounds)
                val textWidth = textBounds.width()
                // This reduces to width / 2, which is the text centre under CENTER alignment.
                val startX = (width - textWidth) / 2f + textBounds.width() / 2f
                val textY = progress * pressSpace + (height - pressSpace) / 2f // 保持文字在中央
                val baseline = PaintUtils.getCenteredBaseline(paint, textY) // 获取居中的baseline
                canvas.drawText(text, startX, baseline, paint)
            }
        }
    }

    private fun drawFlashStripe(canvas: Canvas, paint: Paint, color: Int) {
        // The stripe is a slanted parallelogram, a quarter of the width wide, whose top edge sits
        // stripeWidth to the right of its bottom edge. For example, with width 200 it is 50 px
        // wide and travels 250 px: at progress 0 only the top half shows at the left edge, and at
        // 1 it lies entirely past the right edge.
        val stripeWidth = width / 4f
        val translation = width + stripeWidth
        val path = Path().apply {
            moveTo(flashProgress * translation, progress * pressSpace)
            lineTo(flashProgress * translation + stripeWidth, progress * pressSpace)
            lineTo(flashProgress * translation, progress * pressSpace + (height - pressSpace))
            lineTo(flashProgress * translation - stripeWidth, progress * pressSpace + (height - pressSpace))
            close()
        }
        paint.color = color
        canvas.drawPath(path, paint)
    }

    private fun drawShadow(canvas: Canvas, paint: Paint, color: Int) {
        paint.color = color
        val radius = getRadius()
        // The shadow never moves; only its lowest pressSpace px show below the face while the face
        // is at rest.
        val rect = RectF(0f, pressSpace, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun initPaints() {
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = buttonColor
        paint.style = Paint.Style.FILL

        textPaint.strokeCap = Paint.Cap.ROUND
        textPaint.isFakeBoldText = textBold
        // With CENTER alignment, every x passed to drawText is the centre of the text, not its
        // left edge.
        textPaint.textAlign = Paint.Align.CENTER
    }

    /**
     * Returns [width, height] in px. The size comes from the XML layout dimensions read in
     * readAttributes; a match-parent one takes the size super measured from the spec.
     */
    private fun measureContent(fromMeasure: Boolean): IntArray {
        var width = 0f
        var height = 0f

        // The paint is set up here because drawLabel only applies these at draw time, and
        // measuring can happen before the first draw.
        textPaint.textSize = textSize
        textPaint.isFakeBoldText = textBold

        when {
            // Both sides are fixed px in XML and are used as they are, ignoring the content.
            layoutWidth > 0 && layoutHeight > 0 -> {
                width = layoutWidth.toFloat()
                height = layoutHeight.toFloat()
            }

            // Both sides are match-parent, so the sizes come from super.onMeasure during
            // measuring, and stay -1 otherwise so the layoutParams keep MATCH_PARENT.
            layoutWidth == ViewGroup.LayoutParams.MATCH_PARENT && layoutHeight == ViewGroup.LayoutParams.MATCH_PARENT -> {
                width = layoutSize(layoutWidth, measuredWidth, fromMeasure)
                height = layoutSize(layoutHeight, measuredHeight, fromMeasure)
            }

            layoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT && layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT -> {
                textPaint.getTextBounds(text, 0, text.length, textBounds)

                when {
                    drawableId != 0 && !TextUtils.isEmpty(text) -> {
                        val drawable = ContextCompat.getDrawable(context, drawableId)
                        // The padding between icon and text counts toward the width only when both
                        // are present. Here the icon size comes from the drawable's minimum size,
                        // not from the decoded bitmap.
                        val drawableWidth = drawable?.minimumWidth?.plus(drawablePadding) ?: 0f
                        val drawableHeight = drawable?.minimumHeight?.toFloat() ?: 0f

                        width += drawableWidth + (textBounds.width() + paddingLeft + paddingRight)
                        height += max(textBounds.height().toFloat(), drawableHeight) + paddingTop + paddingBottom
                    }

                    drawableId != 0 -> {
                        val drawable = ContextCompat.getDrawable(context, drawableId)
                        if (drawable != null) {
                            width += drawable.minimumWidth + paddingLeft + paddingRight
                            height += drawable.minimumHeight + paddingTop + paddingBottom
                        }
                    }

                    !TextUtils.isEmpty(text) -> {
                        width += textBounds.width() + paddingLeft + paddingRight
                        height += textBounds.height() + paddingTop + paddingBottom
                    }

                    else -> {
                        // 如果既没有文字也没有图像
                        width = 0f
                        height = 0f
                    }
                }
            }

            // This handles a fixed or match-parent width with a wrapped height, where only the
            // height is computed from content, and a fixed size on one side with match-parent on
            // the other.
            layoutWidth != ViewGroup.LayoutParams.WRAP_CONTENT -> {
                if (layoutHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // The width is taken from the layout, and only the height comes from the
                    // content: the taller of text and icon, plus vertical padding.
                    width = layoutSize(layoutWidth, measuredWidth, fromMeasure)

                    textPaint.getTextBounds(text, 0, text.length, textBounds)

                    when {
                        drawableId != 0 && !TextUtils.isEmpty(text) -> {
                            val drawable = ContextCompat.getDrawable(context, drawableId)
                            val drawableHeight = drawable?.minimumHeight?.toFloat() ?: 0f
                            height += max(textBounds.height().toFloat(), drawableHeight) + paddingTop + paddingBottom
                        }

                        drawableId != 0 -> {
                            val drawable = ContextCompat.getDrawable(context, drawableId)
                            if (drawable != null) {
                                height += drawable.minimumHeight + paddingTop + paddingBottom
                            }
                        }

                        !TextUtils.isEmpty(text) -> {
                            height += textBounds.height() + paddingTop + paddingBottom
                        }
                    }
                } else {
                    width = layoutSize(layoutWidth, measuredWidth, fromMeasure)
                    height = layoutSize(layoutHeight, measuredHeight, fromMeasure)
                }
            }

            else -> {
                // The width is wrap-content while the height is fixed or match-parent, so only the
                // width is computed from the content.
                height = layoutSize(layoutHeight, measuredHeight, fromMeasure)

                textPaint.getTextBounds(text, 0, text.length, textBounds)

                when {
                    drawableId != 0 && !TextUtils.isEmpty(text) -> {
                        val drawable = ContextCompat.getDrawable(context, drawableId)
                        val drawableWidth = drawable?.minimumWidth?.plus(drawablePadding) ?: 0f
                        width += drawableWidth + (textBounds.width() + paddingLeft + paddingRight)
                    }

                    drawableId != 0 -> {
                        val drawable = ContextCompat.getDrawable(context, drawableId)
                        if (drawable != null) {
                            width += drawable.minimumWidth + paddingLeft + paddingRight
                        }
                    }

                    !TextUtils.isEmpty(text) -> {
                        width += textBounds.width() + paddingLeft + paddingRight
                    }
                }
            }
        }

        // Runtime setters pass false: the computed size is written into layoutParams, and setting
        // them requests a new layout. Measured values that are -1 or -2 are written back
        // unchanged, so match and wrap flags survive.
        if (!fromMeasure) {
            // 运行时改变内容后更新布局参数
            val layoutParams = this.layoutParams ?: ViewGroup.LayoutParams(layoutWidth, layoutHeight)
            // The params are only reassigned when a value actually changes, which avoids needless
            // layout requests.
            if (layoutParams.width != width.toInt() || layoutParams.height != height.toInt()) {
                layoutParams.width = width.toInt()
                layoutParams.height = height.toInt()
                this.layoutParams = layoutParams
            }
        }

        return intArrayOf(width.toInt(), height.toInt())
    }

    private fun layoutSize(dimension: Int, measured: Int, fromMeasure: Boolean): Float {
        // A MATCH_PARENT value is replaced by the measured size only during onMeasure; every other
        // value, fixed px or a -1/-2 flag, passes through as it is.
        return if (fromMeasure && dimension == ViewGroup.LayoutParams.MATCH_PARENT) measured.toFloat() else dimension.toFloat()
    }

    private fun invalidateView() {
        // Posting the invalidate for the next animation frame lets animator callbacks and setters
        // request a redraw without drawing immediately.
        ViewCompat.postInvalidateOnAnimation(this)
    }

    private fun readAttributes(set: AttributeSet?) {
        if (set != null) {
            val typedArray = context.obtainStyledAttributes(set, R.styleable.FaButton)
            layoutWidth = typedArray.getLayoutDimension(R.styleable.FaButton_android_layout_width, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutHeight = typedArray.getLayoutDimension(R.styleable.FaButton_android_layout_height, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Dimensions come back in px; the 6f and 10f defaults are px values, not dp.
            pressDuration = typedArray.getInteger(R.styleable.FaButton_press_duration, 100).toLong()
            pressSpace = typedArray.getDimension(R.styleable.FaButton_press_space, 6f)
            pressColor = typedArray.getColor(R.styleable.FaButton_press_color, 0)
            buttonColor = typedArray.getColor(R.styleable.FaButton_button_color, Color.WHITE)
            shadowColor = typedArray.getColor(R.styleable.FaButton_button_shadow_color, Color.GRAY)
            cornerRadius = typedArray.getDimension(R.styleable.FaButton_radius, 0f)
            autoRadius = typedArray.getBoolean(R.styleable.FaButton_auto_radius, true)
            flashColor = typedArray.getColor(R.styleable.FaButton_flash_color, 0)
            playFlash = typedArray.getBoolean(R.styleable.FaButton_play_flash, false)
            canClick = typedArray.getBoolean(R.styleable.FaButton_can_click, true)
            text = typedArray.getString(R.styleable.FaButton_text) ?: ""
            textColor = typedArray.getColor(R.styleable.FaButton_text_color, Color.BLACK)
            textSize = typedArray.getDimension(R.styleable.FaButton_text_size, 10f)
            textBold = typedArray.getBoolean(R.styleable.FaButton_text_bold, false)
            drawablePadding = typedArray.getDimension(R.styleable.FaButton_drawable_Padding, 0f)
            drawableId = typedArray.getResourceId(R.styleable.FaButton_drawable, 0)
            gravity = typedArray.getString(R.styleable.FaButton_gravity) ?: "0"
            typedArray.recycle()
        }
    }

    private fun animatePress(pressed: Boolean) {
        // Nothing is animated when there is no travel distance, or when the face is already at the
        // target.
        if (pressSpace == 0f || pressed && progress == 1f || !pressed && progress == 0f) return
        pressAnimator?.cancel()
        pressAnimator?.removeAllUpdateListeners()
        // Starting from the current progress lets a release that comes mid-press reverse smoothly
        // instead of jumping.
        pressAnimator = ValueAnimator.ofFloat(this.progress, if (pressed) 1f else 0f)
        pressAnimator?.duration = pressDuration
        pressAnimator?.interpolator = DecelerateInterpolator()
        pressAnimator?.addUpdateListener { updateProgress(this, it) }
        pressAnimator?.start()
    }

    private fun animateRipple(from: Float, duration: Long, endAction: (() -> Unit)?) {
        // With no pressColor, no ripple is started and endAction is never called.
        if (pressColor == 0) return
        rippleAlpha = 1f
        // Listeners are removed before cancel because cancel also fires onAnimationEnd; otherwise
        // an earlier endAction (fadeRipple) would fade out the new ripple.
        rippleAnimator?.removeAllListeners()
        rippleAnimator?.removeAllUpdateListeners()
        rippleAnimator?.cancel()
        rippleAnimator = ValueAnimator.ofFloat(from, 1f).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener { updateRippleRadius(this@FaButton, it) }
            addListener(
                AnimationEndListener(endAction)
            )
            start()
        }
    }

    private fun fadeRipple() {
        // The fade is skipped when the ripple is disabled or already fully transparent.
        if (pressColor != 0 && rippleAlpha != 0f) {
            // Replaces the animator reference without cancelling it; an expansion that has already
            // finished is what normally leads here.
            rippleAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 80L
                interpolator = DecelerateInterpolator()
                addUpdateListener { updateRippleAlpha(this@FaButton, it) }
                addListener(object : AnimatorAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        super.onAnimationEnd(animator)
                        // Resetting the radius hides the ripple in drawButton and lets the flash
                        // stripe draw again.
                        rippleRadius = 0f
                    }
                })
                start()
            }
        }
    }

    fun handlePress(pressed: Boolean, event: MotionEvent) {
        if (pressed) {
            // A press is only recorded when clicking is allowed, so a down while canClick is false
            // also makes the matching up do nothing.
            if (canClick) {
                this.pressed = true
                touchX = event.x
                touchY = event.y
                animatePress(true)
                animateRipple(0f, 500L, null)
            }
        } else {
            // Up and cancel both release, but only after a press that was accepted.
            if (this.pressed) {
                this.pressed = false
                animatePress(false)
                // An unfinished ripple first grows quickly to full size and then fades. For
                // example, released at 0.4 it grows from 0.4 to 1 in 80 ms, then fades over
                // another 80 ms.
                if (rippleRadius < 1f) {
                    animateRipple(rippleRadius, 80L) { fadeRipple() }
                } else {
                    fadeRipple()
                }
            }
        }
    }

    /**
     * Sets only the flag, without animation. It decides whether the next up or cancel animates a
     * release, and whether setProgress moves the flash.
     */
    fun setPress(pressed: Boolean) {
        this.pressed = pressed
    }

    fun setOnRadiusButtonListener(listener: RadiusButtonListener?) {
    }

    /**
     * Enabling registers immediately if flashColor is non-zero at that moment, so set the colour
     * first; disabling unregisters and clears the stripe.
     */
    fun setPlayFlash(playFlash: Boolean) {
        this.playFlash = playFlash
        updateFlashAnimation(playFlash)
    }

    /**
     * Only stores the colour: it neither registers with the ticker nor redraws.
     */
    fun setFlashColor(color: Int) {
        flashColor = color
    }

    fun setButtonColor(background: Int, shadow: Int) {
        buttonColor = background
        shadowColor = shadow
        invalidateView()
    }

    /**
     * Changes the press travel and shadow height, and the auto radius with it, but does not
     * re-measure.
     */
    fun setMaxPadding(maxPadding: Float) {
        pressSpace = maxPadding
        invalidateView()
    }

    fun setCanClick(canClick: Boolean) {
        this.canClick = canClick
    }

    /**
     * A text change can change the wrap-content size, so the view is re-measured before redrawing.
     */
    fun setText(text: String) {
        this.text = text
        measureContent(false)
        invalidateView()
    }

    fun setTextColor(color: Int) {
        textColor = color
        invalidateView()
    }

    fun setTextSize(textSize: Float) {
        this.textSize = textSize
        measureContent(false)
        invalidateView()
    }

    fun setDrawableId(drawableId: Int) {
        this.drawableId = drawableId
        drawableBitmap = if (drawableId != 0) BitmapFactory.decodeResource(resources, drawableId) else null
        measureContent(false)
        invalidateView()
    }

    /**
     * Flash registration follows the window lifecycle through updateFlashAnimation.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateFlashAnimation(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateFlashAnimation(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawButton(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super runs first so that measuredWidth and measuredHeight hold the spec-derived sizes
        // that layoutSize uses for match-parent. The content size that follows replaces them
        // without being clamped to the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = measureContent(true)
        setMeasuredDimension(size[0], size[1])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only down, up and cancel are handled; moves neither cancel the press nor move the
        // ripple.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> handlePress(true, event)
            MotionEvent.ACTION_UP -> handlePress(false, event)
            MotionEvent.ACTION_CANCEL -> handlePress(false, event)
        }
        // The empty click listener set in the constructor makes the view clickable, so super
        // returns true and later events of the gesture keep arriving.
        return super.onTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        focused = hasWindowFocus
    }

    override fun setProgress(progress: Float) {
        super.setProgress(progress)
        // The stripe only follows the incoming value while the button is idle and its window has
        // focus.
        if (!pressed && focused) {
            flashProgress = progress
            invalidateView()
        } else {
            // Any other state parks the stripe at 0, which drawButton never draws; no invalidate
            // is posted here.
            flashProgress = 0f
        }
    }

    companion object {
        private val DEBUG_ENABLED = true
        /**
         * Buttons built with the same Context, keyed by its hashCode, share one FaButtonRegistry.
         */
        private val instances = HashMap<Int, FaButtonRegistry>()

        private fun updateProgress(self: FaButton, animator: ValueAnimator) {
            // These shared callbacks copy an animator's current value into one field and post a
            // redraw, so every animation frame reaches onDraw.
            self.progress = animator.animatedValue as Float
            self.invalidateView()
        }

        private fun updateRippleAlpha(self: FaButton, animator: ValueAnimator) {
            self.rippleAlpha = animator.animatedValue as Float
            self.invalidateView()
        }

        private fun updateRippleRadius(self: FaButton, animator: ValueAnimator) {
            self.rippleRadius = animator.animatedValue as Float
            self.invalidateView()
        }

        private fun attach(context: Context, button: FaButton) {
            // Gets the registry for this Context, creating and storing one on first use.
            val group = instances[context.hashCode()] ?: run {
                FaButtonRegistry().also {
                    instances[context.hashCode()] = it
                }
            }
            group.addListener(button)
        }
    }
}
