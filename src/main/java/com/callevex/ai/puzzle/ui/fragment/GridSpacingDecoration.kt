/*
 * Spaces the square theme cells. Every cell gets bannerGap on top; the first column gets a full
 * gap on the left, the last column a full gap on the right, and middle columns half a gap on each
 * side. With three columns and a gap of 12, column 0 gets left 12, column 1 gets 6 on each side,
 * and column 2 gets right 12.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        outRect.top = DiscoverFragment.bannerGap
        when {
            position % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1 -> {
                outRect.right = DiscoverFragment.bannerGap
            }

            position % DiscoverFragment.spanCount == 0 -> {
                outRect.left = DiscoverFragment.bannerGap
            }

            else -> {
                outRect.right = DiscoverFragment.bannerGap / 2
                outRect.left = DiscoverFragment.bannerGap / 2
            }
        }
    }
}
