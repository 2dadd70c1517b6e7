package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PuzzleData
import com.callevex.ai.puzzle.ui.adapter.FragmentPolyAdapter
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.AddPropDialog
import com.callevex.ai.puzzle.ui.dialog.PauseDialog
import com.callevex.ai.puzzle.ui.dialog.QuadrantDialog
import com.callevex.ai.puzzle.ui.dialog.SkinDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.view.MovePolyView
import com.callevex.ai.puzzle.ui.view.ParticleView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import ads.manager.AdManager
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import animation.AnimUtils
import com.zaldelia.rxlife.rxbus.RxBus
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleBalance
import app.config.PuzzleStyle
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import decoration.SpaceItemDecoration
import lock.ScreenLock
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.zaldelia.rxlife.rx.RxSchedulers
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import app.util.BitmapHelper
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.TouchUtil
import app.vibration.VibrationHelper
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Serves as the listener for PuzzleView, DragController and MovePolyView, as the OnTimeListener
 * whose onTimeElapsed receives elapsed milliseconds, and as the SpineHost that is handed each
 * SpineView once it registers.
 */
class PvpGameActivity : JigRxBaseActivity<ElapsedTimerPresenter>(), PuzzleView.PuzzleListener,
    DragController.DragListener, MovePolyView.MovePolyListener, OnTimeListener, SpineHost {

    private val itemDecoration by lazy { SpaceItemDecoration() }
    /**
     * Set by playSpineAnimation and invoked by registerView, so the animation setup runs only
     * after the spine fragment has a view to hand over; it is replaced on each new animation.
     */
    private var spineCallback: ((SpineView) -> Unit)? = null
    /**
     * Doubles as the "piece is being carried" flag: moveToItem sets it, resetDrag clears it, and
     * dispatchTouchEvent sends MOVE and UP events to the drag logic only while it is true and
     * hintBusy is false. startPlaying also sets it briefly to block input during a quadrant
     * switch.
     */
    private var inputLocked = false
    /**
     * Created in initData(Bundle) before any touch arrives; dispatchTouchEvent posts it 450 ms
     * after a DOWN inside the list and removes it on UP or on movement, so it fires only for a
     * held press.
     */
    private var longPressRunnable: Runnable? = null
    /**
     * The DOWN coordinates are kept for the whole gesture, because the long-press hint and the
     * vertical-swipe check both measure from where the finger first landed, not from the current
     * event.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Horizontal distance from one list slot to the next (child width plus decoration space); 0
     * means not yet measured, and positionForX and ensureItemSize treat 0 as "measure first".
     */
    private var itemStep = 0f
    private var itemWidth = 0f
    private var itemHeight = 0f
    /**
     * True after the board accepted an ACTION_DOWN; later events of the same gesture go straight
     * to puzzleView until it declines one or the finger lifts.
     */
    private var puzzleTouchActive = false
    /**
     * Pending one-second highlight removal scheduled by onAvailableUpdated on a fresh board;
     * finishMove and the whole-image button cancel it so a user action is not undone by the timer.
     */
    private var doneRunnable: Runnable? = null
    /**
     * When true the list is filled from getAvailablePieces(true); whenever that list comes back
     * empty the code falls back to the unfiltered pieces.
     */
    private var showOutRect = false
    /**
     * Set at the end of onAvailableUpdated, which is also where the network callback is
     * registered, so onDestroy uses it to know whether there is a callback to unregister;
     * confirmExit also refuses to open before it.
     */
    private var dataLoaded = false
    /**
     * gameStopped marks that the player finished the board, gameOver that the opponent counter
     * reached the total; either one halts opponent ticks, exit prompts and the network error
     * prompt.
     */
    private var gameStopped = false
    /**
     * Once the overlay tool has been paid for in this match, toggleAlpha turns the dim overlay
     * back on without charging again.
     */
    private var alphaToolUsed = false
    /**
     * Highest progress milestone (0.3 or 0.8) that has already played the encouragement effect, so
     * each milestone plays at most once per match.
     */
    private var lastProgressHint = 0f
    /**
     * True while a hint is moving a piece automatically; it keeps useHint from starting a second
     * hint and makes dispatchTouchEvent ignore the user's MOVE and UP handling until resetDrag
     * clears it.
     */
    private var hintBusy = false
    private var gameOver = false
    /**
     * Number of pieces the simulated opponent has placed; it drives the right-hand progress bar
     * and ends the match when it reaches puzzleView.getCount().
     */
    private var completedCount = 0
    /**
     * Chosen in onAvailableUpdated from the stored play and win counts and passed to
     * PuzzleBalance.getDelayMillis each time the opponent's countdown is reset.
     */
    private var hardMode = false
    /**
     * Countdown in the same units as the 100 subtracted per onTimeElapsed call; when it drops
     * below zero the opponent gains one piece and the countdown is reloaded.
     */
    private var timerCounter = 1000L
    private var resultDialog: PauseDialog? = null
    /**
     * One entry per quadrant group, allocated only when the grid has more than one group, so null
     * means quadrants are not offered; moveToNextHint writes 1 for a quadrant once it is merged
     * and the array is handed to QuadrantDialog.
     */
    private var quadrantFlags: IntArray? = null
    /**
     * Quadrant currently restricted on the board, or -1 for the whole board; the quadrant prop is
     * charged only on the change away from -1.
     */
    private var selectedIndex = -1
    /**
     * Read on every opponent tick: while false, progress is not refreshed, the opponent cannot
     * win, and showNetError is attempted instead; it is assigned in onAvailableUpdated and may be
     * changed by code outside this class through its internal visibility.
     */
    internal var networkOk = true
    /**
     * Grid value from the launch intent, stored only once the image has loaded; settleResult,
     * showQuadrantChooser and the PuzzleBalance lookups all key on it.
     */
    private var gridSize = 0
    private var imageKey = ""
    private var imagePath = ""
    private var previewPath = ""

    internal val puzzleView by lazy { findViewById<PuzzleView>(R.id.puzzle_view) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.rv_list) }
    internal val moveView by lazy { findViewById<MovePolyView>(R.id.move_view) }
    private val bannerView by lazy { findViewById<View>(R.id.id_banner) }
    private val timeText by lazy { findViewById<AppCompatTextView>(R.id.tv_time) }
    private val leftProgressText by lazy { findViewById<AppCompatTextView>(R.id.tv_left_progress) }
    private val leftProgress by lazy { findViewById<ProgressBar>(R.id.progress_left) }
    private val rightProgressText by lazy { findViewById<AppCompatTextView>(R.id.tv_right_progress) }
    private val rightProgress by lazy { findViewById<ProgressBar>(R.id.progress_right) }
    private val tipFrame by lazy { findViewById<View>(R.id.fl_tip) }
    private val hintText by lazy { findViewById<AppCompatTextView>(R.id.tv_hint) }
    private val tipImage by lazy { findViewById<AppCompatImageView>(R.id.iv_tip) }
    private val alphaFrame by lazy { findViewById<View>(R.id.fl_alpha) }
    private val alphaText by lazy { findViewById<AppCompatTextView>(R.id.tv_alpha) }
    private val alphaImage by lazy { findViewById<AppCompatImageView>(R.id.iv_alpha_img) }
    private val quadrantFrame by lazy { findViewById<View>(R.id.fl_quadrant) }
    private val quadrantText by lazy { findViewById<AppCompatTextView>(R.id.tv_quadrant) }
    private val quadrantImage by lazy { findViewById<AppCompatImageView>(R.id.iv_quadrant) }
    private val skinView by lazy { findViewById<View>(R.id.iv_skin) }
    private val outRectImage by lazy { findViewById<AppCompatImageView>(R.id.iv_out_rect) }
    private val allImage by lazy { findViewById<AppCompatImageView>(R.id.iv_all_img) }
    private val doneAllView by lazy { findViewById<View>(R.id.iv_done_all) }
    private val clearImage by lazy { findViewById<AppCompatImageView>(R.id.iv_clear) }
    private val pauseView by lazy { findViewById<View>(R.id.iv_pause) }
    private val particleView by lazy { findViewById<ParticleView>(R.id.view_item_click) }
    /**
     * Shown in initData and dismissed in onAvailableUpdated, so it covers the time spent decoding
     * and laying out the board.
     */
    private val loadingDialog by lazy { WaitDialog(mContext) }
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The controller is created with this activity as its DragListener, so its data changes come
     * back through onItemMoved, onItemInserted, onItemRemoved and onDataReset.
     */
    internal val pieceController by lazy { DragController(this) }
    /**
     * The adapter is given the controller's point list, so both read the same pieces and adapter
     * notifications must follow each controller change.
     */
    internal val listAdapter by lazy { FragmentPolyAdapter(mContext, pieceController.getPoints()) }
    private val layoutManager by lazy { LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false) }
    private val connectivityManager by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Passed to registerNetworkCallback in onAvailableUpdated and unregistered in onDestroy; the
     * lazy instance ensures both calls use the same object.
     */
    private val networkCallback by lazy { NetworkStateCallback(this) }

    override fun getLayoutId() = R.layout.activity_game_pvp

    override fun createPresenter() = ElapsedTimerPresenter()

    /**
     * Shows the banner only when asked to and ImageUtils does not say it should be hidden; the
     * existing banner is destroyed before a new one is requested, and on hide it is destroyed as
     * well.
     */
    private fun updateBanner(show: Boolean) {
        val banner = findViewById<ViewGroup>(R.id.id_banner)
        if (show && !ImageUtils.shouldHideBannerAd()) {
            BannerAdHelper.setBannerVisible(banner, true)
            banner.visibility = View.VISIBLE
            AdManager.destroyBanner()
            if (ImageUtils.isBannerAdEnabled()) {
                AdManager.showBanner(this, null)
            }
        } else {
            BannerAdHelper.setBannerVisible(banner, false)
            AdManager.destroyBanner()
        }
    }

    /**
     * The quadrant index is not used here; every quadrant switch simply locks input until
     * puzzleView runs the unlock, so touches made during the board's transition are not handled.
     */
    private fun startPlaying(quadrantIndex: Int) {
        inputLocked = true
        puzzleView.runAfterDelay { inputLocked = false }
    }

    /**
     * Maps a window x coordinate to an adapter position by dividing the scrolled distance by
     * itemStep. Example: step 100, scroll offset 250, x 60 gives 3.1, so position 3; x 50 gives
     * exactly 3.0, which is moved down to 2, so a slot's right boundary belongs to that slot. The
     * result is clamped to the last item, which gives -1 on an empty list. Before the step is
     * known it falls back to the child under x and measures that child.
     */
    private fun positionForX(x: Float): Int {
        ensureItemSize()
        if (itemStep > 0) {
            val position = (recyclerView.computeHorizontalScrollOffset() + x) / itemStep
            if (position == 0f) return 0
            var pos = position.toInt()
            if (pos * 1f == position) pos--
            return if (pos > listAdapter.itemCount - 1) listAdapter.itemCount - 1 else pos
        }
        return recyclerView.findChildViewUnder(x, recyclerView.height / 2f)?.let {
            measureItem(it)
            layoutManager.getPosition(it)
        } ?: -1
    }

    /**
     * Refreshes from four items before the first visible one up to, but excluding, targetIndex or
     * four past the last visible one, whichever is smaller. Example: visible 2..6 with target 20
     * refreshes 0..9; a target of 0 refreshes nothing.
     */
    private fun refreshVisibleItems(targetIndex: Int, force: Boolean) {
        var start = layoutManager.findFirstVisibleItemPosition() - 4
        if (start < 0) start = 0
        var end = layoutManager.findLastVisibleItemPosition() + 4
        if (end > targetIndex) end = targetIndex
        for (i in start until end) {
            listAdapter.refreshItem(recyclerView, i, force)
        }
    }

    /**
     * Returns the piece center in the item image's own coordinates. The translation is chosen so
     * that the scaled center lands at (itemWidth/2, itemHeight/2); e.g. width 90 and center x 30
     * at scale 0.5 gives dx 30 and a mapped x of 45. A missing piece returns (0, 0).
     */
    private fun centerOfItem(index: Int): FloatArray {
        ensureItemSize()
        val piece = pieceController.getPolyData(index) ?: return FloatArray(2)
        val scale = listAdapter.getScale()
        val dx = itemWidth / 2f - piece.center[0] * scale
        val dy = itemHeight / 2f - piece.center[1] * scale
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        val point = floatArrayOf(piece.center[0], piece.center[1])
        matrix.mapPoints(point)
        return point
    }

    /**
     * The 50 ms vibration is given only when the vibration setting is on; the sound effect is
     * resumed either way.
     */
    private fun vibrateOnTouch() {
        MusicController.resumeSoundEffect()
        if (SPConfig.IS_VIBRATION_STATE.value<Boolean>()) {
            VibrationHelper.vibrate(mContext, 50L)
        }
    }

    /**
     * Limits the board to the screen area between the top bar and the bottom bar and records those
     * bar heights as padding. It also pins the list to its current measured height, but only once
     * that height is non-zero.
     */
    private fun layoutPuzzleBounds() {
        val paddingRect = Rect()
        val top = findViewById<View>(R.id.fl_top)
        paddingRect.top = top.height
        paddingRect.bottom = findViewById<View>(R.id.fl_bottom).height
        paddingRect.left = 0
        paddingRect.right = 0
        puzzleView.setBound(0, top.height, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight() - paddingRect.bottom)
        puzzleView.setBoundPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom)
        if (recyclerView.height > 0) {
            val params = recyclerView.layoutParams
            params.height = recyclerView.height
            recyclerView.layoutParams = params
        }
    }

    /**
     * Gives the window x of the piece center inside list slot index: the right edge of that slot,
     * (index + 1) * itemStep after scrolling, minus the gap between the mapped center and the
     * image's right edge. Example: step 100, no scroll, index 2, itemWidth 90 and center x 45
     * gives list x + 255. The decoration space is subtracted only once the list has scrolled past
     * more than one step.
     */
    private fun itemScreenX(index: Int): Float {
        val center = centerOfItem(index)
        val width = itemStep
        val scrollOffset = recyclerView.computeHorizontalScrollOffset()
        val leftPadding = if (scrollOffset > width) itemDecoration.getSpace() else 0
        return recyclerView.x + (index + 1) * width - scrollOffset - (itemWidth - center[0]) - leftPadding
    }

    /**
     * Fired 450 ms after a press inside the list; it lifts the piece under the original press
     * point, provided the controller maps that slot to a valid piece index.
     */
    private fun onLongPressHint() {
        val index = positionForX(touchDownX)
        if (index != -1) {
            val target = pieceController.getIndex(index)
            if (target > -1) {
                moveToItem(touchDownX, touchDownY, 0f, 0f, index, target)
            }
        }
    }

    /**
     * Runs from doneRunnable one second after a fresh board is shown, turning the whole-image
     * highlight off again.
     */
    private fun clearDoneRunnable() {
        puzzleView.highlight = false
        puzzleView.animateOverlayAlpha(null)
    }

    /**
     * The y coordinate uses the list's window top plus one decoration space plus the center's y,
     * so it assumes the decoration space also sits above each item.
     */
    private fun itemScreenY(index: Int): Float {
        val center = centerOfItem(index)
        val location = IntArray(2)
        recyclerView.getLocationInWindow(location)
        return location[1] + itemDecoration.getSpace() + center[1]
    }

    /**
     * Shared ending of every pick-up: it cancels the pending highlight timer and removes any
     * active highlight, then hides the floating view until the controller starts the move and
     * marks the adapter as dragging. The visible list rows are refreshed only when showTile is
     * true.
     */
    private fun finishMove(x: Float, y: Float, ox: Float, oy: Float, showTile: Boolean) {
        doneRunnable?.let {
            mainHandler.removeCallbacks(it)
            doneRunnable = null
        }
        if (puzzleView.highlight) {
            puzzleView.highlight = false
            puzzleView.animateOverlayAlpha(null)
        }
        moveView.visibility = View.INVISIBLE
        pieceController.startMove(x, y, ox, oy)
        listAdapter.setDragging(true)
        if (showTile) {
            refreshVisibleItems(pieceController.getCount(), true)
        }
    }

    /**
     * Advances only after the selected quadrant is fully merged, and marks that quadrant's flag as
     * 1. The search picks the next unmerged quadrant after the current one. If there is none, it
     * picks the first unmerged quadrant overall. Returns false and leaves selectedIndex unchanged
     * when every quadrant is merged or quadrantFlags is null.
     */
    private fun moveToNextHint(): Boolean {
        // With no quadrant selected there is nothing to advance; the loops below assume
        // quadrantFlags is non-null whenever selectedIndex is a real index.
        val current = selectedIndex
        if (current == -1) return false
        if (!puzzleView.isQuadrantMerged(selectedIndex)) return false
        quadrantFlags?.let { it[selectedIndex] = 1 }
        val total = quadrantFlags?.size ?: 0
        var next = current
        for (i in current + 1 until total) {
            if (!puzzleView.isQuadrantMerged(i)) {
                next = i
                break
            }
        }
        selectedIndex = next
        if (next != current) return true
        for (i in 0 until total) {
            if (!puzzleView.isQuadrantMerged(i)) {
                next = i
                break
            }
        }
        selectedIndex = next
        return next != current
    }

    /**
     * Ends any carry: it unlocks input, clears the board selection, hides the floating piece,
     * clears hintBusy and both selection markers, and then refreshes the visible rows so the
     * placeholder disappears.
     */
    private fun resetDrag() {
        inputLocked = false
        puzzleView.endSelection()
        moveView.visibility = View.GONE
        listAdapter.setDragging(false)
        hintBusy = false
        listAdapter.setSelectPosition(-1)
        pieceController.setMovePosition(-1)
        refreshVisibleItems(pieceController.getCount(), true)
    }

    /**
     * The index is ignored; every slot uses the single scale set on the adapter in
     * onAvailableUpdated.
     */
    private fun currentScale(index: Int) = listAdapter.getScale()

    /**
     * Records the item image size and the slot step (child width plus decoration space) from a
     * real child view; a null child leaves the previous values, including itemStep = 0.
     */
    private fun measureItem(child: View?) {
        if (child != null) {
            val holder = recyclerView.getChildViewHolder(child) as FragmentPolyAdapter.ItemHolder
            itemWidth = holder.getImageView().width * 1f
            itemHeight = holder.getImageView().height * 1f
            itemStep = child.width + itemDecoration.getSpace() * 1f
        }
    }

    /**
     * Decodes the chosen particle bitmap on an IO thread and emits nothing when the file cannot be
     * decoded. On the main thread the setting is read again, and if it was cleared while decoding
     * was running the bitmap is recycled instead of being applied.
     */
    private fun loadSkinEffect() {
        val fileName: String? = SPConfig.SKIN_EFFECT_FILE_NAME.getValue()
        if (TextUtils.isEmpty(fileName)) {
            particleView.setEffectBitmap(null)
            return
        }
        Observable.create<Bitmap> {
            val bitmap: Bitmap? = BitmapFactory.decodeFile(FilePathHelper.skinEffectPath(fileName!!))
            if (bitmap != null) it.onNext(bitmap)
            it.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext {
                if (TextUtils.isEmpty(SPConfig.SKIN_EFFECT_FILE_NAME.getValue<String>())) {
                    BitmapHelper.recycleAll(it)
                    particleView.setEffectBitmap(null)
                } else {
                    particleView.setEffectBitmap(it)
                }
            }.subscribe()
    }

    internal fun releaseGameResources() {
        puzzleView.releaseResources()
    }

    /**
     * The number passed to isPropUnlimited is the same one toggleAlpha checks, so the count
     * display and the charging rule stay consistent for this prop.
     */
    private fun refreshAlphaCount() {
        val count = SPConfig.getGameAlphaTool()
        alphaText.text = if (ImageUtils.isPropUnlimited(10003)) "∞" else count.toString()
    }

    /**
     * Unlike the out-rect button, this fallback leaves showOutRect set, so the filter is tried
     * again on the next refresh.
     */
    private fun refreshPieces() {
        val list = puzzleView.getAvailablePieces(showOutRect)
        if (showOutRect && list.size == 0) {
            pieceController.setData(puzzleView.getAvailablePieces(false))
        } else {
            pieceController.setData(list)
        }
    }

    private fun refreshQuadrantCount() {
        val count = SPConfig.getQuadrant()
        quadrantText.text = if (ImageUtils.isPropUnlimited(10006)) "∞" else count.toString()
    }

    /**
     * Opponent side only; the ratio is capped at 1. Example: 9 of 36 pieces gives 0.25, shown as
     * "25%" with the bar at 25.
     */
    private fun refreshProgress() {
        val progress = min(1f, completedCount * 1f / puzzleView.getCount())
        rightProgressText.text = "${(progress * 100).toInt()}%"
        rightProgress.progress = (progress * 100).toInt()
    }

    private fun refreshTipCount() {
        val count = SPConfig.getTip()
        hintText.text = if (ImageUtils.isPropUnlimited(10002)) "∞" else count.toString()
    }

    /**
     * Measures at most once: it uses the first completely visible child, and if no child exists
     * yet itemStep stays 0 and the next call tries again.
     */
    private fun ensureItemSize() {
        if (itemStep == 0f) {
            measureItem(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()))
        }
    }

    /**
     * The left side shows the local user from stored settings, the right side the opponent passed
     * in the intent, and both progress displays start at 0%. The level parameter is not read here.
     */
    private fun bindPlayers(headPath: String, name: String, level: Int) {
        findViewById<AppCompatImageView>(R.id.iv_head_left).let {
            ImageUtils.loadImageFitCenter(it.context, FilePathHelper.headUri(SPConfig.USER_HEAD_IMAGE_NAME.getValue<String>()), it)
        }
        findViewById<AppCompatTextView>(R.id.tv_left_name).text = SPConfig.USER_NAME.getValue<CharSequence>()
        findViewById<AppCompatImageView>(R.id.iv_head_right).let {
            ImageUtils.loadImageFitCenter(it.context, FilePathHelper.headUri(headPath), it)
        }
        findViewById<AppCompatTextView>(R.id.tv_right_name).text = name
        leftProgress.progress = 0
        leftProgressText.text = "0%"
        rightProgress.progress = 0
        rightProgressText.text = "0%"
    }

    /**
     * dpScale turns the scale into base * density / 3; at density 3 the normal-screen scale is 1
     * and at density 2 it is about 0.67. The y offset pushes the effect's anchor down by the
     * distance from the list top to the bottom of the screen.
     */
    private fun playEffect() {
        val dpScale = 3f / mContext.resources.displayMetrics.density
        val scale = (if (ScreenUtil.isLargeScreen()) 1.5f else 1f) / dpScale
        val location = IntArray(2)
        recyclerView.getLocationInWindow(location)
        playSpineAnimation("dianzan", "move", floatArrayOf(
            ScreenUtil.getScreenWidth() / 2f,
            ScreenUtil.getScreenHeight() / 2f + (ScreenUtil.getScreenHeight() - location[1])
        ), scale, null)
    }

    /**
     * Suppressed while dragging, while the screen is locked (the prompt is already up), or once the
     * match has ended. Cancel exits the game.
     */
    internal fun showNetError() {
        // Setting ScreenLock before building the dialog is what stops the next timer ticks from
        // stacking another prompt; each dialog button clears the lock again.
        if (inputLocked || ScreenLock.isLocked() || gameOver || gameStopped) return
        ScreenLock.setLocked(true)
        val hint = getString(R.string.jig_net_err)
        val dialog = TipDialog.create(mContext, false, hint) { ScreenLock.setLocked(false) }
        dialog.setOkText(getString(R.string.jis_net_reconnect))
        dialog.setCancelButton(getString(R.string.cs_exit)) {
            ScreenLock.setLocked(false)
            finishGame()
        }
    }

    /**
     * Each PauseDialog callback clears resultDialog, and the confirm callback re-checks both end
     * flags, because the match may have ended while the dialog was open.
     */
    private fun confirmExit() {
        if (!dataLoaded || gameStopped || gameOver) return
        resultDialog = PauseDialog.create(mContext, presenter?.elapsedTime ?: 0L, true, { resultDialog = null }, {
            resultDialog = null
            if (!gameStopped && !gameOver) finishGame()
        }, { resultDialog = null })
    }

    /**
     * Order matters: the dialog is closed and the timer stopped before settleResult reads the
     * elapsed time, and settleResult records a loss using the player's own board progress.
     */
    private fun finishGame() {
        resultDialog?.closeDialog(false)
        presenter?.stop()
        settleResult(false, puzzleView.getProgress())
        releaseGameResources()
        finish()
    }

    /**
     * Without a quadrant selected and with no unlimited prop, a count of zero or less opens the
     * purchase prompt instead. Grids with one group, or without allocated flags, open nothing.
     */
    private fun showQuadrantChooser() {
        val unlimited = ImageUtils.isPropUnlimited(10006)
        if (selectedIndex == -1 && !unlimited && SPConfig.getQuadrant() <= 0) {
            val dialog = AddPropDialog(mContext)
            dialog.showQuadrantTips(supportFragmentManager, getString(R.string.jig_quadrant),
                getString(R.string.jig_quadrant_dsc), 1, null, true)
            return
        }
        val groups = GameRules.getGridGroup(gridSize)
        if (groups <= 1 || quadrantFlags == null) return
        QuadrantDialog.create(mContext, imageKey, previewPath, false, groups, quadrantFlags!!,
            selectedIndex, {
                // moveToNextHint may move the choice straight on to another quadrant if the chosen
                // one is already merged, so the board is set from selectedIndex after that call,
                // not from the dialog's value.
                val previous = selectedIndex
                selectedIndex = it
                moveToNextHint()
                puzzleView.setQuadrantIndex(selectedIndex)
                refreshPieces()
                startPlaying(selectedIndex)
                // Only the first choice in a match, made while no quadrant was active, costs one
                // quadrant; later switches are free, and an unlimited prop records a change of 0.
                if (previous == -1) {
                    EventLogger.logEvent("click_other", "click_other", "pvp_click_quadrant")
                    if (!unlimited) SPConfig.addQuadrant(-1, true) else SPConfig.addQuadrant(0, true)
                }
            }, {
                // A true result from the dialog clears the restriction and shows the whole board's
                // pieces again.
                if (it) {
                    selectedIndex = -1
                    puzzleView.setQuadrantIndex(-1)
                    refreshPieces()
                }
            })
    }

    /**
     * Records the match result. It bumps the win count on a win, takes the rewards from
     * PuzzleBalance, carries experience across levels, then opens the result screen. The result
     * screen gets the starting level and exp so it can show the change. This runs for losses too,
     * and ConfigUpdater.notifyPvpPlay is called either way.
     */
    internal fun settleResult(won: Boolean, progress: Float) {
        if (won) {
            SPConfig.USER_PVP_PLAY_WIN_SUM.setValue(SPConfig.USER_PVP_PLAY_WIN_SUM.getValue<Int>() + 1)
        }
        val gold = PuzzleBalance.getBonusCount(gridSize, won, progress)
        val exp = PuzzleBalance.getHintCount(gridSize, won, progress)
        val startLevel = SPConfig.USER_PVP_LEVEL.getValue<Int>()
        val startExp = SPConfig.USER_PVP_LEVEL_EXP.getValue<Int>()
        val timeSpent = presenter?.elapsedTime ?: 0L
        var nextLevelTime = PuzzleBalance.getTimeLimit(startLevel)
        var level = startLevel
        var remainingExp = startExp
        var pendingExp = exp
        // carry gained experience over the level thresholds
        while (pendingExp > 0) {
            if (remainingExp + pendingExp >= nextLevelTime) {
                val overflow = remainingExp + pendingExp - nextLevelTime
                level += 1
                remainingExp = 0
                pendingExp = overflow
                nextLevelTime = PuzzleBalance.getTimeLimit(level)
            } else {
                remainingExp += pendingExp
                pendingExp = 0
            }
        }
        SPConfig.USER_PVP_LEVEL_EXP.setValue(remainingExp)
        SPConfig.USER_PVP_LEVEL.setValue(level)
        ConfigUpdater.notifyPvpPlay()
        PvpResultActivity.start(mContext, gridSize, won, gold, exp, startLevel, startExp, timeSpent)
    }

    /**
     * When spine playback is unavailable the completion callback runs at once, so callers that
     * finish the game from it still do so. Otherwise the fragment is swapped in and the position,
     * action and callback wait in spineCallback until registerView supplies the SpineView.
     */
    private fun playSpineAnimation(name: String, action: String, position: FloatArray, scale: Float, callback: (() -> Unit)? = null) {
        if (!SpineFragment.isAvailable()) {
            callback?.invoke()
            return
        }
        val frame = findViewById<View>(R.id.fl_spine)
        val fragment = SpineFragment.newInstance("spine/$name/$name.atlas", "spine/$name/$name.json", scale)
        frame.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().replace(R.id.fl_spine, fragment).commitAllowingStateLoss()
        spineCallback = SpinePlayAction(position, action, this, callback, frame, fragment)
    }

    /**
     * Drops the carried piece back into the list: it animates to the slot under the finger when
     * slot sizes are known, and otherwise ends the drag at once through onDropped.
     */
    private fun handleRelease(event: MotionEvent) {
        val index = positionForX(event.x)
        if (index != -1 && itemStep > 0 && itemWidth > 0) {
            val scale = currentScale(index)
            val targetX = itemScreenX(index)
            val targetY = itemScreenY(index)
            moveView.animateDropTo(event.x, event.y, targetX, targetY, scale)
        } else {
            onDropped()
        }
    }

    /**
     * Without an image key the activity closes immediately. Quadrant flags and the quadrant button
     * exist only when the grid has more than one group; the default grid is Grid_36.
     */
    private fun initData() {
        imageKey = intent.getStringExtra("image_key").orEmpty()
        if (TextUtils.isEmpty(imageKey)) {
            finish()
            return
        }
        bindPlayers(
            intent.getStringExtra("user_head").orEmpty(),
            intent.getStringExtra("user_name").orEmpty(),
            intent.getIntExtra("user_level", 1)
        )
        loadingDialog.showWithMessage(getString(R.string.title_loading))
        val grid = intent.getIntExtra("image_grid", PuzzleView.PuzzleType.Grid_36.value)
        val groups = GameRules.getGridGroup(grid)
        if (groups > 1) quadrantFlags = IntArray(groups)
        quadrantFrame.visibility = if (groups > 1) View.VISIBLE else View.GONE
        // Decoding runs on an IO thread and the board is built on the main thread; gridSize is
        // stored only once a bitmap arrives, so any load error closes the activity before gridSize
        // is set.
        Observable.create<CellImageHolder> { loadPlayImage(it) }
            .compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                gridSize = grid
                val scale = PuzzleStyle.getGridScale(gridSize)
                puzzleView.loadPuzzle(gridSize, groups, HashMap<Int, Int>(), it.bitmap, scale)
                puzzleView.setTouchScale(1f, scale)
                puzzleView.setDoneScale(0.9f)
            }
            .doOnError {
                it.message?.let { msg -> EventTracker.recordNonFatal(msg) }
                finish()
            }
            .subscribe({}, {
                it.message?.let { msg -> EventTracker.recordNonFatal("init game $imagePath: $msg") }
                finish()
            })
    }

    /**
     * Looks up the image record by key, keeps both paths for later use, and emits one holder when
     * the encrypted play image exists and decodes; otherwise the error message carries the image
     * name or the missing path.
     */
    private fun loadPlayImage(emitter: ObservableEmitter<CellImageHolder>) {
        val imageInfo = ImageInfoDao.getInstance().query(imageKey)
        imagePath = FilePathHelper.playPath(imageInfo.playImage)
        previewPath = imageInfo.previewImage
        if (File(imagePath).exists()) {
            try {
                val bitmap = ImageUtils.loadEncryptedBitmap(imagePath)
                val holder = CellImageHolder()
                holder.setBitmap(bitmap)
                emitter.onNext(holder)
            } catch (e: Exception) {
                emitter.onError(Throwable("${imageInfo.playImage}:${e.message}"))
            }
        } else {
            emitter.onError(Throwable("init game path: $imagePath no found!!"))
        }
        emitter.onComplete()
    }

    /**
     * Events with a null name are filtered out, the subscription ends with the activity, and
     * errors are handled by an empty consumer. Subscription changes refresh the banner and all
     * three prop counters.
     */
    private fun subscribeEvents() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event != null }
            .compose(bindUntilDestroy())
            .subscribe({
                when (it.event) {
                    "remove_ad_change" -> if (ImageUtils.shouldHideBannerAd()) updateBanner(false)
                    "skin_effect_change" -> loadSkinEffect()
                    "sub_change" -> {
                        if (ImageUtils.shouldHideBannerAd()) updateBanner(false)
                        refreshTipCount()
                        refreshAlphaCount()
                        refreshQuadrantCount()
                    }
                    "image_alpha_tool_change" -> refreshAlphaCount()
                    "hint_change" -> refreshTipCount()
                    "skin_bg_change" -> {}
                    "quadrant_change" -> refreshQuadrantCount()
                }
            }, {})
    }

    private fun setupRecycler() {
        recyclerView.adapter = listAdapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Hit-tests the controls in a fixed order and returns true for a touch inside any of them,
     * even when input is locked. With allowAction false it only reports the hit, which
     * dispatchTouchEvent uses to keep control taps from reaching the views below.
     */
    private fun handleTapOnControls(event: MotionEvent, allowAction: Boolean = true): Boolean {
        if (TouchUtil.isTouchInside(tipFrame, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                useHint()
            }
            return true
        }
        if (TouchUtil.isTouchInside(alphaFrame, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                toggleAlpha()
            }
            return true
        }
        if (TouchUtil.isTouchInside(pauseView, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                if (!inputLocked) confirmExit()
            }
            return true
        }
        if (TouchUtil.isTouchInside(quadrantFrame, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                if (!inputLocked) {
                    // The focused icon is shown for 300 ms as feedback; the same pattern is used
                    // for the out-rect and hint buttons.
                    quadrantImage.setImageResource(R.drawable.ic_quadrant_focus)
                    mainHandler.postDelayed({ quadrantImage.setImageResource(R.drawable.ic_quadrant_none) }, 300)
                    showQuadrantChooser()
                }
            }
            return true
        }
        if (TouchUtil.isTouchInside(clearImage, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                EventLogger.logEvent("click_other", "click_other", "pvp_click_clear")
                if (!inputLocked && puzzleView.hasIllegalPieces()) {
                    clearImage.setImageResource(R.drawable.ic_clear_2)
                    // The clear icon stays in its pressed state until the board has returned the
                    // misplaced pieces, and then the list is rebuilt so they appear in it again.
                    puzzleView.returnIllegalPieces {
                        clearImage.setImageResource(R.drawable.ic_clear)
                        refreshPieces()
                    }
                }
            }
            return true
        }
        if (TouchUtil.isTouchInside(doneAllView, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                if (!inputLocked) puzzleView.markAllMerged()
            }
            return true
        }
        if (TouchUtil.isTouchInside(skinView, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                EventLogger.logEvent("click_other", "click_other", "pvp_click_skin")
                if (!inputLocked) showSkinDialog()
            }
            return true
        }
        if (TouchUtil.isTouchInside(outRectImage, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                EventLogger.logEvent("click_other", "click_other", "pvp_click_out_rect")
                if (!inputLocked) {
                    // Turning the filter on with no matching pieces turns it straight back off and
                    // loads the unfiltered list instead.
                    showOutRect = !showOutRect
                    val pieces = puzzleView.getAvailablePieces(showOutRect)
                    if (showOutRect && pieces.size == 0) {
                        showOutRect = false
                        pieceController.setData(puzzleView.getAvailablePieces(false))
                    } else {
                        pieceController.setData(pieces)
                    }
                    outRectImage.setImageResource(R.drawable.pt_xzbj_fdj4_2)
                    mainHandler.postDelayed({ outRectImage.setImageResource(R.drawable.pt_xzbj_fdj4) }, 300)
                }
            }
            return true
        }
        if (TouchUtil.isTouchInside(allImage, event.x, event.y)) {
            if (allowAction) {
                MusicController.playSoundEffect()
                EventLogger.logEvent("click_other", "click_other", "pvp_click_complete_img")
                if (!inputLocked) {
                    // Toggles the whole-image highlight by hand and cancels the automatic
                    // one-second removal, so the user's choice is not reverted by the timer.
                    puzzleView.highlight = !puzzleView.highlight
                    allImage.setImageResource(R.drawable.pt_xzbj_fdj6_2)
                    puzzleView.animateOverlayAlpha {
                        alphaImage.setImageResource(R.drawable.pt_xzbj_fdj1)
                        allImage.setImageResource(R.drawable.pt_xzbj_fdj6)
                    }
                    doneRunnable?.let {
                        mainHandler.removeCallbacks(it)
                        doneRunnable = null
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Turning the overlay off is always free. Turning it on is free after the first paid use in
     * this match or with an unlimited prop (which records a change of 0); otherwise it costs one.
     * A count of exactly 0 opens the purchase prompt, while a negative count does nothing. The
     * icon flashes in every case while input is unlocked.
     */
    private fun toggleAlpha() {
        if (!inputLocked) {
            if (!puzzleView.dim) {
                val unlimited = ImageUtils.isPropUnlimited(10003)
                if (alphaToolUsed) {
                    puzzleView.dim = true
                } else if (!unlimited && SPConfig.getGameAlphaTool() <= 0) {
                    if (SPConfig.getGameAlphaTool() == 0) {
                        val dialog = AddPropDialog(mContext)
                        dialog.showImageTips(supportFragmentManager, getString(R.string.jig_overlay),
                            getString(R.string.jig_overlay_sub), 1, null, true)
                    }
                } else {
                    alphaToolUsed = true
                    puzzleView.dim = true
                    if (!unlimited) SPConfig.addGameAlphaTool(-1, true)
                    else SPConfig.addGameAlphaTool(0, true)
                    EventLogger.logEvent("click_other", "click_other", "pvp_click_alpha_img")
                }
            } else {
                puzzleView.dim = false
            }
            alphaImage.setImageResource(R.drawable.pt_xzbj_fdj1_2)
            puzzleView.animateOverlayAlpha {
                alphaImage.setImageResource(R.drawable.pt_xzbj_fdj1)
                allImage.setImageResource(R.drawable.pt_xzbj_fdj6)
            }
        }
    }

    /**
     * Returns early while the top bar is still animating, so repeated taps do not start
     * overlapping animations. The top bar slides out upwards and the progress row slides out to
     * the left over one second while the skin dialog opens.
     */
    private fun showSkinDialog() {
        val top = findViewById<View>(R.id.fl_top)
        if (AnimUtils.isAnimating(top)) return
        val bottom = findViewById<View>(R.id.ll_progress)
        val exitTop = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
        exitTop.duration = 1000
        exitTop.setAnimationListener(AnimationHideListener(top, bottom))
        top.startAnimation(exitTop)
        val exitLeft = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_left)
        exitLeft.duration = 1000
        bottom.startAnimation(exitLeft)
        SkinDialog.showDialog(mContext, EnterAnimationAction(top, this, bottom), null)
    }

    /**
     * Hints are charged only while the stored count is above zero; a count of exactly 0 opens the
     * ad prompt instead. The prompt still appears when the prop is unlimited but the count is 0.
     */
    private fun useHint() {
        if (inputLocked || hintBusy) return
        tipImage.setImageResource(R.drawable.pt_xzbj_fdj2_2)
        mainHandler.postDelayed({ tipImage.setImageResource(R.drawable.pt_xzbj_fdj2) }, 300)
        val unlimited = ImageUtils.isPropUnlimited(10002)
        val applyTip = { countDown: Boolean ->
            val points = pieceController.getPoints()
            if (points.isNotEmpty()) {
                hintBusy = true
                // Takes the first fully visible list item, or item 0 when there is none, removes
                // it from the list, and uses its on-screen center as the start point of the carry.
                val target = layoutManager.findFirstCompletelyVisibleItemPosition()
                val index = if (target < 0) 0 else target
                val data = pieceController.getPoints()[index]
                val view = layoutManager.findViewByPosition(index)
                val location = IntArray(2)
                view?.getLocationOnScreen(location)
                listAdapter.setSelectPosition(index)
                listAdapter.refreshItem(recyclerView, index, true)
                listAdapter.notifyItemRemoved(index)
                moveToItem(location[0] * 1f + (view?.width ?: 0) / 2f,
                    location[1] * 1f + (view?.height ?: 0) / 2f, 0f, 0f, index, data.index, false, {
                        listAdapter.refreshItem(recyclerView, index, true)
                    }, {
                        val center = puzzleView.getPieceCenterOnScreen(data.index)
                        moveView.moveTo(center[0], center[1], 380L)
                    })
                if (countDown) {
                    EventLogger.logEvent("click_other", "click_other", "pvp_click_hint")
                    if (!unlimited) SPConfig.addTip(-1, true)
                    else SPConfig.addTip(0, true)
                }
            } else {
                // With an empty list the hint takes the first misplaced piece off the board and
                // carries it to its correct place; when there is neither a list piece nor a
                // misplaced piece, nothing happens and no hint is charged.
                val info = puzzleView.getFirstIllegalData()
                if (info != null) {
                    hintBusy = true
                    val center = puzzleView.getFirstIllegalGCenter()
                    puzzleView.removeIllegal(info.index)
                    onPieceDragStart(center[0], center[1], 0f, 0f, info.index, info)
                    val target = puzzleView.getPieceCenterOnScreen(info.index)
                    moveView.moveTo(target[0], target[1], 380L)
                    if (countDown) {
                        EventLogger.logEvent("click_other", "click_other", "pvp_click_hint")
                        if (!unlimited) SPConfig.addTip(-1, true)
                        else SPConfig.addTip(0, true)
                    }
                }
            }
        }
        if (SPConfig.getTip() > 0) {
            applyTip(true)
        } else if (SPConfig.getTip() == 0) {
            AddPropDialog(mContext).showAdTips(supportFragmentManager, getString(R.string.jig_Hint), "", 3, null, true)
        }
    }

    /**
     * With vertical true the bottom edge is ignored, so any point below the list's top within its
     * width counts; the drag logic uses this so a drop low on the screen still goes back into the
     * list.
     */
    private fun isInsideList(x: Float, y: Float, vertical: Boolean): Boolean {
        val location = IntArray(2)
        recyclerView.getLocationInWindow(location)
        return if (vertical) {
            x > location[0] && x < location[0] + recyclerView.width && y > location[1]
        } else {
            x > location[0] && x < location[0] + recyclerView.width && y > location[1] && y < location[1] + recyclerView.height
        }
    }

    /**
     * Starts carrying a piece. A from index of -1 means it comes from the board, which releases
     * its selection; otherwise the slot is removed from the controller and the floating view
     * animates from the touch point to that slot. finishMove then starts the move, and preAction
     * runs last.
     */
    private fun moveToItem(x: Float, y: Float, ox: Float, oy: Float, from: Int, to: Int,
                           applyHint: Boolean = true, preAction: (() -> Unit)? = null, postAction: (() -> Unit)? = null) {
        inputLocked = true
        pieceController.setMovePosition(from)
        puzzleView.setMovePointPosition(to)
        if (from != -1) {
            pieceController.remove(from)
            listAdapter.setSelectPosition(from)
            val scale = currentScale(from)
            val targetX = itemScreenX(from)
            val targetY = itemScreenY(from)
            moveView.animateBackAndComplete(x, y, targetX, targetY, scale, postAction)
        } else {
            puzzleView.releaseSelectedPiece()
        }
        finishMove(x, y, ox, oy, applyHint)
        preAction?.invoke()
    }

    /**
     * Each board piece click uses up one stored hint unless the hint prop is unlimited or the
     * count is already zero.
     */
    override fun onPieceClicked(index: Int) {
        if (!ImageUtils.isPropUnlimited(10002) && SPConfig.getTip() > 0) SPConfig.addTip(-1, true)
    }

    override fun onItemMoved(from: Int, to: Int) {
        listAdapter.notifyItemMoved(from, to)
        // When the moved item involves position 0, the list scrolls back to the start so the first
        // slot stays in view.
        if (from == 0 || to == 0) recyclerView.scrollToPosition(0)
        listAdapter.refreshItem(recyclerView, from, true)
        listAdapter.refreshItem(recyclerView, to, true)
    }

    override fun onIllegalChanged(show: Boolean) {}

    /**
     * The bar uses integer division of completed pieces while the text uses the float progress, so
     * the two can differ; e.g. 7 of 36 sets the bar to 19.
     */
    override fun onProgressChanged(progress: Float, total: Int, completed: Int) {
        leftProgress.progress = completed * 100 / total
        leftProgressText.text = (progress * 100).toInt().toString() + "%"
    }

    /**
     * Only the rows up to the inserted target are refreshed, without forcing, and the list scrolls
     * when the insert happens at the front.
     */
    override fun onItemInserted(index: Int, target: Int) {
        listAdapter.notifyItemInserted(index)
        refreshVisibleItems(target, false)
        if (index == 0) recyclerView.scrollToPosition(index)
    }

    override fun canDrag(): Boolean = false

    override fun onDropped() {
        listAdapter.setSelectPosition(-1)
        resetDrag()
    }

    /**
     * Past one hour the clock switches to a 9dip font and the hours format. The clock keeps
     * updating after the match ends, but the opponent logic below does not run then.
     */
    override fun onTimeElapsed(elapsed: Long) {
        val hours = elapsed / 1000 / 60 / 60
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (if (hours > 0) 9 else 14).toFloat())
        timeText.text = ImageUtils.formatDuration(elapsed, hours > 0)
        if (gameStopped || gameOver) return
        // advance the simulated opponent
        timerCounter -= 100
        if (timerCounter < 0 && completedCount < puzzleView.getCount()) {
            completedCount++
            val progress = min(1f, completedCount * 1f / puzzleView.getCount())
            timerCounter = PuzzleBalance.getDelayMillis(gridSize, hardMode, progress)
        }
        // While the network is down the opponent keeps counting pieces but cannot finish the
        // match; progress is shown and the loss checked only while networkOk is true.
        if (networkOk) {
            refreshProgress()
            if (completedCount >= puzzleView.getCount()) {
                presenter?.stop()
                gameOver = true
                val mask = findViewById<View>(R.id.view_anim_mask)
                mask.visibility = View.VISIBLE
                val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                anim.duration = 120
                mask.startAnimation(anim)
                val centerX = ScreenUtil.getScreenWidth() / 2f
                val centerY = ScreenUtil.getScreenHeight() * 2 / 5f
                val dpScale = 3f / mContext.resources.displayMetrics.density
                val skinScale = (if (ScreenUtil.isLargeScreen()) 1.3f else 1.1f) / dpScale
                // The loss animation's callback waits a further 800 ms before finishGame settles
                // the match as lost.
                playSpineAnimation("lose", "star", floatArrayOf(centerX, centerY), skinScale, {
                    mainHandler.postDelayed({ finishGame() }, 800)
                })
            }
        } else {
            showNetError()
        }
    }

    override fun onPieceRestored() {}

    override fun onTouchRejected() {}

    /**
     * The checks are else-if, so one deselect triggers at most one milestone. Example: jumping
     * from 0.2 to 0.9 plays the 0.3 effect now and the 0.8 effect on the next deselect. Afterwards
     * a fully merged quadrant moves the restriction on to the next one.
     */
    override fun onPieceDeselected() {
        val progress = puzzleView.getProgress()
        if (progress < 1f && progress > 0.3f && lastProgressHint < 0.3f) {
            lastProgressHint = 0.3f
            playEffect()
        } else if (progress < 1f && progress > 0.8f && lastProgressHint < 0.8f) {
            lastProgressHint = 0.8f
            playEffect()
        }
        if (moveToNextHint()) {
            puzzleView.setQuadrantIndex(selectedIndex)
            refreshPieces()
            startPlaying(selectedIndex)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The DOWN coordinates are saved before any early return, so even a gesture swallowed
        // during an animation leaves a valid start point.
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.x
            touchDownY = event.y
        }
        // While the floating piece animates, every event is consumed and the board's group
        // highlight is cleared.
        if (moveView.isAnimating()) {
            puzzleView.clearGroupHighlight()
            return true
        }
        if (!inputLocked) {
            if (TouchUtil.isTouchInside(bannerView, event.x, event.y)) {
                // Banner touches go straight to the normal dispatch so the ad view receives them;
                // exceptions from that dispatch are swallowed.
                try { return super.dispatchTouchEvent(event) } catch (e: Exception) {}
            }
            // Once the board has taken a gesture, it keeps receiving the events until the finger
            // lifts or it declines an event, after which routing falls through to the code below.
            if (puzzleTouchActive) {
                if (event.action == MotionEvent.ACTION_UP) {
                    puzzleView.onTouchEvent(event)
                    puzzleTouchActive = false
                } else if (puzzleView.onTouchEvent(event)) {
                    return true
                } else {
                    puzzleTouchActive = false
                }
            }
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!gameOver && handleTapOnControls(event)) return true
                // A press in the list starts the long-press timer and also reaches the
                // RecyclerView so it can still scroll horizontally.
                if (!gameOver && isInsideList(touchDownX, touchDownY, false)) {
                    mainHandler.postDelayed(longPressRunnable!!, 450)
                    try { return super.dispatchTouchEvent(event) } catch (e: Exception) {}
                }
                if (!gameOver && TouchUtil.isTouchInside(puzzleView, event.x, event.y) && puzzleView.onTouchEvent(event)) {
                    puzzleTouchActive = true
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                mainHandler.removeCallbacks(longPressRunnable!!)
                // Ends a carry: over the list the piece goes back into a slot; elsewhere it snaps
                // to the piece center found under the floating view's center, or is released onto
                // the board at that point.
                if (inputLocked && !hintBusy) {
                    if (isInsideList(event.x, event.y, true)) {
                        handleRelease(event)
                    } else {
                        val point = moveView.getCenterPoint()
                        val target = puzzleView.getPieceCenterAt(point[0], point[1])
                        if (target != null) {
                            moveView.moveTo(target[0], target[1], 200L)
                        } else {
                            puzzleView.onPieceReleased(point[0], point[1])
                            resetDrag()
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (inputLocked && !hintBusy) {
                    val dragOrigin = pieceController.getMovePosition()
                    // While carrying over the list, a placeholder is inserted at the slot under
                    // the finger, or moved there if one already exists; leaving the list restores
                    // the original slot. An empty list uses slot 0.
                    if (isInsideList(event.x, event.y, true)) {
                        var index = positionForX(event.x)
                        if (listAdapter.itemCount == 0) index = 0
                        if (index != -1) {
                            listAdapter.setSelectPosition(index)
                            pieceController.setMovePosition(index)
                            if (dragOrigin != -1) {
                                if (dragOrigin != index) pieceController.move(dragOrigin, index)
                            } else {
                                pieceController.insert(index)
                            }
                        }
                    } else if (dragOrigin != -1) {
                        listAdapter.setSelectPosition(-1)
                        pieceController.setMovePosition(-1)
                        pieceController.restore(dragOrigin, true)
                    }
                    return !hintBusy && moveView.onTouchEvent(event)
                }
                if (!gameOver) {
                    if (isInsideList(touchDownX, touchDownY, false)) {
                        // A vertical swipe that starts in the list lifts the piece under the
                        // original press point; a sideways move beyond the near threshold cancels
                        // the long press so scrolling does not lift a piece.
                        if (TouchUtil.isVerticalSwipe(touchDownX, touchDownY, event.x, event.y) || TouchUtil.isMostlyVerticalSwipe(touchDownX, touchDownY, event.x, event.y)) {
                            mainHandler.removeCallbacks(longPressRunnable!!)
                            val index = positionForX(touchDownX)
                            if (index != -1) {
                                val target = pieceController.getIndex(index)
                                if (target > -1) {
                                    moveToItem(event.x, event.y, 0f, 0f, index, target)
                                    return true
                                }
                            }
                        } else if (!TouchUtil.isNear(touchDownX, touchDownY, event.x, event.y)) {
                            mainHandler.removeCallbacks(longPressRunnable!!)
                        }
                    } else {
                        mainHandler.removeCallbacks(longPressRunnable!!)
                    }
                }
            }
        }
        // A visible floating piece takes the event whenever no hint is moving it; otherwise taps
        // on controls are consumed here without acting again, and everything else goes to the
        // normal dispatch.
        if (!hintBusy && moveView.visibility == View.VISIBLE) {
            moveView.onTouchEvent(event)
            return true
        }
        return try {
            if (handleTapOnControls(event, false)) true else super.dispatchTouchEvent(event)
        } catch (e: Exception) {
            false
        }
    }

    override fun onScaleChanged(scale: Float) {
        moveView.setScale(scale, inputLocked)
    }

    /**
     * Resources are released after super.finish(), and garbage collection is requested only when
     * ImageUtils reports low memory.
     */
    override fun finish() {
        super.finish()
        releaseGameResources()
        if (ImageUtils.isLowMemory(MainApplication.getContext())) System.gc()
    }

    override fun onItemRemoved(from: Int, to: Int) {
        listAdapter.notifyItemRemoved(from)
        refreshVisibleItems(to, false)
        // When the filtered list empties, the filter is turned off and the full list is loaded, so
        // the player never faces an empty list while pieces remain.
        if (showOutRect && to == 0) {
            showOutRect = false
            pieceController.setData(puzzleView.getAvailablePieces(false))
            outRectImage.setImageResource(if (showOutRect) R.drawable.pt_xzbj_fdj4_2 else R.drawable.pt_xzbj_fdj4)
        }
    }

    override fun initData(data: Bundle?) {
        super.initData(data)
        // The floating view starts at the board's current scale, and longPressRunnable is created
        // before initData so touch handling can rely on it.
        moveView.setScale(puzzleView.getCurScale(), inputLocked)
        longPressRunnable = Runnable { onLongPressHint() }
        initData()
    }

    /**
     * The SpineView is passed to the setup stored by the last playSpineAnimation call; nothing
     * happens if no animation has been requested.
     */
    override fun registerView(control: SpineView) {
        spineCallback?.invoke(control)
    }

    override fun afterInit() {
        super.afterInit()
        puzzleView.setPuzzlePlayListener(this)
        moveView.setOnMovePolyListener(this)
        subscribeEvents()
    }

    /**
     * Board touches are disabled first in all cases. If the opponent already won, nothing more
     * happens; otherwise the player's finish stops the timer, hides the list when a result is
     * shown, and plays the celebration with a mask-dismiss action as its callback.
     */
    override fun onAnimationFinished(playSound: Boolean, showResult: Boolean) {
        puzzleView.setTouchEnable(false)
        if (gameOver) return
        gameStopped = true
        presenter?.stop()
        recyclerView.visibility = if (showResult) View.GONE else View.VISIBLE
        MusicController.pauseSoundEffect()
        val mask = findViewById<View>(R.id.view_anim_mask)
        mask.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        anim.duration = 120
        mask.animation = anim
        val centerX = ScreenUtil.getScreenWidth() / 2f
        val centerY = ScreenUtil.getScreenHeight() * 2 / 5f
        val dpScale = 3f / mContext.resources.displayMetrics.density
        val skinScale = (if (ScreenUtil.isLargeScreen()) 1.8f else 1.3f) / dpScale
        playSpineAnimation("lihua", "start", floatArrayOf(centerX, centerY), skinScale, MaskDismissAction(mask, this))
    }

    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById<View>(R.id.fl_top))
        setupRecycler()
        refreshTipCount()
        refreshAlphaCount()
        refreshQuadrantCount()
        loadSkinEffect()
        // The mark-all-merged button is made visible only in debug builds; handleTapOnControls
        // still hit-tests it either way.
        if (BuildConfig.APP_DEBUG) doneAllView.visibility = View.VISIBLE
    }

    /**
     * Reloads the list with the current filter and resets every control icon to its idle image.
     */
    override fun onFocusFinished() {
        pieceController.setData(puzzleView.getAvailablePieces(showOutRect))
        allImage.setImageResource(R.drawable.pt_xzbj_fdj6)
        alphaImage.setImageResource(R.drawable.pt_xzbj_fdj1)
        tipImage.setImageResource(R.drawable.pt_xzbj_fdj2)
        outRectImage.setImageResource(R.drawable.pt_xzbj_fdj4)
        clearImage.setImageResource(R.drawable.ic_clear)
        quadrantImage.setImageResource(R.drawable.ic_quadrant_none)
    }

    /**
     * A drop on the selected target gives particles sized by the larger piece side at the current
     * scale, plus a vibration after 200 ms; the piece is released and the drag reset in every
     * case.
     */
    override fun onMoved(x: Float, y: Float) {
        if (puzzleView.isTouchOnSelected(x, y)) {
            mainHandler.postDelayed({ vibrateOnTouch() }, 200)
            val size = puzzleView.getItemSize()
            particleView.emit(x, y, (max(size[0], size[1]) * puzzleView.getCurScale()).toInt(), 8)
        }
        puzzleView.onPieceReleased(x, y)
        resetDrag()
    }

    override fun onReset() {
        puzzleView.releaseSelectedPiece()
    }

    /**
     * Back is ignored while ScreenLock is held, such as during the network prompt.
     */
    override fun onBackPressed() {
        if (ScreenLock.isLocked()) return
        confirmExit()
    }

    /**
     * The network callback is unregistered only if onAvailableUpdated registered it, which is what
     * dataLoaded records.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dataLoaded) connectivityManager.unregisterNetworkCallback(networkCallback)
        particleView.applyEffect()
        releaseGameResources()
        puzzleView.destroy()
        presenter?.release()
    }

    override fun onPause() {
        super.onPause()
        updateBanner(false)
    }

    override fun onResume() {
        super.onResume()
        updateBanner(true)
    }

    /**
     * Sizes list items from a box centred on each piece's center: twice the larger distance from
     * the center to either edge. Example: width 100 with center x 30 gives 2 * 70 = 140. The scale
     * fits the largest such box into the jig_poly_size dimension.
     */
    override fun onAvailableUpdated(pieces: List<PuzzleData>) {
        var maxWidth = 0
        var maxHeight = 0
        for (piece in pieces) {
            val width = max(piece.center[0], piece.bitmap.width - piece.center[0]).toInt() * 2
            val height = max(piece.center[1], piece.bitmap.height - piece.center[1]).toInt() * 2
            maxWidth = max(maxWidth, width)
            maxHeight = max(maxHeight, height)
        }
        val target = resources.getDimension(R.dimen.jig_poly_size)
        val scale = min(target / maxWidth * 1f, target / maxHeight * 1f)
        listAdapter.setScale(scale)
        pieceController.setData(pieces)
        window.decorView.post { layoutPuzzleBounds() }
        // On a board with no merges yet, the whole image is highlighted for one second as a
        // preview before doneRunnable clears it.
        if (puzzleView.getMergeMap().isEmpty()) {
            puzzleView.highlight = true
            puzzleView.animateOverlayAlpha(null)
            doneRunnable = Runnable { clearDoneRunnable() }
            mainHandler.postDelayed(doneRunnable!!, 1000)
        }
        loadingDialog.dismiss()
        dataLoaded = true
        if (SPConfig.isReportEvent("start_game_pvp")) {
            SPConfig.setReportEvent("start_game_pvp", false)
            EventTracker.logEvent("user_step", "step", "start_game_pvp")
        }
        val sum = SPConfig.USER_PVP_PLAY_SUM.getValue<Int>()
        val wins = SPConfig.USER_PVP_PLAY_WIN_SUM.getValue<Int>()
        // Hard mode applies only after six or more played matches, and only when rollChance fails
        // for the win ratio; e.g. 4 wins in 10 passes 0.4. The short-circuit also keeps the
        // division from running when the count is 0.
        hardMode = sum >= 6 && !PuzzleBalance.rollChance(wins * 1f / sum)
        timerCounter = PuzzleBalance.getDelayMillis(gridSize, hardMode, 0f)
        presenter?.start()
        // The play count is stored after hardMode has been chosen, so the current match does not
        // count toward its own difficulty.
        SPConfig.USER_PVP_PLAY_SUM.setValue(sum + 1)
        if (!SPConfig.RED_PVP_INFO_CHANGE.getValue<Boolean>()) {
            SPConfig.RED_PVP_INFO_CHANGE.setValue(true)
            ConfigUpdater.notifyRedPoint()
        }
        // The state is read once before registering, so the current value is known before any
        // network callback arrives.
        networkOk = ImageUtils.isNetworkConnected(mContext)
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * A piece lifted from the board is stored as the controller's move data and carried with from
     * = -1, which releases the board selection instead of removing a list slot.
     */
    override fun onPieceDragStart(x: Float, y: Float, ox: Float, oy: Float, index: Int, data: PuzzleData) {
        pieceController.setMoveData(data)
        moveToItem(x, y, ox, oy, -1, index)
    }

    override fun onPieceMoveStart(bean: PuzzleData, x: Float, y: Float, ox: Float, oy: Float) {
        moveView.setPuzzleData(bean, x, y, ox, oy)
        moveView.visibility = View.VISIBLE
    }

    /**
     * The data parameter is not used; the adapter already shares the controller's list and only
     * needs a full refresh, a reset selection and a scroll back to the start.
     */
    override fun onDataReset(data: List<PuzzleData>) {
        listAdapter.setSelectPosition(-1)
        recyclerView.scrollToPosition(0)
        listAdapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Returns without launching when the image key is empty, after a low-memory collection
         * request. Otherwise it logs the launch events (extra ones for subscribers) and starts the
         * activity with the extras that initData reads.
         */
        fun start(context: Context, imageKey: String, puzzleType: PuzzleView.PuzzleType, head: String,
                  name: String, level: Int) {
            if (ImageUtils.isLowMemory(context)) {
                System.gc()
            }
            if (TextUtils.isEmpty(imageKey)) {
                return
            }
            ConfigUpdater.notifyGameOpen()
            EventLogger.logEvent("click_other", "click_other", "pvp_play_size_" + puzzleType.value)
            EventLogger.logEvent("click_other", "click_other", "pvp_play_puzzle")
            if (ImageUtils.isSubscribed()) {
                EventLogger.logEvent("VIP_count", "VIP_click", "vip_pvp_play_size_" + puzzleType.value)
                EventLogger.logEvent("VIP_count", "VIP_click", "vip_pvp_play_puzzle")
            }
            val intent = Intent(context, PvpGameActivity::class.java)
            intent.putExtra("image_key", imageKey)
            intent.putExtra("image_grid", puzzleType.value)
            intent.putExtra("user_head", head)
            intent.putExtra("user_name", name)
            intent.putExtra("user_level", level)
            context.startActivity(intent)
        }
    }
}
