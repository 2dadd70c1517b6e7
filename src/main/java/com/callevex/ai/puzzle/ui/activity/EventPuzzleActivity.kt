/*
 * Shows one event's puzzle page. It looks up the event by the "groupKey" extra, loads the images
 * of that event's first atlas through an Observable, and splits them into one featured target
 * image and a grid of the rest. The grid list, the imageMap keyed by imageId and each bean's
 * viewIndex are kept in step, so RxBus events can update a single row. Once the event's five
 * resources are on disk, the page is recolored and reskinned. Per-image play counts drive the
 * PuzzleGridView mask; when every grid image has been played, the grid hides and an unlock overlay
 * for the target image is shown once per atlas, only while the activity is resumed.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.android.material.appbar.AppBarLayout
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.UnLockType
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.ui.view.PuzzleGridView
import com.callevex.ai.puzzle.ui.view.RoundedCornerView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.LastClickTracker
import ads.manager.BannerAdHelper
import animation.AnimationListener
import com.zaldelia.rxlife.rxbus.RxBus
import app.download.DownloadListener
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import app.download.DownloadTask
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.BitmapRecycler
import app.util.LogUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Doing work after loading depends on fields shared between the load callback in loadActivity, the
 * RxBus handler and the click handlers. All of them use the same bean objects, so a change made
 * through one path is seen by the others.
 */
class EventPuzzleActivity: JigTemplateActivity() {

    private val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.rv) }
    private val imageView: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.iv_image) }
    private val gridView: PuzzleGridView by lazy { findViewById<PuzzleGridView>(R.id.grid_view) }
    private val roundedCornerView: RoundedCornerView by lazy { findViewById<RoundedCornerView>(R.id.rounded_view_puzzle) }

    /**
     * Assigned in setupAdapter; every notify call goes through ?., so an event that arrives before
     * the adapter exists only updates the beans.
     */
    private var adapter: BannerAdapter<ImageInfoBean>? = null
    /**
     * Holds the grid images in display order and never the target image. Index i here matches the
     * bean's viewIndex and playCounts[i].
     */
    private val imageList: MutableList<ImageInfoBean> = ArrayList()
    /**
     * Maps imageId to the same bean objects held in imageList, so an update through the map shows
     * in the grid. The target image is not in it, so events for the target are matched against
     * currentImage instead.
     */
    private val imageMap = HashMap<String, ImageInfoBean>()
    /**
     * Has one entry per imageList item once refreshPlayCounts first fills it. The same list object
     * is handed to gridView.setImageBitmap, and refreshPlayCounts overwrites its entries in place
     * before calling gridView.refresh.
     */
    private val playCounts = ArrayList<Int>()
    /**
     * The event's target image, taken out of the grid list; it stays null if the atlas has no
     * image with the event's target id.
     */
    private var currentImage: ImageInfoBean? = null
    private var activityBean: ActivityBean? = null

    /**
     * Start-up colors read by applyStyles, the item holders and loadBackground. applyActivityTheme
     * replaces them with the event's own colors.
     */
    private var lineColor = Color.parseColor("#9AE4FF")
    private var bgColor = Color.parseColor("#2DA1CB")

    /**
     * Key for the SPConfig flag that decides whether the unlock overlay has already been shown for
     * this atlas.
     */
    private var currentAtlasId: String = ""
    /**
     * True only when every grid image has a play count above zero. It hides the mask grid, allows
     * the overlay and lets the enter button open the target image.
     */
    private var rewardPending = false
    /**
     * Set in onResume and cleared in onPause. checkRefreshFlags shows the overlay only while this
     * is true, so a completion reported in the background is shown at the next onResume.
     */
    private var resumed = false

    override fun getLayoutId(): Int = R.layout.activity_event_puzzle

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // A missing extra becomes an empty id, so loadActivity always gets a non-null key. If no
        // activity matches, it finishes the screen.
        val key = intent.getStringExtra("groupKey")
        loadActivity(key?:"")
    }

    override fun initListeners() {
        super.initListeners()

        // All five ids are routed to onViewClick.
        setOnClickListeners(R.id.iv_back, R.id.tv_enter, R.id.fl_unlock, R.id.fl_unlock_img, R.id.iv_lock_close)

        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_enter), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_unlock_img), 0.99f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_lock_close), 0.9f)

        subscribeRxBus()

        // Preview downloads start for the visible rows only when scrolling stops or moves less
        // than 3 px in one callback. A fast fling therefore does not request every row it passes.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, i: Int) {
                super.onScrollStateChanged(rv, i)
                if (i == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleImages()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, i: Int, i1: Int) {
                super.onScrolled(recyclerView, i, i1)
                // For example, dy = 2 triggers a refresh and dy = 40 does not. RecyclerView also
                // calls onScrolled with 0, 0 after a layout pass, which passes this check.
                if (abs(i1) < 3) {
                    refreshVisibleImages()
                }
            }
        })
    }

    override fun initViews() {
        super.initViews()
        val rlMenu = findViewById<View>(R.id.rl_menu)
        StatusBarHelper.fitStatusBar(rlMenu)

        applyStyles()

        setupAdapter()

        // The spinner runs until loadActivity hides ll_loading when the images arrive.
        ImageUtils.startRotation(findViewById(R.id.iv_load))

        val fl = findViewById<View>(R.id.fl_unlock_img)
        val layoutParams = fl.layoutParams
        // The unlock image is square. On a large screen it is half the screen width; otherwise it
        // is the width minus 100 dp. For example, 1080 px at density 3 gives 1080 − 300 = 780 px.
        val imageSize = if (ScreenUtil.isLargeScreen()) {
            ScreenUtil.getScreenWidth() / 2
        } else {
            (ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(100.0f)).toInt()
        }
        layoutParams.width = imageSize
        layoutParams.height = imageSize
        fl.layoutParams = layoutParams

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        val alphaView = findViewById<View>(R.id.view_alpha)
        // The offset is negative while the bar collapses. For example, i = −150 with a range of
        // 300 gives alpha 0.5, and full collapse gives 1.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout1: AppBarLayout, i: Int ->
            val range = appBarLayout1.totalScrollRange
            alphaView.alpha = abs(i.toDouble()).toFloat() / range
        })

        // Posted so rlMenu has been laid out and has a real height and screen position before
        // rl_info is placed under it.
        rlMenu.post { adjustHeaderOffset(this, rlMenu) }
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // Recorded for every click before it is dispatched.
        LastClickTracker.track()
        when (view?.id) {
            R.id.iv_back -> {
                clearGridMask()
                finish()
            }
            // Closes the overlay without opening the target image.
            R.id.iv_lock_close ->
                hideUnlockOverlay()
            // Either control closes the overlay. The target image's grid selection opens only when
            // all grid images have been played.
            R.id.fl_unlock_img, R.id.tv_enter ->
            {
                hideUnlockOverlay()
                currentImage?.let {
                    if (rewardPending) {
                        SelectGirdActivity.start(mContext, it.imageId, it.playCode)
                    }
                }
            }
            else -> {}
        }
    }

    override fun onBackPressed() {
        // While the unlock overlay is up, back does nothing; it can only be closed through
        // iv_lock_close, fl_unlock_img or tv_enter.
        if (findViewById<View>(R.id.fl_unlock).visibility == View.VISIBLE) return
        clearGridMask()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the grid's bitmap even if back or finish already did so.
        clearGridMask()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        setBannerVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // Set before checkRefreshFlags so an overlay waiting on rewardPending can appear now.
        resumed = true
        checkRefreshFlags()
        setBannerVisible(true)
    }

    private fun setBannerVisible(visible: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }

    /**
     * Places rl_info just below the menu bar's bottom edge on screen, which accounts for the
     * status-bar padding added in initViews. It then sizes iv_bg to a 936:1080 ratio of the screen
     * width. Multiplying before dividing keeps integer precision: 720 px gives 720 × 936 / 1080 =
     * 624.
     */
    private fun adjustHeaderOffset(activity: EventPuzzleActivity, rlMenu: View) {
        val rlInfo = activity.findViewById<View>(R.id.rl_info)
        val location = IntArray(2)
        rlMenu.getLocationOnScreen(location)
        val offsetTop = location[1] + rlMenu.height
        val infoLayoutParams = rlInfo.layoutParams as ViewGroup.MarginLayoutParams
        infoLayoutParams.topMargin = offsetTop
        rlInfo.layoutParams = infoLayoutParams

        val ivBg = activity.findViewById<View>(R.id.iv_bg)
        val bgParams = ivBg.layoutParams
        bgParams.height = ScreenUtil.getScreenWidth() * 936 / 1080
        ivBg.layoutParams = bgParams
    }

    /**
     * Views keep the values set here, so applyActivityTheme calls this again after the colors
     * change. Each RoundedCornerView needs refresh() after its properties are set.
     */
    private fun applyStyles() {
        roundedCornerView.outLineWidth = ScreenUtil.dpToPx(6.0f)
        roundedCornerView.radius = ScreenUtil.dpToPx(12.0f)
        roundedCornerView.outLineColor = lineColor
        roundedCornerView.refresh()

        val roundedCornerViewsUnLock = findViewById<RoundedCornerView>(R.id.rounded_view_unlock)

        roundedCornerViewsUnLock.outLineWidth = ScreenUtil.dpToPx(6.0f)
        roundedCornerViewsUnLock.radius = ScreenUtil.dpToPx(12.0f)
        roundedCornerViewsUnLock.outLineColor = lineColor
        roundedCornerViewsUnLock.refresh()

        findViewById<View>(R.id.view_alpha).setBackgroundColor(bgColor)
        findViewById<View>(R.id.cl_root).setBackgroundColor(bgColor)
        findViewById<CardView>(R.id.cv_lock).setCardBackgroundColor(bgColor)
    }

    /**
     * Decodes the bitmap inside Observable.create and hands it to gridView together with
     * playCounts. If the activity is finishing when the bitmap arrives, it is recycled instead of
     * shown. Errors are dropped. It is called first with a drawable id from refreshPlayCounts and
     * later with the event's titleBg2 file name.
     */
    private fun loadBackground(source: Any) {
        val activity = this
        Observable.create<Bitmap> { emitter -> decodeBitmapSource(source, activity, emitter) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { bitmap ->
                if (activity.isFinishing) {
                    BitmapRecycler.recycle(bitmap)
                } else {
                    gridView.setBgColor(bgColor)
                    gridView.setImageBitmap(playCounts, bitmap)
                    gridView.refresh()
                }
            }
            .doOnError { _ -> }
            .subscribe({ }, { })
    }

    /**
     * A String is an event file name resolved with eventPath; any other source is cast to an Int
     * resource id. A failed decode returns null, which RxJava 2 turns into an error, so nothing is
     * set.
     */
    private fun decodeBitmapSource(source: Any, activity: EventPuzzleActivity, emitter: ObservableEmitter<Bitmap>) {
        if (source is String) {
            emitter.onNext(BitmapFactory.decodeFile(FilePathHelper.eventPath(source)))
        } else {
            emitter.onNext(BitmapFactory.decodeResource(activity.getResources(), source as Int))
        }
        emitter.onComplete()
    }

    /**
     * Same decoding as loadBackground, but the result goes to the view with viewId through
     * ImageUtils.setViewBackground, with resId passed along. A bitmap that arrives while the
     * activity is finishing is recycled.
     */
    private fun loadViewBackground(viewId: Int, source: Any, resId: Int) {
        val activity = this
        Observable.create<Bitmap> { emitter -> decodeBitmapTarget(source, activity, emitter) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { bitmap ->
                if (activity.isFinishing) {
                    BitmapRecycler.recycle(bitmap)
                } else {
                    val view = activity.findViewById<View>(viewId)
                    ImageUtils.setViewBackground(view, bitmap, resId)
                }
            }
            .doOnError { _ -> }
            .subscribe({ }, { })
    }

    /**
     * String means an event file name; otherwise the source must be an Int resource id. A null
     * decode ends as an RxJava error rather than a value.
     */
    private fun decodeBitmapTarget(source: Any, activity: EventPuzzleActivity, emitter: ObservableEmitter<Bitmap>) {
        if (source is String) {
            emitter.onNext(BitmapFactory.decodeFile(FilePathHelper.eventPath(source)))
        } else {
            emitter.onNext(BitmapFactory.decodeResource(activity.getResources(), source as Int))
        }
        emitter.onComplete()

    }

    /**
     * The path is an event file name. vertical selects fit-center instead of center-crop, and is
     * used for the title logo and the line flag.
     */
    private fun loadImageInto(viewId: Int, path: String, vertical: Boolean = false) {
        val imageView = findViewById<AppCompatImageView>(viewId)
        val ctx = imageView.context
        val fullPath = FilePathHelper.eventPath(path)
        if (vertical) {
            ImageUtils.loadImageFitCenter(ctx, fullPath, imageView)
        } else {
            ImageUtils.loadImageCenterCrop(ctx, fullPath, imageView)
        }
    }

    // Downloads the resource unless it is already on disk, then calls end.
    private fun prepareResource(fileName: String, end: () -> Unit) {
        // end runs once, after the file is found or after the download completes. A failed
        // download only logs, so end is never called for that file.
        val savePath = FilePathHelper.eventPath(fileName)
        checkFileExists(savePath) { exists ->
            if (exists) {
                end()
            } else {
                downloadResource(GameRules.getEventUrl(fileName), savePath) { end() }
            }
        }
    }

    /**
     * The existence check goes through an Observable bound with bindUntilDestroy. The callback
     * receives the result from doOnNext, and errors are dropped.
     */
    private fun checkFileExists(path: String, callback: (Boolean) -> Unit) {
        Observable.create<Boolean> { emitter -> emitFileExists(path, emitter) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { exists -> callback(exists) }
            .doOnError { _ -> }
            .subscribe()
    }

    private fun emitFileExists(path: String, emitter: ObservableEmitter<Boolean>) {
        emitter.onNext(File(path).exists())
        emitter.onComplete()
    }

    /**
     * The callback receives the requested savePath, not the path reported by the listener. Pause
     * and progress are ignored, and an error only logs the url and message.
     */
    private fun downloadResource(url: String, savePath: String, callback: (String) -> Unit) {
        DownloadTask.with(MainApplication.getContext())
            .url(url)
            .level(DownloadBean.LEVEL.HIGH)
            .savePath(savePath)
            .listener(object : DownloadListener {
                override fun onComplete(taskUrl: String?, path: String?, tag: Any?) {
                    callback(savePath)
                }

                override fun onPause(taskUrl: String?, path: String?, tag: Any?) {}

                override fun onError(taskUrl: String?, path: String?, e: Throwable?, tag: Any?) {
                    LogUtil.logInfo("onDownloadErr", taskUrl, e?.message)
                }

                override fun onProgress(taskUrl: String?, progress: Int, tag: Any?) {}
            })
            .start()
    }

    /**
     * Runs inside Observable.create. A missing theme or a null list fails a !! check, and that
     * error reaches loadActivity's error handler, which finishes the screen. An image is unlocked
     * when adState is 0 or SPConfig records it as bought. Its saved play code links it to a
     * PlayInfoBean, whose progress and grid are copied onto it.
     */
    private fun loadAtlasImages(atlasId: String, emitter: ObservableEmitter<List<ImageInfoBean>>) {
        val themeInfoBean = ThemeInfoDao.getInstance().queryByAtlasId(atlasId)!!
        themeInfoBean.isExistImg = File(FilePathHelper.previewPath(themeInfoBean.previewImage)).exists()
        val imageInfoBeans = ImageInfoDao.getInstance().queryByAtlasId(atlasId)

        val playDataList = PlayInfoDao.getInstance().getAll()
        // Indexes play records by code. If two records share a code, the later one wins.
        val playMap = HashMap<String, PlayInfoBean>()
        for (playInfoBean in playDataList!!) {
            playMap[playInfoBean.code] = playInfoBean
        }

        for (imageInfoBean in imageInfoBeans!!) {
            imageInfoBean.isExistImg = File(FilePathHelper.previewPath(imageInfoBean.previewImage)).exists()
            imageInfoBean.unlock = imageInfoBean.adState == 0
            if (!imageInfoBean.unlock) {
                imageInfoBean.unlock = SPConfig.isBuyImage(imageInfoBean.imageId)
            }
            imageInfoBean.playCode = SPConfig.getImageConnectPlayCode(imageInfoBean.imageId)
            // An empty play code, or one with no stored record, leaves progress and gird at their
            // loaded values.
            if (!TextUtils.isEmpty(imageInfoBean.playCode) && playMap.containsKey(imageInfoBean.playCode)) {
                val playInfoBean = playMap.getValue(imageInfoBean.playCode)
                imageInfoBean.progress = playInfoBean.progress
                imageInfoBean.gird = playInfoBean.grid
            }
        }
        emitter.onNext(imageInfoBeans)
        emitter.onComplete()
    }

    /**
     * On click, an item does nothing until its preview exists. A locked item not covered by a
     * subscription goes to SubActivity for adState 5. Otherwise it opens the unlock dialog, where
     * 1 = Coin, 2 = Ad, 3 = CoinAndAD and any other state = Ad. After the dialog, the grid
     * selection opens only if SPConfig now records the purchase. An unlocked or
     * subscription-covered item opens the grid selection directly.
     */
    private fun setupAdapter() {
        adapter = object : BannerAdapter<ImageInfoBean>(imageList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<ImageInfoBean> {

                return ImageViewHolder(parent, R.layout.item_event_puzzle, BannerClickListener<ImageInfoBean> { data, _ ->
                    if (!data.isExistImg) return@BannerClickListener
                    val vip = ImageUtils.isSubscribed()
                    // For example, adState 2, not bought, with an active subscription opens
                    // directly if isVipUnlockState(2) is true; with no subscription, it shows the
                    // Ad dialog.
                    if (!data.unlock && !(vip && ImageInfoBean.isVipUnlockState(data.adState))) {
                        when (data.adState) {
                            5 -> SubActivity.start(mContext)
                            else -> {
                                val type = when (data.adState) {
                                    1 -> UnLockType.Coin
                                    2 -> UnLockType.Ad
                                    3 -> UnLockType.CoinAndAD
                                    else -> UnLockType.Ad
                                }
                                UnlockPictureDialog.show(mContext, type, data.price, data) {
                                    if (SPConfig.isBuyImage(data.imageId)) {
                                        SelectGirdActivity.start(mContext, data.imageId, data.playCode)
                                    }
                                }
                            }
                        }
                    } else {
                        SelectGirdActivity.start(mContext, data.imageId, data.playCode)
                    }
                })
            }
        }
        recyclerView.setAdapter(adapter)
        // Uses DiscoverFragment.spanCount, the same value the holders and GridSpacingDecoration
        // use for sizes and gaps.
        val gridLayoutManager = GridLayoutManager(mContext, DiscoverFragment.spanCount, LinearLayoutManager.VERTICAL, false)
        val bottomSpacingPx = ScreenUtil.dpToPx(20.0f).toInt()
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration(bottomSpacingPx))
    }

    // Starts downloads for visible items whose preview is missing, from the last visible one to the first.
    private fun refreshVisibleImages() {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            for (i in lastVisibleItemPosition downTo firstVisibleItemPosition) {
                // The layout manager reports −1 when nothing is visible, and positions can exceed
                // the list during changes, so both bounds are checked.
                if (i > -1 && i < imageList.size) {
                    val data = imageList[i]
                    if (!data.isExistImg) {
                        // The tag is built from imageId. The matching "image_download_done_change"
                        // event carries it back, and idOf recovers the id.
                        ImageDownloadManager.download(ImageDownloadManager.imageTag(data.imageId), GameRules.getPreviewUrl(data.previewImage), FilePathHelper.previewPath(data.previewImage))
                    }
                }
            }
        }
    }

    private fun subscribeRxBus() {
        // The subscription is bound with bindUntilDestroy. Events are filtered by name before
        // onRxEvent sees them.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { rxBusEvent -> eventNameFilter(rxBusEvent) }
            .compose(bindUntilDestroy())
            .subscribe({ rxBusEvent -> onRxEvent(rxBusEvent) }, { throwable -> onRxError(throwable) })
    }

    /**
     * Only these names pass. "gold_change" passes, but onRxEvent has no branch for it, so it has
     * no effect here.
     */
    private fun eventNameFilter(rxBusEvent: RxBusEvent<*>): Boolean {
        val event = rxBusEvent.event
        return event == "sub_change"
                || event == "image_download_done_change"
                || event == "image_buy"
                || event == "image_play_change"
                || event == "image_delete"
                || event == "gold_change"
    }

    /**
     * Each branch casts data to the type its event carries. A failed cast throws inside the
     * subscriber, which RxJava routes to onRxError and which ends the subscription.
     */
    private fun onRxEvent(rxBusEvent: RxBusEvent<*>) {
        val data = rxBusEvent.data
        when (rxBusEvent.event) {
            "sub_change" -> {
                if (ImageUtils.isSubscribed()) {
                    setBannerVisible(false)
                }
                adapter?.notifyDataSetChanged()
            }
            "image_download_done_change" -> {
                // Keys not recognized by ImageDownloadManager.isImageTag are ignored. Data of
                // another type throws ClassCastException.
                val taskKey = (data as PuzzleExtra).tag as String
                if (ImageDownloadManager.isImageTag(taskKey)) {
                    val key = ImageDownloadManager.idOf(taskKey)
                    // A grid bean is marked as present and its row is rebound by viewIndex. The
                    // target image is not in imageMap, so it is matched through currentImage and
                    // reloaded.
                    if (imageMap.containsKey(key)) {
                        val bean = imageMap.getValue(key)
                        bean.isExistImg = true
                        adapter?.notifyItemChanged(bean.viewIndex)
                    } else if (currentImage?.imageId == key) {
                        currentImage!!.isExistImg = true
                        loadCurrentImage()
                    }
                }
            }
            "image_buy" -> {
                // Only a bean still locked is re-read from SPConfig; an already unlocked bean is
                // left unchanged.
                val imageId = data as String
                if (imageMap.containsKey(imageId)) {
                    val imageInfoBean = imageMap.getValue(imageId)
                    if (!imageInfoBean.unlock) {
                        imageInfoBean.unlock = SPConfig.isBuyImage(imageId)
                        adapter?.notifyItemChanged(imageInfoBean.viewIndex)
                    }
                }
            }
            "image_play_change" -> {
                // title carries the imageId, subtitle the play code, ratio the progress and
                // gridSize the grid. rewardPending is recomputed before checkRefreshFlags, so the
                // overlay decision uses the new counts.
                val bean = data as PuzzleSettings
                val imageId = bean.title
                if (imageMap.containsKey(imageId)) {
                    val imageInfoBean = imageMap.getValue(imageId)
                    imageInfoBean.playCode = bean.subtitle
                    imageInfoBean.progress = bean.ratio
                    imageInfoBean.gird = bean.gridSize
                    adapter?.notifyItemChanged(imageInfoBean.viewIndex)
                    rewardPending = isAllPlayed()
                    refreshPlayCounts()
                    checkRefreshFlags()
                }
            }
            "image_delete" -> {
                // Clearing the play code hides the progress and done badges on rebind, while the
                // stored progress value stays unchanged.
                val bean = data as PuzzleSettings
                val imageId = bean.title
                if (imageMap.containsKey(imageId)) {
                    val imageInfoBean = imageMap.getValue(imageId)
                    imageInfoBean.playCode = null
                    adapter?.notifyItemChanged(imageInfoBean.viewIndex)
                }
            }
        }
    }

    private fun onRxError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * An empty grid returns false, so an event whose atlas holds only the target never counts as
     * completed. For example, counts [2, 0, 1] give false, and [1, 3, 1] give true.
     */
    private fun isAllPlayed(): Boolean {
        if (imageList.isEmpty()) return false
        for (data in imageList) {
            val count = SPConfig.getImagePlayCount(data.imageId)
            if (count == 0) return false
        }
        return true
    }

    /**
     * The first call sizes playCounts to match imageList and loads the placeholder card into the
     * grid. Every call then copies each image's play count into the matching index and redraws.
     * Returns early while imageList is empty, which leaves playCounts empty too.
     */
    private fun refreshPlayCounts() {
        if (imageList.isEmpty()) return
        if (playCounts.isEmpty()) {
            repeat(imageList.size) {
                playCounts.add(0)
            }
            loadBackground(R.drawable.ic_event_puzzle_none_card)
        }
        playCounts.forEachIndexed { index, _ ->
            playCounts[index] = SPConfig.getImagePlayCount(imageList[index].imageId)
        }
        gridView.refresh()
    }

    /**
     * Starts five resource checks or downloads that share one counter. Each completion increments
     * count and calls applyActivityTheme, which does its work only when the count reaches 5. For
     * example, three cached files and two downloads produce calls with 1 to 5 in whatever order
     * they finish.
     */
    private fun loadTitleImages() {
        activityBean?.let {
            findViewById<AppCompatTextView>(R.id.tv_sub_title).text = it.titleText
            val maxRes = 5
            var count = 0
            val end: () -> Unit = {
                applyActivityTheme(maxRes, ++count)
            }
            prepareResource(it.topImg, end)
            prepareResource(it.topLogo, end)
            prepareResource(it.titleBg1, end)
            prepareResource(it.titleBg2, end)
            prepareResource(it.lineFlag, end)
        }
    }

    // Applies the event's colors and images once all of its resources are ready.
    private fun applyActivityTheme(maxRes: Int, count: Int) {
        // Downloads can complete after the user has left, so a finishing activity is not restyled.
        if (isFinishing) {
            return
        }
        val bean = activityBean
        // Color.parseColor throws IllegalArgumentException on a malformed color string from the
        // event data.
        if (bean != null && count == maxRes) {
            lineColor = Color.parseColor(bean.lineColor)
            bgColor = Color.parseColor(bean.bgColor)
            // Rebinding all items makes the holders read the new lineColor and bgColor.
            adapter?.notifyDataSetChanged()
            applyStyles()
            findViewById<AppCompatTextView>(R.id.tv_sub_title).setTextColor(Color.parseColor(bean.titleColor))
            loadImageInto(R.id.iv_bg, bean.topImg)
            loadImageInto(R.id.iv_title, bean.topLogo, true)
            loadImageInto(R.id.iv_best, bean.lineFlag, true)
            loadViewBackground(R.id.tv_sub_title, bean.titleBg1, R.drawable.ic_event_puzzle_none_bq)
            loadBackground(bean.titleBg2)
        }
    }

    /**
     * Shows the target preview if it is on disk; otherwise it starts the download. The matching
     * download-done event later sets isExistImg and calls this again.
     */
    private fun loadCurrentImage() {
        currentImage?.let {
            if (it.isExistImg) {
                ImageUtils.loadImage(imageView.getContext(), FilePathHelper.previewPath(it.previewImage), imageView, false, it.pixelpic)
            } else {
                ImageDownloadManager.download(ImageDownloadManager.imageTag(it.imageId), GameRules.getPreviewUrl(it.previewImage), FilePathHelper.previewPath(it.previewImage))
            }
        }
    }

    private fun loadActivity(id: String) {
        val activities = ContentRepository.getActivityData()
        // Only the first atlas of the matching event is used.
        val targetActivity = activities.firstOrNull { it.id == id }

        // An unknown id or an event without atlases closes the page before any loading starts.
        if (targetActivity == null || targetActivity.atlasIds.isEmpty()) {
            clearGridMask()
            finish()
            return
        }

        activityBean = targetActivity
        val atlasId = targetActivity.atlasIds[0].toString()
        currentAtlasId = atlasId

        Observable.create<List<ImageInfoBean>> { emitter ->
            loadAtlasImages(atlasId, emitter)
        }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { images ->
                findViewById<View>(R.id.ll_loading).visibility = View.GONE
                val targetId = targetActivity.target
                val normalImages = ArrayList<ImageInfoBean>()
                // The image whose id equals the event's target becomes currentImage. If several
                // match, the last one wins; all others form the grid.
                for (image in images) {
                    if (image.imageId == targetId) {
                        currentImage = image
                    } else {
                        normalImages.add(image)
                    }
                }
                imageList.clear()
                imageList.addAll(normalImages)
                imageMap.clear()
                // viewIndex records each bean's position, so later events can notify exactly one
                // row.
                normalImages.forEachIndexed { index, imageInfoBean ->
                    imageInfoBean.viewIndex = index
                    imageMap[imageInfoBean.imageId] = imageInfoBean
                }
                adapter?.notifyDataSetChanged()
                // The delay lets RecyclerView lay out the new items; before layout, the visible
                // positions are −1 and no previews would be requested.
                recyclerView.postDelayed({ finishInit() }, 100)
                // rewardPending must be set before checkRefreshFlags and refreshPlayCounts read
                // it.
                rewardPending = isAllPlayed()
                loadCurrentImage()
                checkRefreshFlags()
                refreshPlayCounts()
                loadTitleImages()
            }
            .subscribe({ }, { _ ->
                clearGridMask()
                finish()
            })
    }

    private fun finishInit() {
        refreshVisibleImages()
    }

    /**
     * Always syncs the grid's visibility with rewardPending. The overlay appears only while
     * resumed, with a target image, all images played and the atlas flag still set. The flag is
     * cleared first, so the overlay shows once per atlas.
     */
    private fun checkRefreshFlags() {
        val gridView = findViewById<View>(R.id.grid_view)
        gridView.visibility = if (rewardPending) View.GONE else View.VISIBLE
        if (!resumed) {
            return
        }
        if (currentImage != null && rewardPending && SPConfig.isShowRewardState(currentAtlasId)) {
            SPConfig.setShowRewardState(currentAtlasId, false)
            if (currentImage!!.isExistImg) {
                ImageUtils.loadImage(findViewById<AppCompatImageView>(R.id.iv_lock_image).context, FilePathHelper.previewPath(currentImage!!.previewImage), findViewById<AppCompatImageView>(R.id.iv_lock_image), false, currentImage!!.pixelpic)
            }
            // The light keeps rotating with an 8000 ms period until hideUnlockOverlay clears it.
            ImageUtils.startRotation(findViewById<View>(R.id.iv_light), 1000L * 8)
            val flUnlock = findViewById<View>(R.id.fl_unlock)
            flUnlock.visibility = View.VISIBLE
            val alphaAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            alphaAnim.setDuration(300)
            flUnlock.startAnimation(alphaAnim)
            val flUnlockContent = findViewById<View>(R.id.fl_unlock_content)
            val scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
            scaleAnim.setDuration(380)
            // The enter button appears only after the content's 380 ms scale-in ends.
            scaleAnim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    showEnterButton()
                }
            })
            flUnlockContent.startAnimation(scaleAnim)
        }
    }

    private fun showEnterButton() {
        val tvEnter = findViewById<View>(R.id.tv_enter)
        tvEnter.visibility = View.VISIBLE
        val enterAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        enterAnim.setDuration(380)
        tvEnter.startAnimation(enterAnim)
    }

    /**
     * Reached from back, from every finish path and from onDestroy, so it can run more than once
     * for the same view.
     */
    private fun clearGridMask() {
        gridView.recycleBitmap()
    }

    /**
     * Stops the light rotation started in checkRefreshFlags before hiding the overlay.
     */
    private fun hideUnlockOverlay() {
        findViewById<View>(R.id.iv_light).clearAnimation()
        findViewById<View>(R.id.fl_unlock).visibility = View.GONE
    }

    /**
     * Sizes each item as a square: screen width minus two gaps, divided by the span count. For
     * example, 1080 px, a gap of 30 and a span of 3 give (1080 − 60) / 3 = 340 px.
     */
    private inner class ImageViewHolder(parent: ViewGroup, layoutId: Int, private val onItemClickListener: BannerClickListener<ImageInfoBean>) : BannerAdapter.BaseItemHolder<ImageInfoBean>(parent, layoutId) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val lockTagView: View = itemView.findViewById<View>(R.id.fl_tag)
        private val adView: View = itemView.findViewById<View>(R.id.iv_ad)
        private val coinView: View = itemView.findViewById<View>(R.id.iv_coin)
        private val vipView: View = itemView.findViewById<View>(R.id.iv_vip)
        private val imageView: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val progressView: View = itemView.findViewById<View>(R.id.fl_progress)
        private val progressText: AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val roundedView: RoundedCornerView = itemView.findViewById(R.id.rounded_view)
        private val loadingView: View = itemView.findViewById<View>(R.id.iv_load)
        private val lockView: View = itemView.findViewById<View>(R.id.iv_lock)
        private val doneView: View = itemView.findViewById<View>(R.id.fl_done)
        /**
         * The bean last bound, passed to the click listener.
         */
        private var p: ImageInfoBean? = null

        init {
            val imageSize = (ScreenUtil.getScreenWidth() - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val layoutParams = itemView.layoutParams
            layoutParams.width = imageSize
            layoutParams.height = imageSize
            itemView.layoutParams = layoutParams
            roundedView.outLineWidth = ScreenUtil.dpToPx(6.0f)
            roundedView.radius = ScreenUtil.dpToPx(12.0f)
        }

        override fun bind(data: ImageInfoBean?) {
            bindData(data as ImageInfoBean)
        }

        /**
         * Colors are read at bind time, which is why theme changes rebind the whole list. The
         * badges follow adState: 2 or 3 = ad, 1 = coin, 5 = vip, 4 = lock. The lock tag hides when
         * the image is unlocked or covered by a subscription. With a play code, progress below 1
         * shows the percentage and progress of 1 or more shows the done badge.
         */
        fun bindData(data: ImageInfoBean) {
            p = data
            roundedView.outLineColor = lineColor
            roundedView.refresh()
            cardView.setCardBackgroundColor(bgColor)
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            val vip = ImageUtils.isSubscribed()
            lockTagView.visibility = if (data.unlock || vip && ImageInfoBean.isVipUnlockState(data.adState)) View.GONE else View.VISIBLE
            adView.visibility = if ((data.adState == 2 || data.adState == 3)) View.VISIBLE else View.GONE
            coinView.visibility = if (data.adState == 1) View.VISIBLE else View.GONE
            vipView.visibility = if (data.adState == 5) View.VISIBLE else View.GONE
            lockView.visibility = if (data.adState == 4) View.VISIBLE else View.GONE
            progressView.visibility = if (!TextUtils.isEmpty(data.playCode) && data.progress < 1.0f) View.VISIBLE else View.GONE
            // The value is truncated, so progress 0.456 shows "45%".
            progressText.text = (data.progress * 100).toInt().toString() + "%"
            // The mask's play state is on only for a downloaded image that has a play code and is
            // unfinished.
            val playing = data.isExistImg && !TextUtils.isEmpty(data.playCode) && data.progress < 1.0f
            doneView.visibility = if (TextUtils.isEmpty(data.playCode) || data.progress < 1.0f) View.GONE else View.VISIBLE
            imageView.playState = playing
            if (data.isExistImg) {
                loadingView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(imageView.getContext(), FilePathHelper.previewPath(data.previewImage), imageView, false, data.pixelpic)
            } else {
                loadingView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        override fun onClick(view: View?) {
            super.onClick(view)
            LastClickTracker.track()
            // Passes the bound bean and its adapter position to the listener set in setupAdapter.
            onItemClickListener.onItemClick(p, absoluteAdapterPosition)
        }
    }

    /**
     * Spans of 3 illustrate the rules: column 0 gets a full left gap, the last column a full right
     * gap, and middle columns half a gap on each side. The first row gets half a gap on top, and
     * the last row gets bottomSpacingPx below it.
     */
    private class GridSpacingDecoration(private val bottomSpacingPx: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildLayoutPosition(view)
            if (position < DiscoverFragment.spanCount) {
                outRect.top = DiscoverFragment.bannerGap / 2
            }
            if (position % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                outRect.right = DiscoverFragment.bannerGap
            } else if (position % DiscoverFragment.spanCount == 0) {
                outRect.left = DiscoverFragment.bannerGap
            } else {
                outRect.right = DiscoverFragment.bannerGap / 2
                outRect.left = DiscoverFragment.bannerGap / 2
            }
            // For example, 7 items in 3 columns make 3 rows. Position 6 gives ceil(7 / 3) = 3 and
            // gets the bottom space; position 5 gives ceil(6 / 3) = 2 and does not.
            val rowCount = ceil(state.itemCount.toDouble() / DiscoverFragment.spanCount).toInt()
            if (ceil((position + 1).toDouble() / DiscoverFragment.spanCount).toInt() == rowCount) {
                outRect.bottom = bottomSpacingPx
            }
        }
    }

    companion object Launcher {
        fun launch(context: Context, eventId: String) {
            // An empty or null id starts nothing. Otherwise the id travels as "groupKey", which
            // initData reads.
            if (TextUtils.isEmpty(eventId)) {
                return
            }
            val intent = Intent(context, EventPuzzleActivity::class.java)
            intent.putExtra("groupKey", eventId)
            context.startActivity(intent)
        }
    }
}
