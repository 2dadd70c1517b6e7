package adapter;

import android.view.View;

import com.callevex.ai.puzzle.database.obj.ImageInfoBean;

/**
 * A click on an item's "more" button, which opens that item's menu.
 */
public interface OnItemMoreListener {
    void onItemMore(View view, ImageInfoBean bean, int position);
}
