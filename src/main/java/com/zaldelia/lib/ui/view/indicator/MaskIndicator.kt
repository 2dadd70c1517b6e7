/*
 * Draws a centred row of page dots for a horizontal RecyclerView, plus a highlight pill whose
 * edges, maskLeft and maskRight, stretch and collapse between dots as pages change.
 * setupWidthCanScrollView binds the view: it records the page count and listens for adapter
 * changes and scroll events. When the layout manager is a PagerLinearManager, it also listens for
 * that manager's page callbacks. Scroll events stretch one edge of the pill in proportion to the
 * drag, page callbacks run ValueAnimators that move the edges onto the target dot, and onDraw
 * paints from those two fields. Dot i is centred at startX + 4·radius·i, so each dot spans its
 * centre ± radius.
 */
package com.zaldelia.lib.ui.view.indicator

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.util.ColorUtil
import view.util.DisplayUtils
import kotlin.math.absoluteValue
import kotlin.math.ceil

class MaskIndicator(context: Context, attributeSet: AttributeSet?) :
    View(context, attributeSet, 0) {

    private var pageCount = 0
    private var maskLeft = 0f
    private var maskRight = 0f
    private var currentPage = 0
    /**
     * Radius in pixels: 4dp on large screens, 3dp otherwise; every dot position and pill width is
     * derived from it.
     */
    private var radius = DisplayUtils.dpToPx(context, if (DisplayUtils.isLargeScreen(context)) 4f else 3f)
    private val paint = Paint(1)
    private val path = Path()
    private var spacing = DisplayUtils.dpToPx(context, 3f)
    /**
     * The unselected dots use the indicator colour at alpha 76; setIndicatorColor keeps this
     * pairing.
     */
    private var dimmedColor = ColorUtil.withAlpha(-256, 76)
    private var indicatorColor = -256
    /**
     * -1 means no fixed count; any value of 0 or more pins pageCount against adapter refreshes and
     * switches onDraw to a single solid dot.
     */
    private var fixedCount = -1
    private var animator: ValueAnimator? = null
    /**
     * Pixel width of the first laid-out item, 0 until measured; onScrolled divides by it to turn
     * pixels into dot pitches.
     */
    private var itemWidth = 0f
    private var recyclerView: RecyclerView? = null
    /**
     * Set only when the RecyclerView's layout manager is a PagerLinearManager.
     */
    private var layoutManager: PagerLinearManager? = null
    /**
     * True from the stretch animator's start callback to its end callback; meanwhile onScrolled
     * and onPageSettled leave the anchored edge to that animator.
     */
    private var animating = false

    init {
        initPaint()
    }

    /**
     * 重制裁剪区域
     */
    private fun resetBounds() {
        // Collapses the pill onto currentPage's dot, from its centre minus radius to two radii
        // further; with radius 3 and startX 38, page 1 gives 47 to 53.
        val left =
            startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (radius * 2.0f) - radius
        maskLeft = left
        maskRight = left + radius * 2.0f
    }

    /**
     * 初始化画笔
     */
    private fun initPaint() {
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.strokeWidth = spacing.toFloat()
    }

    /**
     * 测量宽度
     */
    private fun measureWhenLaidOut(recyclerView: RecyclerView) {
        // The adapter must be non-null here; an empty adapter skips measuring.
        if (recyclerView.adapter!!.itemCount > 0) {
            // Posted so it runs after the pending layout pass, when position 0 can have a view
            // holder.
            post { measureItemWidth(recyclerView, this@MaskIndicator) }
        }
    }

    /**
     * 测量ItemWidth
     */
    private fun measureItemWidth(recyclerView: RecyclerView, indicator: MaskIndicator) {
        // If no holder is laid out yet, the previous itemWidth is kept, but the bounds are still
        // reset and redrawn.
        recyclerView.findViewHolderForLayoutPosition(0)?.let {
            indicator.itemWidth = it.itemView.width.toFloat()
        }
        indicator.resetBounds()
        indicator.invalidateIndicator()
    }

    /**
     * 刷新
     */
    private fun invalidateIndicator() {
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /**
     * 滑动到某一页
     */
    private fun animateToPage(cur: Int, next: Int) {
        // Collapses the pill onto next's dot.
        var startX: Float
        var endX: Float
        val startX2 = this.startX
        // Going forward, the pill keeps its current maskLeft and targets the right edge of next's
        // dot. Going back, it starts at that dot's left edge and keeps maskRight. In both cases
        // distance is how far the moving edge travels to leave a pill 2·radius wide. With radius
        // 3, startX 38, maskLeft 35 and 0→1, endX is 53 and distance 12, moving maskLeft from 35
        // to 47.
        if (cur < next) {
            startX = maskLeft
            endX =
                startX2 + next.toFloat() * 2.0f * radius + next.toFloat() * (radius * 2.0f) + radius
        } else {
            startX = startX2 + next.toFloat() * 2.0f * radius + next.toFloat() * (radius * 2.0f) - radius
            endX = maskRight
        }
        val distance = endX - startX - 2.0f * radius
        // Zero means the pill already sits on the target dot, so no animator is created.
        if (distance == 0.0f) return
        // The single-value ofFloat runs from 0 to distance over 100 ms.
        animator = ValueAnimator.ofFloat(distance).also {
            it.duration = 100L
            it.interpolator = DecelerateInterpolator()
            it.addUpdateListener { animation ->
                onSlideUpdate(
                    cur, next, this@MaskIndicator,
                    startX, endX, animation
                )
            }
            it.start()
        }
    }

    /**
     * 滑动
     */
    private fun onSlideUpdate(
        currentItem: Int, finalOffset: Int, indicator: MaskIndicator,
        startX: Float, endX: Float, animation: ValueAnimator
    ) {
        // Only the trailing edge moves; the leading edge stays where scrolling left it.
        if (currentItem < finalOffset) {
            indicator.maskLeft = startX + animation.animatedValue as Float
        } else {
            indicator.maskRight = endX - animation.animatedValue as Float
        }
        indicator.invalidateIndicator()
    }

    /**
     * 滑动
     */
    private fun animateStretchToPage(curItem: Int, finalOffset: Int) {
        val startX: Float
        val endX: Float
        val startX2 = this.startX
        // startX is the left edge of the lower page and endX the right edge of the higher one, so
        // distance is 4·radius·|curItem − finalOffset|; with radius 3, pages 0 to 2 give 24.
        if (curItem < finalOffset) {
            startX =
                startX2 + curItem.toFloat() * 2.0f * radius + curItem.toFloat() * (radius * 2.0f) - radius
            endX = startX2 + finalOffset.toFloat() * 2.0f * radius + finalOffset.toFloat() * (radius * 2.0f) + radius
        } else {
            startX = startX2 + finalOffset.toFloat() * 2.0f * radius + finalOffset.toFloat() * (radius * 2.0f) - radius
            endX = startX2 + curItem.toFloat() * 2.0f * radius + curItem.toFloat() * (radius * 2.0f) + radius
        }
        val distance = endX - startX - 2.0f * radius
        // Timed against a full-width scroll so the mask finishes with the page. The time left after
        // the delay is kept at zero or above, since ValueAnimator rejects a negative duration.
        val animationDuration = getAnimationDuration(recyclerView!!.width)
        animator = ValueAnimator.ofFloat(distance).also {
            it.startDelay = 250L
            // For example, width 1080 and speedPerPixel 0.1 give scaledDistance 108 and ceil(108 /
            // 0.3356) = 322 ms, which leaves 72 ms after the delay.
            it.duration = (animationDuration - it.startDelay).coerceAtLeast(0L)
            it.interpolator = DecelerateInterpolator()
            it.addUpdateListener { animation ->
                onStretchUpdate(
                    curItem,
                    finalOffset,
                    this@MaskIndicator,
                    startX,
                    endX,
                    animation
                )
            }
            // This listener maintains animating. cancelAnimator cancels before it removes
            // listeners, so an animator that has begun still reports its end and clears the flag.
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }
            })
            it.start()
        }
    }

    /**
     * 滑动
     */
    private fun onStretchUpdate(
        cur: Int, next: Int, indicator: MaskIndicator,
        startX: Float, endX: Float, animation: ValueAnimator
    ) {
        // Forward, maskLeft trails from cur's left edge to next's left edge. Backward, maskRight
        // trails from cur's right edge to next's right edge. The other edge is driven by
        // onScrolled.
        if (cur < next) {
            indicator.maskLeft = startX + animation.animatedValue as Float
        } else {
            indicator.maskRight = endX - animation.animatedValue as Float
        }
        indicator.invalidateIndicator()
    }

    /**
     * 取消动画
     */
    private fun cancelAnimator() {
        // Cancelling comes first so end callbacks still fire; the detached animator then cannot
        // move the mask again.
        animator?.cancel()
        animator?.removeAllListeners()
        animator?.removeAllUpdateListeners()
    }

    /**
     * 获取起始位置
     */
    private val startX: Float
        get() {
            // This centres the row. With width 100, 3 pages and radius 3, it returns 38, giving
            // centres 38, 50 and 62 around 50. An odd width is rounded down by the integer
            // division.
            val width = (width / 2).toFloat()
            val count = (pageCount * 2 - 1).toFloat()
            return width - count * radius * 2 / 2.0f + radius
        }

    /**
     * 处理滑动
     */
    private fun computeScrollPosition(recyclerView: RecyclerView): Float {
        // The offset wraps within one cycle of pageCount items, so looping adapters restart at the
        // first dot; with 3 pages of width 300, offset 1000 becomes 100.
        var currentItem = recyclerView.computeHorizontalScrollOffset() * 1.0f
        if (pageCount > 0) {
            currentItem = currentItem % (pageCount * itemWidth)
        }
        return currentItem
    }

    /**
     * 获取动画时长
     */
    private fun getAnimationDuration(width: Int): Int {
        return ceil(scaledDistance(width) / 0.3356).toInt()
    }

    /**
     * 滑动距离
     */
    private fun scaledDistance(velocity: Int): Int {
        // The sign is dropped so either direction gives the same time; layoutManager is non-null
        // only after binding to a PagerLinearManager.
        return ceil((velocity.absoluteValue.toFloat() * layoutManager!!.speedPerPixel).toDouble())
            .toInt()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // With zero pages nothing is drawn.
        if (pageCount > 0) {
            paint.color = dimmedColor
            val centerY = height / 2.0f
            val startX = startX
            for (i in 0 until pageCount) {
                canvas?.drawCircle(
                    startX + i.toFloat() * 2.0f * radius + i.toFloat() * (
                            2.0f * radius
                            ), centerY, radius,
                    paint
                )
            }
            paint.color = indicatorColor
            // In fixed-count mode the highlight is a plain dot at currentPage, with no stretching.
            if (fixedCount > -1) {
                canvas?.drawCircle(
                    startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (
                            2.0f * radius
                            ), centerY, radius,
                    paint
                )
            } else {
                // The capsule is built from a circle at each end and the rectangle between their
                // centres; when the edges are 2·radius apart, both circles coincide into one dot.
                path.reset()
                path.addCircle(maskLeft + radius, centerY, radius, Path.Direction.CW)
                path.addRect(maskLeft + radius, centerY - radius, maskRight - radius,
                    centerY + radius, Path.Direction.CW)
                path.addCircle(maskRight - radius, centerY, radius, Path.Direction.CW)
            }
            canvas?.drawPath(path, paint)
        }
    }

    /**
     * 设置指示器颜色
     */
    fun setIndicatorColor(color: Int) {
        indicatorColor = color
        // No redraw is requested here, so the new colours appear on the next draw.
        dimmedColor = ColorUtil.withAlpha(color, 76)
    }

    /**
     * 设置总数
     */
    fun setReallyCount(count: Int) {
        // Sets both fields at once, so pageCount is correct before any binding; a count of 0
        // leaves nothing to draw.
        fixedCount = count
        pageCount = count
    }

    /**
     * 一键绑定数据方法
     *
     * @param canScrollView 支持滑动的View
     */
    fun setupWidthCanScrollView(canScrollView: View) {
        // Only a RecyclerView is bound; any other view just triggers a redraw.
        if (canScrollView is RecyclerView) {
            setupWithRecycler(canScrollView)
        } else if (canScrollView is ViewPager) {
            // ViewPager binding is not implemented
        }
        invalidateIndicator()
    }

    /**
     * 绑定RecyclerViewPager
     */
    private fun setRecyclerViewPagerListener(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager
        // With any other layout manager, no page callbacks arrive and layoutManager stays null.
        if (layoutManager is PagerLinearManager) {
            this.layoutManager = layoutManager
            layoutManager.setListener(object : PagerLinearManager.SelectionListener {
                override fun onPageInitialized(currentItem: Int) {
                    // Adapter positions are reduced modulo pageCount onto dots; with zero pages
                    // every position maps to 0.
                    val nextItem = if (pageCount == 0) 0 else currentItem % pageCount
                    currentPage = nextItem
                    measureWhenLaidOut(recyclerView)
                }

                override fun onPageSelected(currentPosition: Int) {
                    // Stretches from currentPage toward the new page; currentPage itself only
                    // changes in onPageSettled.
                    cancelAnimator()
                    val nextItem = if (pageCount == 0) 0 else currentPosition % pageCount
                    if (currentPage != nextItem) {
                        animateStretchToPage(currentPage, nextItem)
                    }
                }

                override fun onPageSettled(nextItem: Int) {
                    val page = if (pageCount == 0) 0 else nextItem % pageCount
                    // While the stretch is still running, its own end position is left in place
                    // instead of starting a collapse.
                    if (!animating) {
                        animateToPage(currentPage, page)
                    }
                    currentPage = page
                }

                override fun onPageChanged(curItem: Int, finalOffset: Int) {
                    val nextPage = if (pageCount == 0) 0 else finalOffset % pageCount
                    val curPage  = if (pageCount == 0) 0 else curItem % pageCount
                    // A pending animation is dropped, and the pill collapses straight from curPage
                    // onto nextPage.
                    cancelAnimator()
                    animateToPage(curPage, nextPage)
                }
            })
        }
    }

    /**
     * 绑定RecyclerView
 */
    private fun setupWithRecycler(c: RecyclerView) {
        recyclerView = c
        // The adapter must be non-null here, because the count is read from it when no fixed count
        // is set.
        pageCount = if (fixedCount > -1) fixedCount else c.adapter!!.itemCount
        setRecyclerViewPagerListener(c)
        // Only the full onChanged notification recomputes pageCount and remeasures item width.
        c.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                pageCount = if (fixedCount > -1) fixedCount else c.adapter!!.itemCount
                measureWhenLaidOut(c)
            }
        })
        c.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var startOffset = 0f
            private var flag = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // One item width of scroll moves an edge by 4·radius, exactly one dot pitch. With
                // itemWidth 300, radius 3 and a 150 px forward drag, the edge moves 6 px past the
                // current dot.
                val mDistance = (computeScrollPosition(recyclerView) - startOffset) / itemWidth * radius * 4.0f
                val startX = startX
                // A forward drag stretches the right edge, and the left edge is pinned to the
                // current dot unless the stretch animator owns it; backward mirrors this.
                if (mDistance > 0.0f) {
                    if (!animating) {
                        maskLeft = startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (2.0f * radius) - radius
                    }
                    maskRight = startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (2.0f * radius) + radius + mDistance
                } else {
                    if (!animating) {
                        maskRight = startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (2.0f * radius) + radius
                    }
                    maskLeft = startX + currentPage.toFloat() * 2.0f * radius + currentPage.toFloat() * (2.0f * radius) - radius + mDistance
                }
                invalidateIndicator()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // When scrolling stops, the scroll baseline and currentPage are taken from
                        // where the list rests.
                        flag = 0
                        startOffset = computeScrollPosition(recyclerView)
                        val layoutManager = recyclerView.layoutManager
                        if (layoutManager is PagerLinearManager) {
                            currentPage = layoutManager.findFirstVisibleItemPosition()
                            if (pageCount > 0) {
                                currentPage = currentPage % pageCount
                            }
                        }
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // The page count is refreshed at the start of each drag, so adapter
                        // changes missed by onChanged are picked up.
                        pageCount = if (fixedCount > -1) fixedCount else recyclerView.adapter!!.itemCount
                        cancelAnimator()
                        // The flag keeps the first baseline until the list goes idle, so a second
                        // drag before settling still measures from the same offset.
                        if (flag == 0) {
                            flag = 1
                            startOffset = computeScrollPosition(recyclerView)
                        }
                    }
                }
            }
        })
    }
}
