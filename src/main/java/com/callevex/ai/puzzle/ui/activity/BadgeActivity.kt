/*
 * Shows a grid of badges, greys out the ones not yet unlocked, and opens an event or picture
 * screen when a badge is tapped. initData fills the badges list and two id-keyed maps from
 * ContentRepository, and the adapter built in initListeners reads that same list. Badge images are
 * cached for the visible positions after a short delay, when scrolling stops, and during slow
 * scrolls. When an RxBus download-done event names a badge, its bean is marked as having an image
 * and only that row is rebound. A badge_change event recounts the unlocked badges for the title
 * and rebinds every row.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleExtra
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper

import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController

import ads.manager.BannerAdHelper

import adapter.BannerAdapter
import adapter.BannerAdapter.BaseItemHolder
import adapter.BannerClickListener

import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager

import com.zaldelia.rxlife.mvp.LifecycleListener

import com.zaldelia.rxlife.rxbus.RxBus

import kotlin.math.abs

class BadgeActivity : JigRxBaseActivity<BadgePresenter>(), LifecycleListener {

    companion object {
        /**
         * Column count and spacing are computed once, when the companion is first used, and are
         * shared by the cell sizing in bindItem and by GridItemDecoration, so both agree on the
         * layout.
         */
        private val spanCount = if (ScreenUtil.isLargeScreen()) 3 else 2
        private val itemSpacing = ScreenUtil.dpToPx(15f).toInt()

        fun startBadgeActivity(context: Context) {
            context.startActivity(Intent(context, BadgeActivity::class.java))
        }
    }

    private var adapter: BannerAdapter<Any>? = null
    private val recyclerViewLazy = lazy {
        findViewById<RecyclerView>(R.id.rv)
    }
    private val titleViewLazy = lazy {
        findViewById<AppCompatTextView>(R.id.tv_title)
    }

    private val badges = mutableListOf<BadgeBean>()
    /**
     * badgesById and badgePositions use the same id string as key and are rebuilt together in
     * initData. The position map lets a download event refresh one row instead of the whole grid.
     */
    private val badgesById = hashMapOf<String, BadgeBean>()
    private val badgePositions = hashMapOf<String, Int>()

    private val recyclerView by recyclerViewLazy
    private val titleView by titleViewLazy

    private fun setBannerVisible(visible:Boolean){
        val bannerView =  findViewById<ViewGroup>(R.id.id_banner)
        BannerAdHelper.setBannerVisible(bannerView,false)
    }

    private fun initRecyclerView() {
        adapter = object : BannerAdapter<Any>(badges) {
            override fun bindItem(holder: BaseItemHolder<Any>, index: Int) {
                super.bindItem(holder, index)
                // Each cell is square. Its side is the screen width minus two outer spacings,
                // divided by the column count; for example, a 1080 px screen with 45 px spacing
                // and 2 columns gives (1080 - 90) / 2 = 495 px.
                val msgWith: Int = (ScreenUtil.getScreenWidth() - itemSpacing * 2) / spanCount
                val params: ViewGroup.LayoutParams = holder.itemView.layoutParams
                params.width = msgWith
                params.height = msgWith
                holder.itemView.layoutParams = params
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<Any> {
                return BadgeViewHolder(
                    parent,
                    R.layout.item_badge,
                    object : BannerClickListener<Any> {
                        override fun onItemClick(item: Any?, position: Int) {
                            val elements: BadgeBean = item as BadgeBean
                            val activity: Context = mContext
                            // openType 2 opens the event details screen, 1 opens the picture
                            // screen, and any other value does nothing on tap.
                            if (elements.openType == 2) {
                                EventDetailsActivity.start(activity, elements.atlasId)
                            } else if (elements.openType == 1) {
                                PictureActivity.start(activity, elements.atlasId)
                            }
                        }
                    })
            }
        }
        recyclerView.adapter = adapter
        val gridLayoutManager = GridLayoutManager(mContext, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridItemDecoration())
    }

    override fun createPresenter(): BadgePresenter {
        return BadgePresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_badge
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        badges.clear()
        // The list is cleared before it is refilled, so calling initData again does not duplicate
        // entries. The adapter holds this same list, so notifyDataSetChanged is enough to show the
        // new contents.
        badges.addAll(ContentRepository.getBadgeData())
        badgePositions.clear()
        badgesById.clear()
        // Both maps use id.toString() so they can be looked up with
        // ImageDownloadManager.idOf(tag). A repeated id keeps the last badge and its index.
        badges.forEachIndexed { index, badgeBean ->
            badgesById[badgeBean.id.toString()]=badgeBean
            badgePositions[badgeBean.id.toString()] = index
        }
        adapter?.notifyDataSetChanged()
        // The delay gives the grid time to lay out its first rows, so the visible-position lookup
        // in loadVisibleImages has items to report.
        recyclerView.postDelayed({
            loadVisibleImages()
        },200L)
        updateProgressText()
        // The flag is cleared once when this screen opens, and ConfigUpdater.notifyRedPoint() runs
        // only on that change.
        if (SPConfig.RED_BADGE_IMG.value) {
            SPConfig.RED_BADGE_IMG.value = false
            ConfigUpdater.notifyRedPoint()
        }
    }

    override fun afterInit() {
        super.afterInit()
        // Registering iv_back sends its taps to onViewClick.
        setOnClickListeners(R.id.iv_back)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        subscribeRxEvents()

        recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadVisibleImages()
                }
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Slow scrolling also refreshes the visible images
                if (abs(dy) < 3) {
                    loadVisibleImages()
                }
            }
        })
    }

    override fun initListeners() {
        super.initListeners()
        val view = findViewById<View>(R.id.rl_menu)
        StatusBarHelper.fitStatusBar(view)
        initRecyclerView()
        val tv_sub_title = findViewById<AppCompatTextView>(R.id.tv_sub_title)
        // The subtitle formats the reward string with a fixed "100".
        tv_sub_title.text = getString(R.string.jig_badge_reward, "100")
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        // The sound plays before this check, so a null view still plays it but closes nothing.
        val viewId: Int = v?.id ?: return
        if (viewId == R.id.iv_back) {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        setBannerVisible(false)
    }

    override fun onResume() {
        super.onResume()
        setBannerVisible(true)
    }

    private fun updateProgressText() {
        // Counts the badges whose id is marked unlocked; for example, 3 unlocked out of 10 shows
        // "3/10" in the title. It runs when the screen opens and on every badge_change event.
        val unlockCount =badges.count { SPConfig.isBadgeUnLock(it.id) }
        titleView.text = getString(R.string.jig_badge, "${unlockCount}/${badges.size}")
    }

    // Walks the visible items from last to first and caches their badge images
    private fun loadVisibleImages() {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager, so its first and last visible position
            // methods apply directly.
            val gridLayoutManager: LinearLayoutManager = layoutManager
            val from: Int = gridLayoutManager.findFirstVisibleItemPosition()
            val to: Int = gridLayoutManager.findLastVisibleItemPosition()
            for (i in to downTo from) {
                // When nothing is laid out, the lookups return -1. This range check skips that
                // value and any position past the end of the list.
                if (i in 0..<badges.size) {
                    val bean = badges[i]
                    ImageUtils.cacheBadgeImage(bean)
                }
            }
        }
    }

    private fun subscribeRxEvents() {
        // bindUntilDestroy ends the subscription when the activity is destroyed, so later events
        // do not touch its views. Errors are only printed.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "image_download_done_change"
                    || it.event == "badge_change"}
            .compose(bindUntilDestroy())
            .subscribe({
                when (it.event) {
                    "badge_change"->{
                        updateProgressText()
                        adapter?.notifyDataSetChanged()
                    }
                    "image_download_done_change" -> {
                        // The download payload is cast to PuzzleExtra with a String tag. Tags that
                        // are not badge tags are ignored, and so are ids missing from this
                        // screen's map.
                        val puzzleExtra=it.data as PuzzleExtra
                        val tag = puzzleExtra.tag as String
                        if (ImageDownloadManager.isBadgeTag(tag)) {
                            val imgId = ImageDownloadManager.idOf(tag)
                            if (badgesById.containsKey(imgId)) {
                                val bean = badgesById[imgId]
                                // The bean is the same object held in badges, so setting
                                // isExistImg here is what makes bindBadge switch from the loading
                                // view to the image on the rebind below.
                                bean!!.isExistImg = true
                                badgePositions[imgId]?.let { index ->
                                    adapter?.notifyItemChanged(index)
                                }
                            }
                        }
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Gives the outer columns a full spacing on their outside edge and the middle columns half a
     * spacing on each side, with half a spacing above the first row and below every cell. With 3
     * columns and 45 px spacing, positions 0, 1 and 2 get left 45, left and right 22, and right
     * 45. With 2 columns the middle branch is never reached.
     */
    class GridItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: android.view.View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val itemPosition: Int = parent.getChildLayoutPosition(view)
            if (itemPosition < spanCount) {
                outRect.top = itemSpacing / 2
            }
            outRect.bottom = itemSpacing / 2
            // The column index is the position modulo the column count; for example, position 5
            // with 2 columns is column 1, which is the last column.
            if ((itemPosition % spanCount) == spanCount - 1) {
                outRect.right = itemSpacing
            } else if ((itemPosition % spanCount) == 0) {
                outRect.left = itemSpacing
            } else {
                outRect.left = itemSpacing / 2
                outRect.right = itemSpacing / 2
            }
        }
    }

    private inner class BadgeViewHolder(
        m: ViewGroup,
        layoutId: Int,
        private val clickListener: BannerClickListener<Any>
    ) : BaseItemHolder<Any>(m, layoutId) {
        private val iconView: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val loadingView: View = itemView.findViewById(R.id.iv_load)
        /**
         * setSaturation(0) removes all colour, so locked badges are drawn in grayscale. The filter
         * is built once per holder and reused on every bind.
         */
        private val grayMatrix = ColorMatrix().apply {
            setSaturation(0f)
        }
        private val grayFilter = android.graphics.ColorMatrixColorFilter(grayMatrix)
        private var currentBadge: BadgeBean? = null

        override fun bind(item: Any?) {
            bindBadge(item as BadgeBean)
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // currentBadge is the bean from the latest bind, so a recycled holder reports the
            // badge it shows now.
            clickListener.onItemClick(currentBadge, absoluteAdapterPosition)
        }

        fun bindBadge(t: BadgeBean) {
            currentBadge = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)

            val bl: Boolean = SPConfig.isBadgeUnLock(t.id)
            // Passing null clears any gray filter left from an earlier bind of this recycled
            // holder.
            iconView.setColorFilter(if (bl) null else grayFilter)

            // Until a download event marks the bean, only the loading view is shown. The icon path
            // comes from FilePathHelper.badgePath for the bean's icon name.
            if (t.isExistImg) {
                loadingView.visibility = View.GONE
                iconView.visibility = View.VISIBLE
                val context: Context = iconView.context
                val localPath: String? = FilePathHelper.badgePath(t.icon)
                ImageUtils.loadImageFitCenter(context, localPath, iconView)
            } else {
                loadingView.visibility = View.VISIBLE
                iconView.visibility = View.GONE
            }
        }
    }
}
