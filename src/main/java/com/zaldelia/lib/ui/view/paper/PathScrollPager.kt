/*
 * Draws a filled pill-shaped bar, made of two circles joined by a rectangle and pathWidth wide,
 * that follows the ViewPager. The bar is centred under the current tab's custom view and
 * interpolated toward the next tab as the page scrolls. Only onPageScrolled moves it, and the
 * bar's height is this view's height minus verticalPadding at top and bottom. pathWidth starts at
 * 0 and is set through setPathWidth. New width, padding or colour show up only when the next
 * scroll callback rebuilds the path or the view redraws.
 */
package com.zaldelia.lib.ui.view.paper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import view.util.DisplayUtils

/**
 * ViewPager 的圆角条形指示器，跟随页面滑动
 */

class PathScrollPager(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet, 0) {

   private var indicatorX = 0f
   /**
    * Full bar length including the rounded ends; 0 until setPathWidth is called.
    */
   private var pathWidth = 0f
   /**
    * Gap above and below the bar: 8 dp on large screens, 5 dp otherwise.
    */
   private var verticalPadding = 0f
   private var pathColor = 0
   private var tabLayout: TabLayout? = null
   private var viewPager: ViewPager? = null

   private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
   private val path = Path()

   init {
      val dp = DisplayUtils
      verticalPadding =
         dp.dpToPx(context, if (dp.isLargeScreen(context)) 8f else 5f)
      pathColor = Color.RED
      initPaint()
   }

   private fun initPaint() {
      setLayerType(LAYER_TYPE_HARDWARE, null)
      paint.strokeCap = Paint.Cap.ROUND
      paint.color = pathColor
      paint.style = Paint.Style.FILL
   }

   override fun onDraw(canvas: Canvas?) {
      super.onDraw(canvas)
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
      addPageListener(tabLayout, viewPager)
   }

   fun setPathColor(pathColor: Int) {
      this.pathColor = pathColor
      paint.setColor(pathColor)
   }

   fun setPathWidth(pathWidth: Float) {
      this.pathWidth = pathWidth
   }

   fun setPathTopAndBottomPadding(verticalPadding: Float) {
      this.verticalPadding = verticalPadding
   }

   private fun scheduleRedraw() {
      ViewCompat.postInvalidateOnAnimation(this)
   }

   private fun buildPath(indicatorX: Float) {
      path.reset()
      // The radius r is (height − 2·verticalPadding) / 2. For example, height 40 and padding 5
      // give r 15. With indicatorX 100 and pathWidth 80, the circles are centred at x 115 and 165,
      // y 20, and the rectangle spans 115–165 by 5–35. The whole bar covers x 100 to 180.
      val topAddCirCX: Float = indicatorX + (height - (2 * verticalPadding)) / 2
      val topAddCirCEndX: Float = indicatorX + pathWidth - (height - (2 * verticalPadding)) / 2
      path.addCircle(
         topAddCirCX, verticalPadding + (height - (2 * verticalPadding)) / 2,
         (height - (2 * verticalPadding)) / 2, Path.Direction.CW
      )
      path.addCircle(
         topAddCirCEndX, verticalPadding + (height - (2 * verticalPadding)) / 2,
         (height - (2 * verticalPadding)) / 2, Path.Direction.CW
      )
      path.addRect(
         topAddCirCX,
         verticalPadding,
         indicatorX + pathWidth - (height - (2 * verticalPadding)) / 2,
         height - verticalPadding,
         Path.Direction.CW
      )
   }

   private fun addPageListener(tabLayout: TabLayout, viewPager: ViewPager) {
      viewPager.addOnPageChangeListener(PageChangeListener(tabLayout, this))
   }

   /**
    * Nested class holding the pager it updates; it writes the pager's indicatorX and rebuilds its
    * path directly.
    */
   class PageChangeListener(
      private val tabLayout: TabLayout,
      private val pager: PathScrollPager
   ) :
      ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, offset: Float, offsetPixel: Int) {
         val tab = tabLayout.getTabAt(position)
         val tabView: View? = tab?.customView
         var offsetComplement = 0f
         var tabViewNext: View? = null
         if (tabView != null) {
            val tabAtNext = tabLayout.getTabAt(position + 1)
            if (tabAtNext != null) tabViewNext = tabAtNext.customView
         }
         tabView?.let {
            val loc = intArrayOf(0, 0)
            tabView!!.getLocationInWindow(loc)
            val xPosition = loc[0]
            // At offset 0, or when there is no next tab, the bar is centred under the current tab.
            if (offset == 0f || tabViewNext == null) {
               offsetComplement =
                  xPosition + (tabView.width - pager.pathWidth) / 2
            } else {
               val locNext = intArrayOf(0, 0)
               tabViewNext?.getLocationInWindow(locNext)
               val xPositionNext =
                  locNext[0] + (tabViewNext!!.width - pager.pathWidth) / 2
               // Example: offset 0.5 with centred positions 100 and 220 gives 160.
               offsetComplement =
                  offset * xPositionNext + (1 - offset) * (xPosition + (tabView.width - pager.pathWidth) / 2)
            }
            pager.indicatorX = offsetComplement
            pager.buildPath(pager.indicatorX)
            pager.scheduleRedraw()
         }
      }

      /**
       * Selection and state changes are not used; the bar follows scroll callbacks only.
       */
      override fun onPageSelected(position: Int) {}
      override fun onPageScrollStateChanged(state: Int) {}
   }
}
