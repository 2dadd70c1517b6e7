/*
 * ViewPager whose swipe paging can be turned off with setIsScroll. Only touch handling is gated,
 * and any exception thrown by ViewPager's own touch handling is swallowed and reported as not
 * handled.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class TabPaper : ViewPager {
    private var swipeEnabled = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            // && short-circuits, so while swiping is disabled ViewPager never sees the event.
            swipeEnabled && super.onInterceptTouchEvent(event)
        } catch (exception: Exception) {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            swipeEnabled && super.onTouchEvent(event)
        } catch (exception: Exception) {
            false
        }
    }

    fun setIsScroll(state: Boolean) {
        swipeEnabled = state
    }
}
