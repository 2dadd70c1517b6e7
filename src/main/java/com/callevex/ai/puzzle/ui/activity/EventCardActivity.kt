/*
 * Shows one event's card page. The event id from the launching intent picks an ActivityBean, and
 * its first atlas id drives a background query of the theme, image and play tables. The image
 * whose id equals the event's target is shown alone in the header, and the rest fill a grid
 * RecyclerView through BannerAdapter and EventCardViewHolder. imageList and imageMap (keyed by
 * image id, with each bean's viewIndex) are shared by loading, binding and the RxBus handlers,
 * which update beans in place and refresh single cells. Five header files are checked or
 * downloaded, and the event's colours and images are applied only after all five have completed.
 * When every grid image has a nonzero play count, the header mask is hidden, and the first time
 * per atlas while the page is resumed a reward panel animates in with an enter button.
 */
package com.callevex.ai.puzzle.ui.activity

import adapter.BannerAdapter
import adapter.BannerClickListener
import ads.manager.BannerAdHelper
import animation.AnimationListener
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
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBus
import app.download.DownloadListener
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
import com.callevex.ai.puzzle.ui.view.RoundedCornerView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import app.download.DownloadTask
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import io.reactivex.Observable
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.BitmapRecycler
import app.util.LogUtil
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.ScaleTouchEffect
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil

class EventCardActivity : JigTemplateActivity() {
    companion object {
        /**
         * Puts the event id under the "groupKey" extra, which initData reads back; an empty id
         * returns without starting the page.
         */
        fun newInstance(context: Context, eventId: String) {
            if (TextUtils.isEmpty(eventId)) {
                return
            }
            val intent = Intent(context, EventCardActivity::class.java)
            intent.putExtra("groupKey", eventId)
            context.startActivity(intent)
        }
    }

    /**
     * Outline and background colours read by applyColors and by every bound grid cell; they start
     * at these defaults and are replaced by the event's lineColor and bgColor in applyTheme.
     */
    private var lineColor = Color.parseColor("#9AE4FF")
    private var bgColor = Color.parseColor("#2DA1CB")

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv) }

    private val imageView by lazy { findViewById<AppCompatImageView>(R.id.iv_image) }
    private val imageViewMask by lazy { findViewById<AppCompatImageView>(R.id.iv_mask) }
    private val roundedCornerMask by lazy { findViewById<RoundedCornerView>(R.id.rounded_view_mask) }

    /**
     * Created in setupAdapter over imageList, so the grid changes by refilling imageList and
     * notifying this adapter.
     */
    private var adapter: BannerAdapter<Any>? = null
    /**
     * Grid items in display order: every image of the atlas except the event target. An index here
     * equals the item's adapter position and its bean.viewIndex.
     */
    private val imageList: MutableList<ImageInfoBean> = ArrayList()
    /**
     * Holds the same beans as imageList, keyed by imageId, so RxBus handlers can find a bean and
     * its viewIndex; the target image is not in it and is matched through imageBean instead.
     */
    private val imageMap: HashMap<String, ImageInfoBean> = HashMap()

    /**
     * First atlas id of the event, used as the key of SPConfig's one-time reward flag.
     */
    private var atlasId: String = ""
    /**
     * The target image shown in the header and opened from the enter button; null until loading
     * finishes, or when no image matches the target.
     */
    private var imageBean: ImageInfoBean? = null
    private var activityBean: ActivityBean? = null

    /**
     * True only when imageList is non-empty and each grid image has a nonzero play count;
     * recomputed after loading and after each play change.
     */
    private var allPlayed = false

    /**
     * True between onResume and onPause; updateRewardState opens the reward panel only while it is
     * set.
     */
    private var curPage = false

    override fun getLayoutId(): Int =
        R.layout.activity_event_card

    /**
     * A missing extra is passed on as an empty key; when no event matches, loadActivityData
     * finishes the page.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        //从配置文件获取该groupKey对应的模板和原图图集信息
        loadActivityData(intent.getStringExtra("groupKey") ?: "")
    }

    override fun afterInit() {
        super.afterInit()
        // fl_unlock has no branch in onViewClick, so clicking it only plays the click sound.
        setOnClickListeners(R.id.iv_back, R.id.tv_enter, R.id.fl_unlock, R.id.cv_unlock, R.id.iv_lock_close)
        //点击动画
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_enter), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.cv_unlock), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_lock_close), 0.9f)

        // Events that arrive before loading finishes are ignored, because each handler first looks
        // the image up in imageMap or compares it with imageBean.
        subscribeRxBus()

        // Both callbacks call scrollToTop to request previews missing for the visible cells: when
        // scrolling settles, and also during slow scrolling.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                //滚动停止时，下载可见item中缺失的图片
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollToTop()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A step of 0, 1 or 2 pixels counts as slow; for example dy = -2 triggers a check
                // and dy = 15 does not.
                if (abs(dy) < 3) {
                    scrollToTop()
                }
            }
        })
    }

    private fun subscribeRxBus() {
        // Keeps only the six event names handled below; bindUntilDestroy ends the subscription
        // when the activity is destroyed.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                when (it.event) {
                    "sub_change",
                    "image_download_done_change",
                    "image_buy",
                    "image_play_change",
                    "image_delete",
                    "gold_change" -> true
                    else -> false
                }
            }
            .compose(bindUntilDestroy<RxBusEvent<*>>())
            .subscribe({
                when (it.event) {
                    "sub_change" -> {
                        // Cells are rebound in every case because bind uses the subscription state
                        // to decide whether VIP-state images count as unlocked.
                        if (ImageUtils.isSubscribed()) {
                            setBannerVisibility(false)
                        }
                        adapter?.notifyDataSetChanged()
                    }

                    "image_download_done_change" -> {
                        // data must be a PuzzleExtra with a String tag; any other shape throws in
                        // the consumer, which in RxJava ends this subscription and goes to the
                        // error callback below.
                        val info = it.data as PuzzleExtra
                        val savePath = info.tag as String
                        // The tag is the one given to ImageDownloadManager. Only image preview
                        // tags are handled, and the image id is recovered from the tag.
                        if (ImageDownloadManager.isImageTag(savePath)) {
                            val imageId = ImageDownloadManager.idOf(savePath)
                            // Grid images only have their own cell refreshed; otherwise the id is
                            // compared with the header target, whose view is reloaded through
                            // refreshCurrentImage.
                            if (imageMap.containsKey(imageId)) {
                                val bean = imageMap[imageId]!!
                                bean.isExistImg = true
                                adapter?.notifyItemChanged(bean.viewIndex)
                            } else {
                                if (imageBean?.imageId == imageId) {
                                    imageBean!!.isExistImg = true
                                    refreshCurrentImage()
                                }
                            }
                        }

                    }

                    "image_buy" -> {
                        // unlock is re-read from SPConfig instead of set to true, and beans that
                        // are already unlocked are skipped.
                        val imageId = it.data as String
                        if (imageMap.containsKey(imageId)) {
                            val bean = imageMap[imageId]!!
                            if (!bean.unlock) {
                                bean.unlock = SPConfig.isBuyImage(imageId)
                                adapter?.notifyItemChanged(bean.viewIndex)
                            }
                        }
                    }

                    "image_play_change" -> {
                        // Here PuzzleSettings.title is used as the image id, subtitle as the play
                        // code, ratio as the progress and gridSize as the grid.
                        val msgData = it.data as PuzzleSettings
                        if (imageMap.containsKey(msgData.title)) {
                            val bean = imageMap[msgData.title]!!
                            bean.playCode = msgData.subtitle
                            bean.progress = msgData.ratio
                            bean.gird = msgData.gridSize
                            adapter?.notifyItemChanged(bean.viewIndex)

                            // A play change can complete the set, so allPlayed is recomputed
                            // before the mask and the reward panel are updated.
                            allPlayed = checkAllPlayed()
                            updateRewardState()
                        }
                    }

                    "image_delete" -> {
                        val msgData = it.data as PuzzleSettings
                        if (imageMap.containsKey(msgData.title)) {
                            val bean = imageMap[msgData.title]!!
                            // Clearing playCode hides the progress and done badges in bind;
                            // progress and gird keep their old values.
                            bean.playCode = null
                            adapter?.notifyItemChanged(bean.viewIndex)
                        }
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Requests a preview download for each visible grid item whose file is not local yet, walking
     * from the last visible position to the first. The download tag comes from imageTag(imageId),
     * which the image_download_done_change handler turns back into the id.
     */
    private fun scrollToTop() {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            val visibleLastPos = layoutManager.findLastVisibleItemPosition()
            val visibleFirstPos = layoutManager.findFirstVisibleItemPosition()
            // With nothing laid out, both positions are RecyclerView.NO_POSITION (-1); the loop
            // then runs once with i = -1, and the i > -1 test skips it.
            if (visibleFirstPos > visibleLastPos) {
                return
            }
            for (i in visibleLastPos downTo visibleFirstPos) {
                //再一次检查当前可视item是否合法
                if (i > -1 && i < imageList.size) {
                    val bean = imageList[i]
                    if (!bean.isExistImg) {
                        ImageDownloadManager.download(
                            ImageDownloadManager.imageTag(bean.imageId),
                            GameRules.getPreviewUrl(bean.previewImage),
                            FilePathHelper.previewPath(bean.previewImage)
                        )
                    }
                }
            }
        }
    }

    override fun initListeners() {
        super.initListeners()
        //状态栏处理
        val topView = findViewById<View>(R.id.rl_menu)
        // Fits rl_menu to the status bar before layoutInfoBelowHeader measures its position.
        StatusBarHelper.fitStatusBar(topView)
        //初始化颜色
        applyColors()
        //RecyclerView初始化
        setupAdapter()
        //loading动画
        val loadingView = findViewById<View>(R.id.iv_load)
        // Keeps spinning until loadActivityData hides ll_loading.
        ImageUtils.startRotation(loadingView)
        //AppBarLayout滑动监听，控制头图区域的透明度
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        val viewAlpha = findViewById<View>(R.id.view_alpha)
        // Fades view_alpha in as the app bar collapses: alpha = |offset| / totalScrollRange. For
        // example, offset -150 with a range of 600 gives 0.25, and a fully collapsed bar gives 1.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
            val totalRange = layout.totalScrollRange
            val absVerticalOffset = abs(verticalOffset)
            viewAlpha.alpha = absVerticalOffset.toFloat() / totalRange
        })
        // Posted so the header has been laid out and has a real height and screen position when it
        // is measured.
        topView.post(Runnable {
            layoutInfoBelowHeader(topView)
        })
    }

    //界面元素一些比例计算
    private fun layoutInfoBelowHeader(headView: View) {
        val childView = findViewById<View>(R.id.rl_info)
        val location = IntArray(2)
        headView.getLocationOnScreen(location)
        // rl_info's top margin becomes the header's bottom edge in screen coordinates; for
        // example, a header at y = 60 with height 140 gives a margin of 200 px.
        val topPosition = location[1] + headView.height
        val marginLayoutParams = childView.getLayoutParams() as ViewGroup.MarginLayoutParams
        marginLayoutParams.topMargin = topPosition
        childView.setLayoutParams(marginLayoutParams)

        //背景图比例不变
        val backView = findViewById<View>(R.id.iv_bg)
        val layoutParams = backView.layoutParams
        // Integer arithmetic keeps the width-to-height ratio; a 720 px wide screen gives 720 × 936
        // / 1080 = 624 px.
        layoutParams.height = ScreenUtil.getScreenWidth() * 936 / 1080
        backView.layoutParams = layoutParams
    }

    //设置不同的颜色
    private fun applyColors() {
        // Runs once with the default colours from initListeners and again from applyTheme with the
        // event's colours.
        roundedCornerMask.outLineWidth = ScreenUtil.dpToPx(6f)
        roundedCornerMask.radius = ScreenUtil.dpToPx(12f)
        roundedCornerMask.outLineColor = lineColor
        roundedCornerMask.refresh()

        val roundedCornerUnlock = findViewById<RoundedCornerView>(R.id.rounded_view_unlock)
        roundedCornerUnlock.outLineWidth = ScreenUtil.dpToPx(6f)
        roundedCornerUnlock.radius = ScreenUtil.dpToPx(12f)
        roundedCornerUnlock.outLineColor = lineColor
        roundedCornerUnlock.refresh()

        findViewById<View>(R.id.view_alpha).setBackgroundColor(bgColor)
        findViewById<View>(R.id.cl_root).setBackgroundColor(bgColor)
        val unlockCardView = findViewById<CardView>(R.id.cv_unlock)
        unlockCardView.setCardBackgroundColor(bgColor)
        val lockCardView = findViewById<CardView>(R.id.cv_lock)
        lockCardView.setCardBackgroundColor(bgColor)
        findViewById<View>(R.id.iv_mask).setBackgroundColor(bgColor)
    }

    //初始化适配器和布局管理器
    private fun setupAdapter() {
        // Each cell click reaches onItemClicked with its bound item cast to ImageInfoBean, so
        // imageList must hold only such beans.
        adapter = object : BannerAdapter<Any>(imageList) {
            override fun onCreateViewHolder(p0: ViewGroup, p1: Int): BannerAdapter.BaseItemHolder<Any> {
                return EventCardViewHolder(
                    p0, R.layout.item_event_card,
                    object : BannerClickListener<Any> {
                        override fun onItemClick(item: Any?, position: Int) {
                            val bean = item as ImageInfoBean
                            onItemClicked(bean, position)
                        }
                    })
            }

        }
        recyclerView.adapter = adapter
        // The span count and the gaps are shared with DiscoverFragment, so the cell width in
        // EventCardViewHolder and the offsets in GridSpacingDecoration add up across a row.
        val layoutManager = GridLayoutManager(mContext, DiscoverFragment.spanCount, RecyclerView.VERTICAL, false)
        val height = ScreenUtil.dpToPx(20f)
        recyclerView.layoutManager = layoutManager
        // Only the grid's bottom spacing comes from here. Side and top gaps use
        // DiscoverFragment.bannerGap.
        recyclerView.addItemDecoration(GridSpacingDecoration(height.toInt()))
    }

    /**
     * Cells whose preview is not local yet do nothing. Unlocked images, and VIP-state images while
     * subscribed, open SelectGirdActivity with the saved play code. adState 5 opens SubActivity,
     * and any other locked state shows UnlockPictureDialog.
     */
    private fun onItemClicked(bean: ImageInfoBean, index: Int) {
        if (!bean.isExistImg) {
            return
        }
        if (bean.unlock || (ImageUtils.isSubscribed() && ImageInfoBean.isVipUnlockState(bean.adState))) {
            SelectGirdActivity.start(mContext, bean.imageId, bean.playCode)
        } else {
            val adState = bean.adState
            if (adState == 5) {
                SubActivity.start(mContext)
            } else {
                //1为金币解锁，3为金币或广告解锁，其余为广告解锁
                val type = when (adState) {
                    1 -> UnLockType.Coin
                    3 -> UnLockType.CoinAndAD
                    else -> UnLockType.Ad
                }
                // The callback checks SPConfig, so the image opens only once a purchase has been
                // recorded for it.
                UnlockPictureDialog.show(mContext, type, bean.price, bean) {
                    if (SPConfig.isBuyImage(bean.imageId)) {
                        SelectGirdActivity.start(mContext, bean.imageId, bean.playCode)
                    }
                }
            }
        }
    }

    //加载活动数据
    private fun loadActivityData(groupKey: String) {
        //读取活动列表
        val activityBeans = ContentRepository.getActivityData()
        //根据groupkey取出对应的数据
        var findBean: ActivityBean? = null
        // The first event with a matching id wins; a missing event, or one without atlas ids,
        // finishes the page instead.
        for (bean in activityBeans) {
            if (bean.id == groupKey) {
                findBean = bean
                break
            }
        }
        if (findBean != null && findBean.atlasIds.isNotEmpty()) {
            val eventBean: ActivityBean = findBean
            activityBean = eventBean
            //取出atlasIds中的第一个元素作为当前活动的图集id
            val currentAtlasId = eventBean.atlasIds[0].toString()
            atlasId = currentAtlasId
            // Runs on the IO scheduler: it sets file existence, unlock and play state on each
            // bean, then hands the list to the main thread through ioToMain.
            Observable.create<List<ImageInfoBean>> {
                //检查图集预览图是否已存在本地
                val albumBean = ThemeInfoDao.getInstance().queryByAtlasId(currentAtlasId)!!
                val previewImgPath = FilePathHelper.previewPath(albumBean.previewImage)
                albumBean.isExistImg = File(previewImgPath).exists()

                val images = ImageInfoDao.getInstance().queryByAtlasId(currentAtlasId)
                //查询数据库里面存在的玩法游戏信息
                val playInfoBeans = PlayInfoDao.getInstance().getAll()
                // Play records keyed by code, so each image's saved play code finds its progress
                // and grid; a duplicate code keeps the last record.
                val playMap = HashMap<String, PlayInfoBean>()
                for (playInfoBean in playInfoBeans!!) {
                    playMap[playInfoBean.code] = playInfoBean
                }

                //判断各种配置情况
                for (bean in images!!) {
                    val bitmapPath = FilePathHelper.previewPath(bean.previewImage)
                    val exists = File(bitmapPath).exists()
                    bean.isExistImg = exists
                    //adState为0时默认解锁，否则看是否已购买
                    bean.unlock = bean.adState == 0
                    if (!bean.unlock) {
                        bean.unlock = SPConfig.isBuyImage(bean.imageId)
                    }
                    // The play code saved for this image links it to a PlayInfoBean; progress and
                    // gird are copied only when that record still exists.
                    bean.playCode = SPConfig.getImageConnectPlayCode(bean.imageId)
                    if (!TextUtils.isEmpty(bean.playCode) && playMap.containsKey(bean.playCode)) {
                        val infoBean = playMap[bean.playCode]!!
                        bean.progress = infoBean.progress
                        bean.gird = infoBean.grid
                    }
                }
                it.onNext(images)
                it.onComplete()
            }
                .compose(bindUntilDestroy<List<ImageInfoBean>>())
                .compose(RxSchedulers.ioToMain<List<ImageInfoBean>>())
                .doOnNext { list ->
                    findViewById<View>(R.id.ll_loading).visibility = View.GONE
                    //目标图片单独展示，其余放入列表
                    val otherList = ArrayList<ImageInfoBean>()
                    // An image whose id equals target goes to imageBean, and if several match the
                    // last one wins; all other images keep their query order in the grid.
                    for (bean in list) {
                        if (bean.imageId == eventBean.target) {
                            imageBean = bean
                            continue
                        }
                        otherList.add(bean)
                    }
                    imageList.clear()
                    imageList.addAll(otherList)
                    imageMap.clear()
                    // viewIndex records each bean's adapter position, so the RxBus handlers can
                    // call notifyItemChanged without searching.
                    imageList.forEachIndexed { index, bean ->
                        bean.viewIndex = index
                        imageMap[bean.imageId] = bean
                    }
                    adapter?.notifyDataSetChanged()
                    // Delayed so the grid has laid out its first cells before the visible previews
                    // are requested.
                    recyclerView.postDelayed({ scrollToTop() }, 100)
                    loadHeaderImages()
                    // allPlayed must be set before updateRewardState reads it to toggle the mask
                    // and the panel.
                    allPlayed = checkAllPlayed()
                    refreshCurrentImage()
                    updateRewardState()
                }
                .subscribe()
        } else {
            releaseResources()
            finish()
        }
    }

    /**
     * Loads a file from the event directory; hasDefBitmap selects fit-center instead of
     * center-crop.
     */
    private fun loadImageInto(resId: Int, localPath: String, hasDefBitmap: Boolean = false) {
        val photoTopView1 = findViewById<AppCompatImageView>(resId)
        val localUrl = FilePathHelper.eventPath(localPath)
        if (hasDefBitmap) {
            ImageUtils.loadImageFitCenter(photoTopView1.getContext(), localUrl, photoTopView1)
        } else {
            ImageUtils.loadImageCenterCrop(photoTopView1.getContext(), localUrl, photoTopView1)
        }
    }

    /**
     * Decodes either an event file (a String) or a resource id (any other value is cast to Int)
     * off the main thread, then sets it as the view's background with defResId passed as the
     * fallback. If the activity is finishing when the bitmap arrives, the bitmap is recycled
     * instead.
     */
    private fun loadBitmapInto(resId: Int, fileName: Any, defResId: Int) {
        Observable.create<Bitmap> {
            if (fileName is String) {
                // If the file cannot be decoded, decodeFile returns null, which RxJava 2 rejects
                // as an error; the empty error handlers then leave the view unchanged.
                it.onNext(BitmapFactory.decodeFile(FilePathHelper.eventPath(fileName)))
            } else {
                it.onNext(BitmapFactory.decodeResource(resources, fileName as Int))
            }
            it.onComplete()
        }
            .compose(bindUntilDestroy<Bitmap>())
            .compose(RxSchedulers.ioToMain<Bitmap>())
            .doOnNext { bitmap ->
                if (!isFinishing) {
                    val view = findViewById<View>(resId)
                    ImageUtils.setViewBackground(view, bitmap, defResId)
                } else {
                    BitmapRecycler.recycle(bitmap)
                }
            }
            .doOnError { }
            .subscribe({ }, { })
    }

    /**
     * Calls doneCall once the event file is local, downloading it first when it is missing. A
     * failed download only logs in downloadFile, so doneCall never fires for that file and
     * applyTheme never reaches its count.
     */
    private fun dispatchTopImage(fileName: String, doneCall: () -> Unit) {
        val savePath = FilePathHelper.eventPath(fileName)
        checkFileThen(savePath) { exists ->
            if (exists) {
                doneCall.invoke()
            } else {
                //本地不存在时先下载
                downloadFile(GameRules.getEventUrl(fileName), savePath) {
                    doneCall.invoke()
                }
            }
        }
    }

    /**
     * Checks the file on the IO scheduler and calls back on the main thread; bindUntilDestroy
     * prevents the callback after destroy.
     */
    private fun checkFileThen(filePath: String, doneCall: (Boolean) -> Unit) {
        Observable.create<Boolean> {
            it.onNext(File(filePath).exists())
            it.onComplete()
        }
            .compose(bindUntilDestroy<Boolean>())
            .compose(RxSchedulers.ioToMain<Boolean>())
            .doOnNext {
                doneCall.invoke(it)
            }
            .doOnError { }
            .subscribe()
    }

    /**
     * Starts a high-priority download to savePath and passes savePath to doneCall on completion;
     * errors are only logged, and pause, progress and Wi-Fi waits are ignored.
     */
    private fun downloadFile(url: String, savePath: String, doneCall: (String) -> Unit) {
        DownloadTask.with(MainApplication.getContext())
            .url(url)
            .level(DownloadBean.LEVEL.HIGH)
            .savePath(savePath)
            .listener(object : DownloadListener {
                override fun onComplete(url: String?, path: String?, tag: Any?) {
                    doneCall.invoke(savePath)
                }

                override fun onPause(url: String?, path: String?, tag: Any?) {}

                override fun onError(url: String?, path: String?, e: Throwable?, tag: Any?) {
                    LogUtil.logInfo("onDownloadErr", url, e?.message)
                }

                override fun onProgress(url: String?, progress: Int, tag: Any?) {}

                override fun onWaitWifi(url: String?, path: String?, tag: Any?) {}
            })
            .start()
    }

    /**
     * Counts only grid images, not the header target. An empty grid returns false, so the reward
     * never shows for an atlas without other images.
     */
    private fun checkAllPlayed(): Boolean {
        if (imageList.isEmpty()) {
            return false
        }
        for (bean in imageList) {
            if (SPConfig.getImagePlayCount(bean.imageId) == 0) {
                return false
            }
        }
        return true
    }

    private fun loadHeaderImages() {
        activityBean?.let {
            findViewById<AppCompatTextView>(R.id.tv_sub_title).text = it.titleText
            //5张头图都准备好后再应用主题
            val count = intArrayOf(0)
            val length = 5
            val doneCall = { applyTheme(length, ++count[0]) }
            dispatchTopImage(it.topImg, doneCall)
            dispatchTopImage(it.topLogo, doneCall)
            dispatchTopImage(it.titleBg1, doneCall)
            dispatchTopImage(it.titleBg2, doneCall)
            dispatchTopImage(it.lineFlag, doneCall)
        }
    }

    /**
     * Does nothing while finishing. Once count reaches length, it swaps in the event's colours,
     * rebinds all cells so they pick up lineColor and bgColor, recolours the fixed views, and
     * loads the header images from the event files that are now local.
     */
    private fun applyTheme(length: Int, count: Int) {
        if (isFinishing) {
            return
        }
        val bean = activityBean
        if (bean != null && count == length) {
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse.
            lineColor = Color.parseColor(bean.lineColor)
            bgColor = Color.parseColor(bean.bgColor)
            adapter?.notifyDataSetChanged()
            applyColors()
            findViewById<AppCompatTextView>(R.id.tv_sub_title)
                .setTextColor(Color.parseColor(bean.titleColor))
            loadImageInto(R.id.iv_bg, bean.topImg)
            loadImageInto(R.id.iv_title, bean.topLogo, true)
            loadImageInto(R.id.iv_best, bean.lineFlag, true)

            // titleBg1 and titleBg2 become view backgrounds, with bundled drawables passed as
            // fallbacks.
            loadBitmapInto(R.id.tv_sub_title, bean.titleBg1, R.drawable.ic_event_card_none_bq1)
            loadBitmapInto(R.id.fl_bg2, bean.titleBg2, R.drawable.ic_event_card_none_bq2)
        }
    }

    /**
     * Shows the target preview when its file exists; otherwise it requests the download under the
     * image tag, and the image_download_done_change handler sets isExistImg and calls this again
     * to show it.
     */
    private fun refreshCurrentImage() {
        imageBean?.let {
            if (it.isExistImg) {
                ImageUtils.loadImage(
                    imageView.context, FilePathHelper.previewPath(it.previewImage), imageView, false, it.pixelpic
                )
            } else {
                //开始下载
                ImageDownloadManager.download(
                    ImageDownloadManager.imageTag(it.imageId),
                    GameRules.getPreviewUrl(it.previewImage),
                    FilePathHelper.previewPath(it.previewImage))
            }
        }
    }

    /**
     * Every registered view plays the click sound, including fl_unlock, which has no branch below.
     */
    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.iv_back -> {
                releaseResources()
                finish()
            }

            R.id.iv_lock_close -> {
                dismissUnlockPanel()
            }

            R.id.cv_unlock, R.id.tv_enter -> {
                dismissUnlockPanel()
                imageBean?.let {
                    // tv_enter and cv_unlock always close the panel, but open the target only when
                    // all grid images are played and its preview is local.
                    if (allPlayed && it.isExistImg) {
                        SelectGirdActivity.start(mContext, it.imageId, it.playCode)
                    }
                }
            }
        }
    }

    /**
     * Stops the rotating light before hiding the panel; hiding it also lets onBackPressed leave
     * the page again.
     */
    private fun dismissUnlockPanel() {
        findViewById<View>(R.id.iv_light).clearAnimation()
        findViewById<View>(R.id.fl_unlock).visibility = View.GONE
    }

    /**
     * Fades tv_enter in over 380 ms; it is called only after the panel content has finished
     * scaling in.
     */
    private fun showEnterButton() {
        val enterView = findViewById<View>(R.id.tv_enter)
        enterView.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = 380
        enterView.startAnimation(animation)
    }

    /**
     * Hides the header mask whenever allPlayed is true, even while paused. The panel opens only
     * while resumed, and SPConfig's per-atlas flag is cleared first so the panel appears once per
     * atlas; if the set is completed while paused, onResume runs this again.
     */
    private fun updateRewardState() {
        imageViewMask.visibility = if (allPlayed) View.GONE else View.VISIBLE
        if (!curPage) {
            return
        }
        if (imageBean != null && allPlayed && SPConfig.isShowRewardState(atlasId)) {
            SPConfig.setShowRewardState(atlasId, false)
            // The small image is loaded only when the target preview is local; otherwise
            // iv_lock_image keeps whatever the layout gives it.
            if (imageBean!!.isExistImg) {
                //加载小图
                val imgSmall = findViewById<AppCompatImageView>(R.id.iv_lock_image)
                val localUrl = FilePathHelper.previewPath(imageBean!!.previewImage)
                ImageUtils.loadImage(
                    imgSmall.context, localUrl, imgSmall,
                    false, imageBean!!.pixelpic
                )
            }
            //开始动画
            val viewLight = findViewById<View>(R.id.iv_light)
            ImageUtils.startRotation(viewLight, 8000L)
            val unlockLayout = findViewById<View>(R.id.fl_unlock)
            unlockLayout.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            animation.duration = 300
            unlockLayout.startAnimation(animation)

            //内容动画
            val contentUnlockLayout = findViewById<View>(R.id.fl_unlock_content)
            val animation1 = AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
            animation1.duration = 380
            // tv_enter appears only after the content's scale animation has ended.
            animation1.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    super.onAnimationEnd(animation)
                    showEnterButton()
                }
            })
            contentUnlockLayout.startAnimation(animation1)
        }
    }

    /**
     * While the reward panel is visible, back does nothing; the panel closes only through its own
     * buttons.
     */
    override fun onBackPressed() {
        if (findViewById<View>(R.id.fl_unlock).visibility == View.VISIBLE) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    override fun onPause() {
        super.onPause()
        curPage = false
        setBannerVisibility(false)
    }

    override fun onResume() {
        super.onResume()
        // curPage is set before updateRewardState so that a set completed while another screen was
        // open shows the panel on return.
        curPage = true
        updateRewardState()
        setBannerVisibility(true)
    }

    private fun setBannerVisibility(show: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }

    private fun releaseResources() {

    }

    /**
     * Binds one grid cell. It sizes the cell as a square from the screen width, applies the
     * current colours, and sets badges from adState, the play code and the progress.
     */
    private inner class EventCardViewHolder(
        parent: ViewGroup,
        layout: Int,
        bannerClickListener: BannerClickListener<Any>
    ) : BannerAdapter.BaseItemHolder<Any>(parent, layout) {
        private var rounded: RoundedCornerView
        private var imageView: GirdMaskImageView
        private var ivLock: View
        private var ivSearch: View
        private var ivDone: View
        private var ivLoad: View
        private var flProgress: View
        private var tvProgress: AppCompatTextView
        private var cardView: CardView
        private var ivAd: View
        private var ivCoin: View
        private var ivVip: View
        private var llTag: View
        private var imageBean: ImageInfoBean? = null
        private var bannerClickListener: BannerClickListener<Any>? = null

        init {
            this.bannerClickListener = bannerClickListener
            cardView = itemView.findViewById<CardView>(R.id.cardView)
            llTag = itemView.findViewById<View>(R.id.fl_tag)
            ivAd = itemView.findViewById<View>(R.id.iv_ad)
            ivCoin = itemView.findViewById<View>(R.id.iv_coin)
            ivVip = itemView.findViewById<View>(R.id.iv_vip)
            imageView = itemView.findViewById<GirdMaskImageView>(R.id.iv_image)
            flProgress = itemView.findViewById<View>(R.id.fl_progress)
            tvProgress = itemView.findViewById<AppCompatTextView>(R.id.tv_progress)
            ivLoad = itemView.findViewById<View>(R.id.iv_load)
            ivLock = itemView.findViewById<View>(R.id.iv_lock)
            ivDone = itemView.findViewById<View>(R.id.fl_done)
            ivSearch = itemView.findViewById<View>(R.id.iv_search)
            rounded = itemView.findViewById<View>(R.id.rounded_view) as RoundedCornerView

            //重新设置宽高
            val windowWith = ScreenUtil.getScreenWidth()
            val spaceWidth: Int = DiscoverFragment.bannerGap * 2
            // Square side = (screen width − 2 × bannerGap) / spanCount; with a 1080 px screen, a
            // gap of 30 and 3 columns, that is (1080 − 60) / 3 = 340 px.
            val iconWidth = (windowWith - spaceWidth) / DiscoverFragment.spanCount
            val layoutParams = itemView.layoutParams
            layoutParams.width = iconWidth
            layoutParams.height = iconWidth
            itemView.layoutParams = layoutParams

            //设置描边
            rounded.outLineWidth = ScreenUtil.dpToPx(6f)
            rounded.radius = ScreenUtil.dpToPx(12f)
        }

        override fun bind(t: Any) {
            bind(t as ImageInfoBean)
        }

        /**
         * Reads lineColor and bgColor on each bind, so notifyDataSetChanged after applyTheme
         * recolours every cell.
         */
        fun bind(bean: ImageInfoBean) {
            imageBean = bean
            rounded.outLineColor = lineColor
            rounded.refresh()
            cardView.setCardBackgroundColor(bgColor)

            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)

            val hasSubscribe = ImageUtils.isSubscribed()
            // The tag area is hidden for unlocked images and for VIP-state images while
            // subscribed. Inside it, adState 2 or 3 shows the ad icon, 1 the coin, 5 VIP and 4 the
            // lock, and 0 shows none.
            llTag.visibility = if (bean.unlock || (hasSubscribe && ImageInfoBean.isVipUnlockState(bean.adState)))
                View.GONE
            else View.VISIBLE
            if (bean.adState == 2 || bean.adState == 3) {
                ivAd.visibility = View.VISIBLE
            } else {
                ivAd.visibility = View.GONE
            }
            ivCoin.visibility = if (bean.adState == 1)
                View.VISIBLE
            else View.GONE

            ivVip.visibility = if (bean.adState == 5)
                View.VISIBLE
            else View.GONE

            ivLock.visibility = if (bean.adState == 4)
                View.VISIBLE else View.GONE

            // The progress badge shows only for started, unfinished images.
            flProgress.visibility = if (!TextUtils.isEmpty(bean.playCode)
                && bean.progress < 1f
            ) View.VISIBLE else View.GONE


            // toInt truncates, so progress 0.456 shows "45%".
            tvProgress.text = "${(bean.progress * 100).toInt()}%"
            // True when the preview is local and the image is started but unfinished; it drives
            // playState on the image and hides the search icon.
            val showIconState: Boolean =
                (bean.isExistImg && !TextUtils.isEmpty(bean.playCode) && bean.progress < 1f)
            // The done mark needs a play code and progress of at least 1.
            ivDone.visibility =
                if (TextUtils.isEmpty(bean.playCode) || bean.progress < 1f) View.GONE else View.VISIBLE
            imageView.playState = showIconState
            // The search icon shows only for images that are not in progress, not at exactly 1,
            // and never played according to SPConfig.
            ivSearch.visibility = if (showIconState || bean.progress == 1f
                || SPConfig.getImagePlayCount(bean.imageId) > 0
            ) View.GONE else View.VISIBLE
            if (bean.isExistImg) {
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(
                    imageView.getContext(), FilePathHelper.previewPath(bean.previewImage),
                    imageView, false, bean.pixelpic
                )
            } else {
                imageView.visibility = View.GONE
            }
        }

        /**
         * Reports the bound bean with its absolute adapter position; the bean is null only before
         * the first bind.
         */
        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            bannerClickListener?.onItemClick(imageBean, getAbsoluteAdapterPosition())
        }
    }

    /**
     * Gives first-row cells a top gap of half bannerGap, the outer columns a full bannerGap on
     * their outer side, middle columns half a gap on each side, and the last row bottomSpace.
     */
    private class GridSpacingDecoration(private val bottomSpace: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildLayoutPosition(view)
            // Positions below spanCount form the first row; with 3 columns, positions 0 to 2 get
            // the top gap.
            if (position < DiscoverFragment.spanCount) {
                outRect.top = DiscoverFragment.bannerGap / 2
            }
            // The column is position % spanCount; with 3 columns, positions 2, 5 and 8 take the
            // right branch and 0, 3 and 6 the left.
            if (position % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                outRect.right = DiscoverFragment.bannerGap
            } else if (position % DiscoverFragment.spanCount == 0) {
                outRect.left = DiscoverFragment.bannerGap
            } else {
                outRect.right = DiscoverFragment.bannerGap / 2
                outRect.left = DiscoverFragment.bannerGap / 2
            }
            // itemCount comes from the RecyclerView state, so the last row is recomputed on each
            // layout pass as items change.
            val count = state.itemCount
            //计算总的行数
            val rows = ceil(count.toDouble() / DiscoverFragment.spanCount).toInt()
            //当前item行数
            val currentRow = ceil((position + 1).toDouble() / DiscoverFragment.spanCount).toInt()
            // Rows are numbered from 1. For example, 7 items in 3 columns give ceil(7 / 3) = 3
            // rows, and only position 6, in row ceil(7 / 3) = 3, gets the bottom space.
            if (currentRow == rows) {
                outRect.bottom = bottomSpace
            }
        }
    }
}
