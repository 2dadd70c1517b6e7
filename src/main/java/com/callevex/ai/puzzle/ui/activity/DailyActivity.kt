/*
 * Shows one month's group of daily puzzle images as a grid, keeps each cell's lock, download and
 * play state current, and sends taps to play, subscribe or unlock screens. initData reads the
 * group key and calls loadGroup, which looks up the group and computes each image's state on a
 * background thread. It then fills imageList and imageMap on the main thread and starts preview
 * and play-image downloads. Bus events and download callbacks later change single ImageInfoBean
 * objects through imageMap and refresh only their cell by viewIndex. The scroll listener and a
 * delayed post fetch previews for the cells on screen.
 */
package com.callevex.ai.puzzle.ui.activity

import android.animation.AnimatorSet
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.model.DailyBean
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.UnLockType
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import adapter.BannerAdapter
import adapter.BannerClickListener
import ads.manager.AdRemoveManager
import ads.manager.BannerAdHelper
import com.zaldelia.rxlife.mvp.LifecycleListener
import app.config.FilePathHelper
import app.config.PuzzleExtra
import app.config.GameRules
import app.config.PuzzleSettings
import app.config.ConfigUpdater
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import app.download.DownloadTask
import app.download.SimpleDownloadListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import kotlin.math.abs

class DailyActivity : JigRxBaseActivity<DailyPresenter>(), LifecycleListener {
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.rv) }
    private val coinText: AppCompatTextView by lazy { findViewById(R.id.tv_coin) }
    private val backgroundImage: AppCompatImageView by lazy { findViewById(R.id.iv_bg) }
    /**
     * Backing list for the adapter, ordered newest day first; it is cleared and refilled only in
     * loadGroup's main-thread step.
     */
    private val imageList = ArrayList<ImageInfoBean>()
    /**
     * Same objects as imageList keyed by imageId, so bus events can find a cell and refresh it
     * through its viewIndex without searching the list.
     */
    private val imageMap = HashMap<String, ImageInfoBean?>()
    private var adapter: BannerAdapter<*>? = null
    /**
     * Shared UTC calendar reused by isLastDayOfGroupMonth, so year and month are compared in UTC
     * on every call.
     */
    private val calendar: Calendar = Calendar.getInstance().apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private var dailyBean: DailyBean? = null
    /**
     * Coin count currently on screen; animateGold pulses from this value to the stored one and
     * then saves the new value here.
     */
    private var gold = 0
    private var goldAnimator: AnimatorSet? = null
    /**
     * Set in onResume and cleared in onPause, so the remove-ad bus event only triggers the
     * interstitial check while this screen is in the foreground.
     */
    private var resumed = false
    /**
     * True once the full play image of the first cell is on disk; the holder for position 0
     * switches from the preview to the play image only when this is set.
     */
    private var playImageReady = false

    override fun createPresenter(): DailyPresenter {
        return DailyPresenter()
    }

    /**
     * Queues preview downloads for every visible cell whose preview file is missing, going from
     * the last visible position up to the first.
     */
    private fun downloadVisiblePreviews() {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager !is GridLayoutManager) return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // An inverted range means no laid-out rows. When both ends are NO_POSITION (-1) the loop
        // still runs once, and the bounds check below skips it.
        if (first > last) return
        for (position in last downTo first) {
            // Skips -1 and any position past the current list, for example while the list is still
            // empty before loadGroup finishes.
            if (position <= -1 || position >= imageList.size) continue
            val item = imageList[position]
            if (item.isExistImg) continue
            // The tag carries the image id, so the matching "image_download_done_change" event can
            // be routed back to this cell through imageMap.
            ImageDownloadManager.download(
                ImageDownloadManager.imageTag(item.imageId),
                GameRules.getPreviewUrl(item.previewImage),
                FilePathHelper.previewPath(item.previewImage)
            )
        }
    }

    private fun observeBusEvents() {
        // Only the listed event names pass the filter. bindUntilDestroy ends the subscription with
        // the activity, and errors are printed instead of thrown.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event ->
                when (event.event) {
                    "sub_change",
                    "image_download_done_change",
                    "image_buy",
                    "image_play_change",
                    "on_check_show_remove_ad_event",
                    "shop_ad_coin_sum_change",
                    "image_delete",
                    "gold_change" -> true
                    else -> false
                }
            }
            .compose(bindUntilDestroy())
            .subscribe({ event ->
                when (event.event) {
                    "sub_change" -> adapter?.notifyDataSetChanged()
                    "image_download_done_change" -> {
                        // The tag is checked with isImageTag first, so completions of non-image
                        // downloads are ignored; the id taken from the tag is then looked up in
                        // imageMap.
                        val taskKey = (event.data as PuzzleExtra).getTag() as String
                        if (ImageDownloadManager.isImageTag(taskKey)) {
                            val imageId = ImageDownloadManager.idOf(taskKey)
                            if (imageMap.containsKey(imageId)) {
                                val image = imageMap[imageId]!!
                                // Marks the preview as present so the cell stops showing its
                                // loader and becomes tappable in the click handler.
                                image.isExistImg = true
                                adapter?.notifyItemChanged(image.viewIndex)
                            }
                        }
                    }
                    "image_buy" -> {
                        val imageId = event.data as String
                        if (imageMap.containsKey(imageId)) {
                            val image = imageMap[imageId]!!
                            // Already unlocked cells are left alone; otherwise the stored purchase
                            // record decides, so an event for an unpaid image changes nothing but
                            // a rebind.
                            if (!image.unlock) {
                                image.unlock = SPConfig.isBuyImage(imageId)
                                adapter?.notifyItemChanged(image.viewIndex)
                            }
                        }
                    }
                    "image_play_change" -> {
                        val playMsg = event.data as PuzzleSettings
                        // The event's title is used as the image id key; its subtitle, ratio and
                        // grid size become the cell's play code, progress and grid.
                        if (imageMap.containsKey(playMsg.getTitle())) {
                            val image = imageMap[playMsg.getTitle()]!!
                            image.playCode = playMsg.getSubtitle()
                            image.progress = playMsg.getRatio()
                            image.gird = playMsg.getGridSize()
                            adapter?.notifyItemChanged(image.viewIndex)
                        }
                    }
                    "on_check_show_remove_ad_event" -> {
                        // Subscribers never see the interstitial check, and a paused screen skips
                        // it.
                        if (resumed && !AdRemoveManager.isAdRemoved()) {
                            ImageUtils.checkShowInterstitial(mContext)
                        }
                    }
                    "shop_ad_coin_sum_change" -> refreshShopRedDot()
                    "image_delete" -> {
                        val playMsg = event.data as PuzzleSettings
                        if (imageMap.containsKey(playMsg.getTitle())) {
                            val image = imageMap[playMsg.getTitle()]!!
                            // Clearing the play code makes the holder hide both the progress and
                            // done frames and, for the newest day, show the new tag again.
                            image.playCode = null
                            adapter?.notifyItemChanged(image.viewIndex)
                        }
                    }
                    "gold_change" -> animateGold()
                }
            }, { it.printStackTrace() })
    }

    private fun animateGold() {
        // Cancels any pulse still running so two animators never drive coinText at once.
        goldAnimator?.cancel()
        val currentGold = SPConfig.getGold()
        goldAnimator = TextAnimationHelper.buildPulseAnimator(coinText, gold, currentGold)
        gold = currentGold
    }

    /**
     * Fetches the full-size play image for the first cell, or marks it ready at once if the file
     * already exists at the local path.
     */
    private fun downloadPlayImage(imageInfoBean: ImageInfoBean) {
        val localPath = FilePathHelper.playPath(imageInfoBean.playImage)
        if (File(localPath).exists()) {
            // When called from loadGroup this runs before notifyDataSetChanged, so the first bind
            // already loads the play image and no extra refresh is needed.
            playImageReady = true
            return
        }
        DownloadTask.with(MainApplication.getContext())
            .url(GameRules.getGame2Url(imageInfoBean.playImage))
            .level(DownloadBean.LEVEL.HIGH)
            .savePath(localPath)
            .override(true)
            .build()
            .listener(object : SimpleDownloadListener() {
                override fun onComplete(url: String?, fileName: String?, tag: Any?) {
                    super.onComplete(url, fileName, tag)
                    // The callback can arrive after the user has left; a finishing activity skips
                    // the state change and the refresh.
                    if (isFinishing) return
                    playImageReady = true
                    // Only cell 0 shows the play image, so only it is rebound.
                    adapter?.notifyItemChanged(0)
                }
            })
            .start()
    }

    private fun setBannerVisible(visible: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }

    /**
     * The shop dot shows when the stored ad-coin count is above zero; for example 0 hides it and 3
     * shows it.
     */
    private fun refreshShopRedDot() {
        findViewById<View>(R.id.iv_shop_red).visibility =
            if ((SPConfig.SHOP_AD_COIN_COUNT.value as Number).toInt() > 0) View.VISIBLE else View.GONE
    }

    /**
     * Builds the adapter, grid, span lookup and spacing. Unless the screen is large, the first
     * cell spans both columns and every later cell takes one.
     */
    private fun setupGrid() {
        val disableFirstSpan = ScreenUtil.isLargeScreen()
        adapter = object : BannerAdapter<ImageInfoBean>(imageList) {
            public override fun bindItem(holder: BannerAdapter.BaseItemHolder<ImageInfoBean>, position: Int) {
                super.bindItem(holder, position)
                // Each cell is square. With a 1080 px screen and an itemMargin of 21 px, a
                // half-width cell is (1080 - 42) / 2 = 519 px and the full-width first cell is
                // 1038 px.
                val size = (ScreenUtil.getScreenWidth() - itemMargin * 2) / (if (position == 0 && !disableFirstSpan) 1 else spanCount)
                val params = holder.itemView.layoutParams
                params.width = size
                params.height = size
                holder.itemView.layoutParams = params
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<ImageInfoBean> {
                return DailyViewHolder(parent, R.layout.item_daily_child, BannerClickListener<ImageInfoBean> { imageInfoBean, imageIndex ->
                    if (!imageInfoBean!!.isExistImg) return@BannerClickListener
                    val isVip = ImageUtils.isSubscribed()
                    // The image opens directly when it is unlocked, or when the user is subscribed
                    // and its adState counts as a VIP unlock.
                    if (imageInfoBean.unlock || isVip && ImageInfoBean.isVipUnlockState(imageInfoBean.adState)) {
                        SelectGirdActivity.start(mContext, imageInfoBean.imageId, imageInfoBean.playCode)
                    } else if (imageInfoBean.adState == 5) {
                        SubActivity.start(mContext)
                    } else {
                        // Chooses the unlock method from adState: 1 means coins, 3 means coins or
                        // ad, and any other locked state falls back to an ad.
                        var type = UnLockType.Ad
                        if (imageInfoBean.adState == 1) type = UnLockType.Coin
                        else if (imageInfoBean.adState == 3) type = UnLockType.CoinAndAD
                        UnlockPictureDialog.show(mContext, type, imageInfoBean.price, imageInfoBean) {
                            // The dialog callback opens the image only if a purchase for this id
                            // is now stored; closing the dialog without buying does nothing.
                            if (SPConfig.isBuyImage(imageInfoBean.imageId)) {
                                SelectGirdActivity.start(mContext, imageInfoBean.imageId, imageInfoBean.playCode)
                            }
                        }
                    }
                })
            }
        }
        recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(mContext, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(index: Int): Int {
                // Must agree with bindItem's width rule: a full-span first item needs full-width
                // sizing, otherwise the cell and its slot would differ.
                return if (index == 0 && !disableFirstSpan) spanCount else 1
            }
        }
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Layout position of the child, which the spacing math below uses as its column
                // index.
                var position = parent.getChildLayoutPosition(view)
                // Adds half a margin above the first row only: both cells of the top row on large
                // screens, or just the full-width first cell otherwise.
                if (disableFirstSpan) {
                    if (position < spanCount) outRect.top = itemMargin / 2
                } else {
                    if (position == 0) outRect.top = itemMargin / 2
                }
                if (!disableFirstSpan) {
                    if (position == 0) {
                        outRect.left = itemMargin
                        outRect.right = itemMargin
                        return
                    }
                    // Shifts later items down by one so the column math ignores the full-width
                    // first cell; position 1 becomes column 0 and position 2 becomes column 1.
                    position--
                }
                // With two columns the right column gets a right margin and the left column a left
                // margin; the middle branch is reached only when spanCount is above 2.
                if (position % spanCount == spanCount - 1) {
                    outRect.right = itemMargin
                } else if (position % spanCount == 0) {
                    outRect.left = itemMargin
                } else {
                    outRect.right = itemMargin / 2
                    outRect.left = itemMargin / 2
                }
            }
        })
    }

    /**
     * Loads the group whose key matches; an unknown key closes the screen.
     */
    private fun loadGroup(groupKey: String) {
        for (bean in ContentRepository.getDailyData()) {
            if (bean.key == groupKey) {
                dailyBean = bean
                break
            }
        }
        if (dailyBean == null) {
            finish()
            return
        }
        val images = ArrayList<ImageInfoBean>()
        images.addAll(dailyBean!!.list)
        // A separate UTC calendar gives the title. Calendar.MONTH starts at 0, so a time in
        // January becomes year-1.
        val startCalendar = Calendar.getInstance()
        startCalendar.timeZone = TimeZone.getTimeZone("UTC")
        startCalendar.timeInMillis = dailyBean!!.time
        val startYear = startCalendar[Calendar.YEAR]
        val startMonth = startCalendar[Calendar.MONTH] + 1
        findViewById<AppCompatTextView>(R.id.tv_title).setText("$startYear-$startMonth")
        // loadImageStates runs on an io thread and its result is applied on the main thread, and
        // only while the activity exists.
        Observable.create<ArrayList<ImageInfoBean>> { emitter -> loadImageStates(images, emitter) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { data ->
                findViewById<View>(R.id.ll_loading).visibility = View.GONE
                imageList.clear()
                imageList.addAll(data)
                imageMap.clear()
                for (i in imageList.indices) {
                    val image = imageList[i]
                    image.viewIndex = i
                    // Newest first: with 30 images, index 0 gets day 30 and index 29 gets day 1.
                    // isLastDayOfGroupMonth relies on this.
                    image.dayIndex = imageList.size - i
                    imageMap[image.imageId] = image
                }
                if (imageList.isNotEmpty()) {
                    downloadPlayImage(imageList[0])
                }
                adapter?.notifyDataSetChanged()
                // The short delay lets the RecyclerView lay out the new items first, so the
                // visible range is known.
                recyclerView.postDelayed({ downloadVisiblePreviews() }, 100)
                // When the newest image of the current month is shown and the daily red flag is
                // still set, the flag is cleared and the red point is refreshed.
                if (imageList.isNotEmpty() && isLastDayOfGroupMonth(imageList[0].dayIndex) && SPConfig.RED_DAILY_IMG.value as Boolean) {
                    SPConfig.RED_DAILY_IMG.value = false
                    ConfigUpdater.notifyRedPoint()
                }
            }
            .subscribe()
    }

    /**
     * Works out each image's download, lock, play-code and progress state from disk, preferences
     * and the play database, then emits the list once.
     */
    private fun loadImageStates(images: ArrayList<ImageInfoBean>, emitter: ObservableEmitter<ArrayList<ImageInfoBean>>) {
        val playList: MutableList<PlayInfoBean> = PlayInfoDao.getInstance().getAll()
        val playMap = HashMap<String, PlayInfoBean>()
        for (playInfoBean in playList) {
            // Play records are keyed by code so each image's linked play code can be looked up in
            // constant time.
            playMap[playInfoBean.code] = playInfoBean
        }
        for (imageInfoBean in images) {
            imageInfoBean.isExistImg = File(FilePathHelper.previewPath(imageInfoBean.previewImage)).exists()
            // adState 0 means free; any other state counts as unlocked only if a purchase is
            // stored for this id.
            imageInfoBean.unlock = imageInfoBean.adState == 0
            if (!imageInfoBean.unlock) {
                imageInfoBean.unlock = SPConfig.isBuyImage(imageInfoBean.imageId)
            }
            imageInfoBean.playCode = SPConfig.getImageConnectPlayCode(imageInfoBean.imageId)
            // Progress and grid are copied only when the linked play record still exists;
            // otherwise they keep the values the bean already had.
            if (!TextUtils.isEmpty(imageInfoBean.playCode) && playMap.containsKey(imageInfoBean.playCode)) {
                val playInfo = playMap[imageInfoBean.playCode]!!
                imageInfoBean.progress = playInfo.progress
                imageInfoBean.gird = playInfo.grid
            }
        }
        emitter.onNext(images)
    }

    // True when the group belongs to the current UTC month and dayIndex is its newest day.
    fun isLastDayOfGroupMonth(dayIndex: Int): Boolean {
        // Reads the current time and then the group time through the same UTC calendar, so the
        // comparison is by UTC year and month.
        calendar.timeInMillis = System.currentTimeMillis()
        val currentYear = calendar[Calendar.YEAR]
        val currentMonth = calendar[Calendar.MONTH]
        calendar.timeInMillis = dailyBean!!.time
        val groupYear = calendar[Calendar.YEAR]
        val groupMonth = calendar[Calendar.MONTH]
        // dayIndex equals the list size only for index 0, since loadGroup numbers days from the
        // list size down.
        return currentYear == groupYear && currentMonth == groupMonth && dayIndex == dailyBean!!.list.size
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_daily
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // A missing extra becomes an empty string, which closes the screen before any state is
        // read.
        val groupKey = intent.getStringExtra("groupKey") ?: ""
        if (TextUtils.isEmpty(groupKey)) {
            finish()
            return
        }
        // Seeds the shown coin value so a later gold_change pulse starts from the number already
        // on screen.
        gold = SPConfig.getGold()
        coinText.text = gold.toString()
        loadGroup(groupKey)
    }

    override fun afterInit() {
        super.afterInit()
        setOnClickListeners(R.id.iv_back, R.id.fl_coin)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_coin), 0.9f)
        observeBusEvents()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Previews for newly visible cells are fetched when scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) downloadVisiblePreviews()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Slow scrolls, and the zero-delta calls RecyclerView makes after a layout, also
                // fetch previews.
                if (abs(dy) < 3) downloadVisiblePreviews()
            }
        })
    }

    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById<View>(R.id.rl_menu))
        // The adapter and layout manager are installed here; loadGroup reaches the adapter through
        // a null-safe call.
        setupGrid()
        ImageUtils.startRotation(findViewById<View>(R.id.iv_load))
        refreshShopRedDot()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // Every handled click plays the sound effect first, then is routed by view id.
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.iv_back -> finish()
            R.id.fl_coin -> CoinDialogs.show(mContext)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        setBannerVisible(false)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        setBannerVisible(true)
    }

    /**
     * Binds one grid cell: day number, lock badges, new tag, progress or done frame, and which
     * image file to load.
     */
    private inner class DailyViewHolder(
        parent: ViewGroup,
        layoutResId: Int,
        private val clickListener: BannerClickListener<ImageInfoBean>) : BannerAdapter.BaseItemHolder<ImageInfoBean>(parent, layoutResId) {
        private val newTagView: AppCompatImageView = itemView.findViewById(R.id.iv_new_tag)
        private val tagFrame: View = itemView.findViewById(R.id.fl_tag)
        private val adButton: View = itemView.findViewById(R.id.iv_ad)
        private val coinButton: View = itemView.findViewById(R.id.iv_coin)
        private val vipButton: View = itemView.findViewById(R.id.iv_vip)
        private val doneFrame: View = itemView.findViewById(R.id.fl_done)
        private val imageView: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val progressFrame: View = itemView.findViewById(R.id.fl_progress)
        private val progressText: AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val loadingView: View = itemView.findViewById(R.id.iv_load)
        private val dayText: AppCompatTextView = itemView.findViewById(R.id.tv_day)
        private var item: ImageInfoBean? = null
        override fun bind(data: ImageInfoBean) {
            bindImage(data as ImageInfoBean)
        }

        fun bindImage(imageInfoBean: ImageInfoBean) {
            item = imageInfoBean
            // Touch scaling is attached again on every bind.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            dayText.text = imageInfoBean.dayIndex.toString()
            val isVip = ImageUtils.isSubscribed()
            // The lock badge frame uses the same unlock rule as the click handler, so a cell
            // without a badge always opens directly.
            tagFrame.visibility = if (imageInfoBean.unlock || isVip && ImageInfoBean.isVipUnlockState(imageInfoBean.adState)) View.GONE else View.VISIBLE
            adButton.visibility =
                if (imageInfoBean.adState == 2 || imageInfoBean.adState == 3) View.VISIBLE else View.GONE
            coinButton.visibility = if (imageInfoBean.adState == 1) View.VISIBLE else View.GONE
            vipButton.visibility = if (imageInfoBean.adState == 5) View.VISIBLE else View.GONE
            // The new tag marks the current month's newest day only until a play code is linked to
            // it.
            newTagView.visibility = if (isLastDayOfGroupMonth(imageInfoBean.dayIndex) && TextUtils.isEmpty(imageInfoBean.playCode)) View.VISIBLE else View.GONE
            progressFrame.visibility = if (!TextUtils.isEmpty(imageInfoBean.playCode) && imageInfoBean.progress < 1.0f) View.VISIBLE else View.GONE
            // Progress is truncated to whole percent, for example 0.456 shows as 45%.
            progressText.text = "${(imageInfoBean.progress * 100).toInt()}%"
            val hasProgress = imageInfoBean.isExistImg && !TextUtils.isEmpty(imageInfoBean.playCode) && imageInfoBean.progress < 1.0f
            // Written as not below 1 so progress of 1 or more counts as done; the progress and
            // done frames are never shown together.
            doneFrame.visibility = if (!TextUtils.isEmpty(imageInfoBean.playCode) && !(imageInfoBean.progress < 1.0f)) View.VISIBLE else View.GONE
            imageView.playState = hasProgress
            if (imageInfoBean.isExistImg) {
                loadingView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                // Only adapter position 0 switches to the downloaded play image; all other cells
                // use their preview.
                if (absoluteAdapterPosition == 0 && playImageReady) {
                    ImageUtils.loadImage(
                        imageView.context,
                        FilePathHelper.playPath(imageInfoBean.playImage),
                        imageView,
                        true,
                        imageInfoBean.pixelpic
                    )
                } else {
                    ImageUtils.loadImage(
                        imageView.context,
                        FilePathHelper.previewPath(imageInfoBean.previewImage),
                        imageView,
                        false,
                        imageInfoBean.pixelpic
                    )
                }
            } else {
                // Without a preview file the spinner shows instead of the image until the
                // download-done event sets isExistImg.
                loadingView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        override fun onClick(view: View?) {
            super.onClick(view)
            MusicController.playSoundEffect()
            // Sends the bound item with its current adapter position to the grid's click handler.
            clickListener.onItemClick(item, absoluteAdapterPosition)
        }
    }

    companion object {
        private const val spanCount = 2
        /**
         * Computed once when the companion is first used; it sets the cell width in bindItem and
         * the spacing in the item decoration.
         */
        private val itemMargin = ScreenUtil.dpToPx(7f).toInt()

        fun start(context: Context, groupKey: String) {
            val intent = Intent(context, DailyActivity::class.java)
            // The key name must match the one read in initData, or the screen closes at once.
            intent.putExtra("groupKey", groupKey)
            context.startActivity(intent)
        }
    }
}
