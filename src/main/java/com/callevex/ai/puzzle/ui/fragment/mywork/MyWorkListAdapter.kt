package com.callevex.ai.puzzle.ui.fragment.mywork

import adapter.BannerAdapter
import adapter.BannerClickListener
import adapter.OnItemMoreListener
import android.view.ViewGroup
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.ui.dialog.ImportDialog

/**
 * The grid of imported pictures. Position 0 is the create cell, which opens the import dialog;
 * any other cell opens its picture, and its more button opens the item menu.
 */
class MyWorkListAdapter(
    private val fragment: MyWorkFragment2,
    list: MutableList<ImageInfoBean>
) : BannerAdapter<ImageInfoBean>(list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<ImageInfoBean> {
        return fragment.ImageItemViewHolder(
            parent, R.layout.item_my_work_import,
            BannerClickListener { bean, position ->
                if (position == 0) {
                    ImportDialog.show(fragment.requireActivity())
                } else {
                    fragment.openSelectGird(bean)
                }
            },
            OnItemMoreListener { view, bean, position -> fragment.showItemMenu(view, bean, position) }
        )
    }
}
