/*
 * RecyclerView whose scrolling can be switched off: while scrolling is disabled, move events are
 * neither intercepted nor handled, and every other action still reaches RecyclerView as usual.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class ScrollRecyclerView : RecyclerView {
    private var scrollEnabled = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return when (e?.action) {
            MotionEvent.ACTION_MOVE -> {
                // Returning false leaves the move to child views instead of claiming it as a
                // scroll.
                if (!scrollEnabled) {
                    return false
                }
                super.onInterceptTouchEvent(e)
            }
            else -> super.onInterceptTouchEvent(e)
        }
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return when (e?.action) {
            MotionEvent.ACTION_MOVE -> {
                // Reporting the move as unhandled without calling super keeps the list from
                // scrolling.
                if (!scrollEnabled) {
                    return false
                }
                super.onTouchEvent(e)
            }
            else -> super.onTouchEvent(e)
        }
    }

    fun setScrollEnable(enable: Boolean) {
        // Takes effect from the next move event.
        scrollEnabled = enable
    }
}
