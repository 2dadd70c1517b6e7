/*
 * Shows the images of one classify in a grid of square cells, taking them from ContentRepository
 * by the id stored in the fragment arguments. For id 0 it first fills in each image's file, unlock
 * and play state on an IO thread. showImages replaces the list and records each image's bean and
 * adapter position by id. RxBus events use those two maps to patch one bean and redraw only its
 * cell. Idle or slow scrolling, and a short delay after each load, start downloads of missing
 * previews in the visible rows. A finished download comes back as an event that marks the bean as
 * present. Tapping a cell opens grid selection directly, or first goes through the subscription
 * screen or an unlock dialog.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.dialog.UnLockType
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import java.io.File
import kotlin.math.abs

/**
 * Grid of the images of one classify; classify id 0 shows all images and reports the scroll direction.
 */
class DiscoverClassifyFragment : BaseMvpFragment<DiscoverClassifyViewModel>(), LifecycleListener {

    /**
     * Set in loadData. When true, images get their state filled in before they are shown, and
     * scroll direction is reported.
     */
    private var allClassify = false
    private val recyclerView by lazy { findViewById(R.id.rv) as RecyclerView }

    private var adapter: BannerAdapter<Any>? = null
    /**
     * Backing list shared with the adapter, so it is changed in place and then the adapter is
     * notified.
     */
    private val images = ArrayList<ImageInfoBean>()
    /**
     * Keyed by imageId. Written in showImages and read by the event handlers to find the bean an
     * event refers to.
     */
    private val imagesById = HashMap<String, ImageInfoBean>()
    /**
     * Adapter position of each imageId, so an event can call notifyItemChanged on a single cell.
     */
    private val positionsById = HashMap<String, Int>()

    override fun getLayoutId(): Int = R.layout.fgm_discover_classify

    override fun initViews() {
        super.initViews()
        val ivLoad = findViewById(R.id.iv_load)
        // The spinner keeps rotating until showImages clears its animation.
        ImageUtils.startRotation(ivLoad)
        setupRecycler()
    }

    override fun loadData() {
        super.loadData()
        // With no argument the id falls back to 0, which selects the all-images mode.
        val classifyId = arguments?.getInt("classify_id") ?: 0
        allClassify = classifyId == 0
        loadClassifyImages(classifyId)
    }

    override fun initListeners() {
        super.initListeners()
        subscribeRxEvents()
        // The first onScrolled callback is skipped, so no direction is reported for it.
        var isFirst = true
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) cacheVisiblePreviews()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Slow movement also counts as settled. For example, dy = 2 triggers preview
                // caching, but dy = 3 does not.
                if (abs(dy) < 3) cacheVisiblePreviews()
                // Passes true when the list moves toward its top (dy < 0). Only the all-images
                // grid reports this.
                if (!isFirst && allClassify) ConfigUpdater.notifyLastPlayView(dy < 0)
                isFirst = false
            }
        })
    }

    override fun createPresenter(): DiscoverClassifyViewModel = DiscoverClassifyViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private inner class ImageViewHolder(
        group: ViewGroup, resId: Int, private val clickListener: BannerClickListener<Any>
    ) : BannerAdapter.BaseItemHolder<Any>(group, resId) {

        private var adapterItem: ImageInfoBean? = null

        private val ivTag: AppCompatImageView = itemView.findViewById(R.id.iv_new_tag)
        private val flTag: View = itemView.findViewById(R.id.fl_tag)
        private val ivAd: View = itemView.findViewById(R.id.iv_ad)
        private val ivCoin: View = itemView.findViewById(R.id.iv_coin)
        private val ivVip: View = itemView.findViewById(R.id.iv_vip)
        private val ivLock: View = itemView.findViewById(R.id.iv_lock)
        private val flDone: View = itemView.findViewById(R.id.fl_done)
        private val ivImage: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val flPro: View = itemView.findViewById(R.id.fl_progress)
        private val textView: AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val ivLoad: View = itemView.findViewById(R.id.iv_load)


        init {
            val screenWidth: Int = ScreenUtil.getScreenWidth()
            // Two outer gaps are removed, then the width is split between the columns, and the
            // cell height is set to match. For example, a screen width of 1080, a gap of 30 and 3
            // columns give (1080 - 60) / 3 = 340 px.
            val width: Int = (screenWidth - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val layoutParams: ViewGroup.LayoutParams = itemView.layoutParams
            layoutParams.width = width
            layoutParams.height = width
            // 设置 item 的布局参数
            itemView.layoutParams = layoutParams
        }

        override fun bind(item: Any) {
            bindImage(item as ImageInfoBean)
        }

        fun bindImage(t: ImageInfoBean) {
            // Kept so onClick can report the bean that was bound most recently to this holder.
            adapterItem = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            val isSub = ImageUtils.isSubscribed()
            // The lock frame is hidden once the image is unlocked, or when a subscriber views an
            // image whose adState counts as a VIP unlock. The click handler uses the same test.
            flTag.visibility = if (t.unlock || (isSub && ImageInfoBean.isVipUnlockState(
                    t.adState
                ))
            ) View.GONE else View.VISIBLE
            // adState picks one badge: 1 shows the coin, 2 or 3 shows the ad, 4 shows the lock and
            // 5 shows the VIP badge. Any other value shows none of them.
            ivAd.visibility =
                if (t.adState == 2 || t.adState == 3) View.VISIBLE else View.GONE
            ivCoin.visibility = if (t.adState == 1) View.VISIBLE else View.GONE
            ivVip.visibility = if (t.adState == 5) View.VISIBLE else View.GONE
            ivLock.visibility = if (t.adState == 4) View.VISIBLE else View.GONE
            // The new tag shows only on images that have no play code, that is, images not started
            // yet.
            ivTag.visibility =
                if (t.isNew == 1 && TextUtils.isEmpty(t.playCode)) View.VISIBLE else View.GONE

            // An image that has been started but not finished shows its percentage. toInt
            // truncates, so progress 0.456 shows "45%".
            flPro.visibility =
                if (!TextUtils.isEmpty(t.playCode) && t.progress < 1f) View.VISIBLE else View.GONE
            textView.text = "${(t.progress * 100).toInt()}%"
            val isPause = t.isExistImg && !TextUtils.isEmpty(t.playCode) && t.progress < 1f
            // The done frame appears once there is a play code and progress has reached 1 or more.
            flDone.visibility =
                if (!TextUtils.isEmpty(t.playCode) && !(t.progress < 1f)) View.VISIBLE else View.GONE
            // Marks the image as paused only when its preview exists and play has started but not
            // finished.
            ivImage.playState = isPause
            // Without a local preview a spinner shows instead. The download-done event later sets
            // isExistImg and rebinds this cell.
            if (t.isExistImg) {
                ivLoad.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                ImageUtils.loadImage(
                    ivImage.context,
                    FilePathHelper.previewPath(t.previewImage),
                    ivImage,
                    false,
                    t.pixelpic
                )
            } else {
                ivLoad.visibility = View.VISIBLE
                ivImage.visibility = View.GONE
            }
        }

        override fun onClick(view: View) {
            super.onClick(view)
            MusicController.playSoundEffect()
            clickListener.onItemClick(adapterItem, absoluteAdapterPosition)
        }
    }

    private fun subscribeRxEvents() {
        // Only these five event names get through the filter. bindUntilDestroy ends the
        // subscription along with the fragment's lifecycle.
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter {
            when (it.event) {
                "sub_change",
                "image_download_done_change",
                "image_buy",
                "image_play_change",
                "image_delete" -> true

                else -> false
            }
        }.compose(bindUntilDestroy()).subscribe({ event ->
            when (event.event) {
                "sub_change" -> adapter?.notifyDataSetChanged()
                "image_download_done_change" -> {
                    // The download tag is checked with isImageTag and turned back into the image
                    // id with idOf. Tags from other downloads are ignored.
                    val extra = event.data as PuzzleExtra
                    val imageId = extra.tag as String
                    if (ImageDownloadManager.isImageTag(imageId)) {
                        val realId = ImageDownloadManager.idOf(imageId)
                        // Ids that are not in this grid's maps are ignored.
                        if (imagesById.containsKey(realId)) {
                            imagesById[realId]!!.isExistImg = true
                            positionsById[realId]?.let { pos -> adapter?.notifyItemChanged(pos) }
                        }
                    }
                }

                "image_buy" -> {
                    val id = event.data as String
                    if (imagesById.containsKey(id)) {
                        val bean = imagesById[id]!!
                        // The purchase record is re-read only while the bean is locked. Once
                        // unlocked, it is not locked again here.
                        if (!bean.unlock) {
                            bean.unlock = SPConfig.isBuyImage(id)
                            positionsById[id]?.let { pos -> adapter?.notifyItemChanged(pos) }
                        }
                    }
                }

                "image_play_change" -> {
                    // The image id arrives in title and the play code in subtitle. ratio becomes
                    // the progress and gridSize becomes the grid.
                    val ps = event.data as PuzzleSettings
                    if (imagesById.containsKey(ps.title)) {
                        val bean = imagesById[ps.title]!!
                        bean.playCode = ps.subtitle
                        bean.progress = ps.ratio
                        bean.gird = ps.gridSize
                        positionsById[ps.title]?.let { pos -> adapter?.notifyItemChanged(pos) }
                    }
                }

                "image_delete" -> {
                    val ps = event.data as PuzzleSettings
                    if (imagesById.containsKey(ps.title)) {
                        // Clearing the play code hides the progress and done overlays and lets the
                        // new tag show again.
                        imagesById[ps.title]!!.playCode = null
                        positionsById[ps.title]?.let { pos -> adapter?.notifyItemChanged(pos) }
                    }
                }
            }
        }, { it.printStackTrace() })
    }

    private fun setupRecycler() {
        adapter = object : BannerAdapter<Any>(images) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<Any> {
                return ImageViewHolder(
                    parent,
                    R.layout.item_discover_default,
                    BannerClickListener<Any> { item, _ ->
                        val selectedImage = item as ImageInfoBean
                        // Taps on cells whose preview file is not on disk yet do nothing.
                        if (!selectedImage.isExistImg) return@BannerClickListener

                        RxBus.getInstance().post(RxBusEvent("on_touch_main_view", ""))
                        val isSubscribed = ImageUtils.isSubscribed()
                        // This is the same lock test that decides whether the lock frame is
                        // visible.
                        if (!selectedImage.unlock && !(isSubscribed && ImageInfoBean.isVipUnlockState(
                                selectedImage.adState
                            ))
                        ) {
                            val state = selectedImage.adState
                            when (state) {
                                // adState 5 opens the subscription screen and does nothing further
                                // after it.
                                5 -> SubActivity.start(requireContext())
                                else -> {
                                    // State 1 maps to a coin dialog, 2 to an ad dialog and 3 to a
                                    // coin-and-ad dialog. Any other state, including 4, falls back
                                    // to the ad dialog.
                                    val lockType = when (state) {
                                        1 -> UnLockType.Coin
                                        2 -> UnLockType.Ad
                                        3 -> UnLockType.CoinAndAD
                                        else -> UnLockType.Ad
                                    }
                                    UnlockPictureDialog.show(
                                        requireContext(),
                                        lockType,
                                        selectedImage.price,
                                        selectedImage
                                    ) {
                                        // The callback checks the purchase record again, and
                                        // checks that the fragment is still attached, before it
                                        // uses requireContext.
                                        if (SPConfig.isBuyImage(selectedImage.imageId) && isAdded) {
                                            SelectGirdActivity.start(
                                                requireContext(),
                                                selectedImage.imageId,
                                                selectedImage.playCode
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            // Unlocked images go straight to grid selection, with the existing
                            // play code passed along.
                            SelectGirdActivity.start(
                                requireContext(),
                                selectedImage.imageId,
                                selectedImage.playCode
                            )
                        }
                    })
            }
        }
        recyclerView.adapter = adapter
        val layoutManager =
            GridLayoutManager(requireContext(), DiscoverFragment.spanCount, RecyclerView.VERTICAL, false)

        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // The layout position modulo spanCount gives the column. With 3 columns, position
                // 0 gets the full left gap, position 2 gets the full right gap, and position 1
                // gets half a gap on each side.
                val spanIndex = parent.getChildLayoutPosition(view)
                when {
                    // Because this branch is checked first, a single-column grid only ever gets
                    // the right gap.
                    spanIndex % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1 -> {
                        outRect.right = DiscoverFragment.bannerGap
                    }

                    spanIndex % DiscoverFragment.spanCount == 0 -> {
                        outRect.left = DiscoverFragment.bannerGap
                    }

                    else -> {
                        outRect.right = DiscoverFragment.bannerGap / 2
                        outRect.left = DiscoverFragment.bannerGap / 2
                    }
                }
            }
        })
    }

    private fun loadClassifyImages(classifyId: Int) {
        // For an unknown classify, an empty list is shown only if nothing has been shown yet, so
        // the spinner still stops.
        val classify = ContentRepository.getClassifyMap()[classifyId] ?: run {
            if (images.size == 0) showImages(emptyList())
            return
        }
        val source = classify.list
        // A single classify is shown as it is, without the file, unlock and play-state pass.
        if (!allClassify) {
            showImages(source)
            return
        }
        // ioToMain runs the emitter off the main thread and delivers doOnNext on it. showImages
        // receives source, the same list the emitter has just updated.
        Observable.create<List<ImageInfoBean>> { obs ->
            emitImagesWithPlayInfo(source, obs)
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext {
                showImages(source)
            }.subscribe()
    }

    // Fills in the local file, unlock and play progress state of each image before it is shown.
    private fun emitImagesWithPlayInfo(
        source: List<ImageInfoBean>, obs: ObservableEmitter<List<ImageInfoBean>>
    ) {
        // All play records are read once and indexed by code, so each image's lookup is a map hit
        // rather than a list scan.
        val playInfoList = PlayInfoDao.getInstance().all
        val playInfoMap = HashMap<String, PlayInfoBean>()
        for (info in playInfoList) playInfoMap[info.code] = info
        for (bean in source) {
            bean.isExistImg = File(FilePathHelper.previewPath(bean.previewImage)).exists()
            // adState 0 means the image is unlocked for free. Any other state depends on a stored
            // purchase.
            bean.unlock = bean.adState == 0
            if (!bean.unlock) bean.unlock = SPConfig.isBuyImage(bean.imageId)
            bean.playCode = SPConfig.getImageConnectPlayCode(bean.imageId)
            // Progress and grid are copied only when a play record exists for the code. Otherwise
            // the bean keeps its current values.
            if (!TextUtils.isEmpty(bean.playCode) && playInfoMap.containsKey(bean.playCode)) {
                val pb = playInfoMap[bean.playCode]!!
                bean.progress = pb.progress
                bean.gird = pb.grid
            }
        }
        obs.onNext(source)
    }

    private fun showImages(list: List<ImageInfoBean>) {
        val ivLoad = findViewById(R.id.iv_load)
        ivLoad.clearAnimation()
        findViewById(R.id.ll_loading).visibility = View.GONE
        // The list is replaced in place. The map entries for each id are overwritten with the new
        // bean and its index.
        images.clear()
        images.addAll(list)
        for ((index, b) in images.withIndex()) {
            imagesById[b.imageId] = b
            positionsById[b.imageId] = index
        }
        adapter?.notifyDataSetChanged()
        // The 100 ms delay gives the grid time to lay out children, so the first and last visible
        // positions can be computed from what is on screen.
        recyclerView.postDelayed({ this.cacheVisiblePreviews() }, 100)
    }

    private fun cacheVisiblePreviews() {
        // Returns early if the layout manager is not a GridLayoutManager.
        val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        // Visible rows are walked from last to first. The range check skips NO_POSITION (-1) and
        // any index past the list.
        for (i in last downTo first) {
            if (i in 0 until images.size) {
                val b = images[i]
                // Only previews missing on disk are requested. The image tag lets the
                // download-done handler above find the bean again.
                if (!b.isExistImg) ImageDownloadManager.download(
                    ImageDownloadManager.imageTag(b.imageId),
                    GameRules.getPreviewUrl(b.previewImage),
                    FilePathHelper.previewPath(b.previewImage)
                )
            }
        }
    }

    companion object {
        /**
         * Stores the id under the key that loadData reads back.
         */
        fun newInstance(classifyID: Int): DiscoverClassifyFragment {
            val f = DiscoverClassifyFragment()
            val args = Bundle()
            args.putInt("classify_id", classifyID)
            f.arguments = args
            return f
        }
    }
}
