/*
 * Shows the user's finished puzzle works (play records whose progress is exactly 1) as a
 * square-cell grid and keeps that grid in step with app-wide bus events. queryDoneList runs
 * queryWorkList on a background thread, which attaches each finished play record to its image
 * info; the result then replaces dataList on the main thread and sets the loading and empty views.
 * The RxBus subscription made in initListeners edits dataList in place for purchases, deletions
 * and subscription changes. Tapping a locked cell opens either the subscription screen or an
 * unlock dialog, and tapping an unlocked cell opens SelectGirdActivity.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BannerAdapter
import adapter.BannerAdapter.BaseItemHolder
import adapter.BannerClickListener
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import app.config.ConfigUpdater
import app.config.FilePathHelper
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.ObservableEmitter as RxEmitter
import io.reactivex.Observable as RxObservable
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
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

class MyWorkDoneFragment : BaseMvpFragment<MyWorkDonePresenter>(), LifecycleListener {

    /**
     * Backing list for the adapter, which setupRecycler hands over as this same instance, so every
     * change here must be followed by a notify call on the adapter.
     */
    private val dataList = mutableListOf<PlayInfoBean>()
    private var adapter: BannerAdapter<PlayInfoBean>? = null

    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.rv) as RecyclerView
    }

    private val unlockDialog: WaitDialog by lazy {
        WaitDialog(requireContext())
    }

    /**
     * Lets through only the five event names handled in subscribeRxBus, so other events never
     * reach the payload casts there.
     */
    private object EventFilter : (RxBusEvent<*>) -> Boolean {
        override fun invoke(bus: RxBusEvent<*>): Boolean {
            return (bus.event == "image_play_change") || (bus.event == "image_delete") || (bus.event == "sub_change") || (bus.event == "image_buy") || (bus.event == "import_image_delete")
        }
    }

    private object ErrorLogger : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            error.printStackTrace()
        }
    }

    private fun subscribeRxBus() {
        // The subscription lives until the fragment is destroyed. Each branch casts bus.data to
        // the payload type that its event name carries.
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter { EventFilter(it) }.compose(bindUntilDestroy())
            .subscribe({ bus ->
                when (bus.event) {
                    "sub_change" -> {
                        adapter?.notifyDataSetChanged()
                    }

                    "image_buy" -> {
                        // Only rows still locked for this image code are checked again against the
                        // stored purchase record, and each one that is checked is refreshed by its
                        // viewIndex.
                        val imageCode = bus.data as String
                        for (playBean in dataList) {
                            if (playBean.imageCode == imageCode && !playBean.imageInfoBean.unlock) {
                                playBean.imageInfoBean.unlock = SPConfig.isBuyImage(imageCode)
                                adapter?.notifyItemChanged(playBean.viewIndex)
                            }
                        }
                    }

                    "image_play_change" -> {
                        val puzzleSettings = bus.data as PuzzleSettings
                        // Only a finished play (ratio 1) can add a row to this list, so partial
                        // progress changes skip the reload.
                        if (puzzleSettings.ratio == 1f) {
                            queryDoneList()
                        }
                    }

                    "image_delete" -> {
                        val puzzleSettings = bus.data as PuzzleSettings
                        // Rows are matched on their play code against the event's subtitle, and
                        // only the first match is removed.
                        val find = dataList.find { it.code == puzzleSettings.subtitle }
                        if (find != null) {
                            dataList.remove(find)
                            adapter?.notifyDataSetChanged()
                            findViewById(R.id.ll_empty).visibility = if (dataList.size > 0) View.GONE else View.VISIBLE
                            clearDoneFlagIfEmpty()
                        }
                    }

                    "import_image_delete" -> {
                        val puzzleSettings = bus.data as PuzzleSettings
                        var anyRemove = false
                        // An explicit iterator removes every row whose image code equals the
                        // event's title, which avoids a ConcurrentModificationException from
                        // removing inside a for loop.
                        val it = dataList.iterator()
                        while (it.hasNext()) {
                            val infoBean = it.next()
                            if (infoBean.imageCode == puzzleSettings.title) {
                                it.remove()
                                anyRemove = true
                            }
                        }
                        if (anyRemove) {
                            adapter?.notifyDataSetChanged()
                            findViewById(R.id.ll_empty).visibility = if (dataList.size > 0) View.GONE else View.VISIBLE
                            clearDoneFlagIfEmpty()
                        }
                    }
                }
            }, ErrorLogger)
    }

    override fun getLayoutId(): Int = R.layout.fgm_my_work_done

    /** 刚完成的作品仍在 [dataList] 时不清除「已完成」红点。 */
    private fun clearDoneFlagIfEmpty() {
        if (dataList.isNotEmpty()) return
        // The flag is written and the red-point refresh is sent only while the flag is still true,
        // so repeated empty states do not notify again.
        if (SPConfig.RED_PLAY_DONE_IMG.getValue<Boolean>()) {
            SPConfig.RED_PLAY_DONE_IMG.setValue(false)
            ConfigUpdater.notifyRedPoint()
        }
    }

    private fun setupRecycler() {
        // Every view holder gets a listener that sends the tapped bean and its position to
        // handleItemClick.
        adapter = object : BannerAdapter<PlayInfoBean>(dataList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<PlayInfoBean> {
                return DoneViewHolder(parent, R.layout.item_my_work_done, BannerClickListener<PlayInfoBean> { item, position ->
                    val playInfo = item as PlayInfoBean
                    handleItemClick(playInfo, position)
                })
            }
        }
        recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(requireContext(), DiscoverFragment.spanCount, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // GridSpaceDecoration adds the gaps that the holder's width math subtracts from the screen
        // width.
        recyclerView.addItemDecoration(GridSpaceDecoration())
    }

    private fun handleItemClick(playInfo: PlayInfoBean, position: Int) {
        // A cell counts as open if it is unlocked, or if the user is subscribed and the image's
        // adState counts as VIP-unlockable.
        val isVipUnlocked = ImageUtils.isSubscribed() && ImageInfoBean.isVipUnlockState(playInfo.imageInfoBean.adState)
        if (!playInfo.imageInfoBean.unlock && !isVipUnlocked) {
            val playBean = playInfo.imageInfoBean
            // adState 5 sends the user to subscribe. Otherwise 1 maps to coin, 3 to coin-and-ad,
            // and any other value to ad.
            when (playBean.adState) {
                5 -> {
                    SubActivity.start(requireContext())
                }

                else -> {
                    // UnlockCallback copies playCode when it is constructed, so this assignment
                    // must come before the callback is built below.
                    playBean.playCode = playInfo.code
                    val unLockType = when (playBean.adState) {
                        1 -> UnLockType.Coin
                        3 -> UnLockType.CoinAndAD
                        else -> UnLockType.Ad
                    }
                    UnlockPictureDialog.show(
                        requireContext(), unLockType, playBean.price, playBean, UnlockCallback(playBean, this@MyWorkDoneFragment)
                    )
                }
            }
        } else {
            val imageId = playInfo.imageInfoBean.imageId
            SelectGirdActivity.start(requireContext(), imageId, playInfo.code)
        }
    }

    override fun createPresenter(): MyWorkDonePresenter {
        return MyWorkDonePresenter()
    }

    override fun loadData() {
        super.loadData()
        // Runs the first query. Until it emits, the loading view stays visible and the list is
        // empty.
        queryDoneList()
    }

    override fun initListeners() {
        super.initListeners()
        // The bus subscription is made here, so events posted before initListeners runs are not
        // seen.
        subscribeRxBus()
        setOnClickListeners(R.id.tv_play)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_play), 0.9f)
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        when (v?.id) {
            (R.id.tv_play) -> {
                // Posts go_discover with an empty payload for other screens to act on.
                RxBus.getInstance().post(RxBusEvent("go_discover", ""))
            }
        }
    }

    /**
     * Binds one finished work: its lock tag and unlock icon, its grid size, and a preview loaded
     * from the bundled or the imported image path.
     */
    private class DoneViewHolder(group: ViewGroup, res: Int, private val clickListener: BannerClickListener<PlayInfoBean>) : BaseItemHolder<PlayInfoBean>(group, res) {

        private var currentBean: PlayInfoBean? = null

        private val tagLayout = itemView.findViewById<View>(R.id.fl_tag)
        private val adIcon = itemView.findViewById<View>(R.id.iv_ad)
        private val coinIcon = itemView.findViewById<View>(R.id.iv_coin)
        private val vipIcon = itemView.findViewById<View>(R.id.iv_vip)
        private val imageView = itemView.findViewById<GirdMaskImageView>(R.id.iv_image)
        private val progressLayout = itemView.findViewById<View>(R.id.fl_progress)
        private val progressText = itemView.findViewById<AppCompatTextView>(R.id.tv_progress)
        private val gridLayout = itemView.findViewById<View>(R.id.fl_gird)
        private val gridText = itemView.findViewById<AppCompatTextView>(R.id.tv_grid)
        private val doneLayout = itemView.findViewById<View>(R.id.fl_done)

        init {
            val width = ScreenUtil.getScreenWidth()
            // Cells are square. For example, a width of 1080, a bannerGap of 30 and a spanCount of
            // 3 give (1080 - 60) / 3 = 340 pixels.
            val itemWidth = (width - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            itemView.apply {
                val layoutParams = this.layoutParams
                layoutParams.width = itemWidth
                layoutParams.height = itemWidth
                this.layoutParams = layoutParams
            }
        }

        /**
         * Reads currentBean for the grid count, so it relies on bind having set currentBean first.
         * Adding an adState case means adding it in handleItemClick too.
         */
        private fun bindImageState(bean: ImageInfoBean) {
            val isVipUnlocked = ImageUtils.isSubscribed() && ImageInfoBean.isVipUnlockState(bean.adState)
            // The tag uses the same unlock test as handleItemClick, so a cell looks locked exactly
            // when a tap opens the unlock flow.
            tagLayout.visibility = if (bean.unlock || isVipUnlocked) View.GONE else View.VISIBLE
            when (bean.adState) {
                2, 3 -> {
                    adIcon.visibility = View.VISIBLE
                    coinIcon.visibility = View.GONE
                    vipIcon.visibility = View.GONE
                }
                1 -> {
                    adIcon.visibility = View.GONE
                    coinIcon.visibility = View.VISIBLE
                    vipIcon.visibility = View.GONE
                }
                5 -> {
                    adIcon.visibility = View.GONE
                    coinIcon.visibility = View.GONE
                    vipIcon.visibility = View.VISIBLE
                }
                else -> {
                    adIcon.visibility = View.GONE
                    coinIcon.visibility = View.GONE
                    vipIcon.visibility = View.GONE
                }
            }
            // Finished works always show the grid size and never show the progress or done
            // overlays.
            progressLayout.visibility = View.GONE
            gridText.text = "${currentBean!!.grid}"
            gridLayout.visibility = View.VISIBLE
            doneLayout.visibility = View.GONE

            imageView.playState = false
            // Source 0 loads a bundled preview and source 1 loads an imported one fitted to
            // center. Any other value leaves the previous image in the recycled view.
            when (bean.source) {
                0 -> {
                    ImageUtils.loadImage(imageView.context, FilePathHelper.previewPath(bean.previewImage), imageView, false, bean.pixelpic)
                }
                1 -> {
                    ImageUtils.loadImageFitCenter(imageView.context, FilePathHelper.importPreviewPath(bean.previewImage), imageView)
                }
            }
        }

        override fun bind(t: PlayInfoBean) {
            this.currentBean = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            val imageInfoBean = t.imageInfoBean
            // The bean is shared by every row with the same imageId; a tap sets the tapped row's
            // code again before the unlock dialog.
            imageInfoBean.playCode = t.code
            bindImageState(imageInfoBean)
        }

        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // Sends the bean and the adapter position as they are at tap time, not as they were at
            // bind time.
            clickListener.onItemClick(currentBean, absoluteAdapterPosition)
        }
    }

    /**
     * Spaces the grid by column. With a spanCount of 3 and a gap of 30, column 0 gets a left inset
     * of 30, column 2 gets a right inset of 30, the middle column gets 15 on each side, and only
     * the first row gets a top inset of 15.
     */
    private class GridSpaceDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val index = parent.getChildLayoutPosition(view)
            if (index < DiscoverFragment.spanCount) {
                outRect.top = DiscoverFragment.bannerGap / 2
            }
            when (index % DiscoverFragment.spanCount) {
                (DiscoverFragment.spanCount - 1) -> {
                    outRect.right = DiscoverFragment.bannerGap
                }
                0 -> {
                    outRect.left = DiscoverFragment.bannerGap
                }
                else -> {
                    outRect.right = DiscoverFragment.bannerGap / 2
                    outRect.left = DiscoverFragment.bannerGap / 2
                }
            }
        }
    }

    private fun queryDoneList() {
        // queryWorkList runs on the IO scheduler and doOnNext runs on the main thread. Binding
        // until destroy drops a result that arrives after the fragment is gone.
        RxObservable.create<List<PlayInfoBean>> {
            queryWorkList(it)
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain()).doOnNext {
            findViewById(R.id.ll_loading).visibility = View.GONE
            // The list is replaced wholesale, so any in-place edits made by the bus handlers are
            // overwritten by the fresh query.
            dataList.clear()
            dataList.addAll(it)
            adapter?.notifyDataSetChanged()
            findViewById(R.id.ll_empty).visibility = if (dataList.size > 0) View.GONE else View.VISIBLE
            clearDoneFlagIfEmpty()
        }.subscribe()
    }

    private fun queryWorkList(emitter: RxEmitter<List<PlayInfoBean>>) {
        // 同一 imageId 仅一份 imageInfoBean。
        val imageInfoList = ImageInfoDao.getInstance().queryAll()
        // Maps imageId to its bean. If an imageId appears twice, the later bean wins.
        val infoByImageId = HashMap<String, ImageInfoBean>()
        for (imageInfo in imageInfoList) {
            infoByImageId[imageInfo.imageId] = imageInfo
            // adState 0 means free. Any other state is unlocked only if a purchase is recorded for
            // the imageId.
            imageInfo.unlock = imageInfo.adState == 0
            if (!imageInfo.unlock) {
                imageInfo.unlock = SPConfig.isBuyImage(imageInfo.imageId)
            }
        }
        val list = mutableListOf<PlayInfoBean>()
        val bySubtitle = PlayInfoDao.getInstance().getAll()
        for (playInfo in bySubtitle) {
            // Keeps only plays with progress exactly 1f whose image is still present, so plays of
            // deleted images drop out here.
            if (playInfo.progress == 1f) {
                if (infoByImageId.containsKey(playInfo.imageCode)) {
                    // Every row with the same image code gets the same bean instance, which is why
                    // bind and handleItemClick reset its playCode.
                    val imageInfoBean = infoByImageId[playInfo.imageCode]!!
                    playInfo.imageInfoBean = imageInfoBean
                    imageInfoBean.progress = playInfo.progress
                    list.add(playInfo)
                }
            }
        }
        // Emits once and completes, so each call to queryDoneList yields a single list.
        emitter.onNext(list)
        emitter.onComplete()
    }

    /**
     * Runs after the unlock dialog finishes. It opens the puzzle only if a purchase is now
     * recorded for the image.
     */
    private class UnlockCallback(private val imageBean: ImageInfoBean, private val fragment: MyWorkDoneFragment) : Function0<Unit> {
        /**
         * Taken when the callback is built, so a later bind of another row that shares this bean
         * cannot change which play opens.
         */
        private val playCode = imageBean.playCode

        override fun invoke() {
            if (SPConfig.isBuyImage(imageBean.imageId)) {
                SelectGirdActivity.start(fragment.requireContext(), imageBean.imageId, playCode)
            }
        }
    }

    override fun initViews() {
        super.initViews()
        // Builds the adapter before the first query result arrives, so the adapter?. calls in
        // queryDoneList do not skip the notify.
        setupRecycler()
        ImageUtils.startRotation(findViewById(R.id.iv_load))
    }
}
