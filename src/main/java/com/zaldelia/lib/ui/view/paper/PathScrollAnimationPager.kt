/*
 * Draws a tab indicator as one quadratic curve, indicatorWidth wide, whose middle sags by
 * curveHeight below indicatorY. It is placed under the custom view of the TabLayout tab for the
 * ViewPager page, and setupWithViewPager wires three inputs to it. Page scroll callbacks move the
 * curve by interpolating between the window x of the current and next tab views. Scroll state
 * changes flatten the curve to zero when dragging or settling and grow it back to indicatorHeight
 * when idle. TabLayout scroll events realign it while idle or while an alignment is pending. Tabs
 * without a customView are skipped.
 */
package com.zaldelia.lib.ui.view.paper

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import view.util.DisplayUtils

/**
 * ViewPager 的曲线指示器，跟随页面滑动，并在拖动时带曲线弹性动画
 */

class PathScrollAnimationPager(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet, 0) {

    /**
     * Left end of the curve, taken from the window x of the tab views.
     */
    private var indicatorX = 0f
    /**
     * y of both curve ends; onLayout sets it so that indicatorHeight is centred vertically.
     */
    private var indicatorY = 0f
    private var strokeWidth = 0f
    private var indicatorWidth = 0f
    private var indicatorHeight = 0f
    private var lineColor = 0
    private var scrollState = ViewPager.SCROLL_STATE_IDLE
    /**
     * Current sag of the curve's control point below indicatorY; it animates between 0 (a flat
     * line) and indicatorHeight.
     */
    private var curveHeight = 0f
    /**
     * Page selected before the latest onPageSelected; used to check whether the old tab has gone
     * off-screen.
     */
    private var selectedPage = 0
    /**
     * True while the indicator waits for the pager to go idle before re-aligning. While it is set,
     * onPageScrolled is ignored and tab-strip scrolls may realign.
     */
    private var pendingAlign = false
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * The one height animation in flight; each start replaces this reference.
     */
    private var anim: ValueAnimator? = null

    init {
        val dp = DisplayUtils
        strokeWidth = dp.dpToPx(context, 3f)
        indicatorWidth =
            dp.dpToPx(context, 25f)
        indicatorHeight =
            dp.dpToPx(context, 6f)
        curveHeight = indicatorHeight
        lineColor = Color.BLACK
        initPaint()
    }

    private fun initPaint() {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // 指示器在垂直方向居中
        indicatorY = (getHeight() - indicatorHeight) / 2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The path stays empty until a scroll or alignment builds it, so nothing is drawn before
        // then.
        if (!path.isEmpty && canvas != null) {
            canvas.drawPath(path, paint)
        }
    }

    /**
     * 绑定 [TabLayout] 与 [ViewPager]，使指示器跟随页面滑动
     */
    fun setupWithViewPager(tabLayout: TabLayout, viewPager: ViewPager) {
        this.tabLayout = tabLayout
        this.viewPager = viewPager
        setViewPagerEvent(viewPager)
        observeTabScroll(tabLayout, viewPager)
        addPageListener(tabLayout, viewPager)
    }

    fun setLineColor(lineColor: Int) {
        this.lineColor = lineColor
        paint.setColor(lineColor)
    }

    private fun scheduleRedraw() {
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /**
     * Animates curveHeight from its current value down to 0 over 60 ms. value runs from 0 to curH
     * and curveHeight = curH − value, so 18 passes through 9 to 0. It does nothing if the curve is
     * already flat.
     */
    private fun reboundCurve() {
        if (curveHeight == 0f) {
            return
        }
        val curH = curveHeight
        anim = ValueAnimator.ofFloat(0f, curveHeight)
        anim!!.duration = 60L
        anim!!.interpolator = LinearInterpolator()
        anim!!.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            curveHeight = curH - value
            buildPath(indicatorX)
            scheduleRedraw()
        }
        anim!!.start()
    }

    /**
     * Animates curveHeight up to indicatorHeight over 200 ms, starting from wherever a cancelled
     * rebound left it.
     */
    private fun animateCurveToHeight() {
        if (curveHeight == indicatorHeight) {
            return
        }
        anim = ValueAnimator.ofFloat(curveHeight, indicatorHeight)
        anim!!.duration = 200L
        anim!!.interpolator = LinearInterpolator()
        anim!!.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            curveHeight = value
            buildPath(indicatorX)
            scheduleRedraw()
        }
        anim!!.start()
    }

    /**
     * Update listeners are removed before cancelling, so a cancelled animation makes no further
     * path updates.
     */
    private fun clearAnimator() {
        if (anim != null) {
            anim!!.removeAllUpdateListeners()
            anim!!.cancel()
        }
    }

    /**
     * The control point sits at the horizontal middle, curveHeight below the ends. A quadratic
     * Bézier passes its midpoint at (P0 + 2·P1 + P2) / 4, so the visible sag is curveHeight / 2.
     */
    private fun buildPath(indicatorX: Float) {
        path.reset()
        path.moveTo(indicatorX, indicatorY)
        path.quadTo(
            indicatorX + indicatorWidth / 2,
            indicatorY + curveHeight,
            indicatorX + indicatorWidth,
            indicatorY
        )
    }

    /**
     * The pager's touch listener passes each event to this view's own View.onTouchEvent. It
     * returns false so the ViewPager still handles the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setViewPagerEvent(viewPager: ViewPager) {
        //滑动或点击结束事件
        viewPager.setOnTouchListener { v: View?, event: MotionEvent ->
            super.onTouchEvent(event)
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> {
                    // 150 ms after the finger lifts, the curve is restored to full height, even
                    // when the lift causes no scroll state change.
                    postDelayed(
                        {
                            clearAnimator()
                            animateCurveToHeight()
                        }, 150L
                    )
                }
                else -> {}
            }
            false
        }
    }

    private fun observeTabScroll(tabLayout: TabLayout, viewPager: ViewPager) {
        // TabLayout 自身滚动时，让指示器重新对齐当前选中的 tab
        tabLayout.viewTreeObserver.addOnScrollChangedListener {
            // During drag or settle, onPageScrolled drives the position, so tab-strip scrolls
            // realign only when idle or when an alignment is pending.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE || pendingAlign) {
                val tab = tabLayout.getTabAt(viewPager.currentItem)
                val tabView = tab?.customView
                tabView?.let {
                    val loc = intArrayOf(0, 0)
                    tabView.getLocationInWindow(loc)
                    val xPosition = loc[0]
                    // Centres the curve under the tab: a tab at x 200 with width 120 and
                    // indicatorWidth 75 gives 200 + 22.5 = 222.5.
                    buildPath(xPosition + (tabView.width - indicatorWidth) / 2)
                    scheduleRedraw()
                }
            }
        }
    }

    private fun addPageListener(tabLayout: TabLayout, viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixel: Int) {
                // While an alignment is pending, scroll callbacks are ignored and the final
                // position is set when the pager goes idle.
                if (pendingAlign) {
                    return
                }
                var offsetCompl: Float
                val tab = tabLayout.getTabAt(position)
                val tabView = tab?.customView
                var tabViewNext: View? = null
                if (tabView != null) {
                    val tabAtNext = tabLayout.getTabAt(position + 1)
                    if (tabAtNext != null) tabViewNext = tabAtNext.customView
                }
                tabView?.let {
                    val loc = intArrayOf(0, 0)
                    tabView.getLocationInWindow(loc)
                    // At offset 0, or on the last tab, the curve sits centred under the current
                    // tab.
                    if (offset == 0f || tabViewNext == null) {
                        offsetCompl =
                            loc[0] + (tabView.width - indicatorWidth) / 2
                    } else {
                        val locNext = intArrayOf(0, 0)
                        tabViewNext?.getLocationInWindow(locNext)
                        val xPosition = loc[0] + (tabView.width - indicatorWidth) / 2
                        val xPositionNext =
                            locNext[0] + (tabViewNext!!.width - indicatorWidth) / 2
                        // Linear interpolation between the two centred positions: offset 0.25,
                        // 222.5 and 342.5 give 0.25 × 342.5 + 0.75 × 222.5 = 252.5.
                        offsetCompl = offset * xPositionNext + (1 - offset) * xPosition
                    }
                    indicatorX = offsetCompl
                    buildPath(indicatorX)
                    scheduleRedraw()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        // Once the pager settles, indicatorX is recomputed from the tab of the
                        // current item.
                        if (pendingAlign) {
                            pendingAlign = false
                            var tabView: View? = null
                            val tab = tabLayout.getTabAt(viewPager.currentItem)
                            if (tab != null) tabView = tab.customView
                            if (tabView != null) {
                                val loc = intArrayOf(0, 0)
                                tabView.getLocationInWindow(loc)
                                val xPosition = loc[0]
                                indicatorX =
                                    xPosition + (tabView!!.width - indicatorWidth) / 2
                            }
                        }
                        clearAnimator()
                        animateCurveToHeight()
                        // scrollState switches to IDLE only 60 ms later, so realignment on
                        // tab-strip scrolls resumes after that delay.
                        postDelayed(
                            { scrollState = ViewPager.SCROLL_STATE_IDLE },
                            60L
                        )
                    }
                    // Dragging and settling both flatten the curve and record the state.
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        clearAnimator()
                        reboundCurve()
                        scrollState = ViewPager.SCROLL_STATE_DRAGGING
                    }
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        clearAnimator()
                        reboundCurve()
                        scrollState = ViewPager.SCROLL_STATE_SETTLING
                    }
                    else -> {}
                }
            }

            override fun onPageSelected(position: Int) {
                // selectedPage still holds the previous selection here; it is updated at the end
                // of this method.
                val tab = tabLayout.getTabAt(selectedPage)
                // 上一个选中的 tab 不在屏幕内时，等滚动停止后再对齐指示器
                val tabView = tab?.customView
                tabView?.let {
                    val loc = intArrayOf(0, 0)
                    tabView.getLocationInWindow(loc)
                    val xPosition = loc[0]
                    // The off-screen test uses the old tab's window x against this view's width.
                    if (xPosition < 0 || xPosition > getWidth()) {
                        pendingAlign = true
                    }
                }
                selectedPage = position
            }
        })
    }
}
