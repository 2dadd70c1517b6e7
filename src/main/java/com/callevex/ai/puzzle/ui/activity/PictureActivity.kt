/*
 * Shows one theme's pictures in a grid and lets the player open, buy or unlock each one. loadTheme
 * is the main data path: on an IO thread it reads the theme, its image rows and the saved play
 * records, then on the main thread it stores `theme`, rebuilds imageList and imageMap, sets
 * lockType and refreshes the grid, the bottom bar and the gift reward. After that, RxBus events
 * for purchases, downloads, play progress, gold and subscription update single items through
 * imageMap and each item's viewIndex, without reloading. Missing preview files are downloaded as
 * rows become visible, and their completion comes back through the bus. The bottom bar offers
 * either a discounted coin purchase of the whole theme or a subscription, depending on lockType.
 */
package com.callevex.ai.puzzle.ui.activity

import android.animation.AnimatorSet
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.android.material.appbar.AppBarLayout
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.UnLockType
import com.callevex.ai.puzzle.ui.dialog.UnlockPictureDialog
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import com.callevex.ai.puzzle.utils.ToastUtils
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.rxlife.rx.RxSchedulers
import app.download.ImageDownloadManager
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import com.zaldelia.rxlife.mvp.LifecycleListener
import com.zaldelia.rxlife.rxbus.RxBus
import io.reactivex.Observable
import ads.manager.AdRemoveManager
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil

/**
 * desc   : 图片列表
 */
class PictureActivity : JigRxBaseActivity<PicturePresenter>(), LifecycleListener {

    /**
     * Built in initImageGrid directly over imageList, so every change to imageList must be
     * followed by a notify call on it. Callers use safe calls in case it has not been built yet.
     */
    private var adapter: BannerAdapter<ImageInfoBean>? = null       //图片列表适配器
    /**
     * Gold value currently shown in coinText. refreshGoldAnimation animates from this value to the
     * stored balance, then overwrites it.
     */
    private var gold = 0

    /**
     * Null until loadTheme's result arrives on the main thread. Methods that need it either return
     * early or yield 0 while it is null.
     */
    private var theme: ThemeInfoBean? = null                  //主题
    /**
     * Stays 0 unless some image has adState 4 or 5. In that case it holds the adState of the last
     * such image in list order, and it decides both the bottom panel and what ll_buy does.
     */
    private var lockType: Int = 0                             //主题解锁方式
    private var goldAnimator: AnimatorSet? = null             //金币动画
    /**
     * Snapshot of whether the theme was already a favorite when it loaded. saveCollectState
     * compares against it on exit to decide whether to raise the favorites red point.
     */
    private var collected: Boolean = false
    /**
     * Gates the interstitial check in the bus handler, so an ad is only offered while this screen
     * is in the foreground.
     */
    private var resumed: Boolean = false                      //Activity 是否显示

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv) }
    private val coinText by lazy { findViewById<AppCompatTextView>(R.id.tv_coin) }
    private val collectIcon by lazy { findViewById<AppCompatImageView>(R.id.iv_collect) }
    private val bgImage by lazy { findViewById<AppCompatImageView>(R.id.iv_bg) }

    private val bottomLayout by lazy { findViewById<View>(R.id.fl_bottom) }
    private val rewardsLayout by lazy { findViewById<View>(R.id.fl_rewards) }

    /**
     * Backing list of the adapter, in display order. imageMap indexes the same objects by imageId,
     * so bus events can find an item and its viewIndex without a search.
     */
    private val imageList = ArrayList<ImageInfoBean>()
    private val imageMap = HashMap<String, ImageInfoBean>()

    /**
     * Fraction of the summed locked prices charged to unlock the whole theme. For example, locked
     * prices totalling 250 cost (250 * 0.2).toInt() = 50 coins.
     */
    private val coinRatio = 0.2f

    override fun getLayoutId(): Int = R.layout.activity_picture

    override fun createPresenter(): PicturePresenter = PicturePresenter()

    /**
     * Any touch anywhere hides the rewards popup from showFlyToShop before normal dispatch, so
     * tapping elsewhere dismisses it. The touch still reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (rewardsLayout.visibility == View.VISIBLE) {
            rewardsLayout.visibility = View.GONE
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // The balance is read before the theme loads, so coinText is correct immediately. At this
        // point theme is still null, so refreshBottomVisibility only hides the bar.
        gold = SPConfig.getGold()
        coinText.text = gold.toString()
        // A missing extra becomes an empty key. The same key is passed to loadTheme, which queries
        // the theme and its images by it as an atlasId.
        val groupKey = intent.getStringExtra("groupKey") ?: ""
        refreshBottomVisibility()
        updateCollectIcon(groupKey)
        loadTheme(groupKey)
    }

    override fun afterInit() {
        super.afterInit()
        //设置点击事件
        setOnClickListeners(
            R.id.ll_buy,
            R.id.iv_back, R.id.iv_collect, R.id.fl_coin,
            R.id.fl_bottom,
            R.id.iv_gift
        )
        //设置点击动画
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_collect), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_coin), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_gift), 0.95f)
        //注册rxBus
        subscribeRxBus()
        // Preview downloads are queued when scrolling stops and during slow scrolls (under 3 px
        // per step). Fast flings therefore do not queue downloads for rows that only flash past.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    cacheVisiblePreviews()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (abs(dy) < 3) {
                    cacheVisiblePreviews()
                }
            }
        })
    }

    override fun initListeners() {
        super.initListeners()
        val menuLayout = findViewById<View>(R.id.rl_menu)
        StatusBarHelper.fitStatusBar(menuLayout)
        // Attaches the adapter, layout manager and spacing decoration before any data arrives.
        // loadTheme later fills imageList and notifies the adapter.
        initImageGrid()

        val animation = findViewById<View>(R.id.iv_load)
        ImageUtils.startRotation(animation)

        val bottomLayout = findViewById<View>(R.id.fl_bottom)
        // Hidden until loadTheme and refreshBottomVisibility decide whether this theme offers a
        // purchase panel.
        bottomLayout.visibility = View.GONE

        //商店入口 - 小红点显示
        refreshShopRedDot()

        //菜单栏跟随变化透明度
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        val alphaView = findViewById<View>(R.id.view_alpha)
        // verticalOffset runs from 0 down to -totalScrollRange as the bar collapses, so alpha goes
        // from 0 to 1. For example, offset -150 with range 300 gives 0.5.
        appBarLayout.addOnOffsetChangedListener { appBarLayout1: AppBarLayout, verticalOffset: Int ->
            // 根据滚动的偏移量计算透明度
            alphaView.alpha = abs(verticalOffset.toFloat() / appBarLayout1.totalScrollRange)
        }

        //调整 大图标题位置
        menuLayout.post {
            // Runs after layout, so heights and screen positions are measured. The title is
            // centred one third of the way down the space between the menu's bottom and the app
            // bar's height. For example, with appBar 900, menu at y 60 and height 120, and title
            // height 100: bottomDistance = 720, margin = 240 - 50 + 120 = 310, and topMargin =
            // 370.
            val bigTitle = findViewById<View>(R.id.rl_info)
            // 获取工具栏在屏幕上的位置
            val menuLocation = IntArray(2)
            menuLayout.getLocationOnScreen(menuLocation)
            // 动态设置内容的 topMargin
            //动态调整距离 中间偏上
            val bottomDistance = appBarLayout.height - menuLocation[1] - menuLayout.height
            val margin = bottomDistance / 3 - bigTitle.height / 2 + menuLayout.height
            val layoutParams = bigTitle.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = menuLocation[1] + margin
            bigTitle.layoutParams = layoutParams
        }
    }


    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // The click sound plays for every click routed here, including ids that fall into the
        // empty else branch.
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.iv_back -> {
                saveCollectState()
                finish()
            }

            R.id.iv_collect -> {
                // isCollect is captured at click time, so onConfirm always writes its inverse.
                // Adding a favorite applies at once; removing one waits for the TipDialog
                // confirmation. The theme was checked non-null above, so the `!!` inside onConfirm
                // relies on that check.
                val theme = this.theme ?: return
                val isCollect = SPConfig.isCollectTheme(theme.atlasId)
                fun onConfirm() {
                    SPConfig.setCollectThemeState(this.theme!!.atlasId, !isCollect)
                    ConfigUpdater.notifyThemeCollect(this.theme!!.atlasId)
                    updateCollectIcon(this.theme!!.atlasId)
                }
                if (!isCollect) {
                    onConfirm()
                    ToastUtils.show(mContext, getString(R.string.jis_add_favorites), Toast.LENGTH_SHORT)
                } else {
                    TipDialog.create(mContext, false, getString(R.string.jis_remove_favorites)) {
                        onConfirm()
                    }.setOkText(getString(R.string.cs_delete))

                }
            }

            R.id.ll_buy -> {
                // Only lockType 4 (whole-theme coin unlock) and 5 (subscription) react. Any other
                // value ignores the tap.
                when (lockType) {
                    //金币解锁整个主题
                    4 -> showUnlockAllDialog()

                    //订阅解锁
                    5 -> SubActivity.start(mContext)
                }
            }

            R.id.fl_coin -> CoinDialogs.show(mContext)

            // Reaching this branch means the id matched, so view is non-null here.
            R.id.iv_gift -> showFlyToShop(view!!)

            else -> {}
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the activity has started finishing. It only updates preferences and notifies
        // listeners.
        saveCollectState()
    }

    override fun onPause() {
        super.onPause();
        resumed = false
        updateBanner(false)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updateBanner(true)
    }

    /**
     * Raises the favorites red point only when the theme was not a favorite on entry but is one
     * now. If nothing changed, or the favorite was removed, this does nothing.
     */
    private fun saveCollectState() {
        val theme = this.theme ?: return
        if (!collected && SPConfig.isCollectTheme(theme.atlasId)) {
            collected = false
            SPConfig.RED_COLLECT_IMG.value = true
            ConfigUpdater.notifyRedPoint()
        }
    }

    /**金币数量变化动画*/
    private fun refreshGoldAnimation() {
        // Cancels any running pulse so two animators do not fight over coinText. The new one
        // starts from the last value shown.
        goldAnimator?.cancel()
        val targetGold = SPConfig.getGold()
        goldAnimator = TextAnimationHelper.buildPulseAnimator(coinText, gold, targetGold)
        gold = targetGold
    }

    /**商店红点提示刷新*/
    private fun refreshShopRedDot() {
        findViewById<View>(R.id.iv_shop_red)
            .visibility = if (SPConfig.SHOP_AD_COIN_COUNT.value > 0) View.VISIBLE else View.GONE
    }

    /**缓存界面中的图片*/
    private fun cacheVisiblePreviews() {
        // Walks the visible positions from last to first and skips indexes outside imageList,
        // which covers the -1 returned when nothing is laid out. Each missing preview is
        // downloaded under its image tag, and completion returns as image_download_done_change.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        for (i in last downTo first) {
            if (i <= -1 || i >= imageList.size) continue
            val item = imageList[i]
            if (!item.isExistImg) {
                val downloadManager = ImageDownloadManager
                val key = ImageDownloadManager.imageTag(item.imageId)
                val src = GameRules.getPreviewUrl(item.previewImage)
                val dst = FilePathHelper.previewPath(item.previewImage)
                downloadManager.download(key, src, dst)
            }
        }
    }

    /**
     * Sum of prices of images still locked. It is 0 when theme is null or everything is unlocked.
     * For example, prices 100 and 150 locked plus one unlocked image give 250.
     */
    private val coinAlbumLock: Int
        get() {
            val theme = this.theme ?: return 0
            var coinUnlock = 0
            for (info in theme.list) {
                if (!info.unlock) coinUnlock += info.price
            }
            return coinUnlock
        }

    /**
     * Opens no dialog when nothing is left to pay. On confirm, the balance is read again because
     * it may change while the dialog is open. Too few coins opens the coin dialog; otherwise it
     * deducts the discounted price, marks every image in the theme as bought (already unlocked
     * ones included) and marks the theme as bought.
     */
    private fun showUnlockAllDialog() {
        val srcCoin = coinAlbumLock
        if (srcCoin == 0) return
        // Truncates toward zero. For example, a locked total of 12 gives 2.4, which becomes 2
        // coins.
        val dstCoin = (srcCoin * coinRatio).toInt()
        val title = mContext.getString(R.string.cs_un_lock_all)
        val message = java.lang.String.format(title, dstCoin.toString())
        TipDialog.create(mContext, false, message) {
            val goldNum = SPConfig.getGold()
            if (goldNum < dstCoin) {
                CoinDialogs.show(mContext)
            } else {
                SPConfig.addGold(-dstCoin, true)
                for (info in theme!!.list) {
                    SPConfig.setBuyImageState(info.imageId, true)
                    ConfigUpdater.notifyImageBuy(info.imageId)
                    info.unlock = true
                }
                SPConfig.setBuyThemeState(theme!!.atlasId, true)
                ConfigUpdater.notifyThemeBuy(theme!!.atlasId)
                //数据埋点
                EventLogger.logEvent("coin_spend", "coin_spend", "atlas_unlock")
                EventLogger.logEvent("unlock", "atlas_unlock", theme!!.atlasId)
                AnalyticsTracker.logAtlasShow(theme!!.atlasId)
                //刷新界面
                adapter?.notifyDataSetChanged()
                refreshBottomVisibility()
            }
        }
    }


    /**
     * Checks the file on an IO thread and delivers the result to the callback on the main thread.
     * The stream is composed with bindToLifecycle like the other streams here.
     */
    private fun checkFileExistsAsync(previewImage: String, callback: (Boolean) -> Unit) {
        Observable.create<Boolean> { emitter ->
            val file = File(FilePathHelper.previewPath(previewImage))
            emitter.onNext(file.exists())
            emitter.onComplete()
        }
            .compose(bindToLifecycle())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { exists ->
                callback(exists)
            }
            .doOnError { }
            .subscribe()
    }

    private fun subscribeRxBus() {
        // Only the listed event names pass the filter. An exception thrown inside the handler,
        // such as a failed cast of event.data, goes to the error consumer, which prints it, and
        // the subscription ends under RxJava rules.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event ->
                event.event in arrayOf(
                    "sub_change",
                    "image_download_done_change",
                    "image_buy",
                    "image_play_change",
                    "on_check_show_remove_ad_event",
                    "shop_ad_coin_sum_change",
                    "image_delete",
                    "gold_change"
                )
            }
            .compose(bindToLifecycle())
            .subscribe({ event ->
                when (event.event) {
                    "sub_change" -> {
                        // Subscribing changes the VIP tag and click rules of tiles, so the whole
                        // grid rebinds and the bottom bar is recalculated.
                        refreshBottomVisibility()
                        if (ImageUtils.isSubscribed()) updateBanner(false)
                        adapter?.notifyDataSetChanged()
                    }

                    "image_download_done_change" -> {
                        // Download completions carry a String tag. An atlas tag means this theme's
                        // background; an image tag means a grid tile.
                        val extra = event.data as PuzzleExtra
                        val tag = extra.tag as String
                        if (ImageDownloadManager.isAtlasTag(tag)) {
                            val key = ImageDownloadManager.idOf(tag)
                            // This return@subscribe only ends handling of this one event. It skips
                            // atlas downloads that belong to another theme.
                            if (theme?.atlasId != key) return@subscribe
                            theme!!.isExistImg = true
                            ImageUtils.loadImage(
                                bgImage.context,
                                FilePathHelper.previewPath(theme!!.previewImage),
                                bgImage,
                                false,
                                theme!!.pixelpic
                            )
                        } else if (ImageDownloadManager.isImageTag(tag)) {
                            val key = ImageDownloadManager.idOf(tag)
                            if (imageMap.containsKey(key)) {
                                val info = imageMap[key]!!
                                info.isExistImg = true
                                // Rebinding the tile at its viewIndex swaps the loading spinner
                                // for the preview image.
                                adapter?.notifyItemChanged(info.viewIndex)
                            }
                        }
                    }

                    "image_buy" -> {
                        val imageId = event.data as String
                        if (imageMap.containsKey(imageId)) {
                            val info = imageMap[imageId]!!
                            // Only locked items are re-checked against stored purchases. The bar
                            // is refreshed for any known image, because the locked total may have
                            // changed.
                            if (!info.unlock) {
                                info.unlock = SPConfig.isBuyImage(imageId)
                                adapter?.notifyItemChanged(info.viewIndex)
                            }
                            refreshBottomVisibility()
                        }
                    }

                    "image_play_change" -> {
                        // title carries the imageId, subtitle the play code, ratio the progress
                        // fraction and gridSize the grid. The gift reward is refreshed without
                        // animation.
                        val bean = event.data as PuzzleSettings
                        if (imageMap.containsKey(bean.title)) {
                            val info = imageMap[bean.title]!!
                            info.playCode = bean.subtitle
                            info.progress = bean.ratio
                            info.gird = bean.gridSize
                            adapter?.notifyItemChanged(info.viewIndex)
                            showGiftReward(false)
                        }
                    }

                    "on_check_show_remove_ad_event" -> {
                        // The interstitial is only offered while the screen is resumed and ads are
                        // not removed.
                        if (resumed && !AdRemoveManager.isAdRemoved()) {
                            ImageUtils.checkShowInterstitial(mContext)
                        }
                    }

                    "shop_ad_coin_sum_change" -> refreshShopRedDot()

                    "image_delete" -> {
                        val bean = event.data as PuzzleSettings
                        if (imageMap.containsKey(bean.title)) {
                            val info = imageMap[bean.title]!!
                            // With playCode null, bind hides both the progress and the done badges
                            // for this tile.
                            info.playCode = null
                            adapter?.notifyItemChanged(info.viewIndex)
                        }
                    }

                    "gold_change" -> refreshGoldAnimation()
                }
            }) { it.printStackTrace() }
    }

    /**
     * Grid cell. The init block makes it square, bind maps an ImageInfoBean to its badges and
     * image, and onClick forwards the bound item to the adapter's click listener.
     */
    private inner class ImageViewHolder(
        parent: ViewGroup,
        layoutId: Int,
        private val clickListener: BannerClickListener<ImageInfoBean>
    ) : BannerAdapter.BaseItemHolder<ImageInfoBean>(parent, layoutId) {
        private var item: ImageInfoBean? = null
        private val tagView: View = itemView.findViewById(R.id.fl_tag)
        private val adView: View = itemView.findViewById(R.id.iv_ad)
        private val coinView: View = itemView.findViewById(R.id.iv_coin)
        private val vipView: View = itemView.findViewById(R.id.iv_vip)
        private val imageView: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val progressLayout: View = itemView.findViewById(R.id.fl_progress)
        private val progressText: AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val loadingView: View = itemView.findViewById(R.id.iv_load)
        private val lockView: View = itemView.findViewById(R.id.iv_lock)
        private val doneView: View = itemView.findViewById(R.id.fl_done)

        init {
            val screenW = ScreenUtil.getScreenWidth()
            // Screen width minus two outer gaps, split evenly over the columns. For example, width
            // 1080, gap 30 and 3 columns give (1080 - 60) / 3 = 340 px, and the height is set the
            // same.
            val nw = (screenW - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val layout = itemView.layoutParams
            layout.width = nw
            layout.height = nw
            itemView.layoutParams = layout
        }

        override fun bind(bean: ImageInfoBean) {
            item = bean
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            val isSubscribed = ImageUtils.isSubscribed()
            // The tag layer hides for unlocked items, and also for subscribers when
            // isVipUnlockState accepts the item's adState.
            tagView.visibility =
                if (bean.unlock || (isSubscribed && ImageInfoBean.isVipUnlockState(bean.adState))) View.GONE else View.VISIBLE
            //广告图标
            if (bean.adState == 2 || bean.adState == 3) {
                // adState 2 and 3 show the ad badge. The click handler maps 3 to
                // UnLockType.CoinAndAD and 2 to UnLockType.Ad.
                adView.visibility = View.VISIBLE
            } else {
                adView.visibility = View.GONE
            }
            //金币图标
            if (bean.adState == 1) {
                // adState 1 shows the coin badge and maps to UnLockType.Coin on click. adState 5
                // below shows VIP, and adState 4 shows the lock.
                coinView.visibility = View.VISIBLE
            } else {
                coinView.visibility = View.GONE
            }
            //VIP图标
            if (bean.adState == 5) {
                vipView.visibility = View.VISIBLE
            } else {
                vipView.visibility = View.GONE
            }
            //锁图标
            if (bean.adState == 4) {
                lockView.visibility = View.VISIBLE
            } else {
                lockView.visibility = View.GONE
            }
            //进度
            progressLayout.visibility =
                if (bean.playCode.isNullOrEmpty() || bean.progress >= 1) View.GONE else View.VISIBLE
            // progress is a 0..1 fraction shown as a truncated percent. For example, 0.456 shows
            // "45%".
            progressText.text = "${(bean.progress * 100).toInt()}%"
            // True only for a downloaded image whose game has started but not finished. It is
            // passed on to the image view's playState.
            val isPlay = bean.isExistImg && !bean.playCode.isNullOrEmpty() && bean.progress < 1
            // A game counts as finished when it has a play code and progress has reached 1.
            // Finished games replace the progress badge with the done badge.
            doneView.visibility = if (!bean.playCode.isNullOrEmpty() && bean.progress >= 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            imageView.playState = isPlay
            // Without the preview file, the spinner stays until a download event sets isExistImg
            // and rebinds this position.
            if (bean.isExistImg) {
                loadingView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(
                    imageView.context,
                    FilePathHelper.previewPath(bean.previewImage),
                    imageView,
                    false,
                    bean.pixelpic
                )
            } else {
                loadingView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // Passes the bound item and its current adapter position to the listener given in
            // initImageGrid.
            clickListener.onItemClick(item, absoluteAdapterPosition)
        }
    }


    /**
     * Only type-3 themes have a bottom bar. lockType picks the coin panel (4) or the VIP panel
     * (5). In coin mode the bar hides once every image is unlocked or the locked total is 0, and
     * it shows the full and discounted prices.
     */
    private fun refreshBottomVisibility() {
        if (theme?.type != 3) {
            bottomLayout.visibility = View.GONE
            return
        }
        findViewById<View>(R.id.ll_coin_unlock)
            .visibility = if (lockType == 4) View.VISIBLE else View.GONE

        findViewById<View>(R.id.ll_vip).visibility =
            if (lockType == 5) View.VISIBLE else View.GONE

        if (lockType == 4) {
            var unlock = true
            for (info in theme!!.list) {
                if (!info.unlock) {
                    unlock = false
                }
            }
            val coinPrice = coinAlbumLock
            bottomLayout.visibility = if (unlock || coinPrice == 0) View.GONE else View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_src_coin).text = coinPrice.toString()
            findViewById<AppCompatTextView>(R.id.tv_dst_coin).text =
                (coinPrice * coinRatio).toInt().toString()
        } else if (lockType == 5) {
            // In subscription mode the bar only shows to players who are not subscribed.
            bottomLayout.visibility = if (ImageUtils.isSubscribed()) View.GONE else View.VISIBLE
        } else {
            bottomLayout.visibility = View.GONE
        }
    }


    /**
     * On the IO thread it loads the theme by key and checks its preview file. It then indexes all
     * play records by code and, for each image, derives the file state, unlock state, play code
     * and saved progress. The `!!` means a key with no theme row reaches no onNext, so the screen
     * stays in its loading state.
     */
    private fun loadTheme(type: String) {
        Observable.create<ThemeInfoBean> { emitter ->
            //主题
            val theme = ThemeInfoDao.getInstance().queryByAtlasId(type)!!
            val path = FilePathHelper.previewPath(theme.previewImage)
            theme.isExistImg = File(path).exists()
            //子项
            val list = ImageInfoDao.getInstance().queryByAtlasId(type)
            val allPlayInfo = PlayInfoDao.getInstance().all
            val map: MutableMap<String, PlayInfoBean> = HashMap()
            for (info in allPlayInfo) {
                // If two records share a code, the later one in the query result wins.
                map[info.code] = info
            }
            for (info in list) {
                val fullPath = FilePathHelper.previewPath(info.previewImage)
                info.isExistImg = File(fullPath).exists()
                // adState 0 means free. Any other state is unlocked only when a stored purchase
                // exists for the imageId.
                info.unlock = info.adState == 0
                if (!info.unlock) {
                    info.unlock = SPConfig.isBuyImage(info.imageId)
                }
                val code = SPConfig.getImageConnectPlayCode(info.imageId)
                info.playCode = code
                //游戏进度
                if (!code.isNullOrEmpty() && map.containsKey(code)) {
                    val music = map[code]!!
                    info.progress = music.progress
                    info.gird = music.grid
                }
            }
            theme.list = list
            emitter.onNext(theme)
            emitter.onComplete()
        }.compose(bindToLifecycle())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { bean ->
                findViewById<View>(R.id.ll_loading).visibility = View.GONE
                // theme is set on the main thread before any of the code below reads it.
                theme = bean

                findViewById<AppCompatTextView>(R.id.tv_sub_title).text =
                    theme!!.list.size.toString() + " " + getString(R.string.jig_puzzle_pieces)
                findViewById<AppCompatTextView>(R.id.tv_title).text = bean.name.toString()
                collectIcon.visibility =
                    if (bean.type == 3) View.VISIBLE else View.GONE
                //清除主题更新红点
                if (bean.type == 3 && SPConfig.RED_THEME_IMG.value) {
                    val themeIndex = SPConfig.THEME_UP_INDEX.value
                    if (themeIndex != null ) {
                        if (themeIndex == bean.displayIndex) {
                            SPConfig.RED_THEME_IMG.value = false
                            ConfigUpdater.notifyRedPoint()
                        }
                    }
                }
                collected = SPConfig.isCollectTheme(bean.atlasId)
                // Provisional. refreshBottomVisibility below recalculates it once lockType is
                // known.
                bottomLayout.visibility = if (bean.type == 3) View.VISIBLE else View.GONE

                imageList.clear()
                imageList.addAll(bean.list)
                imageMap.clear()
                // viewIndex ties each item to its adapter position for notifyItemChanged. For
                // items with a duplicate imageId, the later one replaces the earlier in imageMap.
                for ((i, item) in imageList.withIndex()) {
                    if (item.adState == 4 || item.adState == 5) {
                        lockType = item.adState
                    }
                    item.viewIndex = i
                    imageMap[item.imageId] = item
                }
                adapter?.notifyDataSetChanged()
                // Delayed by 100 ms so the grid has laid out new rows before visible positions are
                // read.
                recyclerView.postDelayed({ cacheVisiblePreviews() }, 100)
                refreshBottomVisibility()
                // The first display animates the gift icon. Later progress updates call
                // showGiftReward without animation.
                showGiftReward(true)
                //主题图片下载
                checkFileExistsAsync(theme!!.previewImage) { exists ->
                    if (exists) {
                        theme!!.isExistImg = true
                        ImageUtils.loadImage(
                            bgImage.context,
                            FilePathHelper.previewPath(theme!!.previewImage),
                            bgImage,
                            false,
                            bean.pixelpic
                        )
                    } else {
                        ImageDownloadManager.download(
                            ImageDownloadManager.atlasTag(theme!!.atlasId),
                            GameRules.getPreviewUrl(theme!!.previewImage),
                            FilePathHelper.previewPath(theme!!.previewImage)
                        )
                    }
                }
            }
            .subscribe()
    }

    private fun updateCollectIcon(key: String) {
        // The key is an atlasId. The filled or outlined icon reflects the stored favorite state.
        val isCollect = SPConfig.isCollectTheme(key)
        //收藏图标变化
        collectIcon.setImageResource(if (isCollect) R.drawable.pt_tj_bq1 else R.drawable.pt_tj_bq1_2)
    }

    /**主题完成奖励展示*/
    private fun showGiftReward(anim: Boolean) {
        // Only type 3 and type 4 themes show a completion reward. The icon is visible when
        // rewardNum is positive and the reward has not been recorded as claimed.
        val theme = this.theme ?: return
        if (theme.type != 3 && theme.type != 4) {
            return
        }
        val text = findViewById<AppCompatTextView>(R.id.tv_gift_dsc)
        text.text = getString(R.string.jig_atlas_reward, theme.rewardNum.toString())
        findViewById<AppCompatTextView>(R.id.tv_gift_coin).text = "+" + theme.rewardNum
        val giftLayout = findViewById<View>(R.id.iv_gift)
        val vis = theme.rewardNum > 0 && !SPConfig.getThemeRewardState(theme.atlasId)
        giftLayout.visibility = if (!vis) View.GONE else View.VISIBLE
        if (vis && anim) {
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_loop)
            // Each cycle takes 200 ms, and repeatCount 5 gives 6 cycles in total.
            animation.duration = 200
            animation.repeatCount = 5
            giftLayout.setAnimation(animation)
        }
    }

    private fun initImageGrid() {
        // Taps are ignored until the preview is downloaded. Unlocked or VIP-eligible items open
        // SelectGirdActivity with their play code. adState 4 offers the whole-theme unlock, and 5
        // opens the subscription screen. Other states open the single-picture unlock dialog.
        adapter = object : BannerAdapter<ImageInfoBean>(imageList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<ImageInfoBean> {
                return ImageViewHolder(
                    parent, R.layout.item_picture_child
                ) { o, _ ->
                    val item = o as ImageInfoBean
                    if (!item.isExistImg) return@ImageViewHolder
                    val isSubscribed = ImageUtils.isSubscribed()
                    if (item.unlock || (isSubscribed && ImageInfoBean.isVipUnlockState(item.adState))) {
                        SelectGirdActivity.start(mContext, item.imageId, item.playCode)
                    } else {
                        if (item.adState == 4) {
                            showUnlockAllDialog()
                        } else if (item.adState == 5) {
                            SubActivity.start(mContext)
                        } else {
                            // 1 maps to coin, 3 to coin and ad, and any other state (2 included)
                            // to ad only.
                            val unlockType = when (item.adState) {
                                1 -> UnLockType.Coin
                                3 -> UnLockType.CoinAndAD
                                else -> UnLockType.Ad
                            }
                            UnlockPictureDialog.show(
                                mContext, unlockType, item.price, item
                            ) {
                                // The callback re-checks the stored purchase, so the game opens
                                // only if the picture was actually bought.
                                val buy = SPConfig.isBuyImage(item.imageId)
                                if (buy) {
                                    SelectGirdActivity.start(mContext, item.imageId, item.playCode)
                                }
                            }
                        }
                    }
                }
            }
        }
        val rv = recyclerView
        rv.adapter = adapter
        val layoutManager = GridLayoutManager(mContext, DiscoverFragment.spanCount, GridLayoutManager.VERTICAL, false)
        // Bottom spacing for the last row when the bottom bar is hidden.
        val navBarHeight = ScreenUtil.dpToPx(20f).toInt()
        rv.layoutManager = layoutManager
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val location = IntArray(2)

            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // First-row items get half a gap on top. The last column gets a full right gap,
                // the first a full left gap, and middle columns half on each side. For example,
                // with 3 columns, position 0 gets left = gap, 1 gets gap/2 on each side, and 2
                // gets right = gap.
                val pos = parent.getChildLayoutPosition(view)
                if (pos < DiscoverFragment.spanCount) {
                    outRect.top = DiscoverFragment.bannerGap / 2
                }
                if (pos % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                    outRect.right = DiscoverFragment.bannerGap
                } else if (pos % DiscoverFragment.spanCount == 0) {
                    outRect.left = DiscoverFragment.bannerGap
                } else {
                    outRect.right = DiscoverFragment.bannerGap / 2
                    outRect.left = DiscoverFragment.bannerGap / 2
                }
                // 最后一行留出底部栏的高度
                val rowCount = ceil(state.itemCount.toDouble() / DiscoverFragment.spanCount).toInt()
                if (ceil((pos + 1).toDouble() / DiscoverFragment.spanCount).toInt() == rowCount) {
                    if (bottomLayout.visibility != View.GONE) {
                        bottomLayout.getLocationOnScreen(location)
                        outRect.bottom = window.decorView.height - location[1]
                    } else {
                        outRect.bottom = navBarHeight
                    }
                }
            }
        })
    }


    private fun updateBanner(load: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }

    private fun showFlyToShop(view: View) {
        // Made INVISIBLE rather than GONE so the popup is laid out and has a width. The post runs
        // after that layout.
        rewardsLayout.visibility = View.INVISIBLE
        rewardsLayout.post {
            val location = IntArray(2)
            val x: Float
            val y: Float
            view.getLocationOnScreen(location)
            // The popup is placed 10 dp below the gift view with its right edge aligned to the
            // view's. For example, view x 900 with width 120 and popup width 400 give x = 620.
            y = (location[1] + view.height + ScreenUtil.dpToPx(10f))
            x = (location[0] + view.width - 1f * rewardsLayout.width)
            rewardsLayout.y = y
            rewardsLayout.x = x
            rewardsLayout.visibility = View.VISIBLE
        }
    }

    companion object Launcher {
        /**
         * An empty key opens nothing and logs nothing. Otherwise the key is logged and passed as
         * the groupKey extra that initData reads.
         */
        fun start(context: Context, groupKey: String) {
            if (TextUtils.isEmpty(groupKey)) return
            //数据埋点
            EventTracker.reportAlbumOpen(groupKey)
            val intent = Intent(context, PictureActivity::class.java)
            intent.putExtra("groupKey", groupKey)
            context.startActivity(intent)
        }
    }
}
