/*
 * Turns each tab of a TabLayout into a SOTextVariableView that shows a title and follows a
 * ViewPager. bind stores the tab layout and pager and registers a PageListener. refresh builds or
 * reuses each tab's view, applies the stored colors, text sizes and width, and marks the pager's
 * current page. While the pager scrolls, the listener splits progress between the page being left
 * and the next one, and tab clicks move the pager. Setters only store values, so they take effect
 * on the next refresh, which must follow bind.
 */
package com.callevex.ai.puzzle.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import app.util.ScreenUtil
import com.google.android.material.tabs.TabLayout
import kotlin.math.max

class TextTabHelper(private val context: Context, private val titles: List<String>) {

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var hasColors = false
    private var colors: IntArray? = null
    private var msgColor = 0
    private var msgSize = 0f

    private var maxTextSize = ScreenUtil.dpToPx(20f)
    private var minTextSize = ScreenUtil.dpToPx(12f)
    private var selectedTextColor = Color.BLACK
    private var defaultTextColor = Color.parseColor("#808080")
    /**
     * -2 picks a width measured from each title; any other value is used as the layout width in
     * pixels.
     */
    private var tabWidth = -2

    private val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Expects tabs to exist already at each title index. Titles without a tab are skipped, and
     * extra tabs are left untouched.
     */
    private fun updateTabs(tabLayout: TabLayout) {

        val current = viewPager?.currentItem


        titles.forEachIndexed { index, title ->
            val tab = tabLayout.getTabAt(index) ?: return@forEachIndexed
            // An existing SOTextVariableView is reused, so repeated refreshes restyle the same
            // views instead of replacing them.
            val view = (tab.customView as? SOTextVariableView) ?: SOTextVariableView(context)
            view.setOnClickListener {
                onTabClick(index, it)
            }
            tab.customView = view
            view.setTextSelectColor(selectedTextColor)
            view.setTextDefaultColor(defaultTextColor)
            view.setMinStateTextSize(minTextSize)
            view.setMaxStateTextSize(maxTextSize)
            view.setTitle(title)
            view.setFocus(current != null && index == current)


            view.progress = if (current != null && index == current) 1f else 0f

            // Each refresh clears the message color, so highlights set through setMsgHighlight
            // must be set again afterwards.
            view.setMsgColor(0, msgSize)
            if (hasColors) {
                view.setBgColor(colors!!)
            }
            // -2 means the width follows the title measured at the largest text size
            val width = if (tabWidth == -2) {
                measurePaint.textSize = maxTextSize
                val calWidth = (measurePaint.measureText(title) + 2 * SOTextVariableView.edgePadding).toInt()
                // The title's width at the largest text size plus padding on both sides, never
                // below 60dp. For example, at density 2 a title measuring 80px with edgePadding 10
                // gives 100px, which is raised to the 120px floor.
                max(ScreenUtil.dpToPx(60f), calWidth * 1f).toInt()
            } else {
                tabWidth
            }
            val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)

            // tabs sit without margins
            params.marginStart = 0
            params.marginEnd = 0

            view.layoutParams = params
            view.requestLayout()

            tab.view.layoutParams = params
        }
    }

    fun refresh() {
        // Throws if bind has not been called yet, since tabLayout is still null.
        updateTabs(tabLayout!!)
    }

    fun setColors(colors: IntArray) {
        this.colors = colors
        hasColors = true
    }

    fun setMsgStyle(color: Int, size: Float) {
        msgColor = color
        msgSize = size
    }

    fun bind(tabLayout: TabLayout, viewPager: ViewPager) {
        this.tabLayout = tabLayout
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(PageListener(tabLayout, this))
    }

    fun setMsgHighlight(index: Int, highlight: Boolean) {
        // Needs bind first. An index without a tab, or a tab whose custom view is not a
        // SOTextVariableView, is ignored.
        val item = tabLayout!!.getTabAt(index)
        val view = item?.customView
        if (view is SOTextVariableView) {
            if (highlight) {
                view.setMsgColor(msgColor, msgSize)
            } else {
                view.setMsgColor(0, msgSize)
            }
        }
    }

    private class PageListener internal constructor(
        private val tabLayout: TabLayout,
        private val helper: TextTabHelper
    ) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val item = tabLayout.getTabAt(position)
            val currentView = item?.customView
            if (currentView is SOTextVariableView) {
                // An offset of 0 means the pager rests on position. That tab is full, and every
                // other tab is reset to 0.
                if (positionOffset == 0f) {
                    currentView.progress = 1f
                    val titles = helper.titles
                    for (j in titles.indices) {
                        val item2 = tabLayout.getTabAt(j)
                        val view = item2?.customView
                        if (view is SOTextVariableView) {
                            view.setFocus(position == j)
                            if (j != position) {
                                view.progress = 0f
                            }
                        }
                    }
                } else {
                    // Progress is shared between the two pages in view. At position 2 with offset
                    // 0.3, tab 2 gets 0.7, tab 3 gets 0.3 and every other tab gets 0. Focus stays
                    // on position until the pager settles on a page with offset 0.
                    currentView.progress = 1 - positionOffset
                    val item2 = tabLayout.getTabAt(position + 1)
                    val nextView = item2?.customView
                    if (nextView is SOTextVariableView) {
                        nextView.progress = positionOffset
                    }
                    val titles = helper.titles
                    for (j in titles.indices) {
                        val item3 = tabLayout.getTabAt(j)
                        val view = item3?.customView
                        if (view is SOTextVariableView) {
                            view.setFocus(position == j)
                            if (j != position && j != position + 1) {
                                view.progress = 0f
                            }
                        }
                    }
                }
            }
        }

        override fun onPageSelected(position: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

    }


    fun setMaxTextSize(max: Float) {
        this.maxTextSize = max
    }

    fun setMinTextSize(min: Float) {
        this.minTextSize = min
    }

    fun setTabWidth(width: Int) {
        this.tabWidth = width
    }

    fun setDefaultTextColor(defaultColor: Int) {
        this.defaultTextColor = defaultColor
    }

    fun setSelectedTextColor(selectColor: Int) {
        this.selectedTextColor = selectColor
    }


    private fun onTabClick(index: Int, view: View) {
        // Setting currentItem scrolls the pager, and its onPageScrolled calls then update tab
        // progress. Nothing happens before bind.
        viewPager?.currentItem = index
    }

}
