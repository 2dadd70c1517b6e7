/*
 * Runs a PvP lobby with two horizontal lists: grid sizes and picture themes. Snap helpers centre
 * one item in each list, and startGame reads those centred items to begin a match. A match shows
 * an overlay, replaces the opponent on a 100 ms timer and loads a random image from the theme's
 * atlases, downloading it when no local file exists. tryStartGame is called by the timer, the
 * image loader and the download callback, and it launches PvpGameActivity only after the random
 * 3–5 s target has passed and the image exists. The overlay's visibility marks a match in progress
 * for back, tap and network-loss handling.
 */
package com.callevex.ai.puzzle.ui.activity

import adapter.BannerAdapter
import adapter.BannerAdapter.BaseItemHolder
import adapter.BannerClickListener
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationListener
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.model.PvpInfoBean
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.AddPropDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleBalance
import app.config.PuzzleExtra
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import app.download.DownloadTask
import app.download.SimpleDownloadListener
import app.download.ImageDownloadManager
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers as MainSchedulers
import match.MatchAdapter
import io.reactivex.ObservableEmitter as RxEmitter
import io.reactivex.Observable as RxObservable
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.FileUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import io.reactivex.schedulers.Schedulers as WorkerSchedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

class PvpSelectActivity : JigTemplateActivity() {

    private val tipView by lazy { findViewById<AppCompatTextView>(R.id.tv_tip) }
    private val alphaView by lazy { findViewById<AppCompatTextView>(R.id.tv_alpha) }
    private val quadrantView by lazy { findViewById<AppCompatTextView>(R.id.tv_quadrant) }

    /**
     * Set to 0 by startMatching and raised by 100 on each timer tick. tryStartGame compares it
     * with targetMillis.
     */
    private var  elapsedMillis= 0L   // 已匹配时长（毫秒）
    /**
     * startMatching replaces this with 3000, 4000 or 5000 before any tick runs.
     */
    private var targetMillis = 5L//  本次匹配所需时长（毫秒）
    /**
     * Set when loadSelectedImage emits. tryStartGame waits until its isExistImg is true, and the
     * download callback sets that flag on whatever image this holds.
     */
    private var selectedImage: ImageInfoBean? = null
    /**
     * Set to true only during the 2 s ready delay in tryStartGame, and cleared when that delay
     * ends or a new match starts.
     */
    private var isStarting = false

    /**
     * Holds the grid size taken from the centred grid item in startMatchWith. It is passed
     * unchanged to PvpGameActivity.
     */
    private var puzzleType: PuzzleView.PuzzleType = PuzzleView.PuzzleType.Grid_36

    /**
     * pickRandomOpponent rewrites these three fields on every timer tick, so the game receives the
     * values picked last, just before the ready phase.
     */
    private  var opponentName=""
    private var opponentLevel=1
    private var opponentHead=1


    override fun getLayoutId(): Int {
        return R.layout.activity_pvp_select
    }

    /**
     * Starts the asynchronous asset load; pvpList stays empty until its result reaches the main
     * thread.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        initPvpClassify()
    }

    override fun afterInit() {
        super.afterInit()
        subscribeRxBus()

        setOnClickListeners(
            R.id.ll_tip,
            R.id.ll_quadrant,
            R.id.tv_play,
            R.id.ll_alpha_tool,
            R.id.cardView,
            R.id.ll_lv,
            R.id.iv_back,R.id.fl_matching
        )

        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_quadrant), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_tip), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_alpha_tool), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.cardView), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_play), 0.9f)


        // Touches on the selection frame are passed to gridRecycler, so dragging over the frame
        // scrolls the grid sizes beneath it.
        selectView.setOnTouchListener { _, event -> gridRecycler.onTouchEvent(event) }


        imgRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Prefetches once the theme list comes to rest, so every page that ends up visible
                // gets its preview requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    prefetchVisibleImages()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Also prefetches during slow horizontal movement. For example, a callback with dx
                // = 2 prefetches but one with dx = 40 does not, so fast flings wait for the idle
                // state.
                if (abs(dx) < 3) {
                    prefetchVisibleImages()
                }
            }
        })
        // Rebinds the visible grid items while scrolling so their scale and alpha follow the
        // distance to the centre.
        gridRecycler.addOnScrollListener(ScrollRefreshListener())



        // 注册网络回调
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The lazy callback object is the same instance that onDestroy unregisters.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

    }


    /**
     * The adapters are built here around pvpList, which may still be empty. initPvpClassify fills
     * the list later and notifies the adapter.
     */
    override fun initListeners() {
        super.initListeners()

        // 状态栏 padding 适配
        StatusBarHelper.fitStatusBar(findViewById(R.id.rl_menu))

        refreshLeftUserInfo()
        setupGridList()
        setupImgList()

        refreshTip()
        refreshAlpha()
        refreshQuadrant()
        refreshRedPoint()
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.iv_back -> {
                // While the overlay is visible, in matching or in the ready phase, the back button
                // is ignored and the match cannot be cancelled.
                if(mFlMatching.visibility==View.VISIBLE)return
                disposeMatching()
                finish()
            }
            R.id.tv_play -> {
                // Passing null makes startGame use whichever theme is centred in the image list.
                startGame(null)
            }
            R.id.ll_alpha_tool -> {
                val dialog = AddPropDialog(mContext)
                dialog.showImageTips(
                    supportFragmentManager,
                    getString(R.string.jig_overlay),
                    getString(R.string.jig_overlay_sub),
                    1
                )
            }
            R.id.ll_tip -> {
                val addPropDialog = AddPropDialog(mContext)
                addPropDialog.showAdTips(
                    supportFragmentManager,
                    getString(R.string.jig_Hint),
                    "",
                    3
                )
            }
            R.id.ll_quadrant -> {
                // Subscribed users see the quadrant count as ∞, and tapping it opens nothing.
                if (ImageUtils.isSubscribed()) return
                val addPropDialog = AddPropDialog(mContext)
                addPropDialog.showQuadrantTips(
                    supportFragmentManager,
                    getString(R.string.jig_quadrant),
                    getString(R.string.jig_quadrant_dsc),
                    1
                )

            }
            R.id.ll_lv, R.id.cardView -> {
                // PvP信息
                PvpUserInfoActivity.start(mContext)
            }
        }
    }


    override fun onBackPressed() {
        // Follows the same rule as iv_back: no leaving while the matching overlay is shown.
        if(mFlMatching.visibility==View.VISIBLE)return
        disposeMatching()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the callback registered in afterInit and stops the match timer if one is
        // running.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        disposeMatching()
    }


    // ==================== 标签 Holder ====================

    private inner class PuzzleHolder(
        parent: ViewGroup,
        @LayoutRes layoutId: Int,
        private val listener: BannerClickListener<Any>
    ) : BaseItemHolder<Any>(parent, layoutId) {

        // 实体控件
        private val tvGrid = itemView.findViewById<AppCompatTextView>(R.id.tv_grid)
        private val tvGrid2 = itemView.findViewById<AppCompatTextView>(R.id.tv_grid_2)
        private var puzzleType: PuzzleView.PuzzleType? = null

        /**
         * Items are sized after selectView has been laid out, because its height is only known
         * then.
         */
        init {
            selectView.post {
                // The item width is 1.5 times the selection frame's height. For example, a height
                // of 120 px gives 180 px. gridRecycler is three items wide, so the middle item
                // sits under the frame.
                val selectInfoWidth = (selectView.height * 4.5f / 3).toInt()
                val layoutParams = itemView.layoutParams
                layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT
                layoutParams.width = selectInfoWidth
                itemView.layoutParams = layoutParams

            }

            ScaleTouchEffect.attachTouchScale(itemView, 0.9F)
        }

        override fun bind(m: Any?) {
            bind(m as PuzzleView.PuzzleType)
        }

        /**
         * Scales the label by how close this item's centre is to the list's centre on screen.
         * maxDistance is one sixth of the list width.
         */
        fun bind(edition: PuzzleView.PuzzleType) {
            puzzleType = edition
            tvGrid.text = "X" + edition.value
            tvGrid2.text = tvGrid.text

            val location1 = IntArray(2)
            gridRecycler.getLocationOnScreen(location1)
            val centerX1 = location1[0] + gridRecycler.width / 2

            val location2 = IntArray(2)
            itemView.getLocationOnScreen(location2)
            val itemCenterX = location2[0] + itemView.width / 2

            val distance: Float = abs(centerX1 - itemCenterX).toFloat()
            val maxDistance: Float = gridRecycler.width / 6.0f
            // Example: with a list width of 540, maxDistance is 90. A distance of 45 gives ratio
            // 0.5 and 1.2 × 0.5 = 0.6, raised to 1. A distance of 0 gives ratio 1 and scale 1.2.
            // Scale exceeds 1 only within 15 px of the centre.
            val ratio = 1f - min(1.0, (distance / maxDistance).toDouble()).toFloat()
            val scale = java.lang.Math.max(1f, 1.2f * ratio)

            // Before layout, the width and distance can both be 0. Then 0/0 is NaN, min keeps NaN,
            // and the scale falls back to 1.
            tvGrid.scaleX = if (!scale.isNaN()) scale else 1f
            tvGrid.scaleY = tvGrid.scaleX
            tvGrid2.scaleX = tvGrid.scaleX
            tvGrid2.scaleY = tvGrid2.scaleX

            // The second label fades in as the item nears the centre, reaching full opacity only
            // when exactly centred.
            tvGrid2.alpha = ratio
        }

        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // The grid adapter's callback ignores this click; startGame chooses the grid size only
            // by centred position.
            listener.onItemClick(puzzleType, absoluteAdapterPosition)
        }
    }


    // ==================== 内容 Holder ====================

    private inner class PvpImgHolder(
        parent: ViewGroup,
        @LayoutRes layoutId: Int,
        private val listener: BannerClickListener<Any>
    ) : BaseItemHolder<Any>(parent, layoutId) {

        // 实体控件
        private val tvName = itemView.findViewById<AppCompatTextView>(R.id.tv_name)
        private val ivImage = itemView.findViewById<AppCompatImageView>(R.id.iv_image)
        private val ivLoad: AppCompatImageView = itemView.findViewById(R.id.iv_load)
        private val cvImg = itemView.findViewById<View>(R.id.cv_img)
        private var item: PvpInfoBean? = null

        init {
            // On large screens the page size is two thirds of the screen width. Otherwise it is
            // the screen width minus 25 dp on each side.
            val size = if (ScreenUtil.isLargeScreen()) {
                ScreenUtil.getScreenWidth() * 2.0f / 3.0f
            } else {
                ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(25F) * 2
            }
            mFlImg.post {

                // The item is as tall as the smaller of the container height and the computed
                // size, and four fifths as wide. For example, a height of 800 gives a 640 × 800
                // item.
                val width = mFlImg.height.coerceAtMost(size.toInt())
                val rLayoutParams = itemView.layoutParams
                rLayoutParams.width = (width * 4) / 5
                rLayoutParams.height = width
                itemView.layoutParams = rLayoutParams

                // Posted again so cvImg has been re-measured at the new item width before its
                // height is made equal to it, which makes it square.
                cvImg.post {
                    val layoutParams = cvImg.layoutParams
                    layoutParams.height = cvImg.width
                    cvImg.layoutParams = layoutParams
                }
            }

            ScaleTouchEffect.attachTouchScale(itemView, 0.9F)
        }

        override fun bind(m: Any?) {
            bind(m as PvpInfoBean)
        }

        /**
         * Shows the downloaded preview when one exists, otherwise a loading placeholder. The row
         * is rebound through notifyItemChanged once the download event sets isExistImg.
         */
        fun bind(pvp: PvpInfoBean) {
            item = pvp
            val imgName = pvp.icon
            tvName.text = pvp.name

            if (pvp.isExistImg) {
                ivLoad.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                val imgFile = FilePathHelper.previewPath(imgName)
                ImageUtils.loadImage(ivImage.context, imgFile, ivImage)
            } else {
                ivLoad.visibility = View.VISIBLE
                ivImage.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // The image adapter's callback starts a match with this exact item, so a tap overrides
            // the centred position.
            listener.onItemClick(item, absoluteAdapterPosition)
        }
    }

    private fun setupGridList() {
        gridAdapter = object : BannerAdapter<Any>(puzzleTypes) {
            override fun onCreateViewHolder(group: ViewGroup, viewType: Int): BaseItemHolder<Any> {
                return PuzzleHolder(group, R.layout.item_pvp_gird) { data, adapterPosition ->
                    // 点击回调
                }
            }
        }

        gridRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                val selectInfoWidth = (selectView.height * 4.5f / 3).toInt()
                outRect.left = if (position == 0) selectInfoWidth else 0
                // Pads the first and last items by one item width so that either can reach the
                // middle slot. For example, with 180 px items, item 0 starts 180 px in and can sit
                // centred in the 540 px list.
                outRect.right = if (position == this@PvpSelectActivity.puzzleTypes.size - 1) selectInfoWidth else 0
            }
        })

        gridRecycler.adapter = gridAdapter
        gridRecycler.layoutManager = gridLayoutManager

        selectView.post {
            val selectInfoWidth = (selectView.height * 4.5f / 3).toInt()
            val layoutParams = gridRecycler.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.height = selectView.height
            // The list is exactly three items wide, which matches the centring math in
            // PuzzleHolder.bind.
            layoutParams.width = 3 * selectInfoWidth
            gridRecycler.layoutParams = layoutParams
            // Rebinds after resizing so each holder recomputes its scale with the final width.
            gridRecycler.adapter?.notifyDataSetChanged()

            selectView.postDelayed({
                // After the layout settles, item 1 is placed one item width from the left, which
                // is the middle slot, so Grid_64 starts centred. The snap helper is attached only
                // after this positioning.
                gridLayoutManager.scrollToPositionWithOffset(1, selectInfoWidth)
                gridSnapHelper.attachToRecyclerView(gridRecycler)
            }, 200)
        }
    }

    private fun initPvpClassify() {
        // Parsing and file checks run on the io scheduler. The list is applied on the main thread,
        // and the subscription ends when the activity is destroyed.
        RxObservable.create<List<PvpInfoBean>> { loadPvpInfo(it) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                // All three collections are rebuilt together so ids, positions and adapter
                // contents stay consistent. With duplicate ids, the later entry wins in both maps.
                pvpList.clear()
                positionById.clear()
                infoById.clear()

                pvpList.addAll(it)

                for ((index, info) in pvpList.withIndex()) {
                    infoById[info.id] = info
                    positionById[info.id] = index
                }

                imgRecycler.adapter?.notifyDataSetChanged()

                // The 200 ms delay lets the list lay out its first visible pages before
                // prefetchVisibleImages reads their positions.
                imgRecycler.postDelayed({
                    prefetchVisibleImages()
                }, 200)
            }
            .subscribe()
    }

    /**
     * Reads the theme JSON from assets and marks each entry by whether its preview file already
     * exists. If Gson returns null, the !! throws inside create, the stream errors and no list is
     * emitted.
     */
    private fun loadPvpInfo(emitter: RxEmitter<List<PvpInfoBean>>) {
        val file = "config/pvp/PvpInfo"
        val json = FileUtil.readAssetTextWithCharset(mContext.applicationContext, file, "utf-8")
        val type = object : TypeToken<List<PvpInfoBean>>() {}.type
        val pvpInfoList: List<PvpInfoBean> = Gson().fromJson<List<PvpInfoBean>>(json, type)!!

        for (pvpInfoBean in pvpInfoList) {
            val iconPath = FilePathHelper.previewPath(pvpInfoBean.icon)
            pvpInfoBean.isExistImg = File(iconPath).exists()
        }

        emitter.onNext(pvpInfoList)
        emitter.onComplete()
    }

    private fun setupImgList() {
        // The paging snap helper keeps one theme centred, and startGame reads that theme through
        // getCenteredPosition.
        imgSnapHelper.attachToRecyclerView(imgRecycler)

        imgAdapter = object : BannerAdapter<Any>(pvpList) {
            override fun onCreateViewHolder(group: ViewGroup, viewType: Int): BaseItemHolder<Any> {
                return PvpImgHolder(group, R.layout.item_pvp_img_type) { data, adapterPosition ->
                    startGame(data as PvpInfoBean?)
                }
            }
        }

        // Uses the same size formula as PvpImgHolder, so the decoration computes side padding from
        // the same item width.
        val size = if (ScreenUtil.isLargeScreen()) {
            ScreenUtil.getScreenWidth() * 2.0f / 3.0f
        } else {
            ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(25F) * 2
        }
        // Each side of an item gets half of this 20 dp, so neighbouring items end up 20 dp apart.
        val itemSpace = ScreenUtil.dpToPx(20F).toInt()

        imgRecycler.addItemDecoration(ImgItemDecoration(size, itemSpace))
        imgRecycler.adapter = imgAdapter
        imgRecycler.layoutManager = imgLayoutManager
    }

    private fun refreshLeftUserInfo() {
        val ivHead = findViewById<AppCompatImageView>(R.id.iv_head)
        val file = FilePathHelper.headUri(SPConfig.USER_HEAD_IMAGE_NAME.value)
        ImageUtils.loadImageFitCenter(ivHead.context, file, ivHead)

        val name = findViewById<AppCompatTextView>(R.id.tv_name)
        name.text = SPConfig.USER_NAME.value

        refreshLevel()
    }

    /**
     * Picks a head number from 1 to 30 and retries up to 30 times while it equals the user's head
     * image name compared as text. The name is retried the same way against the user's name, and
     * an empty name list makes nextInt(0, 0) throw.
     */
    private fun pickRandomOpponent(list: List<String>) {
        val currentIcon = SPConfig.USER_HEAD_IMAGE_NAME.value
        var safeGuard = 0
        do {
            opponentHead = Random.nextInt(1, 31)
            safeGuard++
        } while (safeGuard < 30 && opponentHead.toString() == currentIcon)

        val currentName = SPConfig.USER_NAME.value
        safeGuard = 0
        do {
            opponentName = list[Random.nextInt(0, list.size)]
            safeGuard++
        } while (safeGuard < 30 && opponentName == currentName)

        val currentLv = SPConfig.USER_PVP_LEVEL.value
        // The upper bound is exclusive, so the level falls within three of the user's level but
        // never below 1. For example, level 10 gives 7 to 13 and level 2 gives 1 to 5.
        opponentLevel = Random.nextInt(
            maxOf(1, currentLv - 3),
            currentLv + 4
        )

        refreshRightPlayer(opponentName, opponentHead.toString(), opponentLevel)
    }

    private fun loadSelectedImage(pvp: PvpInfoBean) {
        RxObservable.create<ImageInfoBean> { emitter ->
            val atlasId = if (pvp.atlasIds.size == 1) {
                pvp.atlasIds[0].toInt()
            } else {
                pvp.atlasIds[Random.nextInt(0, pvp.atlasIds.size)].toInt()
            }

            val list = ImageInfoDao.getInstance().queryByAtlasId(atlasId.toString())!!
            // When the atlas has no images, the stream completes without emitting, so
            // selectedImage is not replaced and nothing here calls tryStartGame.
            if (list.isNotEmpty()) {
                val bean = list[Random.nextInt(0, list.size)]
                val imgPath = FilePathHelper.playPath(bean.playImage)
                bean.isExistImg = File(imgPath).exists()
                emitter.onNext(bean)
                // Clearing the queried list does not affect the already chosen bean.
                list.clear()
            }
            emitter.onComplete()
        }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { bean ->
                selectedImage = bean
                // An image missing locally is downloaded first, and the download's onComplete
                // calls tryStartGame. An image already present tries immediately, which returns
                // early until the timer passes the target.
                if (!bean.isExistImg) {
                    downloadPlayImage(bean)
                }else{
                    tryStartGame()
                }
            }
            .subscribe()
    }

    private fun refreshLevel() {
        var pvpLevel = SPConfig.USER_PVP_LEVEL.value
        val levelView = findViewById<AppCompatTextView>(R.id.tv_lv)
        levelView.text = "Lv.$pvpLevel"

        val maxThreshold = PuzzleBalance.getTimeLimit(pvpLevel)
        var progress = SPConfig.USER_PVP_LEVEL_EXP.value
        val progressBar = findViewById<ProgressBar>(R.id.progress_lv)
        // The bar shows experience as a percentage of the level threshold. For example, 30 out of
        // 120 gives 25.
        progressBar.progress = (progress * 100.0f / maxThreshold).toInt()
        findViewById<AppCompatTextView>(R.id.tv_exp).text = "$progress/$maxThreshold"
    }

    private fun refreshAlpha() {
        val alpha = SPConfig.getGameAlphaTool()
        alphaView.text = alpha.toString()
        ImageUtils.adjustTextSize(alphaView, alpha)
    }

    private fun refreshQuadrant() {
        val quadrant = SPConfig.getQuadrant()
        // When subscribed, the text is ∞, but adjustTextSize still receives the stored count.
        quadrantView.text = if (ImageUtils.isSubscribed()) "∞" else quadrant.toString()
        ImageUtils.adjustTextSize(quadrantView, quadrant)
    }

    private fun refreshRedPoint() {
        val redVisible = SPConfig.RED_PVP_INFO_CHANGE.value
        findViewById<View>(R.id.view_red).visibility = if (redVisible) View.VISIBLE else View.GONE
    }

    private fun refreshTip() {
        val tip = SPConfig.getTip()
        tipView.text = tip.toString()
        ImageUtils.adjustTextSize(tipView, tip)
    }

    // ==================== 动画 ====================

    private val enterRightView by lazy { findViewById<View>(R.id.fl_right) }
    private val enterLeftView by lazy { findViewById<View>(R.id.fl_left) }

    /**
     * Fills the overlay's left panel with the user's own head, name and PvP level.
     */
    private fun refreshLeftPlayer() {
        val ivHead = findViewById<AppCompatImageView>(R.id.iv_head_left)
        val file = FilePathHelper.headUri(SPConfig.USER_HEAD_IMAGE_NAME.value)
        ImageUtils.loadImageFitCenter(ivHead.context, file, ivHead)
        findViewById<AppCompatTextView>(R.id.tv_left_name).text = SPConfig.USER_NAME.value
        val level = SPConfig.USER_PVP_LEVEL.value
        findViewById<AppCompatTextView>(R.id.tv_left_lv).text = "Lv.$level"
    }

    private fun refreshRightPlayer(name: String, head: String, level: Int) {
        val ivHead = findViewById<AppCompatImageView>(R.id.iv_head_right)
        val file = FilePathHelper.headUri(head)
        ImageUtils.loadImageFitCenter(ivHead.context, file, ivHead)
        findViewById<AppCompatTextView>(R.id.tv_right_name).text = name
        findViewById<AppCompatTextView>(R.id.tv_right_lv).text = "Lv.$level"
    }

    // ==================== 数据 ====================

    private var matchDisposable: Disposable? = null  // 用于取消匹配定时器

    private fun abortWithNetError() {
        // This acts only while the matching overlay is shown, during matching or the 2 s ready
        // phase. At any other time it does nothing.
        if (mFlMatching.visibility == View.VISIBLE) {
            mFlMatching.visibility = View.GONE
            disposeMatching()
            // Hiding the overlay first means a second caller does nothing, such as onLost and
            // tryStartGame both firing, so the dialog appears once per abort.
            TipDialog.create(mContext, true, getString(R.string.jig_net_err))
        }
    }

    // ==================== 网络相关成员变量 ====================

    // 网络状态监听
    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }


    /**
     * Lazy so that registration and unregistration use one object.
     */
    private val networkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
            }

            override fun onLost(network: Network) {
                // 网络断开时，如果正在匹配中，立即中断并提示
                runOnUiThread {
                    if (mFlMatching.visibility != View.VISIBLE) return@runOnUiThread
                    abortWithNetError()
                }
            }
        }
    }


    // ==================== 动画阶段 ====================

    /**
     * 点击 Play 后进入匹配动画与辅助逻辑。
     */
    private fun startEnterAnimation() {
        // Both panels stay hidden until the 300 ms fade finishes, and slideInPanels then reveals
        // them.
        enterRightView.visibility = View.INVISIBLE
        enterLeftView.visibility = View.INVISIBLE
        mFlMatching.visibility = View.VISIBLE

        val fadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim).apply {
            duration = 300
            setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    slideInPanels()
                }
            })
        }

        mFlMatching.startAnimation(fadeInAnim)

        refreshLeftPlayer()
        // Matching begins at once and runs alongside the animations, so the timer is not delayed
        // by them.
        startMatching()
    }

    /**
     * 对主界面左右面板执行滑入动画。
     */
    private fun slideInPanels() {
        // Both panels move up by a tenth of the screen height, the right one is lowered by a
        // quarter of its own height and the left one raised by the same amount. Example: a screen
        // height of 2000 and a panel height of 400 give top margins of −100 and −300.
        val screenOffsetY = -ScreenUtil.getScreenHeight() / 10

        enterRightView.apply {
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                width = (ScreenUtil.getScreenWidth() * 3 / 5) + ScreenUtil.dpToPx(30F).toInt()
                setMargins(leftMargin, enterRightView.height / 4 + screenOffsetY, rightMargin, bottomMargin)
                layoutParams = this
            }
            visibility = View.VISIBLE
            val rightSlideIn = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_right).apply {
                duration = 500
                interpolator = AccelerateInterpolator()
            }
            startAnimation(rightSlideIn)
        }

        enterLeftView.apply {
            with(layoutParams as ViewGroup.MarginLayoutParams) {
                width = (ScreenUtil.getScreenWidth() * 3 / 5) + ScreenUtil.dpToPx(30F).toInt()
                setMargins(leftMargin, -enterLeftView.height / 4 + screenOffsetY, rightMargin, bottomMargin)
                layoutParams = this
            }
            visibility = View.VISIBLE
            val leftSlideIn = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_left).apply {
                duration = 500
                interpolator = AccelerateInterpolator()
            }
            startAnimation(leftSlideIn)
        }
    }

    // ==================== 预下载 ====================

    /**
     * 预下载当前可见页图标，从最后一个可见项往前。
     */
    private fun prefetchVisibleImages() {
        // Walks the visible range from last to first and requests the preview of each entry whose
        // file is missing. The tag carries the theme id so the completion event can find the row
        // again.
        val layoutManager = imgRecycler.layoutManager as? LinearLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // An empty layout reports -1 for both positions, and the range check below skips them.
        if (first > last) return
        for (i in last downTo first) {
            if (i !in 0 until pvpList.size) continue
            val info = pvpList[i]
            if (!info.isExistImg) {
                ImageDownloadManager.download(
                    ImageDownloadManager.pvpTag(info.id.toString()),
                    GameRules.getPreviewUrl(info.icon),
                    FilePathHelper.previewPath(info.icon)
                )
            }
        }
    }

    // ==================== 匹配流程 ====================

    /**
     * 启动3–5秒的匹配流程。
     */
    private fun startMatching() {
        elapsedMillis = 0
        // nextInt(3, 6) yields 3, 4 or 5, so the target is 3000, 4000 or 5000 ms.
        targetMillis = Random.nextInt(3, 6) * 1000L
        matchingText.text = getString(R.string.jig_pvp_matching, "0s")
        loadNames { names ->
            pickRandomOpponent(names)
            // The timer is created only after names load, ticks every 100 ms on the main thread
            // and is stopped through matchDisposable. startMatchWith blocks a second match while
            // the overlay is visible, so no earlier timer is overwritten.
            matchDisposable = RxObservable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(WorkerSchedulers.io())
                .observeOn(MainSchedulers.mainThread())
                .subscribe {
                    elapsedMillis += 100
                    // Shows whole seconds, so 2300 ms displays as "2s".
                    matchingText.text = getString(R.string.jig_pvp_matching, "${(elapsedMillis / 1000).toInt()}s")
                    // A new opponent is drawn on every tick, which keeps the panel changing until
                    // the ready phase stops the timer.
                    pickRandomOpponent(names)
                    tryStartGame()
                }
        }
    }

    private fun loadNames(onLoaded: (List<String>) -> Unit) {
        RxObservable.create<List<String>> { emitter ->
            emitter.onNext(FileUtil.listAssets(mContext.applicationContext, "config/pvp/Names"))
            emitter.onComplete()
        }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { names -> onLoaded(names!!) }
            .subscribe()
    }

    // ==================== 事件处理 ====================

    private fun subscribeRxBus() {
        // Only the listed event keys reach handleBusEvent. An error ends the subscription after
        // its stack trace is printed.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event ->
                event.event in listOf(
                    "sub_change",
                    "hint_change",
                    "image_alpha_tool_change",
                    "image_download_done_change",
                    "on_pvp_play_change",
                    "red_point_change",
                    "on_pvp_play_again",
                    "quadrant_change"
                )
            }
            .compose(bindUntilDestroy())
            .subscribe(
                { event -> handleBusEvent(event) },
                { it.printStackTrace() }
            )
    }

    private fun handleBusEvent(event: RxBusEvent<*>) {
        when (event.event) {
            "sub_change" -> {
            }

            "image_alpha_tool_change" -> {
                refreshAlpha()
            }

            "image_download_done_change" -> {
                // Only download events whose tag is a PvP tag and whose id is a loaded theme are
                // acted on. The row is found through positionById and rebound to show the preview.
                val event2 = event.data as PuzzleExtra
                val tag = event2.tag as String
                if (!ImageDownloadManager.isPvpTag(tag)) return
                val id = ImageDownloadManager.idOf(tag).toInt()
                if (!infoById.containsKey(id)) return
                val item = infoById[id]!!
                if (item.id != id) return
                item.isExistImg = true
                val pos = positionById[id] ?: return
                imgAdapter?.notifyItemChanged(pos)
            }

            "hint_change" -> {
                refreshTip()
            }

            "red_point_change" -> {
                refreshRedPoint()
            }

            "on_pvp_play_change" -> {
                refreshLevel()
            }

            "quadrant_change" -> {
                refreshQuadrant()
            }

            "on_pvp_play_again" -> {
                // Restarts matching with whichever grid size and theme are currently centred.
                startGame(null)
            }
        }
    }

    /**
     * 使用居中选中的组合开始匹配，传入的图集优先。
     */
    private fun startGame(item: PvpInfoBean?) {
        // Taps before the asset load fills pvpList are ignored.
        if (puzzleTypes.isEmpty() || pvpList.isEmpty()) return

        // getCenteredPosition falls back to 0 when no view is snapped, so the first entry is used.
        val selectedEdition = puzzleTypes[getCenteredPosition(gridSnapHelper, gridRecycler)]
        val selectedItem = item ?: pvpList[getCenteredPosition(imgSnapHelper, imgRecycler)]

        startMatchWith(selectedEdition, selectedItem)
    }

    private fun getCenteredPosition(
        snapHelper: PagerSnapHelper,
        recyclerView: RecyclerView
    ): Int {
        val centeredView = snapHelper.findSnapView(recyclerView.layoutManager)
        if (centeredView != null) {
            return recyclerView.layoutManager!!.getPosition(centeredView)
        }
        return 0
    }

    private fun tryStartGame() {
        // The network is checked on every call, so a tick after connectivity is lost ends the
        // match through abortWithNetError.
        if (!ImageUtils.isNetworkConnected(mContext)) {
            abortWithNetError()
            return
        }

        // Example: with a 4000 ms target, the 4000 ms tick still waits and the 4100 ms tick
        // proceeds, provided the image exists.
        if (elapsedMillis <= targetMillis) return
        selectedImage?.let {
            if (it.isExistImg) {
                // Stopping the timer here ends opponent changes and further calls from ticks, so
                // the launch below is scheduled once per match.
                disposeMatching()
                isStarting = true
                matchingText.text = getString(R.string.jig_really)
                // After the 2 s ready phase the network is checked again. The game then opens with
                // the chosen image id, or an empty string if selectedImage is null.
                mFlMatching.postDelayed({
                    isStarting = false
                    if (!ImageUtils.isNetworkConnected(mContext)) {
                        abortWithNetError()
                    } else {
                        mFlMatching.visibility = View.GONE
                        // 跳转页面
                        PvpGameActivity.start(
                            mContext, selectedImage?.imageId.orEmpty(), puzzleType,
                            opponentHead.toString(),  opponentName,opponentLevel,
                        )
                    }
                }, 2000)
            }
        }
    }

    /**
     * 重置匹配状态，播放匹配动画并加载对局图片。
     */
    private fun startMatchWith(edition: PuzzleView.PuzzleType, item: PvpInfoBean) {
        // The overlay's visibility stops a second match from starting while one is running. The
        // network is checked before any animation starts.
        if (mFlMatching.visibility == View.VISIBLE) return
        if (!ImageUtils.isNetworkConnected(mContext)) {
            TipDialog.create(mContext, true, getString(R.string.jig_net_err))
            return
        }
        // Resetting isStarting clears the flag until a new ready phase begins.
        isStarting = false
        puzzleType = edition
        startEnterAnimation()
        loadSelectedImage(item)
    }

    /**
     * Disposes and clears the timer only if it is still active, so calls after the first do
     * nothing.
     */
    private fun disposeMatching() {
        matchDisposable?.let {
            if (!it.isDisposed) {
                matchDisposable?.dispose()
                matchDisposable = null
            }
        }
    }

    /**
     * Fetches the play image at high priority and only over Wi-Fi. On success it marks
     * selectedImage as existing and retries the start; on error it ends the match through
     * abortWithNetError.
     */
    private fun downloadPlayImage(img: ImageInfoBean) {
        val iconUrl = img.playImage
        DownloadTask.with(MainApplication.getContext())
            .url(GameRules.getGame2Url(iconUrl))
            .level(DownloadBean.LEVEL.HIGH)
            .savePath(FilePathHelper.playPath(iconUrl))
            .wifiOnly(true)
            .build()
            .listener(object : SimpleDownloadListener() {
                override fun onComplete(
                    url: String?,
                    savePath: String?,
                    extra: Any?
                ) {
                    super.onComplete(url, savePath, extra)
                    selectedImage?.isExistImg=true
                    tryStartGame()
                }

                override fun onError(
                    url: String?,
                    savePath: String?,
                    e: Throwable?,
                    extra: Any?
                ) {
                    super.onError(url, savePath, e, extra)
                    abortWithNetError()
                }
            })
            .start()
    }

    // ==================== UI 组件 ====================

    private val gridRecycler by lazy { findViewById<RecyclerView>(R.id.rv_gird) }
    private val imgRecycler by lazy { findViewById<RecyclerView>(R.id.rv_img) }
    private val mFlImg by lazy { findViewById<View>(R.id.fl_img) }
    private val selectView by lazy { findViewById<View>(R.id.iv_select) }
    private val mFlMatching by lazy { findViewById<View>(R.id.fl_matching) }
    private val matchingText by lazy { findViewById<AppCompatTextView>(R.id.tv_matching) }

    // ==================== 列表架构 ====================

    private val matchAdapter by lazy { MatchAdapter(mContext) }
    private val gridLayoutManager by lazy { LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false) }
    private val imgLayoutManager by lazy { LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false) }
    private val imgSnapHelper by lazy { PagerSnapHelper() }
    private val gridSnapHelper by lazy { PagerSnapHelper() }

    private var gridAdapter: BannerAdapter<Any>? = null
    private var imgAdapter: BannerAdapter<Any>? = null

    /**
     * The centred index of gridRecycler selects from this list of five grid sizes.
     */
    private val puzzleTypes = arrayListOf(
        PuzzleView.PuzzleType.Grid_36,
        PuzzleView.PuzzleType.Grid_64,
        PuzzleView.PuzzleType.Grid_100,
        PuzzleView.PuzzleType.Grid_225,
        PuzzleView.PuzzleType.Grid_400
    )

    /**
     * pvpList backs the image adapter. infoById and positionById let download events find a theme
     * and its row by id.
     */
    private val pvpList = ArrayList<PvpInfoBean>()
    private val positionById = HashMap<Int, Int>()
    private val infoById = HashMap<Int, PvpInfoBean>()

    /**
     * Rebinds the visible grid items after each scroll step so PuzzleHolder.bind recomputes scale
     * and alpha. The work is posted because RecyclerView rejects adapter notifications while it is
     * computing layout or scrolling.
     */
    private inner class ScrollRefreshListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager? ?: return
            recyclerView.post {
                notifyVisibleRangeChanged(layoutManager, recyclerView)
            }
        }

        private fun notifyVisibleRangeChanged(
            layoutManager: LinearLayoutManager,
            recyclerView: RecyclerView
        ) {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            recyclerView.adapter?.notifyItemRangeChanged(first, last - first + 1)
        }
    }


    // ==================== 常量与入口 ====================

    companion object Launcher {

        /**
         * Clears the PvP red-dot flag the first time, and publishes that change, before opening
         * the screen.
         */
        fun start(context: Context) {
            if (SPConfig.RED_PVP.value) {
                SPConfig.RED_PVP.value = false
                ConfigUpdater.notifyRedPoint()
            }
            context.startActivity(Intent(context, PvpSelectActivity::class.java))
        }
    }




    inner class ImgItemDecoration(private val size: Float, private val itemSpace: Int) :
        RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildLayoutPosition(view)
            // Uses the same width as PvpImgHolder. Side padding of half the leftover screen width
            // lets the first and last items centre. For example, a 1080 px screen with 640 px
            // items gives 220 px, and inner edges get half the spacing each.
            val width = min(this.size.toInt(), mFlImg.height) * 4 / 5
            val sideWidth = (ScreenUtil.getScreenWidth() - width) / 2
            outRect.right = if (position == pvpList.size - 1) sideWidth else itemSpace / 2
            outRect.left = if (position == 0) sideWidth else itemSpace / 2
        }
    }
}
