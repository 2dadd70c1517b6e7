/*
 * Runs one jigsaw puzzle session. The image and any saved progress are loaded off the main thread
 * and handed to PuzzleView, and the horizontal piece list (DragController plus
 * FragmentPolyAdapter) is kept in step with the board. dispatchTouchEvent routes every touch:
 * toolbar hits go to handleButtonTouch, presses on the list start a drag through startPolyMove
 * into the floating MovePolyView, and other touches go to the board. The board's callbacks then
 * drive quadrant switching, saving through saveProgressThen and the completion sequence. The flags
 * isReady, isMoving, isLoading and isCompleted decide which of these paths may run at any moment.
 */
package com.callevex.ai.puzzle.ui.activity

import com.callevex.ai.puzzle.ui.adapter.FragmentPolyAdapter
import com.zaldelia.lib.ad.listener.AdListener
import ads.manager.AdManager
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import animation.AnimatorAdapter
import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImagePlayCellData
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.database.play.PlayDataStore
import com.callevex.ai.puzzle.model.PuzzleData
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.AddPropDialog
import com.callevex.ai.puzzle.ui.dialog.PauseDialog
import com.callevex.ai.puzzle.ui.dialog.QuadrantDialog
import com.callevex.ai.puzzle.ui.dialog.SkinDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.view.MovePolyView
import com.callevex.ai.puzzle.ui.view.ParticleView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.ui.view.TimeDownView
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.safedk.android.utils.Logger
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import decoration.SpaceItemDecoration
import app.vibration.VibrationHelper
import app.config.FilePathHelper
import app.config.GameRules
import game.MilestoneReporter
import app.config.PuzzleStyle
import guide.GuideManager
import com.bumptech.glide.Glide
import com.callevex.ai.puzzle.ui.glide.PathImageSource
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref
import com.zaldelia.rxlife.rx.RxSchedulers
import app.spine.SpineView
import app.spine.SpineFragment
import app.spine.SpineHost
import app.timer.RepeatingTimer
import app.timer.CountdownCallback
import app.util.BitmapRecycler
import app.util.ColorUtil
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.TouchUtil
import animation.AnimUtils

/**
 * Screen controller that listens to the board, the drag controller, the floating piece view, the
 * action timer and the ad countdown. As SpineHost it receives the view of a spine fragment once
 * that view is ready.
 */
class GameActivity : JigRxBaseActivity<AdTimerPresenter>(), PuzzleView.PuzzleListener,
    DragController.DragListener, MovePolyView.MovePolyListener, OnActionListener, CountdownCallback,
    SpineHost {

    /**
     * Set by playSpine each time it runs, so only the latest animation's setup runs when
     * registerView is called.
     */
    private var spineEndCallback: ((SpineView) -> Unit)? = null

    /**
     * Called by the hosted spine fragment with its view. The stored closure positions the view and
     * starts the requested action. If playSpine has not run yet, the call does nothing.
     */
    override fun registerView(control: SpineView) {
        spineEndCallback?.invoke(control)
    }

    // Accessors for this screen's helper classes (AdCountdownCallback, RewardAdListener, ...).
    fun peekPresenter() = presenter
    fun peekContext() = mContext
    fun peekHintDialog() = hintDialog
    fun peekPuzzleView() = puzzleView
    fun peekMovePolyView() = move_view
    fun peekMainHandler() = mainHandler
    fun peekTimeDownView() = timeDownView
    fun peekTimeDownTimer() = rootCountDownTimer
    fun peekPointAdapter() = pointAdapter
    fun peekDragHelper() = dragHelper
    /**
     * Helper classes use this to block or allow the pre-interstitial prompt in onActionCancelled.
     */
    fun setLoading(loading: Boolean) { isLoading = loading }
    fun isCompleted() = isCompleted

    companion object Launcher {
        /**
         * Opens this screen for an image. An empty playKey starts a fresh game; a non-empty one
         * resumes saved progress in loadGameData.
         */
        fun start2(context: Context, imageKey: String, playKey: String?, puzzleType: PuzzleView.PuzzleType) {
            if (ImageUtils.isLowMemory(context)) {
                System.gc()
            }
            // Without an image key nothing is launched.
            if (TextUtils.isEmpty(imageKey)) {
                return
            }

            MilestoneReporter.reset()

            // Click events are logged only for a fresh game, and the subscriber events only when
            // ImageUtils.isSubscribed() is true.
            if (TextUtils.isEmpty(playKey)) {
                EventLogger.logEvent(
                    "click_other",
                    "click_other",
                    "play_puzzle"
                )
                EventLogger.logEvent(
                    "click_other",
                    "click_other",
                    "play_size_" + puzzleType.value
                )
                if (ImageUtils.isSubscribed()) {
                    EventLogger.logEvent(
                        "VIP_count",
                        "VIP_click",
                        "vip_play_size_" + puzzleType.value
                    )
                    EventLogger.logEvent(
                        "VIP_count",
                        "VIP_click",
                        "vip_play_puzzle"
                    )
                }
            }
            // These three extras are read back in loadGameData. There a missing "image_grid" falls
            // back to Grid_36.
            val intent = Intent(context, GameActivity::class.java)
            intent.putExtra("image_key", imageKey)
            intent.putExtra("play_key", playKey)
            intent.putExtra(
                "image_grid", puzzleType.value
            )
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(intent)
        }

    }

    /**
     * Runs on a normal exit and also when loading fails. The bitmaps are released after
     * super.finish(), and an interstitial is requested every time unless banner ads are hidden.
     */
    override fun finish() {
        super.finish()
        releasePreviewBitmap()
        if (!ImageUtils.shouldHideBannerAd()) {
            ImageUtils.showInterstitialAd(object : AdListener() {})
        }
        if (ImageUtils.isLowMemory(MainApplication.getContext())) {
            System.gc()
        }
    }


    /**
     * Empty until the first save in saveProgressThen gives this game a random UUID. After that,
     * every save for this game uses the same key.
     */
    var playKey = ""
    var imageKey = ""

    /**
     * Set when PuzzleView accepts an ACTION_DOWN. The following events of that gesture then go
     * straight to the board until it stops consuming them or the finger lifts.
     */
    private var touchConsumed = false
    /**
     * True while a piece is being dragged or a quadrant move is running. Most toolbar actions and
     * the touch routing check it.
     */
    private var isMoving = false
    private var imagePath = ""
    private var previewPath = ""
    /**
     * cellWidth, cellHeight and itemSpacing are measured from the first list child. An itemSpacing
     * of 0 means they have not been measured yet, and ensureItemSize then measures them.
     */
    private var cellWidth = 0f
    private var cellHeight = 0f
    private var itemSpacing = 0f
    /**
     * When true, the list shows getAvailablePieces(true). If that subset is empty, the code falls
     * back to the full list and turns the mode off.
     */
    private var outRectMode = false
    /**
     * Becomes true only in onAvailableUpdated. Before that, saves are skipped and onResume/onPause
     * do not count play time.
     */
    private var isReady = false
    /**
     * Blocks the interstitial prompt in onActionCancelled while loading, while a dialog is open,
     * during a rewarded ad and after completion.
     */
    private var isLoading = false
    /**
     * Once paid for, this is saved as alphaTool = 1. Later dimming toggles on this image then cost
     * nothing.
     */
    private var mAlphaToolOn = false
    private var isCompleted = false

    /**
     * Total play time in milliseconds. lastTickTime marks where the current timing segment
     * started; see accumulatePlayTime.
     */
    private var playTime: Long = 0
    private var lastTickTime: Long = 0
    /**
     * Highest praise threshold already shown (0, 0.3 or 0.8). It is saved with the game, so praise
     * does not repeat after a reload.
     */
    private var animProgress = 0f

    /**
     * One entry per quadrant, set to 1 once that quadrant is merged. It stays null when the grid
     * has a single group. A quadrantIndex of -1 means no quadrant is selected.
     */
    private var quadrantFlags: IntArray? = null
    private var quadrantIndex = -1

    /**
     * An atlasId of "-1" marks the image as bought when it loads. An atlasId of "0" adds the
     * free-play report when a game is first completed.
     */
    private var atlasId = ""
    /**
     * While a hint moves a piece, the drag MOVE/UP handling in dispatchTouchEvent is skipped and
     * the floating view does not take raw touches.
     */
    private var isHintAnimating = false
    private var source = 0 // 0:发行版，1：自定义

    /**
     * Background bitmap owned by this screen. It is recycled when replaced in loadPreviewBitmap
     * and when released in releasePreviewBitmap.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Position of the latest ACTION_DOWN. Long-press detection and drag start use it.
     */
    private var downX = 0f
    private var downY = 0f

    // 长按列表图块后开始拖拽
    private var longPressTask: Runnable? = null

    // 进入游戏时短暂显示完整图，到时后恢复
    private var pendingTapTask: Runnable? = null

    // Handler
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val itemDecoration: SpaceItemDecoration by lazy { SpaceItemDecoration() }

    /**
     * Holds the list's piece data and reports list changes back through the DragListener methods
     * (onItemRemoved, onItemInserted, ...).
     */
    private val dragHelper: DragController by lazy {
        DragController(this)
    }

    // Adapter
    private val pointAdapter by lazy {
        // The adapter gets dragHelper's point list itself. It therefore only shows changes made
        // through dragHelper after the matching notify call.
        FragmentPolyAdapter(mContext, dragHelper.getPoints())
    }

    // LayoutManager
    private val layoutManager by lazy {
        // Horizontal layout; findItemIndexAt and computeItemX depend on items being laid out left
        // to right.
        LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * 网格类型
     */
    private var gridType: Int = 0

    /**
     * 已选
     */
    private val lockMap = HashMap<Int, Int>()

    // View 缓存（按需加载）
    private val bannerView: View by lazy { findViewById(R.id.id_banner) }
    /**
     * Every view field is looked up lazily on first use, so none of them may be touched before
     * setContentView has run in the base class.
     */
    private val puzzleView: PuzzleView by lazy { findViewById(R.id.puzzle_view) }
    private val timeDownView: TimeDownView by lazy { findViewById(R.id.view_time_down) }
    private val progressTextView: AppCompatTextView by lazy { findViewById(R.id.tv_progress) }
    private val tipFrameLayout: View by lazy { findViewById(R.id.fl_tip) }
    private val alphaFrameLayout: View by lazy { findViewById(R.id.fl_alpha) }
    private val tipImageView: AppCompatImageView by lazy { findViewById(R.id.iv_tip) }
    private val alphaTextView: AppCompatTextView by lazy { findViewById(R.id.tv_alpha) }
    private val alphaImageView: AppCompatImageView by lazy { findViewById(R.id.iv_alpha_img) }
    private val clearImageView: AppCompatImageView by lazy { findViewById(R.id.iv_clear) }
    private val tipTextView: AppCompatTextView by lazy { findViewById(R.id.tv_hint) }
    private val doneAllImageView: View by lazy { findViewById(R.id.iv_done_all) }
    private val skinImageView: View by lazy { findViewById(R.id.iv_skin) }
    private val pauseImageView: View by lazy { findViewById(R.id.iv_pause) }
    private val bgImageView: AppCompatImageView by lazy { findViewById(R.id.iv_bg) }
    private val outRectImageView: AppCompatImageView by lazy { findViewById(R.id.iv_out_rect) }
    private val allImageView: AppCompatImageView by lazy { findViewById(R.id.iv_all_img) }
    /**
     * One dialog instance is reused for the loading message and for the five-second ad notice.
     */
    private val hintDialog: WaitDialog by lazy { WaitDialog(mContext) }
    private val quadrantImageView: AppCompatImageView by lazy { findViewById(R.id.iv_quadrant) }
    private val quadrantFrameLayout: View by lazy { findViewById(R.id.fl_quadrant) }
    private val progressLayout: View by lazy { findViewById(R.id.ll_progress) }
    private val quadrantTextView: AppCompatTextView by lazy { findViewById(R.id.tv_quadrant) }
    private val particleView: ParticleView by lazy {
        findViewById(R.id.view_item_click)
    }
    private val recycleView: RecyclerView by lazy {
        findViewById(R.id.rv_list)
    }
    private val move_view: MovePolyView by lazy {
        findViewById(R.id.move_view)
    }
    /**
     * Same view as R.id.ll_ad_coin, which showSkinDialog looks up again by id. INVISIBLE on this
     * view means it was hidden for the skin dialog.
     */
    private val adButton: View by lazy {
        findViewById(R.id.ll_ad_coin)
    }

    // 广告金币按钮的倒计时
    private val rootCountDownTimer: RepeatingTimer by lazy { RepeatingTimer(this) }

    // 插屏广告前的 5 秒提示倒计时
    private val countDownTimer: RepeatingTimer by lazy { RepeatingTimer(AdCountdownCallback(this)) }

    /**
     * Reads the launch extras and shows the loading dialog. On an IO thread it then reads saved
     * play info, the image record, the bitmap and the per-cell data. On the main thread it applies
     * the data to PuzzleView. Any failure records a non-fatal event and finishes the screen.
     */
    private fun loadGameData() {
        playKey = intent.getStringExtra("play_key") ?: ""
        imageKey = intent.getStringExtra("image_key") ?: ""
        if (TextUtils.isEmpty(imageKey)) {
            finish()
            return
        }
        isLoading = true
        hintDialog.showWithMessage(getString(R.string.title_loading))
        // A missing grid extra is treated as Grid_36.
        val grid = intent.getIntExtra(
            "image_grid", PuzzleView.PuzzleType.Grid_36.value
        )
        // getGridGroup returns the quadrant count for this grid. Only a count above 1 creates
        // quadrantFlags and shows the quadrant button.
        val size = GameRules.getGridGroup(grid)
        if (size > 1) {
            quadrantFlags = IntArray(size)
        }
        quadrantFrameLayout.visibility = if (size > 1) View.VISIBLE else View.GONE
        // This block runs on the IO thread. The fields it assigns (playTime, source, imagePath,
        // ...) are set before onNext, so the main-thread steps read the values for this image.
        io.reactivex.Observable.create<CellImageHolder> { emitter ->

            if (!TextUtils.isEmpty(playKey)) {
                // A saved record restores the accumulated time and the praise threshold. Without
                // one, both keep their zero defaults.
                val data = PlayInfoDao.getInstance().query(playKey)
                if (data != null) {
                    playTime = data.playTime
                    animProgress = data.animProgress
                }
            }

            val info = ImageInfoDao.getInstance().query(imageKey)
            source = info.source
            atlasId = info.atlasId
            // Source 0 images use playPath and are decoded with loadEncryptedBitmap. Every other
            // source uses importPlayPath and a plain decodeFile.
            imagePath = if (source == 0)
                FilePathHelper.playPath(info.playImage)
            else
                FilePathHelper.importPlayPath(info.playImage)
            previewPath = info.previewImage
            val file = File(imagePath)
            if (file.exists()) {
                try {
                    val bitmap: Bitmap? = if (source == 0)
                        ImageUtils.loadEncryptedBitmap(imagePath)
                    else
                        BitmapFactory.decodeFile(imagePath)
                    val result = CellImageHolder()
                    result.setBitmap(bitmap)
                    result.setCellData(PlayDataStore.load(playKey))
                    emitter.onNext(result)
                }
                catch (e: Exception) {
                    // A failed decode of a source 0 file deletes that file. The next launch then
                    // reports the missing-file error instead of failing the same decode again.
                    if (source == 0 && file.exists()) {
                        file.delete()
                    }
                    emitter.onError(Throwable("${info.playImage}:${e.message}"))
                }
            }
            else {
                emitter.onError(Throwable("init game path: $imagePath no found!!"))
            }
            emitter.onComplete()
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { result: CellImageHolder ->
                gridType = grid
                // An atlasId of "-1" records the image as bought as soon as it loads.
                if (atlasId == "-1") {
                    SPConfig.setBuyImageState(
                        imageKey, true
                    )
                }
                // Only the saved keys matter. Each key is stored mapped to itself, so lockMap and
                // completeIndexMap work as index sets.
                if (result.getCellData()?.lockMap != null) {
                    for (key in result.getCellData()!!.lockMap.keys) {
                        lockMap[key] = key
                    }
                }
                val completeIndexMap = HashMap<Int, Int>()
                if (result.getCellData()?.completeIndexMap != null) {
                    for (key in result.getCellData()!!.completeIndexMap.keys) {
                        completeIndexMap[key] = key
                    }
                }
                // Missing cell data leaves the dimming tool unpaid and the quadrant at -1.
                mAlphaToolOn = result.getCellData()?.alphaTool == 1
                quadrantIndex = result.getCellData()?.curQuadrantIndex ?: -1

                puzzleView.setQuadrantIndex(quadrantIndex)

                // The grid's default scale is used both as the board's starting scale and as the
                // upper touch-scale value.
                val defaultScale = PuzzleStyle.getGridScale(gridType)
                puzzleView.loadPuzzle(
                    gridType,
                    size,
                    completeIndexMap,
                    result.getBitmap(),
                    defaultScale
                )
                // The board's touch scale runs from 1 up to the default scale, and finished pieces
                // are drawn at 0.9.
                puzzleView.setTouchScale(1f, defaultScale)
                puzzleView.setDoneScale(0.9f)
            }
            .doOnError { throwable: Throwable ->
                throwable.message?.let {
                    // The error path only records the message and then closes the screen; it does
                    // not show a message to the user.
                    EventTracker.recordNonFatal(
                        it
                    )
                }
                finish()
            }.subscribe(
                { },
                { throwable: Throwable ->
                    throwable.message?.let {
                        EventTracker.recordNonFatal(
                            "init game $imagePath: $it"
                        )
                    }
                    finish()
                })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_game
    }

    override fun createPresenter(): AdTimerPresenter {
        return AdTimerPresenter()
    }

    /**
     * longPressTask is created before loading starts, so the first list press can already schedule
     * it.
     */
    override fun initData(state: Bundle?) {
        super.initData(state)
        move_view.setScale(puzzleView.curScale, isMoving)
        longPressTask = Runnable { onLongPressTick() }
        loadGameData()

    }

    override fun initListeners() {
        super.initListeners()
        puzzleView.setPuzzlePlayListener(this)
        move_view.setOnMovePolyListener(this)
        subscribeRxEvents()
    }

    /**
     * The ad-coin button and the remaining-count panel start hidden. showAdCoinNow and
     * showProgressLayout bring them in after the board is ready. The done-all shortcut is only
     * shown in debug builds.
     */
    override fun initViews() {
        super.initViews()
        val topFrame = findViewById<View>(R.id.fl_top)
        StatusBarHelper.fitStatusBar(topFrame)

        val adView = findViewById<AppCompatTextView>(R.id.tv_ad_coin)
        adView.text = "+4"
        setupRecycler()
        adButton.visibility = View.GONE
        progressLayout.visibility = View.GONE
        updateTipText()
        updateAlphaText()
        updateQuadrantText()

        loadSkinEffect()
        loadPreviewBitmap()
        if (BuildConfig.APP_DEBUG) {
            doneAllImageView.visibility = View.VISIBLE
        }
    }

    /**
     * Ends the short full-image preview shown on first entry, one second after onAvailableUpdated
     * scheduled it.
     */
    private fun unlockBoardTouch() {
        puzzleView.highlight = false
        puzzleView.animateOverlayAlpha(null)

    }

    /**
     * The first quadrant choice (quadrantIndex == -1) needs a quadrant prop or unlimited props.
     * Without either, an offer dialog is shown instead of the picker. Once a quadrant is active,
     * switching is always allowed and free.
     */
    private fun showQuadrantDialog() {
        val isUnlimited = ImageUtils.isPropUnlimited(10006)
        // The check uses <= 0, so a zero or negative stock opens the offer dialog.
        if (quadrantIndex == -1 && !isUnlimited && SPConfig.getQuadrant() <= 0) {
            val dialog = AddPropDialog(mContext)
            dialog.showQuadrantTips(
                supportFragmentManager,
                getString(R.string.jig_quadrant),
                getString(R.string.jig_quadrant_dsc),
                1
            )
        }
        else {
            // The picker only opens when the grid really has several groups and quadrantFlags
            // exists.
            val size = GameRules.getGridGroup(gridType)
            val flags = quadrantFlags
            if (size > 1 && flags != null) {
                QuadrantDialog.create(
                    mContext, imageKey, previewPath, source == 1, size, flags, quadrantIndex,
                    { index: Int ->
                        val oldIndex = quadrantIndex
                        // If the chosen quadrant is already merged, selectNextUnfinishedQuadrant
                        // moves the choice to the next unfinished one. This happens before the
                        // board and list are updated.
                        quadrantIndex = index
                        selectNextUnfinishedQuadrant()
                        puzzleView.setQuadrantIndex(quadrantIndex)
                        refreshPointList()
                        moveToQuadrant(quadrantIndex)
                        saveProgressThen()
                        // 首次选择象限时消耗道具
                        if (oldIndex == -1) {
                            // Only the first choice is charged: one prop, or 0 while unlimited.
                            // Later switches skip this block.
                            EventLogger.logEvent("click_other", "click_other", "click_quadrant")
                            if (!isUnlimited) {
                                SPConfig.addQuadrant(-1, true)
                            }
                            else {
                                SPConfig.addQuadrant(0, true)
                            }
                        }
                    },
                    { reset: Boolean ->
                        if (reset) {
                            // Reset clears the selection but keeps quadrantFlags, since merged
                            // quadrants stay merged.
                            quadrantIndex = -1
                            puzzleView.setQuadrantIndex(-1)
                            refreshPointList()
                            saveProgressThen()
                        }
                    })
            }
        }
    }


    /**
     * Shows a one-shot spine animation in R.id.fl_spine and runs callback when it ends. If spine
     * is unavailable, callback runs at once, so callers such as the completion sequence never
     * stall.
     */
    private fun playSpine(
        role: String,
        action: String,
        pos: FloatArray,
        scale: Float,
        callback: (() -> Unit)? = null
    ) {
        if (!SpineFragment.isAvailable()) {
            callback?.invoke()
            return
        }

        // Both asset paths are built from the role name, e.g. "dianzan" gives
        // spine/dianzan/dianzan.atlas and spine/dianzan/dianzan.json.
        val name = role
        val atlasAsset = "spine/$name/$name.atlas"
        val skeletonAsset = "spine/$name/$name.json"

        val flSpine = findViewById<View>(R.id.fl_spine)
        val fragment = SpineFragment.newInstance(atlasAsset, skeletonAsset, scale)
        flSpine.visibility = View.VISIBLE

        // commitAllowingStateLoss lets the fragment be added even if the activity state was
        // already saved.
        supportFragmentManager.beginTransaction().replace(R.id.fl_spine, fragment).commitAllowingStateLoss()

        // Runs when the fragment calls registerView. The action plays once (loop false), then the
        // container is hidden, the fragment is removed and callback runs.
        spineEndCallback = { ctrl ->
            ctrl.setOffset(pos[0], pos[1])
            ctrl.playAnimation(0, action, false) {
                flSpine.visibility = View.GONE
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                callback?.invoke()
            }
        }

    }

    /**
     * Plays the praise animation. The size is scaled against a density of 3: at density 3 the
     * scale is 1 (1.5 on large screens); at density 2 it is 1 / 1.5 ≈ 0.67. The y position is the
     * screen middle plus the screen height below the list's top. For example, with height 2000 and
     * the list top at 1700, y = 1000 + 300 = 1300.
     */
    private fun playPraiseSpine() {
        val densityScale = 3.0f / mContext.resources.displayMetrics.density
        val scale = (if (ScreenUtil.isLargeScreen()) 1.5f else 1.0f) / densityScale
        val location = IntArray(2)
        recycleView.getLocationInWindow(location)
        playSpine(
            "dianzan",
            "move",
            floatArrayOf(
                ScreenUtil.getScreenWidth() / 2.0f,
                ScreenUtil.getScreenHeight() / 2.0f + (ScreenUtil.getScreenHeight() - location[1])
            ),
            scale
        )
    }

    /**
     * Shows the infinity sign while 10002 is unlimited, "Ad" when the count is exactly 0, and the
     * number otherwise.
     */
    private fun updateTipText() {
        val tip = SPConfig.getTip()
        tipTextView.text = if (ImageUtils.isPropUnlimited(10002)) "\u221e"
        else if (tip == 0) "Ad" else tip.toString()
    }

    private fun updateAlphaText() {
        val gameAlphaTool = SPConfig.getGameAlphaTool()
        alphaTextView.text = if (ImageUtils.isPropUnlimited(10003)) "\u221e"
        else if (gameAlphaTool == 0) "Ad" else gameAlphaTool.toString()
    }

    private fun updateQuadrantText() {
        val value = SPConfig.getQuadrant()
        quadrantTextView.text = if (ImageUtils.isPropUnlimited(10006)) "\u221e"
        else if (value == 0) "Ad" else value.toString()
    }

    /**
     * Reloads the list from the board. In out-rect mode an empty subset falls back to all
     * available pieces but leaves outRectMode set.
     */
    private fun refreshPointList() {
        val points = puzzleView.getAvailablePieces(outRectMode)
        if (outRectMode && points.size == 0) {
            dragHelper.setData(puzzleView.getAvailablePieces(false))
        }
        else {
            dragHelper.setData(points)
        }
    }

    /**
     * Refreshes list items from four before the first visible one up to, but not including,
     * startPos or four after the last visible one, whichever is smaller. For example, with items
     * 10..15 visible and startPos 18, items 6..17 are refreshed.
     */
    private fun refreshVisibleItems(startPos: Int, changeInserted: Boolean) {
        val processRadius = 4
        var start = layoutManager.findFirstVisibleItemPosition() - processRadius
        if (start < 0) start = 0
        var end = layoutManager.findLastVisibleItemPosition() + processRadius
        if (end > startPos) end = startPos
        for (i in start until end) {
            pointAdapter.refreshItem(recycleView, i, changeInserted)
        }
    }

    /**
     * Board callback with the available pieces. It syncs quadrant flags, sizes the list
     * thumbnails, fills the list, and sets up the board bounds, first-entry preview, timers,
     * play-time segment and progress panel. Only here does isReady become true, which enables
     * saving and ad-coin display.
     */
    override fun onAvailableUpdated(result: List<PuzzleData>) {
        // Each flag is rebuilt from the board: 1 if isQuadrantMerged, else 0.
        if (quadrantFlags != null) {
            var i = 0
            for (flag in quadrantFlags!!) {
                quadrantFlags!![i] = if (puzzleView.isQuadrantMerged(i)) 1 else 0
                i++
            }
        }

        // For each piece, the box is twice the larger distance from its center to a bitmap edge.
        // For example, a 100 px wide bitmap with center x 30 gives max(30, 70) * 2 = 140. The
        // maximum over all pieces is kept. The value is truncated to Int before doubling.
        var currentImageWidth = 0
        var currentImageHeight = 0

        for (data in result) {
            val imageWidth = max(
                data.center[0],
                data.bitmap.width - data.center[0]
            ).toInt() * 2
            val imageHeight = max(
                data.center[1],
                data.bitmap.height - data.center[1]
            ).toInt() * 2
            currentImageWidth = max(currentImageWidth, imageWidth)
            currentImageHeight = max(currentImageHeight, imageHeight)
        }

        // The thumbnail scale fits the widest and tallest box into jig_poly_size. For example,
        // size 120 with boxes 140 × 100 gives min(0.857, 1.2) = 0.857. The adapter uses this one
        // scale for every item.
        val polySize = this.resources.getDimension(R.dimen.jig_poly_size)
        val fix = min(
            polySize / currentImageWidth * 1.0f,
            polySize / currentImageHeight * 1.0f
        )

        pointAdapter.setScale(fix)

        dragHelper.setData(result)
        // A saved quadrant that is already finished is replaced by the next unfinished one before
        // the list is narrowed to it.
        if (selectNextUnfinishedQuadrant()) {
            puzzleView.setQuadrantIndex(quadrantIndex)
            refreshPointList()
        }

        // Posted so that fl_top and fl_bottom have their measured heights when the board bounds
        // are set.
        window.decorView.post { this.layoutBoardBounds() }

        // An empty mergeMap means nothing is placed yet. The full image is then shown for one
        // second. pendingTapTask is kept so that a drag or the full-image button can cancel it
        // early.
        if (puzzleView.mergeMap.isEmpty()) {
            puzzleView.highlight = true
            puzzleView.animateOverlayAlpha(null)
            // 一秒后恢复拼图点击
            val runnable = Runnable { unlockBoardTouch() }
            pendingTapTask = runnable
            mainHandler.postDelayed(runnable, 1000)
        }
        hintDialog.dismiss()

        presenter?.startTimer()
        presenter?.restartTimer()

        // Passing false starts a timing segment now, so loading time is not counted as play time.
        isLoading = false
        isReady = true
        accumulatePlayTime(false)
        updateRemainingCount()
        showProgressLayout()
        // start_game is reported only while its report flag is still set, and the flag is cleared
        // on the first report.
        if (SPConfig.isReportEvent("start_game")) {
            SPConfig.setReportEvent("start_game", false)
            EventTracker.logEvent(
                "user_step", "step", "start_game"
            )
        }

        // Grids smaller than Grid_36 show an interstitial only if one is loaded and
        // EVENT_PLAY_DONE_SUM is above 2. Larger grids go through showInterstitialAd. Either way,
        // closing the ad offers the remove-ad dialog unless the screen is finishing.
        if (!ImageUtils.shouldHideBannerAd()) {
            if (gridType < PuzzleView.PuzzleType.Grid_36.value) {
                if (!ImageUtils.shouldHideBannerAd() && ImageUtils.isInterstitialAdEnabled() && AdManager.isInterstitialLoaded()) {
                    val showCount = (SPConfig.EVENT_PLAY_DONE_SUM.value() as Number).toInt()
                    if (showCount > 2) {
                        AdManager.showInterstitial(object : AdListener() {
                            override fun onAdClosed(adInfo: AdInfo) {
                                super.onAdClosed(adInfo)
                                if (!isFinishing) {
                                    ImageUtils.showRemoveAdDialog(mContext)
                                }
                            }
                        })
                    }
                }
            }
            else {
                ImageUtils.showInterstitialAd(object : AdListener() {
                    override fun onAdClosed(adInfo: AdInfo) {
                        super.onAdClosed(adInfo)
                        if (!isFinishing) {
                            ImageUtils.showRemoveAdDialog(mContext)
                        }
                    }
                })
            }
        }
    }

    /**
     * The board spans the full screen width between the bottom of fl_top and the top of fl_bottom.
     * For example, with screen height 2000, top bar 150 and bottom bar 400, the bounds are (0,
     * 150, width, 1600). The padding repeats the top and bottom heights, with 0 on the left and
     * right.
     */
    private fun layoutBoardBounds() {
        val decorViewBounds = Rect()

        val topView = findViewById<View>(R.id.fl_top)
        decorViewBounds.top = topView.height
        decorViewBounds.bottom = findViewById<View>(R.id.fl_bottom).height

        decorViewBounds.left = 0
        decorViewBounds.right = 0

        puzzleView.setBound(
            0, topView.height, ScreenUtil.getScreenWidth(),
            ScreenUtil.getScreenHeight() - decorViewBounds.bottom
        )
        puzzleView.setBoundPadding(
            decorViewBounds.left, decorViewBounds.top, decorViewBounds.right, decorViewBounds.bottom
        )

        // 固定列表高度
        if (recycleView.height > 0) {
            val layoutParams =
                recycleView.layoutParams
            layoutParams.height = recycleView.height
            recycleView.layoutParams = layoutParams
        }
    }

    /**
     * The count shown is the pieces not yet placed. For example, 36 pieces, 20 merged and 3
     * illegal give 13.
     */
    private fun updateRemainingCount() {
        val miss: Int =
            puzzleView.count - puzzleView.mergeMap.size - puzzleView.illegalCount
        progressTextView.text = miss.toString()
    }

    /**
     * count is the list size after removal. If the out-rect subset has just become empty, the list
     * switches back to all pieces and the icon is reset to its idle image.
     */
    override fun onItemRemoved(i: Int, count: Int) {
        pointAdapter.notifyItemRemoved(i)
        refreshVisibleItems(count, false)
        if (outRectMode && count == 0) {
            outRectMode = false
            dragHelper.setData(
                puzzleView.getAvailablePieces(
                    false
                )
            )
            outRectImageView.setImageResource(if (outRectMode) R.drawable.pt_xzbj_fdj4_2 else R.drawable.pt_xzbj_fdj4)
        }
    }

    /**
     * A piece inserted at the front scrolls the list back to position 0, so it can be seen.
     */
    override fun onItemInserted(i: Int, count: Int) {
        pointAdapter.notifyItemInserted(i)
        refreshVisibleItems(count, false)
        if (i == 0) {
            recycleView.scrollToPosition(i)
        }
    }

    /**
     * Both positions are refreshed after the move. Touching position 0 scrolls back to the start.
     */
    override fun onItemMoved(from: Int, to: Int) {
        pointAdapter.notifyItemMoved(from, to)
        if (from == 0 || to == 0) {
            recycleView.scrollToPosition(0)
        }
        pointAdapter.refreshItem(recycleView, from, true)
        pointAdapter.refreshItem(recycleView, to, true)
    }

    /**
     * Clears the selection, scrolls to the start and rebinds the whole list, then recounts the
     * remaining pieces.
     */
    override fun onDataReset(data: List<PuzzleData>) {
        pointAdapter.setSelectPosition(-1)
        recycleView.scrollToPosition(0)
        pointAdapter.notifyDataSetChanged()
        updateRemainingCount()

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        val y = ev.y

        // The press point is kept for the long-press and drag-start checks that run on later
        // events.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            downX = x
            downY = y
        }

        // While the floating piece is animating, every event is swallowed so nothing can interrupt
        // the animation.
        if (move_view.isAnimating()) {
            puzzleView.clearGroupHighlight()
            return true
        }

        if (!isMoving) {
            // Banner touches skip the game handling entirely. An exception in the normal dispatch
            // is ignored and handling continues below.
            if (TouchUtil.isTouchInside(bannerView, x, y)) {
                try {
                    return super.dispatchTouchEvent(ev)
                }
                catch (e: Exception) {
                }
            }
            // The board keeps the gesture it accepted on ACTION_DOWN. ACTION_UP always ends that
            // ownership; other events end it once the board stops consuming them.
            if (touchConsumed) {
                if (ev.action == MotionEvent.ACTION_UP) {
                    puzzleView.onTouchEvent(ev)
                    touchConsumed = false
                }
                else {
                    val consumed = puzzleView.onTouchEvent(ev)
                    if (consumed) return true
                    touchConsumed = false
                }
            }
        }


        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // During a drag, the position over the list decides the slot. A piece coming from
                // the board (fromIndex -1) is inserted, a list piece is moved, and leaving the
                // list restores the piece to where it came from.
                if (isMoving && !isHintAnimating) {
                    val fromIndex = dragHelper.getMovePosition()
                    if (isPointInRecycler(x, y, true)) {
                        var toIndex = findItemIndexAt(x)
                        // An empty list has no child under the finger, so the only slot is 0.
                        if (pointAdapter.itemCount == 0) {
                            toIndex = 0
                        }
                        if (toIndex != -1) {
                            pointAdapter.setSelectPosition(toIndex)
                            dragHelper.setMovePosition(toIndex)
                            if (fromIndex != -1) {
                                if (fromIndex != toIndex) {
                                    dragHelper.move(fromIndex, toIndex)
                                }
                            }
                            else {
                                dragHelper.insert(toIndex)
                            }
                        }
                    }

                    else {
                        if (fromIndex != -1) {
                            pointAdapter.setSelectPosition(-1)
                            dragHelper.setMovePosition(-1)
                            dragHelper.restore(fromIndex, true)
                        }
                    }
                    // Drag moves are always handed to the floating piece, whatever happened to the
                    // list.
                    return move_view.onTouchEvent(ev)
                }
                //检测拖动
                if (isPointInRecycler(downX, downY, false)) {
                    // For a press that began on the list: a move that is neither near the press
                    // point nor mostly vertical cancels the long press, unless isVerticalSwipe
                    // reports true, so the list can scroll sideways.
                    if (!TouchUtil.isNear(downX, downY, x, y)
                        && !TouchUtil.isMostlyVerticalSwipe(downX, downY, x, y)
                    ) {
                        if (!TouchUtil.isVerticalSwipe(downX, downY, x, y)) {
                            mainHandler.removeCallbacks(longPressTask!!)
                        }
                    }
                    else {
                        // Otherwise (the finger is still near, or moves mostly vertically) the
                        // drag of the piece under the press point starts at once, without waiting
                        // for the long press.
                        mainHandler.removeCallbacks(longPressTask!!)
                        val dragIndex = findItemIndexAt(downX)
                        if (dragIndex != -1) {
                            val pieceIndex = dragHelper.getIndex(dragIndex)
                            if (pieceIndex > -1) {
                                startPolyMove(x, y, 0f, 0f, dragIndex, pieceIndex)
                                return true
                            }
                        }
                    }
                }
                else {
                    mainHandler.removeCallbacks(
                        longPressTask!!
                    )
                }
            }

            MotionEvent.ACTION_DOWN -> {
                // Toolbar buttons act on ACTION_DOWN and consume it. Later events of the same
                // gesture are consumed without acting by the check-free call at the end.
                if (handleButtonTouch(ev)) {
                    presenter?.restartTimer()
                    return true
                }
                //检测拖动
                if (isPointInRecycler(downX, downY, false)) {
                    // A list press schedules the long-press drag after 450 ms and still lets the
                    // list see the event, so it can scroll.
                    presenter?.restartTimer()
                    mainHandler.postDelayed(longPressTask!!, 450)
                    try {
                        return super.dispatchTouchEvent(ev)
                    }
                    catch (e: Exception) {
                    }
                }
                // A board press that the board accepts marks the gesture as board-owned; see
                // touchConsumed.
                if (TouchUtil.isTouchInside(
                        puzzleView, x, y
                    )
                ) {
                    presenter?.restartTimer()
                    if (puzzleView.onTouchEvent(ev)) {
                        touchConsumed = true
                        return true
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // Lifting the finger always cancels a pending long press.
                mainHandler.removeCallbacks(longPressTask!!)
                if (isMoving && !isHintAnimating) {
                    // Dropping over the list animates the piece into its slot through
                    // handleMoveTouch.
                    if (isPointInRecycler(x, y, true)) {
                        handleMoveTouch(ev)
                    }
                    else {
                        // Dropping on the board snaps to the center the board reports near the
                        // floating piece's center. If there is none, the piece is released where
                        // it is and the drag ends.
                        val pos: FloatArray = move_view.centerPoint
                        val fixPos: FloatArray? =
                            puzzleView.getPieceCenterAt(
                                pos[0], pos[1]
                            )
                        if (fixPos != null) {
                            move_view.moveTo(fixPos[0], fixPos[1], 200)
                        }
                        else {
                            puzzleView.onPieceReleased(pos[0], pos[1])
                            resetDragSession()
                        }
                    }
                }
            }
        }


        // While the floating piece is visible and no hint is running, it receives every remaining
        // event.
        if (!isHintAnimating
            && move_view.visibility == View.VISIBLE
        ) {
            move_view.onTouchEvent(ev)
            return true
        }
        // handleButtonTouch with check false only tests for a hit, so the rest of a toolbar
        // gesture is swallowed without repeating the action. Exceptions from the normal dispatch
        // are ignored and the event is reported as not handled.
        var result = false
        try {
            result = if (handleButtonTouch(ev, false)) {
                true
            }
            else super.dispatchTouchEvent(ev)
        }
        catch (e: Exception) {
        }
        return result
    }

    /**
     * Common start of every drag. It resets the idle timer, cancels the first-entry preview and
     * hides the full-image overlay. The floating piece stays INVISIBLE until onPieceMoveStart
     * shows it.
     */
    private fun startDragSession(
        x: Float, y: Float, mTouchOffsetX: Float, mTouchOffsetY: Float, mTouchStart: Boolean
    ) {
        presenter?.restartTimer()
        if (pendingTapTask != null) {
            mainHandler.removeCallbacks(pendingTapTask!!)
            pendingTapTask = null
        }

        if (puzzleView.highlight) {
            puzzleView.highlight = false
            puzzleView.animateOverlayAlpha(null)
        }
        move_view.visibility = View.INVISIBLE
        dragHelper.startMove(x, y, mTouchOffsetX, mTouchOffsetY)
        pointAdapter.setDragging(true)
        // A drag started from a list press refreshes the visible items. The hint path passes false
        // and skips this.
        if (mTouchStart) {
            refreshVisibleItems(dragHelper.getCount(), true)
        }
    }

    //设置点击事件
    override fun onMoved(x: Float, y: Float) {
        // Landing on the board's selected target vibrates after 200 ms and emits 8 particles. The
        // particle size is the larger item side times the board scale; for example, an item of 80
        // × 60 at scale 1.5 gives 120.
        if (puzzleView.isTouchOnSelected(x, y)) {
            mainHandler.postDelayed({ vibrateOnTap() }, 200)
            val size = puzzleView.itemSize
            particleView.emit(
                x, y, (max(
                    size[0],
                    size[1]
                ) * puzzleView.curScale).toInt(), 8
            )
        }
        // Release, drag reset and recount happen whether or not the drop hit the target.
        puzzleView.onPieceReleased(x, y)
        resetDragSession()
        updateRemainingCount()

    }

    /**
     * Shows the ad-coin button only while playing, once the board is ready, while a rewarded ad is
     * loaded and while the button is GONE. That last check stops a second countdown from starting.
     * The button is placed 5 dp below the top bar, at x = screen width.
     */
    private fun showAdCoinNow() {
        if (!isCompleted && isReady && AdManager.isRewardedLoaded() && adButton.visibility == View.GONE) {
            val topView = findViewById<View>(R.id.fl_top)
            val y = topView.y + topView.height + ScreenUtil.dpToPx(5f)
            adButton.y = y
            adButton.x = ScreenUtil.getScreenWidth() * 1.0f
            adButton.visibility = View.VISIBLE
            // Posted so the button has its measured width before startAdCountdown uses it.
            adButton.post {
                startAdCountdown()
            }
        }
    }

    private fun startAdCountdown() {
        EventLogger.logEvent(
            "ads", "ad_other", "ad_time_down_display"
        )
        // The slide-in target is a translationX of screen width − button width + 25 dp. For
        // example, at 3x density with width 1080 and a button 200 px wide, that is 955.
        val translation = ScreenUtil.getScreenWidth() - adButton.width + ScreenUtil.dpToPx(25f)
        adButton.animate().translationX(translation).setDuration(380).setListener(null).start()
        timeDownView.hideText = true
        timeDownView.pathColor = -1
        timeDownView.strokeWidth =
            ScreenUtil.dpToPx(1f)
        timeDownView.progress = 1f
        // The ring is an arc inset 5 dp inside the countdown view, starting at the top (270°) and
        // sweeping 359.999° clockwise. onTick fills it as progress goes from 0 to 1.
        val inset = ScreenUtil.dpToPx(5f)
        val path = Path()
        path.addArc(
            RectF(
                inset, inset, timeDownView.width - inset, timeDownView.height - inset
            ), 270f, 359.999f
        )
        timeDownView.setPath(path)
        // The ad-coin button counts down over 120 seconds. When the countdown ends, onFinish
        // hides the button.
        rootCountDownTimer.startWithInterval(120_000, 10)
    }

    /**
     * GONE only runs end. INVISIBLE is the state showSkinDialog leaves, and it becomes GONE
     * without animation. Otherwise, unless animate is false, the button slides off to the right
     * over 380 ms and becomes GONE when the slide ends.
     */
    private fun hideAdCoin(animate: Boolean = true, end: (() -> Unit)? = null) {
        if (adButton.visibility == View.GONE) {
            end?.invoke()
            return
        }
        if (adButton.visibility == View.INVISIBLE) {
            adButton.visibility = View.GONE
            end?.invoke()
            return
        }
        if (!animate) {
            adButton.visibility = View.GONE
            end?.invoke()
            return
        }
        adButton.animate().translationX(ScreenUtil.getScreenWidth() * 1.0f).setDuration(380)
            .setListener(object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    adButton.visibility = View.GONE
                    end?.invoke()
                }
            }).start()
    }

    /**
     * Hides the button and also stops its 120-second countdown, so onFinish will not fire later.
     */
    private fun hideAdCoinAndStopTimer(animate: Boolean = true) {
        hideAdCoin(animate, null)
        rootCountDownTimer.stop()
    }

    /**
     * Nothing happens if no rewarded ad is loaded. Otherwise the button is removed at once, its
     * countdown stops, and a new RewardAdListener with a fresh flag handles the rewarded ad.
     */
    private fun showAdCoin() {
        if (AdManager.isRewardedLoaded()) {
            // isLoading blocks interstitials until the rewarded ad closes.
            isLoading = true
            adButton.clearAnimation()
            adButton.visibility = View.GONE
            rootCountDownTimer.stop()
            EventLogger.logEvent(
                "ads", "ad_other", "ad_time_down_open"
            )
            AdManager.showRewarded(RewardAdListener(Ref.BooleanRef(), this))
        }
    }

    /**
     * Slides the top bar out and sets it to GONE when the animation ends.
     */
    fun animateTopOut() {
        val topFrame = findViewById<View>(R.id.fl_top)
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                topFrame.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        topFrame.animation = animation
    }

    /**
     * The panel is made INVISIBLE first so it gets a measured width. In the post it starts fully
     * off the left edge (x = −width) and slides to translationX −25 dp over 380 ms.
     */
    private fun showProgressLayout() {
        val topView = findViewById<View>(R.id.fl_top)
        val y = topView.y + topView.height + ScreenUtil.dpToPx(5f)
        val translation = -ScreenUtil.dpToPx(25f)
        progressLayout.y = y
        progressLayout.visibility = View.INVISIBLE
        progressLayout.post {
            progressLayout.visibility = View.VISIBLE
            progressLayout.x = -progressLayout.width.toFloat()
            progressLayout.animate().translationX(translation).setDuration(380).setListener(null).start()
        }
    }

    /**
     * Does nothing unless the panel is visible. Otherwise it slides the panel left by its width
     * and sets it to GONE when the slide ends.
     */
    fun hideProgressLayout() {
        if (progressLayout.visibility != View.VISIBLE) {
            return
        }
        progressLayout.animate().translationX(-progressLayout.width * 1.0f).setDuration(380)
            .setListener(object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    progressLayout.visibility = View.GONE
                }
            }).start()
    }

    /**
     * Passing true adds the time since lastTickTime to playTime; a negative gap, e.g. after a
     * clock change, adds 0. Both cases restart the segment. For example, a segment from 10000 to
     * 25000 adds 15000. Callers pass true when play pauses and false when it resumes.
     */
    fun accumulatePlayTime(isLoading: Boolean) {
        if (isLoading) {
            val elapse = System.currentTimeMillis() - lastTickTime
            playTime += elapse.coerceAtLeast(0)
        }
        lastTickTime = System.currentTimeMillis()
    }

    /**
     * Banner and presenter timer always resume. Play timing resumes only during an unfinished,
     * loaded game.
     */
    override fun onResume() {
        super.onResume()
        updateBannerAd(true)
        presenter?.resumeTimer()
        if (isCompleted || !isReady) {
            return
        }
        accumulatePlayTime(false)
        presenter?.restartTimer()
    }

    /**
     * Banner and presenter timer always stop. Play timing stops only during an unfinished, loaded
     * game.
     */
    override fun onPause() {
        super.onPause()
        updateBannerAd(false)
        presenter?.pauseTimer()
        if (isCompleted || !isReady) {
            return
        }
        accumulatePlayTime(true)
    }

    /**
     * Any existing banner is destroyed before a new one is requested, so at most one is shown.
     * Hiding also destroys it.
     */
    private fun updateBannerAd(shouldShow: Boolean) {
        val adContainer = findViewById<ViewGroup>(R.id.id_banner)
        if (shouldShow && !ImageUtils.shouldHideBannerAd()) {
            BannerAdHelper.setBannerVisible(adContainer, true)
            adContainer.visibility = View.VISIBLE
            AdManager.destroyBanner()
            if (ImageUtils.isBannerAdEnabled()) {
                AdManager.showBanner(
                    this,
                    null
                )
            }
        }
        else {
            BannerAdHelper.setBannerVisible(adContainer, false)
            AdManager.destroyBanner()
        }
    }

    /**
     * Saves the play record and the per-cell data on an IO thread, then on the main thread records
     * the milestone and calls onEnd with the store result. Before the board is ready it calls
     * onEnd(false) and saves nothing.
     */
    private fun saveProgressThen(onEnd: ((Boolean) -> Unit)? = null) {
        if (!isReady) {
            onEnd?.invoke(false)
            return
        }
        // Both maps are copied on the main thread, so the IO thread writes a consistent snapshot
        // even if play continues.
        val lockSnapshot = HashMap(lockMap)
        val mergeSnapshot = LinkedHashMap(puzzleView.mergeMap)
        io.reactivex.Observable.create<Boolean> { emitter ->
            val info = PlayInfoBean()
            info.imageCode = imageKey
            info.state = if (isCompleted) 1 else 0
            info.changeTime = System.currentTimeMillis()
            // The first save of a new game creates playKey. Later saves, and the next launch
            // through setImageConnectPlayCode, reuse it.
            if (TextUtils.isEmpty(playKey)) playKey = UUID.randomUUID().toString()
            info.code = playKey
            // Progress is stored as at least 0.01, so a started game never reads as 0.
            info.progress = max(0.01f, puzzleView.progress)
            info.grid = gridType
            info.playTime = playTime
            info.animProgress = animProgress
            info.source = source
            PlayInfoDao.getInstance().save(info)
            //将切图和进度Key建立联系
            SPConfig.setImageConnectPlayCode(imageKey, playKey)

            // The earlier done flag detects the first save that marks this game complete. Only
            // that save updates the best time, the completion count and the done reports.
            val lastData = PlayDataStore.load(playKey)
            val wasDone = if (lastData != null && lastData.done == 1) 1 else 0

            val data = ImagePlayCellData()
            data.lockMap = lockSnapshot
            data.completeIndexMap = mergeSnapshot
            data.alphaTool = if (mAlphaToolOn) 1 else 0
            data.curQuadrantIndex = quadrantIndex
            data.done = if (isCompleted) 1 else 0

            // 本次保存时首次完成
            if (wasDone == 0 && data.done != 0) {
                //玩法最短时间
                val timed = SPConfig.getImagePlayTime(imageKey, gridType)
                // -1 means no best time is stored yet. Otherwise the best time is only replaced by
                // a shorter playTime, per image and grid.
                if (timed == -1L || timed > playTime) {
                    SPConfig.setPlayImageTime(imageKey, gridType, playTime)
                }
                //更新图片完成次数
                SPConfig.addPlayImageCount(imageKey)
                EventTracker.reportPlayDone()
                if (atlasId == "0") {
                    EventTracker.reportFreePlayDone()
                }
            }

            // The Boolean from PlayDataStore.save is what doOnNext and onEnd receive.
            emitter.onNext(PlayDataStore.save(playKey, data))
            emitter.onComplete()
        }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { b: Boolean ->
                if (b) {
                    val progress = puzzleView.progress
                    MilestoneReporter.record(
                        imageKey, playKey, max(0.01f, progress), gridType
                    )

                    // A finished image clears the current-image id and sets the done marker. An
                    // unfinished one becomes the current image and sets the play marker.
                    if (progress == 1f) {
                        SPConfig.CURRENT_PLAY_IMAGE_ID.setValue("")
                        SPConfig.RED_PLAY_DONE_IMG.setValue(true)
                    }
                    else {
                        SPConfig.CURRENT_PLAY_IMAGE_ID.setValue(imageKey)
                        SPConfig.RED_PLAY_IMG.setValue(true)
                    }
                    MilestoneReporter.commit()
                }
                onEnd?.invoke(b)
            }
            .doOnError { t: Throwable ->
                t.printStackTrace()
            }
            .subscribe()
    }

    /**
     * Back never closes the screen directly. It is ignored during a guide and otherwise opens the
     * pause dialog.
     */
    override fun onBackPressed() {
        if (GuideManager.isGuiding()) {
            return
        }
        showPauseDialog()
    }

    /**
     * Only an unfinished, loaded game can be paused. Time stops while the dialog is open. The
     * first callback resumes, the second saves and then finishes, and the third restarts from an
     * empty board.
     */
    private fun showPauseDialog() {
        if (isReady && !isCompleted) {
            accumulatePlayTime(true)
            isLoading = true
            PauseDialog.create(mContext, playTime, false, {
                isLoading = false
                accumulatePlayTime(false)
            }, {
                saveProgressThen { finish() }
            }, {
                // 重新开始
                isLoading = false
                // Restarting clears every quadrant flag and the selection, resets the board,
                // zeroes time and praise, and saves that empty state.
                val flags = quadrantFlags
                if (flags != null) {
                    for (i in flags.indices) {
                        flags[i] = 0
                    }
                }
                quadrantIndex = -1
                puzzleView.setQuadrantIndex(quadrantIndex)
                puzzleView.resetPuzzle()
                playTime = 0L
                animProgress = 0f
                accumulatePlayTime(false)
                saveProgressThen()
            })
        }
    }

    override fun onPieceClicked(index: Int) {
        // A piece already locked, or no tips left while tips are limited, leaves everything
        // unchanged. Otherwise the lock is saved before the tip is taken (none while unlimited).
        val isUnlimitedProp = ImageUtils.isPropUnlimited(10002)
        if (lockMap.containsKey(index) || (!isUnlimitedProp && SPConfig.getTip() <= 0)) {
            return
        }
        lockMap[index] = index
        // Time is banked before the save, so the stored playTime includes the play up to this
        // click.
        accumulatePlayTime(true)
        saveProgressThen()
        SPConfig.addTip(if (isUnlimitedProp) 0 else -1, true)
    }

    override fun onIllegalChanged(changed: Boolean) {
        updateRemainingCount()
    }

    override fun onProgressChanged(scale: Float, x: Int, y: Int) {}

    /**
     * Always false: the controller never starts a drag by itself; drags begin through
     * startPolyMove.
     */
    override fun canDrag(): Boolean {
        return false
    }

    /**
     * A drop that could not target a list slot clears the selection and ends the drag.
     */
    override fun onDropped() {
        pointAdapter.setSelectPosition(-1)
        resetDragSession()
    }

    /**
     * Player activity is what brings in the ad-coin button; showAdCoinNow checks whether it may
     * appear.
     */
    override fun onActionPerformed() {
        showAdCoinNow()
    }

    /**
     * Runs after each placement. Praise plays once when progress first passes 0.3 and once when it
     * first passes 0.8, and only below 1. A jump from 0 to 0.9 fires only the 0.3 branch; the 0.8
     * praise comes on the next placement. Then a finished quadrant advances to the next one and
     * the game is saved.
     */
    override fun onPieceDeselected() {
        accumulatePlayTime(true)
        val progress = puzzleView.progress
        if (progress < 1f && progress > 0.3f && animProgress < 0.3f) {
            animProgress = 0.3f
            playPraiseSpine()
        }
        else if (progress < 1f && progress > 0.8f && animProgress < 0.8f) {
            animProgress = 0.8f
            playPraiseSpine()
        }
        if (selectNextUnfinishedQuadrant()) {
            puzzleView.setQuadrantIndex(quadrantIndex)
            refreshPointList()
            moveToQuadrant(quadrantIndex)
        }
        saveProgressThen()
    }

    /**
     * The ad-coin countdown ended. The button disappears without animation, and the presenter
     * timer is restarted only if the game is not finished.
     */
    override fun onFinish(countDown: Long) {
        hideAdCoinAndStopTimer(false)
        if (!isCompleted) {
            presenter?.stopTimer()
            presenter?.startTimer()
        }
    }

    /**
     * Completion sequence: board input off, timers stopped, ad coin removed, list hidden when
     * needAnim, sound paused, time banked. isLoading is set to keep the interstitial prompt away.
     * After the save, the end animation and the done dialog follow.
     */
    override fun onAnimationFinished(isAnim: Boolean, needAnim: Boolean) {
        updateRemainingCount()
        puzzleView.setTouchEnable(false)
        isCompleted = true
        presenter?.stopTimer()
        hideAdCoinAndStopTimer(false)
        recycleView.visibility = if (needAnim) View.GONE else View.VISIBLE
        MusicController.pauseSoundEffect()
        accumulatePlayTime(true)
        isLoading = true
        saveProgressThen {
            // When the done count reads exactly 1, the sign screen is set to open automatically.
            val value = SPConfig.EVENT_PLAY_DONE_SUM.getValue() as Int?
            if (value != null && value == 1) {
                SPConfig.IS_AUTO_SHOW_SIGN.setValue(true)
            }

            // 预加载完整图
            Glide.with(mContext).asDrawable()
                .load(if (source == 0) PathImageSource(imagePath) else imagePath).preload()
            // The mask fades in over 120 ms behind the fireworks.
            val view = findViewById<View>(R.id.view_anim_mask)
            view.visibility = View.VISIBLE
            val enter = AnimationUtils.loadAnimation(
                mContext, R.anim.alpha_enter_anim
            )
            enter.duration = 120
            view.animation = enter

            // The fireworks are centered horizontally at 2/5 of the screen height. Their scale is
            // 1.3 (1.8 on large screens) divided by 3/density; for example, 1.3 at density 3.
            // DoneDialogShowAction runs when the animation ends, or at once if spine is
            // unavailable.
            val x = ScreenUtil.getScreenWidth() / 2f
            val y = ScreenUtil.getScreenHeight() * 2 / 5f
            val density = 3.0f / mContext.resources.displayMetrics.density
            playSpine(
                "lihua", "start", floatArrayOf(x, y), (if (ScreenUtil.isLargeScreen()) 1.8f else 1.3f) / density,
                DoneDialogShowAction(view, this)
            )
        }
    }

    /**
     * Reloads the list for the current mode and puts every tool icon back to its idle image.
     */
    override fun onFocusFinished() {
        dragHelper.setData(puzzleView.getAvailablePieces(outRectMode))
        allImageView.setImageResource(R.drawable.pt_xzbj_fdj6)
        alphaImageView.setImageResource(R.drawable.pt_xzbj_fdj1)
        tipImageView.setImageResource(R.drawable.pt_xzbj_fdj2)
        outRectImageView.setImageResource(R.drawable.pt_xzbj_fdj4)
        clearImageView.setImageResource(R.drawable.ic_clear)
        quadrantImageView.setImageResource(R.drawable.ic_quadrant_none)
    }

    /**
     * Stops both countdowns and frees the bitmaps and the board. releasePreviewBitmap may already
     * have run from finish; its null check stops the bitmap being recycled twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        particleView.applyEffect()
        releasePreviewBitmap()
        puzzleView.destroy()
        countDownTimer.stop()
        hideAdCoinAndStopTimer(false)
        presenter?.release()
    }

    /**
     * Common end of every drag: clears the drag and hint flags, the board selection and both list
     * positions, hides the floating piece and refreshes the visible items.
     */
    private fun resetDragSession() {
        presenter?.restartTimer()
        isMoving = false
        puzzleView.endSelection()
        move_view.visibility = View.GONE
        pointAdapter.setDragging(false)
        isHintAnimating = false
        pointAdapter.setSelectPosition(-1)
        dragHelper.setMovePosition(-1)
        refreshVisibleItems(dragHelper.getCount(), true)
    }

    // ==================== 拖拽辅助方法 ====================

    private fun isPointInRecycler(x: Float, y: Float, isMove: Boolean): Boolean {
        // Window hit test against the list. Edges count as outside because every comparison is
        // strict.
        val location = IntArray(2)
        recycleView.getLocationInWindow(location)
        // During a drag there is no lower bound, so anything below the list's top still counts as
        // over it.
        if (isMove) {
            if (x > location[0] && (x < location[0] + recycleView.width) && y > location[1]) {
                return true
            }
        }
        else {
            if (x > location[0] && (x < location[0] + recycleView.width) && y > location[1] && y < location[1] + recycleView.height) {
                return true
            }
        }
        return false
    }

    /**
     * Measures item size from the first fully visible child the first time it is needed. If no
     * child is visible yet, the values stay 0.
     */
    private fun ensureItemSize() {
        if (itemSpacing == 0f) {
            updateItemSize(
                layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition())
            )
        }
    }

    /**
     * Maps a screen x to a list position. Once the spacing is measured, it uses (x + scroll) /
     * spacing, puts exact boundaries in the previous item and clamps to the last item. For
     * example, with spacing 100 and scroll 250, x 170 gives 4.2 → 4, and x 150 gives exactly 4.0 →
     * 3. With an empty list every non-zero result returns -1.
     */
    private fun findItemIndexAt(x: Float): Int {
        ensureItemSize()
        if (itemSpacing > 0) {
            val itemIndex =
                ((x + recycleView.computeHorizontalScrollOffset()) / itemSpacing)
            if (itemIndex == 0f) {
                return 0
            }
            var itemI = itemIndex.toInt()
            // 恰好落在分界线上时归入前一项
            if (itemI * 1.0f == itemIndex) {
                itemI--
            }
            val maxPos = pointAdapter.itemCount - 1
            return if (itemI > maxPos) maxPos else itemI
        }
        //循环遍历所有子View
        val childView =
            recycleView.findChildViewUnder(x, recycleView.height / 2f)
        if (childView != null) {
            updateItemSize(childView)
            return layoutManager.getPosition(childView)
        }
        return -1
    }

    /**
     * itemSpacing is the child width plus the decoration space. The cast requires every list child
     * to be a FragmentPolyAdapter.ItemHolder.
     */
    private fun updateItemSize(childView: View?) {
        if (childView != null) {
            val holder = recycleView.getChildViewHolder(childView) as FragmentPolyAdapter.ItemHolder
            cellWidth = holder.getImageView().width * 1.0f
            cellHeight = holder.getImageView().height * 1.0f
            itemSpacing = childView.width + itemDecoration.getSpace() * 1.0f
        }
    }

    /**
     * With a known slot and measured sizes, the floating piece animates into the slot's thumbnail
     * position. Otherwise the drop is treated as cancelled.
     */
    private fun handleMoveTouch(ev: MotionEvent) {
        val itemViewPosition = findItemIndexAt(ev.x)
        if (itemViewPosition != -1 && itemSpacing > 0 && cellWidth > 0) {
            val curScale = getCurrentScale(itemViewPosition)
            move_view.animateDropTo(
                ev.x, ev.y, computeItemX(itemViewPosition), computeItemY(itemViewPosition), curScale
            )
        }
        else {
            onDropped()
        }
    }

    /**
     * Hit-tests each toolbar area in turn, and the first match wins. With check true the button's
     * action runs; with check false the touch is only claimed. Most actions are refused while a
     * drag is active.
     */
    private fun handleButtonTouch(ev: MotionEvent, check: Boolean = true): Boolean {
        //广告按钮
        if (TouchUtil.isTouchInside(adButton, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                EventLogger.logEvent(
                    "click_other", "click_other", "click_ad_coin"
                )
                // The rewarded ad is offered only while playing, with no drag active and the board
                // ready.
                if (!isMoving && isReady && !isCompleted) {
                    showAdCoin()
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(tipFrameLayout, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                onHintClick()
            }
            return true
        }

        if (TouchUtil.isTouchInside(alphaFrameLayout, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                onAlphaToolClick()
            }
            return true
        }

        if (TouchUtil.isTouchInside(pauseImageView, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                if (!isMoving) {
                    showPauseDialog()
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(
                quadrantFrameLayout, ev.x, ev.y
            )
        ) {
            if (check) {
                MusicController.playSoundEffect()
                if (!isMoving) {
                    quadrantImageView.setImageResource(R.drawable.ic_quadrant_focus)
                    mainHandler.postDelayed({
                        resetQuadrantIcon()
                    }, 300)
                    showQuadrantDialog()
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(clearImageView, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                EventLogger.logEvent(
                    "click_other", "click_other", "click_clear"
                )
                // Clearing only runs when the board has misplaced pieces. The icon shows its
                // active image until they are returned, then the list is rebuilt.
                if (!isMoving && puzzleView.hasIllegalPieces()) {
                    clearImageView.setImageResource(R.drawable.ic_clear_2)
                    puzzleView.returnIllegalPieces {
                        clearImageView.setImageResource(R.drawable.ic_clear)
                        refreshPointList()
                    }
                }
            }
            return true
        }

        // Debug shortcut that marks every piece as merged.
        if (TouchUtil.isTouchInside(doneAllImageView, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                if (!isMoving) {
                    puzzleView.markAllMerged()
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(skinImageView, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                EventLogger.logEvent(
                    "click_other", "click_other", "click_skin"
                )
                if (!isMoving) {
                    showSkinDialog()
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(outRectImageView, ev.x, ev.y)) {
            if (check) {
                MusicController.playSoundEffect()
                EventLogger.logEvent(
                    "click_other", "click_other", "click_out_rect"
                )
                // Toggles out-rect mode. An empty subset turns the mode straight back off and
                // shows all pieces. The icon flashes for 300 ms in both cases.
                if (!isMoving) {
                    outRectMode = !outRectMode
                    val scrollToRectPoly = puzzleView.getAvailablePieces(outRectMode)
                    if (outRectMode && scrollToRectPoly.size == 0) {
                        outRectMode = false
                        dragHelper.setData(puzzleView.getAvailablePieces(false))
                    }
                    else {
                        dragHelper.setData(scrollToRectPoly)
                    }
                    outRectImageView.setImageResource(R.drawable.pt_xzbj_fdj4_2)

                    mainHandler.postDelayed({
                        resetOutRectIcon()
                    }, 300)
                }
            }
            return true
        }

        if (TouchUtil.isTouchInside(
                allImageView, ev.x, ev.y
            )
        ) {
            if (check) {
                MusicController.playSoundEffect()
                EventLogger.logEvent(
                    "click_other", "click_other", "click_complete_img"
                )
                // Toggles the full-image overlay. Icons return to idle when the overlay animation
                // ends, and the pending first-entry preview task is cancelled.
                if (!isMoving) {
                    puzzleView.highlight = !puzzleView.highlight
                    allImageView.setImageResource(R.drawable.pt_xzbj_fdj6_2)
                    puzzleView.animateOverlayAlpha {
                        alphaImageView.setImageResource(R.drawable.pt_xzbj_fdj1)
                        allImageView.setImageResource(R.drawable.pt_xzbj_fdj6)
                    }
                    if (pendingTapTask != null) {
                        mainHandler.removeCallbacks(pendingTapTask!!)
                        pendingTapTask = null
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * The decoration added here is the same instance whose space the position math reads.
     */
    private fun setupRecycler() {
        // 设置Adapter
        recycleView.adapter = pointAdapter

        // 设置LayoutManager
        recycleView.layoutManager = layoutManager

        // 设置ItemDecoration
        recycleView.addItemDecoration(this.itemDecoration)
    }

    /**
     * Keeps the floating piece's scale in step with the board zoom; isMoving tells it whether a
     * drag is active.
     */
    override fun onScaleChanged(value: Float) {
        move_view.setScale(value, isMoving)

    }

    /**
     * Hides the top bar and the progress panel over 1000 ms and opens the skin dialog. Closing the
     * dialog slides them back over 680 ms and resumes timing. The whole action is ignored while
     * the top bar is still animating.
     */
    private fun showSkinDialog() {
        val topView = findViewById<View>(R.id.fl_top)
        if (AnimUtils.isAnimating(topView)) {
            return
        }
        accumulatePlayTime(true)
        val progressView = findViewById<View>(R.id.ll_progress)
        val adCoinView = findViewById<View>(R.id.ll_ad_coin)
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
        animation.duration = 1000
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                topView.visibility = View.GONE
                progressView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        topView.startAnimation(animation)
        val leftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_left)
        leftAnimation.duration = 1000
        progressView.startAnimation(leftAnimation)
        // A visible ad coin is hidden and then marked INVISIBLE, so the close callback knows to
        // bring it back.
        if (adCoinView.visibility == View.VISIBLE) {
            hideAdCoin(true) {
                adCoinView.visibility = View.INVISIBLE
            }
        }
        SkinDialog.showDialog(mContext, {
            isLoading = false
            accumulatePlayTime(false)
            topView.visibility = View.VISIBLE
            val topEnter = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
            topEnter.duration = 680
            topEnter.interpolator = DecelerateInterpolator()
            topView.startAnimation(topEnter)
            progressView.visibility = View.VISIBLE
            val leftEnter = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_left)
            leftEnter.duration = 680
            leftEnter.interpolator = DecelerateInterpolator()
            progressView.startAnimation(leftEnter)
            // 换肤期间被收起的广告按钮重新显示
            if (adCoinView.visibility != View.GONE) {
                // It is set back to GONE first because showAdCoinNow only shows a GONE button.
                adCoinView.visibility = View.GONE
                showAdCoinNow()
            }
        }, null)
    }


    /**
     * Loads the skin particle bitmap on an IO thread. An empty setting clears the effect without
     * decoding.
     */
    private fun loadSkinEffect() {
        val name = SPConfig.SKIN_EFFECT_FILE_NAME.getValue() as String?
        if (TextUtils.isEmpty(name)) {
            particleView.setEffectBitmap(null)
            return
        }
        io.reactivex.Observable.create<Bitmap> { emitter ->
            emitter.onNext(BitmapFactory.decodeFile(FilePathHelper.skinEffectPath(name!!)))
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { bitmap ->
                if (TextUtils.isEmpty(SPConfig.SKIN_EFFECT_FILE_NAME.getValue() as String?)) {
                    BitmapRecycler.recycle(bitmap)
                    particleView.setEffectBitmap(null)
                }
                else {
                    particleView.setEffectBitmap(bitmap)
                }
            }
            .subscribe({ }, { t: Throwable ->
                t.printStackTrace()
            })
    }

    /**
     * When the player stops acting during an unfinished game with nothing else in progress, this
     * may announce an upcoming interstitial. The ad-coin countdown must not be running, and the ad
     * must be allowed, enabled and loaded.
     */
    override fun onActionCancelled() {
        if (!isCompleted && isReady && !isLoading && !isMoving) {
            if (!ImageUtils.shouldHideBannerAd() && !rootCountDownTimer.isRunning() && AdManager.shouldShowInterstitial() && ImageUtils.isInterstitialAdEnabled() && AdManager.isInterstitialLoaded()) {
                // The notice starts at "(5)". The 5000 ms countdownTimer, driven by
                // AdCountdownCallback, continues from there. A tap on the dialog stops the
                // countdown and returns to play.
                isLoading = true
                hintDialog.show(supportFragmentManager, null)
                hintDialog.setMessage(
                    getString(R.string.cs_sup_ad) + "(5)", getString(
                        R.string.cs_click_screen_close
                    )
                )
                hintDialog.setClickCallback {
                    countDownTimer.stop()
                    isLoading = false
                    presenter?.restartTimer()
                }

                countDownTimer.startFrom(5000)
            }
        }
    }

    override fun onPieceRestored() {}

    override fun onTouchRejected() {
    }

    /**
     * Fills the ring with the elapsed fraction. For example, max 120000 with 30000 remaining gives
     * 0.75.
     */
    override fun onTick(maxTime: Long, remainingTime: Long) {
        timeDownView.progress = (maxTime - remainingTime) * 1.0f / maxTime
    }

    /**
     * Reacts to app-wide events for as long as the screen exists. Events with an empty name are
     * dropped before the switch.
     */
    private fun subscribeRxEvents() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event -> !TextUtils.isEmpty(event.event) }
            .compose(bindUntilDestroy())
            .subscribe({ event ->
                when (event.event) {
                    "remove_ad_change" -> {
                        // When ads become hidden, the presenter timer pauses, the ad coin slides
                        // out and the banner is removed.
                        if (ImageUtils.shouldHideBannerAd()) {
                            presenter?.pauseTimer()
                            hideAdCoin(true, null)
                            updateBannerAd(false)
                        }
                    }

                    "skin_effect_change" -> loadSkinEffect()

                    "sub_change" -> {
                        if (ImageUtils.shouldHideBannerAd()) {
                            presenter?.pauseTimer()
                            hideAdCoin(true, null)
                            updateBannerAd(false)
                        }
                        updateTipText()
                        updateAlphaText()
                        updateQuadrantText()
                    }

                    "image_alpha_tool_change" -> updateAlphaText()

                    "hint_change" -> updateTipText()

                    "skin_bg_change" -> loadPreviewBitmap()

                    "on_check_show_remove_ad_event" -> {
                        // The remove-ad dialog is shown only during an unfinished game that is not
                        // closing and not in a guide.
                        if (!isCompleted && !isFinishing && !GuideManager.isGuiding()) {
                            ImageUtils.showRemoveAdDialog(mContext)
                        }
                    }

                    "quadrant_change" -> updateQuadrantText()
                }
            }, { t: Throwable ->
                t.printStackTrace()
            })
    }

    /**
     * Vibrates for 50 ms only when the vibration setting is on.
     */
    private fun vibrateOnTap() {
        MusicController.resumeSoundEffect()
        val isVibrate: Boolean = SPConfig.IS_VIBRATION_STATE.value() as Boolean
        if (isVibrate) {
            VibrationHelper.vibrate(mContext, 50)
        }
    }

    /**
     * Runs 450 ms after a list press that was not cancelled by a sideways move or a lift. It
     * starts a drag from the press point if a piece is there.
     */
    private fun onLongPressTick() {
        val index = findItemIndexAt(downX)
        if (index != -1) {
            val pieceIndex = dragHelper.getIndex(index)
            if (pieceIndex > -1) {
                startPolyMove(downX, downY, 0f, 0f, index, pieceIndex)
            }
        }
    }

    /**
     * Blocks drag and toolbar input until the board's delayed callback runs.
     */
    private fun moveToQuadrant(index: Int) {
        isMoving = true
        puzzleView.runAfterDelay {
            isMoving = false
        }
    }

    /**
     * Decodes the chosen background on an IO thread and replaces the old bitmap, recycling it. The
     * quadrant overlay color is picked from the new image's center pixel: the first color for a
     * light pixel, the second otherwise.
     */
    private fun loadPreviewBitmap() {
        io.reactivex.Observable.create<Bitmap> { emitter ->
            val name = SPConfig.SKIN_BG_FILE_NAME.getValue() as String
            emitter.onNext(BitmapFactory.decodeFile(FilePathHelper.skinBgPath(name)))
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { bitmap ->
                if (previewBitmap != null) BitmapRecycler.recycle(previewBitmap!!)
                previewBitmap = bitmap
                bgImageView.setImageBitmap(bitmap)

                val color = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
                puzzleView.setQuadrantColor(Color.parseColor(if (ColorUtil.isLightColor(color)) "#23000000" else "#494846"))
            }
            .subscribe({ }, { t: Throwable ->
                t.printStackTrace()
            })
    }

    /**
     * Frees the board's resources and the background bitmap. The bitmap is cleared from the
     * ImageView before it is recycled.
     */
    fun releasePreviewBitmap() {
        puzzleView.releaseResources()
        if (previewBitmap != null) {
            bgImageView.setImageBitmap(null)
            BitmapRecycler.recycle(previewBitmap!!)
            previewBitmap = null
        }
    }

    /**
     * With dimming on, a tap turns it off for free. With dimming off, it turns on for free if
     * already paid for on this image. Otherwise it costs one prop, or none while unlimited, and
     * the paid state is saved. With no stock, the offer dialog appears only when the count is
     * exactly 0.
     */
    private fun onAlphaToolClick() {
        if (isMoving) {
            return
        }
        if (!puzzleView.dim) {
            val isUnlimitedProp = ImageUtils.isPropUnlimited(10003)
            if (mAlphaToolOn) {
                puzzleView.dim = true
            }
            else if (!isUnlimitedProp && SPConfig.getGameAlphaTool() <= 0) {
                if (SPConfig.getGameAlphaTool() == 0) {
                    val dialog = AddPropDialog(
                        mContext
                    )
                    dialog.showImageTips(
                        supportFragmentManager, getString(R.string.jig_overlay), getString(R.string.jig_overlay_sub), 1
                    )
                }
            }
            else {
                EventLogger.logEvent(
                    "click_other", "click_other", "click_alpha_img"
                )
                mAlphaToolOn = true
                puzzleView.dim = true
                if (!isUnlimitedProp) {
                    SPConfig.addGameAlphaTool(-1, true)
                }
                else {
                    SPConfig.addGameAlphaTool(0, true)
                }
                accumulatePlayTime(true)
                saveProgressThen()
            }
        }
        else {
            puzzleView.dim = false
        }
        // The icon stays in its pressed image until the overlay animation ends.
        alphaImageView.setImageResource(R.drawable.pt_xzbj_fdj1_2)
        puzzleView.animateOverlayAlpha {
            alphaImageView.setImageResource(R.drawable.pt_xzbj_fdj1)
            allImageView.setImageResource(R.drawable.pt_xzbj_fdj6)
        }
    }

    /**
     * Moves one piece to its correct place as a hint. Normally this is the first fully visible
     * list piece (position 0 if none is). With an empty list, it is the first misplaced board
     * piece instead. A tip is charged only when a piece was found.
     */
    private fun onHintClick() {
        if (isMoving || isHintAnimating) {
            return
        }
        tipImageView.setImageResource(R.drawable.pt_xzbj_fdj2_2)
        mainHandler.postDelayed({
            tipImageView.setImageResource(R.drawable.pt_xzbj_fdj2)
        }, 300)

        val isUnlimitedProp = ImageUtils.isPropUnlimited(10002)
        // isTrue marks a paid hint and triggers the charge. Only callback(true) is ever made.
        val callback: (Boolean) -> Unit = { isTrue ->
            val list = dragHelper.getPoints()
            if (list.isNotEmpty()) {
                isHintAnimating = true

                // 1. 确定屏幕上可见的第一个 ItemIndex
                val currentFirstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition()
                val targetIndexInList = if (currentFirstVisible < 0) 0 else currentFirstVisible

                // 2. 获取该位置的拼图数据，用于后续逻辑
                val piece = dragHelper.getPoints()[targetIndexInList]

                // 3. 获取该位置的 View 用于定位动画起点
                val holder =
                    layoutManager.findViewByPosition(targetIndexInList)
                val locationSource = IntArray(2)
                holder?.getLocationOnScreen(locationSource)

                // The item is selected and removed from the adapter before the drag, so the list
                // closes the gap while the piece flies out.
                pointAdapter.setSelectPosition(targetIndexInList)

                pointAdapter.refreshItem(
                    recycleView, targetIndexInList, true
                )

                pointAdapter.notifyItemRemoved(targetIndexInList)

                // The flight starts from the item's center on screen. A missing view gives a start
                // of (0, 0) plus half of nothing.
                val sx = (holder?.width ?: 0) / 2f + locationSource[0] * 1.0f
                val sy = locationSource[1] * 1.0f + (holder?.height ?: 0) / 2f
                // refreshItems is false so the list is not rebound mid-hint. The list is scrolled
                // back to the item, and once the back animation completes, the piece flies to its
                // board position over 380 ms.
                startPolyMove(
                    sx, sy, 0f, 0f, targetIndexInList, piece.index, false,
                    {
                        recycleView.scrollToPosition(targetIndexInList)
                    },
                    {
                        val target = puzzleView.getPieceCenterOnScreen(piece.index)
                        move_view.moveTo(target[0], target[1], 380)
                    }
                )

                if (isTrue) {
                    EventLogger.logEvent(
                        "click_other", "click_other", "click_hint"
                    )
                    if (!isUnlimitedProp) {
                        SPConfig.addTip(-1, true)
                    }
                    else {
                        SPConfig.addTip(0, true)
                    }
                }

            }
            else {
                // The misplaced piece is taken off the board, picked up from its current center
                // and sent to its correct position over 380 ms.
                val firstIllegalData = puzzleView.firstIllegalData
                if (firstIllegalData != null) {
                    isHintAnimating = true
                    val center = puzzleView.firstIllegalGCenter
                    puzzleView.removeIllegal(firstIllegalData.index)

                    onPieceDragStart(
                        center[0], center[1], 0f, 0f, firstIllegalData.index, firstIllegalData
                    )

                    val pos = puzzleView.getPieceCenterOnScreen(firstIllegalData.index)
                    move_view.moveTo(pos[0], pos[1], 380)

                    if (isTrue) {
                        EventLogger.logEvent(
                            "click_other", "click_other", "click_hint"
                        )
                        if (!isUnlimitedProp) {
                            SPConfig.addTip(-1, true)
                        }
                        else {
                            SPConfig.addTip(0, true)
                        }
                    }
                }

            }
        }

        // A zero or negative tip stock with limited tips blocks the hint. The offer dialog appears
        // only when the stock is exactly 0.
        if (!isUnlimitedProp && SPConfig.getTip() <= 0) {
            if (SPConfig.getTip() == 0) {
                val dialog = AddPropDialog(
                    mContext
                )
                dialog.showAdTips(
                    supportFragmentManager, getString(R.string.jig_Hint), "", 3
                )
            }

        }
        else {
            callback(true)
        }
    }

    /**
     * Returns true only when the selection moved. If the current quadrant is merged, its flag is
     * set and the search looks after it, then from 0. For example, with four quadrants, current 1
     * merged and 2 merged, the result is 3. With current 3 merged and 0 unfinished, the result is
     * 0. With all merged, the index stays and the result is false.
     */
    private fun selectNextUnfinishedQuadrant(): Boolean {
        if (quadrantIndex == -1) {
            return false
        }
        if (puzzleView.isQuadrantMerged(quadrantIndex)) {
            if (quadrantFlags != null) {
                quadrantFlags!![quadrantIndex] = 1
            }
        }
        else {
            return false
        }
        val oldIndex = quadrantIndex
        val totalCount = if (quadrantFlags != null) quadrantFlags!!.size else 0

        var newIndex = oldIndex

        // 优先寻找后续象限
        for (i in oldIndex + 1 until totalCount) {
            if (!puzzleView.isQuadrantMerged(i)) {
                newIndex = i
                break
            }
        }
        quadrantIndex = newIndex
        if (newIndex != oldIndex) {
            return true
        }

        // 若无后续，从头开始找
        for (i in 0 until totalCount) {
            if (!puzzleView.isQuadrantMerged(i)) {
                newIndex = i
                break
            }
        }

        // The second search can land back on the old index, which reports no change.
        quadrantIndex = newIndex
        // 若无其它可选，保持原值
        return newIndex != oldIndex
    }

    /**
     * Starts a drag. from is the list position, or -1 when the piece comes from the board; to is
     * the piece index. A list piece is removed from the data and animated between the touch point
     * and its slot's thumbnail position. A board piece is released from its board selection. Both
     * cases then go through startDragSession.
     */
    private fun startPolyMove(
        x: Float,
        y: Float,
        offsetX: Float,
        offsetY: Float,
        from: Int,
        to: Int,
        refreshItems: Boolean = true,
        onStart: (() -> Unit)? = null,
        onMoveComplete: (() -> Unit)? = null
    ) {
        isMoving = true
        dragHelper.setMovePosition(from)
        puzzleView.setMovePointPosition(to)
        if (from != -1) {
            dragHelper.remove(from)
            pointAdapter.setSelectPosition(from)
            val curScale = getCurrentScale(from)
            val x1 = computeItemX(from)
            val y1 = computeItemY(from)

            move_view.animateBackAndComplete(
                x, y, x1, y1, curScale, onMoveComplete
            )
        }
        else {
            puzzleView.releaseSelectedPiece()
        }

        startDragSession(x, y, offsetX, offsetY, refreshItems)
        onStart?.invoke()

    }

    /**
     * Screen x of a list item's thumbnail center, from the slot's right edge minus the distance
     * from the center to the cell's right side. For example, x 0, spacing 110, position 2, no
     * scroll, cell width 100, center 50 gives 330 − 50 = 280. Once scrolled more than one item,
     * the decoration space is also subtracted.
     */
    private fun computeItemX(from: Int): Float {
        val offsets: FloatArray = computeItemCenter(from)
        return recycleView.x + (from + 1) * itemSpacing - recycleView.computeHorizontalScrollOffset() - (cellWidth - offsets[0]) - (if (recycleView.computeHorizontalScrollOffset() > itemSpacing) itemDecoration.getSpace() else 0)
    }

    /**
     * Screen y of the thumbnail center: the list's top in the window plus the decoration space
     * plus the center offset.
     */
    private fun computeItemY(from: Int): Float {
        val offsets: FloatArray = computeItemCenter(from)
        val location = IntArray(2)
        recycleView.getLocationInWindow(location)

        return location[1] + itemDecoration.getSpace() + offsets[1]

    }

    /**
     * A piece picked up from the board uses -1 as its list position, so startPolyMove does not
     * take anything out of the list.
     */
    override fun onPieceDragStart(
        startX: Float, startY: Float, touchOffsetX: Float, touchOffsetY: Float, r: Int, poly: PuzzleData
    ) {
        dragHelper.setMoveData(poly)
        startPolyMove(startX, startY, touchOffsetX, touchOffsetY, -1, r)
    }

    /**
     * The floating piece gets the dragged data and touch offsets and becomes visible here, ending
     * the INVISIBLE state set in startDragSession.
     */
    override fun onPieceMoveStart(bean: PuzzleData, x: Float, y: Float, offsetX: Float, offsetY: Float) {
        move_view.setPuzzleData(bean, x, y, offsetX, offsetY)
        move_view.visibility = View.VISIBLE
    }

    /**
     * The board's reset clears any piece it still has selected.
     */
    override fun onReset() {
        puzzleView.releaseSelectedPiece()
    }

    /**
     * 获取当前拖拽图块的缩放比例
     *
     * @param item 图块索引
     */
    private fun getCurrentScale(item: Int): Float {
        return pointAdapter.getScale()
    }

    /**
     * 获取指定列表图块的中心点
     *
     * @param item 图块索引
     * @return 中心点坐标 [x, y]
     */
    private fun computeItemCenter(item: Int): FloatArray {
        // With known data, the matrix scales the center by s and then shifts it by cellWidth/2 −
        // cx·s. The result is always the cell center (cellWidth/2, cellHeight/2). For example, cx
        // 40, s 0.5 and cell width 100 give 20 + 30 = 50. Unknown data gives (0, 0).
        ensureItemSize()
        val data = dragHelper.getPolyData(item)
        if (data == null) {
            return FloatArray(2) // 返回 {0, 0}
        }
        val scale = pointAdapter.getScale()
        val deltaX = (cellWidth / 2 - data.center[0] * scale)
        val deltaY = (cellHeight / 2 - data.center[1] * scale)

        // 创建变换矩阵（缩放 + 平移）
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(deltaX, deltaY)

        // 映射 center 点
        val center = FloatArray(2)
        center[0] = data.center[0]
        center[1] = data.center[1]
        matrix.mapPoints(center)
        return center
    }

    private fun resetOutRectIcon() {
        outRectImageView.setImageResource(R.drawable.pt_xzbj_fdj4)
    }

    private fun resetQuadrantIcon() {
        quadrantImageView.setImageResource(R.drawable.ic_quadrant_none)
    }
}
