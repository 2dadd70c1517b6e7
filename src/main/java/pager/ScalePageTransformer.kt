package pager

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.min

/**
 * Shrinks the pages beside the current one: a page one position away is drawn at minScaleX by
 * minScaleY, the current page at full size, and the pages between grow linearly.
 */
class ScalePageTransformer(private val minScaleX: Float, private val minScaleY: Float) : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val nearness = 1f - min(abs(position), 1f)
        page.scaleX = minScaleX + (1f - minScaleX) * nearness
        page.scaleY = minScaleY + (1f - minScaleY) * nearness
    }
}
