package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.ScreenUtil

/**
 * Puts the same space, 8 dp unless given, before and above every item; callers add it when they
 * work out where an item sits.
 */
class SpaceItemDecoration(private val space: Int = ScreenUtil.dpToPx(8f).toInt()) : RecyclerView.ItemDecoration() {

    fun getSpace(): Int = space

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space
        outRect.top = space
    }
}
