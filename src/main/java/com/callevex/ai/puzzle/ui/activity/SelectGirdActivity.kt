/*
 * Drives the screen where a player picks a piece count for one puzzle image and then starts,
 * resumes or restarts the game. On start it reads the saved grid and then the image record on
 * background threads, preselects the matching tile and shows a preview. The tile grid, built by an
 * inner adapter, routes taps into selectPuzzleType, which sets the button states. The play button
 * passes through subscription, unlock and rewarded-ad checks into prepareImage. prepareImage
 * either launches GameActivity or downloads the image, and the download listener callbacks lead
 * back into prepareImage. Two flags, isReady and canGoBack, are shared by the click handlers and
 * download callbacks to lock input while a download or delete is running.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.play.PlayDataStore
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.RecordDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView.PuzzleType
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleStyle
import app.download.DownloadTask
import app.util.LogUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import ads.manager.AdManager
import ads.manager.EventLogger
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.rxlife.mvp.LifecycleListener
import app.download.DownloadListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.lib.ad.listener.RewardListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.File

/**
 * Implements DownloadListener so downloadImage can pass the activity itself as listener.
 * Implements RewardListener so AdManager can report rewards through onRewarded; the activity is
 * registered with AdManager in afterInit and removed in onDestroy.
 */
class SelectGirdActivity() :
    JigRxBaseActivity<SelectGirdPresenter>(), LifecycleListener, DownloadListener,
    RewardListener {
    /**
     * Used by onRewarded to move the button refresh onto the main thread before any view is
     * touched.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds the GameRules difficulty value of the selected grid; it is written at the end of
     * selectPuzzleType.
     */
    private val coinText: AppCompatTextView by lazy { findViewById(R.id.tv_coin) }
    /**
     * Overlay on the preview whose drawable switches to PuzzleStyle.getGridIcon for the chosen
     * grid size.
     */
    private val maskView: AppCompatImageView by lazy { findViewById(R.id.iv_mask) }
    private val imageView: AppCompatImageView by lazy { findViewById(R.id.iv_img) }
    /**
     * Target of loadPreview, which loads the full play image; imageView only gets the smaller
     * preview image or the imported image.
     */
    private val bigImageView: AppCompatImageView by lazy { findViewById(R.id.iv_img_big) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.rv) }
    private val restartButton: View by lazy { findViewById(R.id.tv_restart) }
    private val playButton: View by lazy { findViewById(R.id.tv_play) }
    private val playText: AppCompatTextView by lazy { findViewById(R.id.tv_play_str) }
    private val shareButton: View by lazy { findViewById(R.id.tv_share) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progress_bar) }
    private val progressText: AppCompatTextView by lazy { findViewById(R.id.tv_progress) }

    /**
     * Sets the tile order in the selection grid. Indexes into this list are what selectedIndex,
     * adapter positions and selectPuzzleType work with, so reordering it changes which tile maps
     * to which grid. Grid_4 and Grid_9 sit last, after Grid_400.
     */
    private val puzzleTypes = arrayListOf(
        PuzzleType.Grid_16,
        PuzzleType.Grid_36,
        PuzzleType.Grid_64,
        PuzzleType.Grid_100,
        PuzzleType.Grid_144,
        PuzzleType.Grid_225,
        PuzzleType.Grid_400,
        PuzzleType.Grid_4,
        PuzzleType.Grid_9
    )
    private var adapter: BannerAdapter<Any>? = null
    /**
     * Index into puzzleTypes of the highlighted tile. It starts at 0 and only selectPuzzleType
     * changes it.
     */
    private var selectedIndex = 0
    /**
     * Read from the launch intent and used for the ImageInfoDao lookup, GameActivity, RecordDialog
     * and the delete notification.
     */
    private var imageKey: String? = null
    /**
     * Non-empty only when the launch intent named a play record. Both delete paths set it to null
     * afterwards, which switches the buttons to new-game mode.
     */
    private var playKey: String? = null
    /**
     * Grid value of the saved play record, or Grid_36's value when there is no playKey or no
     * record. It is compared with the selected tile to choose between continuing and starting
     * fresh.
     */
    private var savedGrid: Int = 0
    /**
     * Null until loadImageInfo delivers; handlers that need it return early while it is null.
     */
    private var imageInfo: ImageInfoBean? = null
    /**
     * Text colour of tiles that are not selected; the selected tile uses opaque black.
     */
    private val selectedColor = Color.parseColor("#aaaaaa")

    /**
     * False while an image is being prepared or downloaded, or a record is being deleted; tile
     * taps, play, restart and delete are ignored then. The download callbacks also read it: false
     * means a user-started download, true means the background download started by initData.
     */
    private var isReady: Boolean = true
    /**
     * When false, the close button and back press do nothing, so the screen cannot be left
     * mid-preparation. showPlayButtons, onDownloadFinished and showDownloadFailed set it back to
     * true.
     */
    private var canGoBack: Boolean = true

    private var isVipTheme = false


    companion object Launcher {
        /**
         * Opens this screen for one image; a null playKey offers only a new game. The extra names
         * must match the ones read in initData.
         */
        fun start(context: Context, imageKey: String, playKey: String?) {
            val intent = Intent(context, SelectGirdActivity::class.java)
            intent.putExtra("image_key", imageKey)
            intent.putExtra("play_key", playKey)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_grid
    }

    override fun createPresenter(): SelectGirdPresenter {
        return SelectGirdPresenter()
    }

    /**
     * Runs queryFileExists on an IO thread and hands the answer to callback on the main thread.
     * The stream is tied to the activity's lifecycle through bindUntilDestroy.
     */
    private fun checkFileExists(imageUrl: String, callback: (Boolean) -> Unit) {
        // 异步检查文件是否存在
        Observable.create<Boolean> {
            // 执行文件存在性检查
            queryFileExists(imageUrl, it)
        }
            .compose(bindUntilDestroy<Boolean>())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                // 文件存在性检查完成后的回调处理
                callback(it)
            }
            .doOnError {
            }
            .subscribe()
    }

    /**
     * 实际执行文件存在性检查的方法
     * 在后台线程执行，避免阻塞UI线程
     */
    private fun queryFileExists(imageUrl: String, emitter: ObservableEmitter<Boolean>) {
        // 根据图片来源构建文件路径
        val file: File?
        if (imageInfo != null && imageInfo!!.source == 0) {
            // Source 0 images are looked up under playPath. Every other source, and a null
            // imageInfo, is checked under importPlayPath.
            file = File(FilePathHelper.playPath(imageUrl))
        } else {
            file = File(FilePathHelper.importPlayPath(imageUrl))
        }
        // 向流发送结果
        emitter.onNext(file.exists())
        // Exactly one value is emitted, so checkFileExists calls its callback once per call.
        emitter.onComplete()
    }

    /**
     * 准备游戏图片
     * 检查图片文件是否存在，决定是直接开始游戏还是下载图片
     */
    private fun prepareImage() {
        // 检查图片信息是否存在
        if (imageInfo == null) {
            return
        }
        // 设置准备状态和返回按钮状态
        isReady = false
        canGoBack = false

        // 检查拼图文件是否存在
        val playImagePath = imageInfo!!.playImage
        // For source 0 images the download saves to the same playPath this check reads. When
        // onDownloadFinished calls prepareImage again, it therefore ends in startGame.
        this.checkFileExists(playImagePath) { isExist: Boolean ->
            if (isExist) {
                // 文件存在：直接开始游戏
                startGame()
            } else {
                // 文件不存在：显示加载界面并下载图片
                this.showLoadingAndDownload(imageInfo!!.playImage)
            }
        }
    }

    /**
     * 初始化RecyclerView，设置拼图类型选择网格
     * 根据屏幕尺寸和设备类型动态计算网格布局参数
     */
    private fun setupGrid() {
        // 定义网格间距和边距常量
        val itemSpacing = ScreenUtil.dpToPx(25f).toInt() // 水平间距25dp
        val rowSpacing = ScreenUtil.dpToPx(12f).toInt() // 行间距12dp
        // Windows wider than 1:2 (width divided by height above 0.5) get a 60 dp side margin and
        // taller ones 30 dp. layoutPreview applies the same rule, so the tiles line up with the
        // preview.
        val horizontalPadding =
            ScreenUtil.dpToPx(if (window.decorView.width * 1.0f / window.decorView.height > 0.5f) 60f else 30f) // 水平边距

        // 根据屏幕尺寸选择不同的布局策略
        val gridWidth = if (ScreenUtil.isLargeScreen()) {
            // 大屏设备：取屏幕宽度的2/3与高度的一半中较小者
            val screenSize = minOf(
                (ScreenUtil.getScreenWidth() * 2 / 3f),
                (ScreenUtil.getScreenHeight() / 2f)
            ).toInt()
            (screenSize - itemSpacing * 2) / 3 // 3列布局
        } else {
            // 小屏设备：使用屏幕宽度，考虑水平边距
            (ScreenUtil.getScreenWidth() - itemSpacing * 2 - horizontalPadding * 2).toInt() / 3
        }
        // Example on a 1080 px wide small screen, taking dpToPx as 75 px for 25 dp and 90 px for
        // 30 dp: (1080 - 150 - 180) / 3 = 250 px per tile. On large screens the square used for
        // the preview is split into three tiles with two gaps.
        val itemWidth = gridWidth

        // Tiles are built from puzzleTypes. The click listener ignores taps while isReady is false
        // and otherwise passes the adapter position to selectPuzzleType.
        adapter = object : BannerAdapter<Any>(puzzleTypes) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): BannerAdapter.BaseItemHolder<Any> {
                val holder = GridHolder(
                    parent,
                    R.layout.item_select_grid,
                    BannerClickListener<Any> { _, position ->
                        // 游戏未准备好时不允许点击
                        if (!isReady) {
                            return@BannerClickListener
                        }
                        // 选择指定位置的拼图类型
                        selectPuzzleType(position)
                    })

                // 设置项目宽度和高度的精确比例
                val layoutParams = holder.itemView.layoutParams
                // Height is width * 5 / 8, truncated, so a 250 px tile is 156 px tall (from
                // 156.25).
                layoutParams.width = itemWidth
                // 高度 = 宽度 * 5 / 8，创建 8:5 的宽高比
                layoutParams.height = (itemWidth * 5 / 8f).toInt()
                holder.itemView.layoutParams = layoutParams
                return holder
            }
        }

        recyclerView.setAdapter(adapter)
        // The three columns here must match the decoration's spanCount below and the division by
        // three in the width calculation.
        val layoutManager = GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(
            GridSpacingDecoration(
                3,
                rowSpacing,
                itemSpacing
            )
        )
        adapter!!.notifyDataSetChanged()
    }

    /**
     * 加载大图片预览
     */
    private fun loadPreview(load: Boolean) {
        // 防止在Activity销毁后继续操作
        if (this.isFinishing || this.isDestroyed) {
            return
        }

        if (imageInfo == null) {
            return
        }

        // 加载拼图大图预览
        val bigImagePath = FilePathHelper.playPath(imageInfo!!.playImage)
        ImageUtils.loadImage(
            bigImageView.context,
            bigImagePath,
            bigImageView,
            load,
            imageInfo!!.pixelpic
        )
    }

    /**
     * Runs posted from initListeners, once the decor view has a size, because both this method and
     * setupGrid read window.decorView width and height. It builds the tile grid first, then sizes
     * the square preview and its shadow.
     */
    private fun layoutPreview(imageLayout: View) {
        this.setupGrid()
        val width: Int

        // 根据屏幕尺寸选择不同的布局策略
        if (ScreenUtil.isLargeScreen()) {
            // 大屏设备：取屏幕宽度的2/3与高度的一半中较小者，保持正方形
            val screenSize = minOf(
                (ScreenUtil.getScreenWidth() * 2 / 3f),
                (ScreenUtil.getScreenHeight() / 2f)
            ).toInt()

            val layoutParams = imageLayout.layoutParams
            layoutParams.width = screenSize
            layoutParams.height = screenSize
            imageLayout.layoutParams = layoutParams
            width = layoutParams.width
        } else {
            // 小屏设备：使用屏幕宽度，考虑水平边距
            val margin =
                ScreenUtil.dpToPx(if (window.decorView.width * 1.0f / window.decorView.height > 0.5f) 60f else 30f) // 水平边距
            val layoutParams = imageLayout.layoutParams
            layoutParams.width = (ScreenUtil.getScreenWidth() - margin * 2).toInt()
            layoutParams.height = layoutParams.width
            imageLayout.layoutParams = layoutParams
            width = layoutParams.width
        }
        // The preview is revealed only after sizing, so it never appears at its layout-file size.
        imageLayout.visibility = View.VISIBLE

        // 更新阴影效果的尺寸
        val shadowView = findViewById<View>(R.id.view_shadow)
        val layoutParams = shadowView.layoutParams
        // The shadow is 23 dp (15 + 8) wider and taller than the preview square. Example: a 900 px
        // preview with 23 dp at 69 px gives a 969 px shadow.
        layoutParams.width = (width + ScreenUtil.dpToPx(15f + 8f)).toInt()
        layoutParams.height = layoutParams.width
        shadowView.layoutParams = layoutParams
    }

    /**
     * 加载图片信息，获取图片详细信息和游戏进度
     *
     */
    private fun loadImageInfo(callback: (ImageInfoBean) -> Unit) {
        // Uses the same IO-to-main pattern as checkFileExists. The callback receives the image
        // record with its progress already merged from the play record.
        Observable.create<ImageInfoBean> {
            // 在后台线程查询图片信息
            queryImageInfo(it)
        }
            .compose(bindUntilDestroy<ImageInfoBean>())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                // 在主线程回调结果
                callback(it)
            }
            .doOnError {
            }
            .subscribe()
    }

    /**
     * 实际查询图片信息的方法
     * 在后台线程执行，避免阻塞UI线程
     */
    private fun queryImageInfo(emitter: ObservableEmitter<ImageInfoBean>) {
        // 从数据库查询图片基本信息
        val info = ImageInfoDao.getInstance().query(imageKey)

        // 如果有游戏进度，加载进度信息
        if (!TextUtils.isEmpty(playKey)) {
            // Progress is copied from the play record only if one exists for playKey; otherwise
            // the value stored on the image record stays.
            val playInfo = PlayInfoDao.getInstance().query(playKey)
            if (playInfo != null) {
                info.progress = playInfo.progress
            }
        }
        val atlasId = info.atlasId
        // Runs on the background thread. isVipTheme is true only when the theme found by the
        // image's atlasId has type 4.
        this.isVipTheme =
            ThemeInfoDao.getInstance().queryByAtlasId(atlasId)!!.type == 4
        // 向流发送结果
        emitter.onNext(info)
        emitter.onComplete()
    }

    /**
     * Loads savedGrid on an IO thread. initData waits for this before loading the image, so
     * savedGrid is set when tiles and buttons are first rendered.
     */
    private fun loadSavedGrid(callback: (Int) -> Unit) {
        Observable.create<Int> {
            // 在后台线程查询
            queryGrid(it)
        }
            .compose(bindUntilDestroy<Int>())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                // 在主线程回调结果
                callback(it)
            }
            .doOnError {
            }
            .subscribe()
    }

    private fun queryGrid(emitter: ObservableEmitter<Int>) {
        // Grid_36 is the fallback when there is no playKey or no stored record for it.
        var gridSize = PuzzleType.Grid_36.value
        if (!TextUtils.isEmpty(playKey)) {
            val playInfo = PlayInfoDao.getInstance().query(playKey)
            if (playInfo != null) {
                gridSize = playInfo.grid
            }
        }
        emitter.onNext(gridSize)
        emitter.onComplete()
    }

    /**
     * 选择拼图类型，更新UI状态
     *
     * @param position 选择的拼图类型在列表中的位置
     */
    private fun selectPuzzleType(position: Int) {
        // 如果图片信息为空，直接返回
        if (imageInfo == null) {
            return
        }

        // A negative position is raised to 0 and selects the first tile. RecyclerView reports -1
        // (NO_POSITION) for a holder whose position is unknown.
        var selectedPosition = position
        // 确保位置不小于0
        if (selectedPosition < 0) {
            selectedPosition = 0
        }

        // 获取选中的拼图类型
        val puzzleType: PuzzleType = puzzleTypes.get(selectedPosition)
        val gridSize = puzzleType.value

        // 更新之前选中的项目UI状态
        adapter?.notifyItemChanged(selectedIndex)
        // 更新当前选中索引
        selectedIndex = selectedPosition
        // 更新新选中的项目UI状态
        adapter?.notifyItemChanged(selectedPosition)

        // 更新遮罩图片为对应拼图类型的图标
        maskView.setImageResource(PuzzleStyle.getGridIcon(gridSize))

        // 根据网格大小和订阅状态更新按钮显示
        if (gridSize >= PuzzleType.Grid_16.value ||
            ImageUtils.isSubscribed()
        ) {
            // 16块及以上网格，或已订阅用户：显示正常游戏按钮
            findViewById<View>(R.id.iv_btn_vip).visibility = View.GONE
            // Without a record the label reads play. With a record it reads continue while
            // progress is below 1, and play once the puzzle was completed.
            playText.text =
                if (TextUtils.isEmpty(
                        playKey
                    )
                ) getString(R.string.jig_play) else
                    getString(
                        if (imageInfo!!.progress < 1f
                        ) R.string.jig_continue
                        else R.string.jig_play
                    )
            // Restart is offered only when a record exists.
            restartButton.visibility = if (TextUtils.isEmpty(
                    playKey
                )
            ) View.GONE else View.VISIBLE
            // With a record, play shows only on the tile whose grid matches the saved one and only
            // while the puzzle is unfinished. On any other tile, or after completion, only restart
            // remains.
            playButton.visibility =
                if (TextUtils.isEmpty(
                        playKey
                    ) || (savedGrid == gridSize && imageInfo!!.progress < 1f)
                ) View.VISIBLE else View.GONE
        } else {
            // 小于16块的网格且未订阅用户：显示VIP按钮
            restartButton.visibility = View.GONE
            // Small grids for non-subscribers keep play visible under a new label; the tv_play
            // handler then opens SubActivity instead of a game.
            playButton.visibility = View.VISIBLE
            playText.text = getString(R.string.jig_vip_only)
            findViewById<View>(R.id.iv_btn_vip).visibility = View.VISIBLE
        }

        // 更新播放按钮状态
        updatePlayButton()

        // 隐藏分享按钮
        shareButton.visibility = View.GONE

        // The difficulty text uses the same adjusted position as the selection.
        coinText.text =
            GameRules.getGridDifficulty(puzzleTypes.get(selectedPosition).value).toString()
    }

    /**
     * 注册RxBus事件监听
     * 用于监听订阅状态变化等全局事件
     */
    private fun registerRxBus() {
        // Only sub_change events get through. Tiles are rebound so their lock badges follow the
        // new subscription state, and the subscription is tied to the activity's lifecycle.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event: RxBusEvent<*> ->
                // 过滤订阅状态变化事件
                event.event == "sub_change"
            }
            .compose(bindUntilDestroy<RxBusEvent<*>>())
            .subscribe({ event: RxBusEvent<*> ->
                // 订阅状态变化时，更新网格适配器以反映新的权限状态
                if (event.event == "sub_change") {
                    adapter?.notifyDataSetChanged()
                }
            }, { throwable: Throwable ->
                // 异常处理：打印错误日志
                throwable.printStackTrace()
            })
    }

    /**
     * Resumes only when the selected tile matches the saved grid, a playKey exists and progress is
     * below 1. In every other case GameActivity gets a null play key and starts fresh. Example:
     * saved grid Grid_64 at progress 0.4 and the user picks Grid_100, so a new game starts.
     */
    private fun startGame() {
        // Logged once: the SPConfig flag is cleared before logging, so later visits skip the event
        // while the flag stays cleared.
        if (SPConfig.isReportEvent("enter_game_page")) {
            SPConfig.setReportEvent("enter_game_page", false)
            EventTracker.logEvent("user_step", "step", "enter_game_page")
        }

        // 检查是否有进度记录且仍然有效
        val isStartImageValid =
            puzzleTypes.get(selectedIndex).value == savedGrid && !TextUtils.isEmpty(playKey) && imageInfo!!.progress < 1f

        // 有效进度记录时从保存的进度继续，否则开始新游戏
        GameActivity.start2(
            mContext,
            imageKey!!,
            if (isStartImageValid) playKey else null,
            puzzleTypes.get(selectedIndex)
        )
        // The activity finishes right after launching the game, so it is no longer on the back
        // stack.
        finish()
    }

    /**
     * Returns from the loading or failure panels to the plain buttons and unlocks input. initData
     * calls it first to put flags and views in their resting state, then hides the buttons until
     * data arrives.
     */
    private fun showPlayButtons() {
        findViewById<View>(R.id.iv_load).clearAnimation()
        findViewById<View>(R.id.iv_fail).visibility = View.GONE
        findViewById<View>(R.id.tv_warm).visibility = View.GONE
        findViewById<View>(R.id.fl_progress).visibility = View.GONE
        findViewById<View>(R.id.ll_re_load).visibility = View.GONE
        findViewById<View>(R.id.ll_loading).visibility = View.GONE
        findViewById<View>(R.id.tv_load).visibility = View.GONE
        findViewById<View>(R.id.iv_load).visibility = View.GONE
        findViewById<View>(R.id.ll_play_btns).visibility = View.VISIBLE
        isReady = true
        canGoBack = true
    }

    /**
     * Reached from onComplete for a user-started download. isReady stays false here, and
     * prepareImage checks the file again: if found it leads to startGame, otherwise to another
     * download.
     */
    private fun onDownloadFinished() {
        findViewById<View>(R.id.iv_load).clearAnimation()
        findViewById<View>(R.id.ll_loading).visibility = View.GONE
        findViewById<View>(R.id.iv_fail).visibility = View.GONE
        findViewById<View>(R.id.tv_warm).visibility = View.GONE
        findViewById<View>(R.id.ll_re_load).visibility = View.GONE
        findViewById<View>(R.id.fl_progress).visibility = View.GONE
        findViewById<View>(R.id.tv_load).visibility = View.GONE
        findViewById<View>(R.id.iv_load).visibility = View.GONE
        findViewById<View>(R.id.ll_play_btns).visibility = View.VISIBLE
        canGoBack = true
        this.prepareImage()
    }

    /**
     * Shows the retry panel and lets the user leave. isReady stays false, so tiles and play stay
     * blocked until tv_close or tv_re_load.
     */
    private fun showDownloadFailed() {
        findViewById<View>(R.id.iv_load).clearAnimation()
        findViewById<View>(R.id.iv_fail).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_warm).visibility = View.VISIBLE
        findViewById<View>(R.id.ll_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.ll_re_load).visibility = View.VISIBLE
        findViewById<View>(R.id.fl_progress).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_load).visibility = View.GONE
        findViewById<View>(R.id.iv_load).visibility = View.GONE
        findViewById<View>(R.id.ll_play_btns).visibility = View.GONE
        canGoBack = true
    }

    /**
     * Starts the spinner and resets progress to 0%; onProgress fills it in while isReady is false.
     */
    private fun showLoading() {
        ImageUtils.startRotation(findViewById<View>(R.id.iv_load))
        findViewById<View>(R.id.iv_fail).visibility = View.GONE
        findViewById<View>(R.id.tv_warm).visibility = View.GONE
        findViewById<View>(R.id.ll_re_load).visibility = View.GONE
        findViewById<View>(R.id.ll_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.fl_progress).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_load).visibility = View.VISIBLE
        findViewById<View>(R.id.iv_load).visibility = View.VISIBLE
        findViewById<View>(R.id.ll_play_btns).visibility = View.VISIBLE
        progressBar.setProgress(0)
        progressText.text = "0%"
    }

    /**
     * Combines unlock and subscription state with the selected tile. The ad badge is hidden when
     * the image is unlocked or the tile is below Grid_16. The grey background is used only when
     * the image is not unlocked, the tile is above Grid_9, and no rewarded ad is loaded.
     */
    private fun updatePlayButton() {
        val isUnlocked = (ImageUtils.isImageUnlocked(imageInfo)
                || ImageUtils.isSubscribed())
        val shouldHideAdButton = (isUnlocked
                || puzzleTypes.get(selectedIndex).value < PuzzleType.Grid_16.value)
        findViewById<View>(R.id.iv_ad).visibility =
            if (shouldHideAdButton) View.GONE else View.VISIBLE

        val shouldShowAdButton =
            (!isUnlocked
                    && puzzleTypes.get(selectedIndex).value > PuzzleType.Grid_9.value)

        if (shouldShowAdButton) {
            // The button is grey while no rewarded ad is loaded, and onRewarded calls this again to
            // refresh the background.
            findViewById<View>(R.id.tv_play).setBackgroundResource(
                if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey
            )
        } else {
            findViewById<View>(R.id.tv_play)
                .setBackgroundResource(R.drawable.btn_purple)
        }
    }

    /**
     * Fetches the play image into playPath as a high-priority, Wi-Fi-only task with this activity
     * as listener. Results come back through onComplete, onError and onProgress.
     */
    private fun downloadImage() {
        if (imageInfo == null) {
            return
        }

        DownloadTask.with(MainApplication.getContext())
            .url(GameRules.getGame2Url(imageInfo!!.playImage))
            .level(DownloadBean.LEVEL.HIGH)
            .savePath(FilePathHelper.playPath(imageInfo!!.playImage))
            .wifiOnly(true)
            .build()
            .listener(this)
            .start()
    }

    private fun showLoadingAndDownload(imageUrl: String?) {
        // The loading panel is shown before the download starts, so progress callbacks have
        // visible views to update.
        this.showLoading()
        this.downloadImage()
    }

    /**
     * runnable runs only after the ad closes, and only if onAdRewarded fired first, so closing the
     * ad early unlocks nothing. If no ad is loaded, the remove-ad dialog is shown instead and
     * runnable never runs.
     */
    private fun showAdAndRun(runnable: () -> Unit) {
        if (AdManager.isRewardedLoaded()) {
            val rewardedListener: AdListener =
                object : AdListener() {
                    // Flag for this single ad showing: set in onAdRewarded and read in onAdClosed.
                    var rewarded: Boolean = false
                    override fun onAdClosed(info: AdInfo?) {
                        super.onAdClosed(info)
                        if (this.rewarded) {
                            runnable()
                        }
                    }

                    override fun onAdRewarded(info: AdInfo?) {
                        super.onAdRewarded(info)
                        this.rewarded = true
                    }
                }
            AdManager.showRewarded(rewardedListener)
        } else {
            ImageUtils.showRemoveAdDialog(mContext)
        }
    }

    /**
     * 实际清除数据库记录的方法
     */
    private fun deleteFromDatabase(emitter: ObservableEmitter<Boolean>) {
        // 从数据存储中移除游戏记录
        if (!TextUtils.isEmpty(playKey)) {
            // Clears the PlayDataStore entry before deleting the database row for the same key.
            PlayDataStore.remove(playKey)
            // 从数据库中删除游戏记录
            PlayInfoDao.getInstance().deletePlay(playKey)
        }

        // 向流发送成功结果
        emitter.onNext(true)
        // Emits true whenever no exception was thrown, even when playKey was empty.
        emitter.onComplete()
    }

    /**
     * 清除图片的游戏进度记录
     */
    private fun deletePlayRecord(callback: (Boolean) -> Unit) {
        // Without a playKey nothing is deleted, and callback gets false at once, before any thread
        // switch.
        if (TextUtils.isEmpty(playKey)) {
            // 如果没有playKey，直接返回失败
            callback(false)
            return
        }

        Observable.create<Boolean> {
            deleteFromDatabase(it)
        }
            .compose(bindUntilDestroy<Boolean>())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { result: Boolean ->
                // 在主线程执行结果回调
                if (!TextUtils.isEmpty(playKey)) {
                    // Runs on the main thread after the delete. The image's stored play code is
                    // cleared before ConfigUpdater.notifyImageDelete is called with the old key.
                    SPConfig.setImageConnectPlayCode(imageKey, "")
                    ConfigUpdater.notifyImageDelete(imageKey!!, playKey)
                }

                callback(result)
            }
            .doOnError {
                // An error in the background delete also reports false, so callers hear back on
                // failure as well.
                callback(false)
            }
            .subscribe()
    }


    /**
     * isReady false means a user-started download, which onDownloadFinished handles. Otherwise
     * this is the background download from initData, and only the big preview is refreshed.
     */
    override fun onComplete(
        id: String?,
        path: String?,
        tag: Any?
    ) {
        if (!isReady) {
            onDownloadFinished()
        } else {
            loadPreview(true)
        }
    }

    override fun onError(
        id: String?,
        path: String?,
        error: Throwable?,
        tag: Any?
    ) {
        // Every error is logged, but the failure panel appears only for a user-started download; a
        // failed background fetch leaves the screen unchanged.
        LogUtil.logError("onDownloadErr", id, error?.message)
        if (!isReady) {
            showDownloadFailed()
        }
    }

    override fun onProgress(
        id: String?,
        progress: Int,
        tag: Any?
    ) {
        // Progress of the background download is not shown.
        if (!isReady) {
            progressBar.setProgress(progress)
            progressText.text = "$progress%"
        }
    }

    override fun onPause(
        id: String?,
        path: String?,
        tag: Any?
    ) {
    }

    /**
     * Intent extras are read after showPlayButtons has reset the flags. The saved grid loads first
     * and the image info second, so savedGrid is in place when tiles and buttons first render.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        this.showPlayButtons()
        findViewById<View>(R.id.ll_play_btns).visibility = View.INVISIBLE
        imageKey = intent.getStringExtra("image_key")
        playKey = intent.getStringExtra("play_key")

        this.loadSavedGrid { grid: Int ->
            savedGrid = grid

            this.loadImageInfo { info: ImageInfoBean ->
                adapter?.notifyDataSetChanged()
                imageInfo = info
                updatePlayButton()

                // Posted to the RecyclerView's queue so the selection waits for the pending layout
                // pass. If no tile matches savedGrid, nothing is selected and selectedIndex stays
                // 0.
                recyclerView.post {
                    for (i in puzzleTypes.indices) {
                        if (savedGrid == puzzleTypes.get(i).value) {
                            selectPuzzleType(i)
                            break
                        }
                    }
                }

                // 显示删除按钮（如果有进度记录）
                findViewById<View>(R.id.iv_delete).visibility =
                    if (TextUtils.isEmpty(playKey)) View.GONE else View.VISIBLE
                // 确保播放按钮可见
                findViewById<View>(R.id.ll_play_btns).visibility = View.VISIBLE

                // For source 0 the big image is shown if already downloaded; otherwise the preview
                // is shown and a background download starts. Source 1 shows the imported preview
                // scaled to fit. Any other source shows no image here.
                when (info.source) {
                    0 -> {
                        val playImagePath = FilePathHelper.playPath(info.playImage)
                        val playImageFile = File(playImagePath)

                        if (playImageFile.exists()) {
                            // 拼图大图已存在，直接加载
                            this.loadPreview(false)
                        } else {
                            // 拼图大图不存在，先显示预览图，后台下载大图
                            val previewImagePath =
                                FilePathHelper.previewPath(info.previewImage)
                            ImageUtils.loadImage(
                                imageView.context,
                                previewImagePath,
                                imageView,
                                false,
                                info.pixelpic
                            )

                            // 启动后台下载
                            downloadImage()
                        }
                    }

                    1 -> {
                        val localImagePath = FilePathHelper.importPreviewPath(info.previewImage)
                        ImageUtils.loadImageFitCenter(
                            imageView.context,
                            localImagePath,
                            imageView
                        )
                    }
                }
            }
        }
    }

    override fun afterInit() {
        super.afterInit()

        // Sets up click and touch-scale handlers and subscribes to sub_change events. The activity
        // is also added as an AdManager listener, which onDestroy removes.
        this.registerRxBus()
        this.setOnClickListeners(
            R.id.iv_close,
            R.id.tv_play,
            R.id.tv_restart,
            R.id.tv_re_load,
            R.id.tv_close,
            R.id.tv_share,
            R.id.iv_record,
            R.id.iv_delete
        )

        // 为所有按钮添加触摸缩放效果
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_play), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_restart), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_re_load), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_share), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_record), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_delete), 0.95f)

        AdManager.addListener(this)
    }

    override fun initListeners() {
        super.initListeners()
        if (SPConfig.isReportEvent("enter_select")) {
            SPConfig.setReportEvent("enter_select", false)
            EventTracker.logEvent("user_step", "step", "enter_select")
        }

        // Buttons and preview stay hidden until data and sizes are known. The layout step is
        // posted so the decor view has measured dimensions by the time it runs.
        findViewById<View>(R.id.ll_play_btns).visibility = View.INVISIBLE
        StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))
        val imageLayout = findViewById<View>(R.id.fl_img)
        imageLayout.visibility = View.INVISIBLE
        imageLayout.post { this.layoutPreview(imageLayout) }
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        // Every click plays the sound effect, including clicks the guards below then ignore.
        when (v?.id) {
            R.id.iv_close -> {
                // 如果不能返回，直接返回，防止在游戏准备过程中退出
                if (!canGoBack) {
                    return
                }
                finish()
            }

            R.id.tv_restart -> {
                // 如果游戏未准备好，直接返回
                if (!isReady) {
                    return
                }
                // Locks the screen while the record is deleted. The delete result is ignored: a
                // fresh game starts if the image file is present, otherwise the image is
                // downloaded first.
                isReady = false
                canGoBack = false

                // 清除现有进度，准备重新开始
                this.deletePlayRecord { _: Boolean ->
                    playKey = null
                    // 图片文件存在则直接开始新游戏，否则先下载图片
                    this.checkFileExists(
                        imageInfo!!.playImage
                    ) { isFileAvailable: Boolean ->
                        if (isFileAvailable) {
                            // playKey was set to null above, so the game starts fresh on the
                            // selected grid.
                            GameActivity.start2(
                                mContext,
                                imageKey!!,
                                null,
                                puzzleTypes.get(selectedIndex)
                            )
                            finish()
                        } else {
                            this.showLoadingAndDownload(imageInfo!!.playImage)
                        }
                    }
                }
            }

            R.id.tv_play -> {
                // 检查是否可以播放游戏
                if (!isReady || imageInfo == null) {
                    return
                }

                if (SPConfig.isReportEvent("click_play")) {
                    SPConfig.setReportEvent("click_play", false)
                    EventTracker.logEvent("user_step", "step", "click_play")
                }

                // Small grids without a subscription go to the subscription screen before unlock
                // state is looked at. Subscribed users and already unlocked images go straight to
                // prepareImage. Everything else needs a rewarded ad.
                if ((puzzleTypes.get(selectedIndex).value < PuzzleType.Grid_16.value
                            && !ImageUtils.isSubscribed())
                ) {
                    SubActivity.start(mContext)
                } else if (ImageUtils.isSubscribed()
                    || ImageUtils.isImageUnlocked(imageInfo)
                ) {
                    prepareImage()
                } else {
                    this.showAdAndRun {
                        // The unlock is stored before prepareImage, so updatePlayButton and later
                        // visits treat the image as unlocked.
                        SPConfig.setBuyImageState(imageInfo!!.imageId, true)
                        updatePlayButton()
                        EventLogger.logEvent("unlock", "pic_unlock", imageInfo!!.imageId)
                        EventTracker.reportPicUnlock()
                        AnalyticsTracker.logImage(imageInfo!!.imageId)
                        EventLogger.logEvent("ads", "ad_other", "daily")
                        prepareImage()
                    }
                }
            }

            R.id.iv_delete -> {
                // 检查是否可以删除进度
                if (!isReady || imageInfo == null) {
                    return
                }
                if (TextUtils.isEmpty(playKey)) {
                    return
                }
                // Deletion runs only after the dialog is confirmed. The delete button is hidden
                // first and not shown again on this screen.
                TipDialog.create(
                    mContext, false,
                    getString(R.string.jig_delete_tip)
                ) {
                    // 隐藏删除按钮并开始删除过程
                    val deleteBtn = findViewById<View>(R.id.iv_delete)
                    deleteBtn.clearAnimation()
                    deleteBtn.visibility = View.GONE
                    isReady = false
                    canGoBack = false

                    this.deletePlayRecord { success: Boolean ->
                        // 处理删除结果
                        playKey = null
                        // Input is unlocked whether or not the delete succeeded. Only on success
                        // are the tiles and buttons redrawn for the record-free state.
                        isReady = true
                        canGoBack = true

                        if (success) {
                            // 更新界面显示
                            adapter?.notifyDataSetChanged()
                            selectPuzzleType(selectedIndex)
                        }
                    }
                }.setOkText(getString(R.string.cs_delete));
            }

            R.id.iv_record -> {
                // Expects imageKey to be non-null, as set from the launch intent.
                RecordDialog.show8(mContext, imageKey!!)
            }

            R.id.tv_close -> {
                // Closes the failure panel without retrying and unlocks input.
                this.showPlayButtons()
            }

            R.id.tv_re_load -> {
                if (imageInfo == null) {
                    return
                }
                // Locks input again before retrying, as prepareImage does.
                isReady = false
                canGoBack = false
                this.showLoadingAndDownload(imageInfo!!.playImage)
            }
        }
    }

    override fun onBackPressed() {
        // 如果不能返回，直接返回，防止在游戏准备过程中退出
        if (!canGoBack) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Activity销毁时调用
     * 移除广告监听器
     */
    override fun onDestroy() {
        super.onDestroy()
        AdManager.removeListener(this)
    }

    /**
     * Refreshes the play button so its background and ad badge match the current ad and unlock
     * state.
     */
    override fun onRewarded(info: AdInfo?) {
        // 在主线程中更新播放按钮状态
        mainHandler.post {
            this.updatePlayButton()
        }
    }


    //region BaseItemHolder
    private inner class GridHolder(
        parent: ViewGroup,
        layoutId: Int,
        private val listener: BannerClickListener<Any>
    ) : BannerAdapter.BaseItemHolder<Any>(parent, layoutId) {
        private val targetView: View = itemView.findViewById(R.id.view_target)
        private val rootView: View = itemView.findViewById(R.id.fl_root)
        private val piecesText: View = itemView.findViewById(R.id.tv_pieces)
        private val focusView: View = itemView.findViewById(R.id.fl_focus)
        private val vipView: View = itemView.findViewById(R.id.iv_vip)
        private val sizeText: AppCompatTextView = itemView.findViewById(R.id.tv_size)

        /**
         * Every item is expected to be a PuzzleType; any other type throws ClassCastException at
         * this cast.
         */
        override fun bind(data: Any) {
            val puzzleType = data as PuzzleType
            bindType(puzzleType)
        }

        /**
         * Kept for onClick, which passes it to the listener along with the position.
         */
        private var type: PuzzleType? = null

        fun bindType(type: PuzzleType) {
            this.type = type
            // The touch-scale effect is attached on every bind, including rebinds of recycled
            // views.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            sizeText.text = "x${type.value}"
            // The lock badge appears only on tiles below Grid_16 for non-subscribers, matching the
            // VIP branch in selectPuzzleType.
            vipView.visibility = if ((type.value >= PuzzleType.Grid_16.value
                        || ImageUtils.isSubscribed())
            ) View.GONE else View.VISIBLE
            // Marks the tile that holds the saved game, and only while a playKey exists.
            targetView.visibility = if (this@SelectGirdActivity.savedGrid == type.value
                && !TextUtils.isEmpty(this@SelectGirdActivity.playKey)

            ) View.VISIBLE else View.GONE
            // Selection is taken from selectedIndex at bind time, which is why selectPuzzleType
            // only needs notifyItemChanged.
            this.updateSelection(this@SelectGirdActivity.selectedIndex == this.absoluteAdapterPosition)
        }

        fun updateSelection(selected: Boolean) {
            sizeText.setTextColor(if (selected) 0xFF000000.toInt() else selectedColor)
            piecesText.visibility = View.GONE
            focusView.visibility = if (selected) View.VISIBLE else View.GONE
            rootView.setBackgroundResource(
                if (selected)
                    R.drawable.bg_radius_2_7b43d7
                else R.drawable.bg_radius_gray
            )
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // absoluteAdapterPosition can be -1 while the adapter is changing. The listener drops
            // the tap if isReady is false; otherwise selectPuzzleType raises -1 to 0.
            listener.onItemClick(this.type, this.absoluteAdapterPosition)
        }
    }
    //endregion

    /**
     * 网格间距：首行加上半个行间距，每行底部半个行间距；
     * 首列左侧、末列右侧为完整水平间距，中间列左右各一半
     */
    private class GridSpacingDecoration(
        private val spanCount: Int,
        private val verticalSpacing: Int,
        private val horizontalSpacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildLayoutPosition(view)
            // Only the first spanCount positions get a top offset; with 3 columns that is
            // positions 0 to 2.
            if (position < spanCount) {
                outRect.top = verticalSpacing / 2
            }
            outRect.bottom = verticalSpacing / 2
            // Example with spanCount 3: position 5 gives 5 % 3 = 2, the last column, so only the
            // right side gets full spacing. Position 3 gives 0, so only the left side gets full
            // spacing. Position 4 gives 1, so each side gets half.
            if (position % spanCount == spanCount - 1) {
                outRect.right = horizontalSpacing
            } else if (position % spanCount == 0) {
                outRect.left = horizontalSpacing
            } else {
                outRect.left = horizontalSpacing / 2
                outRect.right = horizontalSpacing / 2
            }
        }
    }
}
