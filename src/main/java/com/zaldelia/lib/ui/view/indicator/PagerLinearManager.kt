/*
 * Turns a LinearLayoutManager into a pager that moves at most one item per swipe. After
 * setupWithRecyclerView installs it, a touch listener compares each ACTION_UP point with the first
 * touch point of the gesture. It then steps currentPosition by at most one and posts a smooth
 * scroll there, at the fixed speed in speedPerPixel. A scroll listener reads the first visible
 * item once scrolling goes idle and reports onPageChanged if that item differs and no posted
 * scroll is pending. It reports onPageSettled 50 ms later, unless a settle that did not start from
 * a drag removes the queued message. previousPosition, currentPosition and scrollPending are
 * shared by the touch path, the scroll path and the handler.
 */
package com.zaldelia.lib.ui.view.indicator

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import view.util.DisplayUtils

/**
 * 按页滑动的 LinearLayoutManager，每次滑动最多移动一项，并通过 [SelectionListener] 回调页面变化
 */
class PagerLinearManager(
    context: Context,
    private val orientation: Int,
    reverse: Boolean
) : LinearLayoutManager(context, orientation, reverse) {

    /**
     * Milliseconds per pixel handed to the smooth scroller: 50 or 100 divided by densityDpi. For
     * example, 100 / 480 ≈ 0.208 ms per pixel on a non-large 480 dpi screen, so a 1080-pixel
     * scroll takes about 225 ms.
     */
    val speedPerPixel: Float
    /**
     * Main-looper handler that both defers smooth scrolls and delivers the delayed settle message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), HandlerCallback())
    /**
     * downX/downY hold the first touch point of the current gesture, and (0,0) means "not recorded
     * yet". A gesture that truly starts at the origin is therefore captured again on its next
     * event.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    /**
     * Page before the last swipe; the UP handler compares it with currentPosition to decide
     * whether to send onPageSelected.
     */
    private var previousPosition = 0
    private var currentPosition = 0
    /**
     * True from the moment a smooth scroll is posted until it runs; while true, the idle handler
     * leaves currentPosition untouched.
     */
    private var scrollPending = false
    private var recyclerView: RecyclerView? = null
    private var listener: SelectionListener? = null

    private val smoothScroller: PagerSmoothScroller = PagerSmoothScroller(context)

    init {
        // Large screens get half the ratio, so they scroll twice as fast per pixel.
        val ratio = if (DisplayUtils.isLargeScreen(context)) {
            // 大屏幕使用较小的系数
            50.0f / context.resources.displayMetrics.densityDpi
        } else {
            100f / context.resources.displayMetrics.densityDpi
        }
        speedPerPixel = ratio
    }

    companion object {
        /**
         * Message code whose delayed delivery triggers onPageSettled.
         */
        private const val HANDLER_MSG_RESET_CAN_RECYCLE = 0

        private const val HANDLER_MSG_DELAY = 50L
    }

    inner class HandlerCallback : Handler.Callback {
        /**
         * Returns false, so the Handler's own handleMessage still runs after this callback.
         */
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == HANDLER_MSG_RESET_CAN_RECYCLE) {
                listener?.onPageSettled(currentPosition)
            }
            return false
        }
    }

    /**
     * PagerLinearManager 的监听接口，用于监听页面的选中与切换变化
     */
    interface SelectionListener {
        fun onPageSelected(index: Int)
        fun onPageInitialized(index: Int)
        fun onPageSettled(index: Int)
        fun onPageChanged(oldIndex: Int, newIndex: Int)
    }

    private fun postSmoothScrollTo(selectedIndex: Int) {
        // The scroll is posted so that it starts after the current touch event has finished
        // dispatching. recyclerView must already be set by setupWithRecyclerView when the posted
        // block runs.
        scrollPending = true
        handler.post {
            scrollPending = false
            recyclerView!!.smoothScrollToPosition(selectedIndex)
        }
    }

    /**
     * 用来检测滑动过程中的 DOWN/UP 事件，检测到UP事件说明已经完成这一次的滑动
     */
    private fun attachTouchListener() {
        // Replaces any existing OnTouchListener on the RecyclerView. Returning false lets the
        // RecyclerView still handle every event, so dragging works as usual.
        recyclerView?.setOnTouchListener { v, event ->
            if (downX == 0f && downY == 0f) {
                downX = event.x
                downY = event.y
            }
            // Non-UP events are mapped to the recorded down point, so only ACTION_UP carries the
            // real lift-off coordinates.
            val (action, currentX, currentY) = when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> Triple(MotionEvent.ACTION_UP, event.x, event.y)
                else -> Triple(-1, downX, downY)
            }
            if (action == MotionEvent.ACTION_UP) {
                updatePositionOnSwipe(currentX, currentY, downX, downY)
                // updatePositionOnSwipe has just copied the old page into previousPosition, so
                // this fires only when the swipe really moved a page.
                if (previousPosition != currentPosition) {
                    listener?.onPageSelected(currentPosition)//只有位置真的发生改变时才会通知
                }
                downX = 0f
                downY = 0f
            }
            // A cancelled gesture clears the down point so the next gesture records a fresh start.
            if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                downX = 0f
                downY = 0f
            }
            false
        }
    }

    /**
     * 增加监听滚动变化事件，只有在 recyclerView 的 ScrollState 变为 Stop 时，即完全结束滚动时才会进入回调
     *
     * @param recyclerView RecyclerView
     */
    private fun addScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Becomes DRAGGING only when a drag starts from idle, and returns to IDLE when
            // scrolling stops.
            private var lastState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        lastState = RecyclerView.SCROLL_STATE_IDLE
                        val index = findFirstVisibleItemPosition()
                        // While a posted scroll has not started yet, currentPosition already holds
                        // its target, so the idle state must not overwrite it.
                        if (currentPosition != index && !scrollPending) {
                            listener?.onPageChanged(currentPosition, index)
                            previousPosition = currentPosition
                            currentPosition = index
                        }
                        // The settle notice is delayed 50 ms so that a settle starting right after
                        // can still cancel it.
                        handler.sendEmptyMessageDelayed(
                            HANDLER_MSG_RESET_CAN_RECYCLE,
                            HANDLER_MSG_DELAY
                        )
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        if (lastState == RecyclerView.SCROLL_STATE_IDLE) lastState =
                            RecyclerView.SCROLL_STATE_DRAGGING
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        // A settle that did not follow a drag, such as the posted smooth scroll,
                        // removes the queued settle message. onPageSettled then comes only after
                        // that scroll itself goes idle.
                        if (lastState != RecyclerView.SCROLL_STATE_DRAGGING) {
                            handler.removeMessages(HANDLER_MSG_RESET_CAN_RECYCLE)
                        }
                    }
                }
            }

        })
    }

    private fun updatePositionOnSwipe(
        x: Float,
        y: Float,
        downX: Float,
        downY: Float
    ) {
        // Example: horizontal, not reversed, downX 500, x 300 gives (500 − 300) × 1 > 0, a forward
        // swipe, so page 2 becomes 3. reverseLayout flips the sign, so the same finger motion goes
        // backward.
        previousPosition = currentPosition
        val isVertical = orientation == VERTICAL
        val sign = if (reverseLayout) -1f else 1f
        if (
        // recyclerView正常移动滑动到下一页
            (!isVertical && ((downX - x) * sign > 0) ||
                    (isVertical && ((downY - y) * sign > 0)))
        ) {
            // On the last item a forward swipe falls through. The backward test also fails, so the
            // code re-scrolls to the same page and snaps back.
            if (currentPosition < recyclerView!!.adapter!!.itemCount - 1) {
                currentPosition++
                postSmoothScrollTo(currentPosition)
                return
            }
        }
        // recyclerView正常移动滑动到上一页
        if (
            (!isVertical && ((x - downX) * sign > 0) ||
                    (isVertical && ((y - downY) * sign > 0)))
        ) {
            // On the first page a backward swipe keeps position 0.
            if (currentPosition > 0) {
                currentPosition--
            }
        }
        // Reached for backward swipes and for taps with no movement; both re-align the list to
        // currentPosition.
        postSmoothScrollTo(currentPosition)
    }

    /**
     * Installs this manager as the layout manager and hooks in the touch and scroll listeners.
     * Each call adds another scroll listener.
     */
    fun setupWithRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        this.recyclerView!!.layoutManager = this
        addScrollListener(recyclerView)
        attachTouchListener()
    }

    /**
     * onPageInitialized fires at once with the current position, which is 0 until a swipe happens.
     */
    fun setListener(listener: SelectionListener) {
        this.listener = listener
        this.listener!!.onPageInitialized(currentPosition)
    }

    inner class PagerSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Returns the fixed speed and ignores the display metrics passed in.
         */
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return speedPerPixel
        }
    }

    /**
     * Reuses the single scroller instance, setting only its target before each start.
     */
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
