/*
 * Shows the user's unfinished puzzles as a grid of square cells. On load, and again on every
 * "image_play_change" event, `loadPlayList` reads every image info and play record off the main
 * thread. It keeps only the records below full progress that have a matching image, then replaces
 * `playList` and refreshes the adapter, the empty view and the red-dot flag. `playList` is the
 * adapter's backing list, and the other RxBus events edit it in place. A cell click opens the
 * puzzle when the image is unlocked, opens the subscription screen for ad state 5, and otherwise
 * shows an unlock dialog.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.dialog.UnLockType
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

class MyWorkProgressFragment : BaseMvpFragment<MyWorkProgressPresenter>(), LifecycleListener {

    /**
     * Created in `setupAdapter` during `initViews`; until then every `adapter?.` call in the event
     * handlers does nothing.
     */
    private var adapter: BannerAdapter<Any>? = null
    private val recyclerView by lazy { findViewById(R.id.rv) as RecyclerView }
    /**
     * The same instance is handed to the adapter, so every change here must be followed by a
     * notify call for the grid to match.
     */
    private val playList = mutableListOf<PlayInfoBean>()
    private val dialog by lazy { WaitDialog(requireContext()) }

    override fun initListeners() {
        super.initListeners()
        // `bindUntilDestroy` ties the subscription to the fragment, so events stop once it is
        // destroyed.
        subscribeRxBus()
        setOnClickListeners(R.id.tv_play)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_play), 0.9f)
    }

    private fun subscribeRxBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                // Only these five event names reach the `when` below; all other bus traffic is
                // dropped.
                it.event == "image_play_change" || it.event == "image_delete" || it.event == "sub_change" || it.event == "image_buy" || it.event == "import_image_delete"
            }
            .compose(bindUntilDestroy())
            .subscribe({
                when (it.event) {
                    "image_play_change" -> {
                        loadPlayList()
                    }

                    "image_delete" -> {
                        // The event data is cast to `PuzzleSettings`, and its `subtitle` is
                        // matched against a record's play `code`; only the first matching record
                        // is removed.
                        val code = it.data as PuzzleSettings
                        val item = playList.firstOrNull { a -> a.code == code.subtitle }
                        if (item != null) {
                            playList.remove(item)
                            adapter?.notifyDataSetChanged()
                            findViewById(R.id.ll_empty).visibility = if (playList.size > 0) View.GONE else View.VISIBLE
                            clearRedDotIfEmpty()
                        }
                    }

                    "import_image_delete" -> {
                        // For imported images the `title` is matched against `imageCode`, and
                        // every record of that image is removed.
                        val code = it.data as PuzzleSettings
                        var changed = false
                        // An explicit iterator is used so that entries can be removed during the
                        // walk without a concurrent-modification error.
                        val iterator = playList.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().imageCode == code.title) {
                                iterator.remove()
                                changed = true
                            }
                        }
                        if (changed) {
                            adapter?.notifyDataSetChanged()
                            findViewById(R.id.ll_empty).visibility = if (playList.size > 0) View.GONE else View.VISIBLE
                            clearRedDotIfEmpty()
                        }
                    }

                    "sub_change" -> {
                        // A full rebind recomputes each lock tag, because that tag depends on the
                        // current subscription state.
                        adapter?.notifyDataSetChanged()
                    }

                    "image_buy" -> {
                        // Only records whose image is still locked re-read the purchase flag, and
                        // each changed cell is refreshed at its stored `viewIndex`.
                        val imageId = it.data as String
                        playList.forEach { p ->
                            if (p.imageCode == imageId) {
                                val unlock = p.imageInfoBean.unlock
                                if (!unlock) {
                                    p.imageInfoBean.unlock = SPConfig.isBuyImage(imageId)
                                    adapter?.notifyItemChanged(p.viewIndex)
                                }
                            }
                        }
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    private fun clearRedDotIfEmpty() {
        if (playList.isEmpty()) {
            // The flag is cleared only when it was set, so `notifyRedPoint` fires once per
            // transition to an empty list.
            if (SPConfig.RED_PLAY_IMG.value == true) {
                SPConfig.RED_PLAY_IMG.value = false
                ConfigUpdater.notifyRedPoint()
            }
        }
    }

    override fun initViews() {
        super.initViews()
        setupAdapter()
        // The spinner stays visible until `loadPlayList` hides `ll_loading`.
        ImageUtils.startRotation(findViewById(R.id.iv_load))
    }

    private fun setupAdapter() {
        adapter = object : BannerAdapter<Any>(playList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<Any> {
                return ProgressViewHolder(
                    parent, R.layout.item_my_work_progress,
                    object : BannerClickListener<Any> {
                        override fun onItemClick(data: Any, position: Int) {
                            val item = data as PlayInfoBean
                            val info = item.imageInfoBean
                            val isSubscribed = ImageUtils.isSubscribed()
                            val unlock = info.unlock

                            // This uses the same rule that hides the lock tag in `bindImageInfo`,
                            // so a cell without a tag always opens directly.
                            if (unlock || (isSubscribed && ImageInfoBean.isVipUnlockState(info.adState))) {
                                SelectGirdActivity.start(
                                    requireContext(),
                                    info.imageId,
                                    item.code
                                )
                                return
                            }

                            val adState = info.adState
                            // Ad state 5 is the VIP-only state; without an active subscription,
                            // the user is sent to the subscription screen instead of the dialog.
                            if (adState == 5) {
                                SubActivity.start(requireContext())
                                return
                            }

                            // 解锁对话框
                            var type = UnLockType.Ad
                            // Any state other than 1, 2 or 3 keeps the `Ad` default; for example,
                            // an `adState` of 4 shows the ad unlock.
                            when (adState) {
                                2 -> {
                                    type = UnLockType.Ad
                                }

                                1 -> {
                                    type = UnLockType.Coin
                                }

                                3 -> {
                                    type = UnLockType.CoinAndAD
                                }
                            }
                            UnlockPictureDialog.show(
                                requireContext(), type, info.price, info,
                            ) {
                                // The dialog callback checks the purchase record again and only
                                // opens the puzzle if the unlock was actually stored.
                                if (SPConfig.isBuyImage(info.imageId)) {
                                    SelectGirdActivity.start(
                                        requireContext(),
                                        info.imageId,
                                        item.code
                                    )
                                }
                            }


                        }
                    })
            }


        }

        recyclerView.setAdapter(adapter)

        // The span count is shared with `DiscoverFragment` so that the cell sizing and spacing
        // below line up with that screen's grid.
        val gridLayoutManager = GridLayoutManager(
            requireContext(),
            DiscoverFragment.spanCount,
            RecyclerView.VERTICAL,
            false
        )
        recyclerView.setLayoutManager(gridLayoutManager)
        recyclerView.addItemDecoration(GridSpacingDecoration())
    }

    private inner class ProgressViewHolder(
        group: ViewGroup,
        layout: Int,
        clickListener: BannerClickListener<Any>
    ) :
        BannerAdapter.BaseItemHolder<Any>(group, layout) {
        private val tagLayout: View = itemView.findViewById(R.id.fl_tag)
        private val adIcon: View = itemView.findViewById(R.id.iv_ad)
        private val coinIcon: View = itemView.findViewById(R.id.iv_coin)
        private val vipIcon: View = itemView.findViewById(R.id.iv_vip)
        private val imageView: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val progressLayout: View = itemView.findViewById(R.id.fl_progress)
        private val progressText: androidx.appcompat.widget.AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val doneLayout: View = itemView.findViewById(R.id.fl_done)
        private val clickListener: BannerClickListener<Any> = clickListener
        private lateinit var playInfo: PlayInfoBean

        init {
            // Each cell is made square from the screen width minus two outer gaps; for example,
            // 1080 px with a gap of 20 and 3 spans gives (1080 - 40) / 3 = 346 px.
            val width = (ScreenUtil.getScreenWidth() - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val layoutParams = itemView.layoutParams
            layoutParams.width = width
            layoutParams.height = width
            itemView.layoutParams = layoutParams
        }

        /***
         * 填充数据
         */
        private fun bindImageInfo(imageInfoBean: ImageInfoBean) {
            // 状态更新
            val isSubscribed = ImageUtils.isSubscribed()
            // The lock tag wraps the ad, coin and VIP icons; below, exactly one of those icons is
            // shown, chosen by `adState`.
            tagLayout.visibility =
                if (imageInfoBean.unlock || (isSubscribed && ImageInfoBean.isVipUnlockState(imageInfoBean.adState))) View.GONE else View.VISIBLE
            val type = imageInfoBean.adState
            if (type == 2 || type == 3) {
                adIcon.visibility = View.VISIBLE
            } else {
                adIcon.visibility = View.GONE
            }
            coinIcon.visibility = if (imageInfoBean.adState == 1) View.VISIBLE else View.GONE
            vipIcon.visibility = if (imageInfoBean.adState == 5) View.VISIBLE else View.GONE
            // This reads the image's `progress`, which `emitUnlockedPlayList` copied from a play
            // record, while the text and done badge read this holder's own record.
            progressLayout.visibility = if (imageInfoBean.progress < 1.0f) View.VISIBLE else View.GONE
            // The value is truncated, not rounded: a progress of 0.456 shows "45%".
            progressText.text = (playInfo.progress * 100).toInt().toString() + "%"
            doneLayout.visibility = if (playInfo.progress < 1.0f) View.GONE else View.VISIBLE
            imageView.playState = playInfo.progress < 1.0f

            //加载图片
            if (imageInfoBean.source == 0) {
                ImageUtils.loadImage(
                    imageView.context, FilePathHelper.previewPath(imageInfoBean.previewImage), imageView, false, imageInfoBean.pixelpic
                )
            } else if (imageInfoBean.source == 1) {
                ImageUtils.loadImageFitCenter(imageView.context, FilePathHelper.importPreviewPath(imageInfoBean.previewImage), imageView)
            }
        }

        override fun bind(data: Any) {
            bindPlayInfo(data as PlayInfoBean)
        }

        /***
         * 填充播放信息数据
         */
        fun bindPlayInfo(playInfoBean: PlayInfoBean) {
            this.playInfo = playInfoBean
            // Called on every bind, so a recycled holder has the press effect attached again each
            // time it shows a new record.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            val imageInfo = playInfoBean.imageInfoBean
            // Stores the play code on the image info.
            imageInfo.playCode = playInfoBean.code
            bindImageInfo(imageInfo)
        }

        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // The bound record is passed, not a list lookup, so the click works even if `playList`
            // changed since binding.
            clickListener.onItemClick(playInfo, absoluteAdapterPosition)
        }
    }

    /**
     * 间隔
     */
    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * For spanCount 3 and gap g: column 0 gets left g, column 1 gets g/2 on each side, and
         * column 2 gets right g; only the first row gets a top of g/2.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val index = parent.getChildLayoutPosition(view)
            if (index < DiscoverFragment.spanCount) {
                outRect.top = DiscoverFragment.bannerGap / 2
            }
            // With spanCount 1 every index matches this first branch, so single-column cells get
            // only a right gap.
            if (index % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                outRect.right = DiscoverFragment.bannerGap
            } else if (index % DiscoverFragment.spanCount == 0) {
                outRect.left = DiscoverFragment.bannerGap
            } else {
                outRect.right = DiscoverFragment.bannerGap / 2
                outRect.left = DiscoverFragment.bannerGap / 2
            }
        }
    }

    override fun loadData() {
        super.loadData()
        loadPlayList()
    }

    /***
     * 加载播放列表
     */
    private fun loadPlayList() {
        // The DAO reads run on the IO scheduler, and the list is applied on the main thread in
        // `doOnNext`.
        Observable.create { emitter: ObservableEmitter<List<PlayInfoBean>> ->
            emitUnlockedPlayList(emitter)
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { infos: List<PlayInfoBean> ->
                findViewById(R.id.ll_loading).visibility = View.GONE
                // The contents are replaced rather than the list reassigned, because the adapter
                // keeps this same reference.
                playList.clear()
                playList.addAll(infos)
                adapter?.notifyDataSetChanged()
                findViewById(R.id.ll_empty).visibility = if (playList.size > 0) View.GONE else View.VISIBLE
                clearRedDotIfEmpty()
            }.subscribe()

    }

    private fun emitUnlockedPlayList(emitter: ObservableEmitter<List<PlayInfoBean>>) {
        val list1 = ImageInfoDao.getInstance().queryAll()

        // 图片信息
        val map = HashMap<String, ImageInfoBean>()
        list1.forEach { t ->
            map[t.imageId] = t
            // Images with ad state 0 count as free; any other state is unlocked only by a stored
            // purchase.
            t.unlock = t.adState == 0
            if (!t.unlock) {
                t.unlock = SPConfig.isBuyImage(t.imageId)
            }
        }

        // 播放列表
        val list2 = ArrayList<PlayInfoBean>()
        PlayInfoDao.getInstance().all.forEach { t ->
            if (t.progress < 1.0f && map.containsKey(t.imageCode)) {
                val info = map[t.imageCode]!!
                t.imageInfoBean = info
                // Records sharing an `imageCode` share one `ImageInfoBean`, so the last such
                // record's progress is what `bindImageInfo` uses for the progress overlay.
                info.progress = t.progress
                list2.add(t)
            }
        }

        // One list is emitted and then the stream completes, so each `loadPlayList` call produces
        // a single refresh.
        emitter.onNext(list2)
        emitter.onComplete()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        if (view?.id == R.id.tv_play) {
            // The empty-state button asks, through the bus, for the discover screen to be shown.
            RxBus.getInstance().post(RxBusEvent("go_discover", ""))
        }
    }

    override fun createPresenter(): MyWorkProgressPresenter {
        return MyWorkProgressPresenter()

    }

    override fun getLayoutId(): Int {
        return R.layout.fgm_my_work_progress
    }
}
