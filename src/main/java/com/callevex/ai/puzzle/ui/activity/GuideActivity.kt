/*
 * Runs a guided practice puzzle: a bundled image is decoded on an IO thread and handed to
 * PuzzleView with only a few cells left playable, while the remaining pieces sit in a horizontal
 * RecyclerView tray whose list and drag state live in DragController. dispatchTouchEvent routes
 * each gesture. A 450 ms long press or a mostly vertical swipe on a tray item starts a drag, and
 * as the finger crosses the tray DragController inserts, moves or restores the piece. On release
 * the piece animates into a tray slot, snaps to a board piece center, or is released onto the
 * board. The flags dragging, touchPending, ready and exiting are shared by these paths and decide
 * which one runs. A looping hand animation points from a piece to its target until a drag starts;
 * on completion a Spine animation plays over a fading mask before the close control appears.
 */
package com.callevex.ai.puzzle.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PuzzleData
import com.callevex.ai.puzzle.ui.adapter.FragmentPolyAdapter
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.view.MovePolyView
import com.callevex.ai.puzzle.ui.view.ParticleView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import decoration.SpaceItemDecoration
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import animation.AnimationListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.DisplayCutoutHelper
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import app.util.BitmapRecycler
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.TouchUtil
import app.vibration.VibrationHelper

class GuideActivity : JigTemplateActivity(), PuzzleView.PuzzleListener, DragController.DragListener, MovePolyView.MovePolyListener, SpineHost {

    companion object {
        /**
         * Passes the grid type's value under "image_grid"; loadPuzzleData reads it back and uses
         * Grid_36 when the extra is absent.
         */
        fun start(context: Context, puzzleType: PuzzleView.PuzzleType) {
            val intent = Intent(context, GuideActivity::class.java)
            intent.putExtra("image_grid", puzzleType.value)
            context.startActivity(intent)
        }
    }

    /**
     * Tray spacing; its getSpace value also enters cellWidth and the getCenterX/getCenterY maths,
     * so slot positions match what the decoration draws.
     */
    private val itemDecoration by lazy {
        SpaceItemDecoration(ScreenUtil.dpToPx(8f).toInt())
    }
    private val puzzleView by lazy {
        findViewById<PuzzleView>(R.id.puzzle_view)
    }
    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.rv_list)
    }
    private val movePolyView by lazy {
        findViewById<MovePolyView>(R.id.move_view)
    }
    private val particleView by lazy {
        findViewById<ParticleView>(R.id.view_item_click)
    }
    private val ivBg by lazy {
        findViewById<AppCompatImageView>(R.id.iv_bg)
    }
    private val ivHand by lazy {
        findViewById<AppCompatImageView>(R.id.iv_hand)
    }
    private val loadingDialog by lazy {
        WaitDialog(mContext)
    }
    private val ivClose by lazy {
        findViewById<View>(R.id.iv_close)
    }
    private val llClose by lazy {
        findViewById<View>(R.id.ll_close)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Owns the tray list and the current drag; it reports changes back through the DragListener
     * callbacks below, which turn them into adapter notifications.
     */
    private val dataHolder: DragController by lazy {
        DragController(this@GuideActivity)
    }
    /**
     * Built from dataHolder.getPoints(); onItemInserted, onItemRemoved and onItemMoved forward
     * DragController's changes to it.
     */
    private val adapter by lazy {
        FragmentPolyAdapter(mContext, dataHolder.getPoints())
    }
    private val layoutManager by lazy {
        LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
    }
    /**
     * One step of the hint loop, posted 1 s after each hand animation ends; it does nothing once
     * the activity is finishing, exit has begun, or the hand has been hidden by resetMove, so a
     * drag stops the loop until endMove restarts it.
     */
    private val hintRunnable = Runnable {
        if (!isFinishing && !exiting && ivHand.visibility == View.VISIBLE) {
            showHint()
        }
    }
    // 配置
    private var loading = false
    /**
     * Set from the intent extra only after the image has decoded.
     */
    private var gridSize = 0
    /**
     * Becomes true only in onAvailableUpdated; until then back presses and both close controls are
     * ignored.
     */
    private var ready = false
    /**
     * Set when the finish animation starts; stops new hint animations and hintRunnable.
     */
    private var exiting = false
    // 背景图
    private var skinBitmap: Bitmap? = null

    /**
     * The running hint animator; it is cancelled with its listeners removed before a new one
     * starts, so a stale end callback cannot queue a second hint loop.
     */
    private var moveAnimator: AnimatorSet? = null

    /**
     * Stored by showSpine and invoked from registerView once the SpineFragment hands over its
     * view.
     */
    private var spineCallback: ((SpineView) -> Unit)? = null
    // 移动控制
    private var dragging = false        // 是否正在拖拽拼块
    /**
     * Created in initData; the !! uses in dispatchTouchEvent rely on initData having run first.
     */
    private var longPressTask: Runnable? = null
    /**
     * Down coordinates; the long-press and swipe paths look up the tray item under these, not
     * under the current finger position.
     */
    private var downX = 0f
    private var downY = 0f
    private var touchPending = false     // 是否已转发 ACTION_DOWN 给 puzzleView
    private var pendingHideTask: Runnable? = null
    // 列表项尺寸（含间距的单元宽度、拼块容器宽高）
    private var cellWidth = 0f
    private var itemWidth = 0f
    private var itemHeight = 0f

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    /**
     * Gives the floating piece the board's current scale before any drag, then starts the
     * asynchronous load that ends in onAvailableUpdated.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)

        movePolyView.setScale(puzzleView.curScale, dragging)

        longPressTask = Runnable { startAutoMove() }

        loadPuzzleData()
    }

    /**
     * SpineHost callback; it does nothing when no Spine animation has been requested yet.
     */
    override fun registerView(control: SpineView) {
        spineCallback?.invoke(control)
    }

    override fun afterInit() {
        super.afterInit()
        puzzleView.setPuzzlePlayListener(this)
        movePolyView.setOnMovePolyListener(this)
        setOnClickListeners(R.id.iv_close, R.id.ll_close)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_close), 0.95f)
        subscribeRxBus()

        val layout = findViewById<View>(R.id.view)
        // Runs on every layout change. The status bar height comes from the notch height if there
        // is one, otherwise from the view's on-screen top, and 15 dp stands in when that top is 0;
        // fl_top is then refitted.
        layout.addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            if (window.decorView.height > 0) {
                val sh = DisplayCutoutHelper.getNotchHeight(this)

                if (sh > 0){
                    StatusBarHelper.setHeight(sh)
                } else {
                    val location = IntArray(2)
                    layout.getLocationOnScreen(location)
                     if (location[1] == 0) {
                         StatusBarHelper.setHeight(ScreenUtil.dpToPx(15f).toInt())
                    }else{
                         StatusBarHelper.setHeight(location[1])
                    }
                }

                val flTop = findViewById<View>(R.id.fl_top)
                StatusBarHelper.fitStatusBar(flTop)
            }
        }
    }

    /**
     * fl_top is fitted once here before any layout pass; the listener in afterInit corrects it
     * later. Both bitmap loads are asynchronous.
     */
    override fun initListeners() {
        super.initListeners()
        val flTop = findViewById<View>(R.id.fl_top)
        StatusBarHelper.fitStatusBar(flTop)

        setupRecycler()

        loadEffectBitmap()
        loadSkinBackground()
    }

    /**
     * Puzzle completed. Board touches stop and the close icon hides; the tray stays visible only
     * when no banner is shown. A mask fades in over 120 ms and the Spine plays centred
     * horizontally at 2/5 of screen height.
     */
    override fun onAnimationFinished(animAvailable: Boolean, bannerVisible: Boolean) {
        exiting = true
        puzzleView.setTouchEnable(false)
        ivClose.visibility = View.GONE
        recyclerView.visibility = if (!bannerVisible) View.VISIBLE else View.GONE

        MusicController.pauseSoundEffect()

        val maskView = findViewById<View>(R.id.view_anim_mask)
        maskView.visibility = View.VISIBLE
        val alphaAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        alphaAnim.duration = 120
        maskView.animation = alphaAnim

        val endX = ScreenUtil.getScreenWidth() / 2f
        val endY = ScreenUtil.getScreenHeight() * 2 / 5f
        // Scale example: at density 2, densityScale is 1.5, so a normal screen gets 1.3 / 1.5 ≈
        // 0.87; at density 3 the scale is 1.3 as written.
        val densityScale = 3f / mContext.resources.displayMetrics.density
        showSpine("lihua", "start", floatArrayOf(endX, endY), (if (ScreenUtil.isLargeScreen()) 1.80f else 1.3f) / densityScale, MaskExitAnimator(maskView, this))
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.iv_close, R.id.ll_close -> {
                // Closing is allowed only after loading; board resources are released before
                // finish.
                if (ready) {
                    puzzleView.releaseResources()
                    finish()
                }
            }
        }
    }

    /**
     * These PuzzleListener events need no handling on this screen.
     */
    override fun onTouchRejected() {
    }

    override fun onPieceRestored() {
    }

    override fun onPieceDeselected() {
    }

    override fun onPieceClicked(idx: Int) {
    }

    /**
     * Drag from the board: a list index of -1 makes startDrag release the board selection instead
     * of removing a tray item.
     */
    override fun onPieceDragStart(x: Float, y: Float, w: Float, h: Float, puzzleIdx: Int, bean: PuzzleData) {
        dataHolder.setMoveData(bean)
        startDrag(x, y, w, h, -1, puzzleIdx)
    }

    /**
     * Shows the floating copy at the piece's on-screen rectangle.
     */
    override fun onPieceMoveStart(bean: PuzzleData, x: Float, y: Float, w: Float, h: Float) {
        movePolyView.setPuzzleData(bean, x, y, w, h)
        movePolyView.visibility = View.VISIBLE
    }

    /**
     * Refreshes the nearby visible items too; an insert at the head scrolls to 0 so the new first
     * item is in view.
     */
    override fun onItemInserted(index: Int, total: Int) {
        adapter.notifyItemInserted(index)
        updateVisibleRange(total, false)
        if (index == 0) {
            recyclerView.scrollToPosition(index)
        }
    }

    override fun onItemRemoved(index: Int, available: Int) {
        adapter.notifyItemRemoved(index)
        updateVisibleRange(available, false)
    }

    /**
     * Both positions are redrawn with animation because their contents changed places; scrolling
     * to 0 keeps the head visible when it is involved.
     */
    override fun onItemMoved(posA: Int, posB: Int) {
        adapter.notifyItemMoved(posA, posB)
        if (posA == 0 || posB == 0) {
            recyclerView.scrollToPosition(0)
        }
        adapter.refreshItem(recyclerView, posA, true)
        adapter.refreshItem(recyclerView, posB, true)
    }

    override fun onIllegalChanged(show: Boolean) {
    }

    override fun onFocusFinished() {
    }

    /**
     * Also reached directly from moveToTarget when no slot can be computed; clears the slot
     * highlight and ends the drag.
     */
    override fun onDropped() {
        adapter.setSelectPosition(-1)
        endMove()
    }

    override fun onReset() {
        puzzleView.releaseSelectedPiece()
    }

    override fun onProgressChanged(progress: Float, correct: Int, total: Int) {
    }

    /**
     * Set-up once the board reports its loose pieces. Merged pieces are left out of the tray but
     * still count toward the shared thumbnail scale.
     */
    override fun onAvailableUpdated(available: MutableList<PuzzleData>) {
        val filtered = ArrayList<PuzzleData>()
        var mw = 0
        var mh = 0
        for (data in available) {
            if (!data.isMerge) filtered.add(data)
            // Each dimension is twice the larger distance from the piece center to an edge, so a
            // thumbnail centred on that point still fits; width 100 with center x 30 gives max(30,
            // 70) × 2 = 140.
            mw = max(mw, max(data.center[0], data.bitmap.width - data.center[0]).toInt() * 2)
            mh = max(mh, max(data.center[1], data.bitmap.height - data.center[1]).toInt() * 2)
        }
        val overlapPolySize = resources.getDimension(R.dimen.jig_poly_size)
        // One scale for every tray item: with a poly size of 120, mw 140 and mh 100 it is
        // min(0.857, 1.2) = 0.857.
        adapter.setScale(min(overlapPolySize / mw * 1f, overlapPolySize / mh * 1f))
        dataHolder.setData(filtered)
        // Posted so that fl_top and fl_bottom have real heights when the board bounds are
        // computed.
        window.decorView.post {
            applyPuzzleBounds()
        }
        puzzleView.setTouchScale(1f, 1f)
        puzzleView.setDoneScale(0.9f)
        // Only the view resets: the practice board keeps the pieces placed for it.
        puzzleView.runAfterDelay(null)
        loadingDialog.dismiss()
        loading = false
        ready = true
        ivClose.visibility = View.VISIBLE
        // The first hint appears 1 s after loading.
        recyclerView.postDelayed({ showHint() }, 1000)
    }

    /**
     * A full reset moves the tray back to its start before redrawing all items.
     */
    override fun onDataReset(current: MutableList<PuzzleData>) {
        recyclerView.scrollToPosition(0)
        adapter.notifyDataSetChanged()
    }

    override fun isDebugEnabled(): Boolean = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 点击关闭按钮时直接交给系统分发
        if (!dragging && (TouchUtil.isTouchInside(ivClose, ev.x, ev.y) || TouchUtil.isTouchInside(llClose, ev.x, ev.y))) {
            // Touches on a close control go straight to normal dispatch when no drag is active; an
            // exception there is dropped and the custom routing below takes over.
            try {
                return super.dispatchTouchEvent(ev)
            } catch (e: Exception) {
                // ignore
            }
        }

        if (ev.action == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downY = ev.y
        }

        // While the floating piece animates to its target, every event is consumed and the board
        // only redraws, so no new gesture can start partway through.
        if (movePolyView.isAnimating()) {
            puzzleView.redraw()
            return true
        }

        // 转发手势尾事件给 puzzleView 完成点击/长按
        if (!dragging && touchPending) {
            // After the board accepts a DOWN, later events go to it until it declines one or an UP
            // arrives; either way touchPending is cleared.
            if (ev.action == MotionEvent.ACTION_UP) {
                puzzleView.onTouchEvent(ev)
                touchPending = false
            } else if (puzzleView.onTouchEvent(ev)) {
                return true
            } else {
                touchPending = false
            }
        }

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (consumeTouch(ev)) return true

                // A down on the tray arms the long press and is also dispatched normally so the
                // RecyclerView can still scroll; if that dispatch throws, the board check below
                // runs.
                if (isTouchInRecycler(downX, downY, false)) {
                    mainHandler.postDelayed(longPressTask!!, 450)
                    try {
                        return super.dispatchTouchEvent(ev)
                    } catch (e: Exception) {
                        // ignore
                    }
                }

                // The board keeps the gesture only if it consumes the DOWN; touchPending then
                // routes the rest of the gesture to it.
                if (TouchUtil.isTouchInside(puzzleView, ev.x, ev.y)) {
                    if (puzzleView.onTouchEvent(ev)) {
                        touchPending = true
                        return true
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Tracks which tray slot the dragged piece would occupy. With includeWidth true,
                // anything below the tray's top edge counts as inside.
                if (dragging) {
                    // 处理拖拽
                    val startIdx = dataHolder.getMovePosition()
                    if (isTouchInRecycler(ev.x, ev.y, true)) {
                        // An empty tray still offers slot 0.
                        var newIdx = getItemIndexAt(ev.x)
                        if (adapter.itemCount == 0) {
                            newIdx = 0
                        }
                        if (newIdx != -1) {
                            adapter.setSelectPosition(newIdx)
                            dataHolder.setMovePosition(newIdx)
                            // 处理数据源
                            if (startIdx != -1) {
                                // A piece that already has a slot moves when the slot changes; a
                                // piece arriving from the board is inserted the first time it
                                // enters.
                                if (startIdx != newIdx) dataHolder.move(startIdx, newIdx)
                            } else {
                                dataHolder.insert(newIdx)
                            }
                        }
                    } else if (startIdx != -1) {
                        // The finger has left the tray after the piece had a slot, so the
                        // highlight is cleared and DragController restores its list.
                        adapter.setSelectPosition(-1)
                        dataHolder.setMovePosition(-1)
                         dataHolder.restore(startIdx, true)
                    }
                    // During a drag the floating piece follows the finger and its result is
                    // returned.
                    return movePolyView.onTouchEvent(ev)
                }

                if (isTouchInRecycler(downX, downY, false)) {
                    // Small jitter keeps the long press armed, and drifting beyond isNear cancels
                    // it. A clear swipe up or down starts the drag at once from the item under the
                    // down point.
                    if (!TouchUtil.isVerticalSwipe(downX, downY, ev.x, ev.y) && !TouchUtil.isMostlyVerticalSwipe(downX, downY, ev.x, ev.y)) {
                        // 判断是否远离当前点
                        if (!TouchUtil.isNear(downX, downY, ev.x, ev.y)) {
                            mainHandler.removeCallbacks(longPressTask!!)
                        }
                    } else {
                        // 取消长按任务，直接从列表拖出当前块
                        mainHandler.removeCallbacks(longPressTask!!)
                        // The drag starts from the item under the down point with a zero-size
                        // rectangle.
                        val idx = getItemIndexAt(downX)
                        if (idx != -1) {
                            val poly = dataHolder.getIndex(idx)
                            if (poly > -1) {
                                startDrag(ev.x, ev.y, 0f, 0f, idx, poly)
                                return true
                            }
                        }
                    }
                } else {
                    // The down was not on the tray, so there is no long press to keep.
                    mainHandler.removeCallbacks(longPressTask!!)
                }
            }

            MotionEvent.ACTION_UP -> {
                // An up always cancels the long press, whether or not it has fired.
                mainHandler.removeCallbacks(longPressTask!!)
                if (dragging) {
                    // 拖（放）拼图
                    if (isTouchInRecycler(ev.x, ev.y, true)) {
                        // Released over or below the tray: the piece animates into the slot under
                        // the finger.
                        moveToTarget(ev)
                    } else {
                        // Released over the board: if a board piece center lies under the floating
                        // piece's center, it animates there over 200 ms; otherwise the piece is
                        // released at that point and the drag ends at once.
                        val center = movePolyView.centerPoint
                        val pos = puzzleView.getPieceCenterAt(center[0], center[1])
                        if (pos != null) {
                            movePolyView.moveTo(pos[0], pos[1], 200L)
                        } else {
                            puzzleView.onPieceReleased(center[0], center[1])
                            endMove()
                        }
                    }
                }
            }
        }

        // While the floating piece is shown, it receives every remaining event and normal dispatch
        // is skipped.
        if (movePolyView.visibility == View.VISIBLE) {
            movePolyView.onTouchEvent(ev)
            return true
        }

        // Exceptions from normal dispatch are dropped and the event is reported unconsumed.
        var consumed = false
        try {
            consumed = super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            // ignore
        }
        return consumed
    }

    /**
     * Keeps the floating piece at the board's zoom.
     */
    override fun onScaleChanged(scale: Float) {
        movePolyView.setScale(scale, dragging)
    }

    /**
     * Back does nothing until the puzzle has loaded.
     */
    override fun onBackPressed() {
        if (ready) super.onBackPressed()
    }

    /**
     * Stops the hint loop and frees the skin bitmap and board.
     */
    override fun onDestroy() {
        super.onDestroy()
        ivHand.removeCallbacks(hintRunnable)
        skinBitmap?.let { BitmapRecycler.recycle(it) }
        particleView.applyEffect()
        puzzleView.destroy()
    }

    /**
     * Returns false, so the down path always goes on to the tray and board checks.
     */
    private fun consumeTouch(ev: MotionEvent): Boolean {
        return false
    }

    /**
     * The board area runs from the bottom of fl_top to the top of fl_bottom across the full width;
     * for a 1080×2400 screen with bars of 200 and 300 px, the bound is (0, 200, 1080, 2100). The
     * tray's current height is then written into its layout params so it stays fixed.
     */
    private fun applyPuzzleBounds() {
        val flTop = findViewById<View>(R.id.fl_top)
        val padding = Rect()
        padding.top = flTop.height
        padding.bottom = findViewById<View>(R.id.fl_bottom).height
        padding.left = 0
        padding.right = 0

        puzzleView.setBound(0, flTop.height, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight() - padding.bottom)
        puzzleView.setBoundPadding(padding.left, padding.top, padding.right, padding.bottom)
        if (recyclerView.height > 0) {
            val params = recyclerView.layoutParams
            params.height = recyclerView.height
            recyclerView.layoutParams = params
        }
    }

    /**
     * Long-press action: maps the tray position under the down point to a puzzle index through
     * getIndex, and does nothing for -1.
     */
    private fun startAutoMove() {
        val posX = getItemIndexAt(downX)
        if(posX == -1){
            return;
        }
        val idx = dataHolder.getIndex(posX)
        if (idx > -1) startDrag(downX, downY, 0f, 0f, posX, idx)
    }

    /**
     * dragging is set first so the next ACTION_MOVE takes the drag branch, and the move position
     * is set before remove so DragController knows the source slot. A tray source loses its item,
     * its slot is highlighted, and the floating piece animates between the finger and the slot
     * center at tray scale.
     */
    private fun startDrag(x: Float, y: Float, w: Float, h: Float, listIdx: Int, puzzleIdx: Int) {
        dragging = true
        dataHolder.setMovePosition(listIdx)
        puzzleView.setMovePointPosition(puzzleIdx)
        if (listIdx != -1) {
            dataHolder.remove(listIdx)
            adapter.setSelectPosition(listIdx)
            val scale = getScale(listIdx)
            movePolyView.animateBackAndComplete(x, y, getCenterX(listIdx), getCenterY(listIdx), scale, null)
        } else {
            puzzleView.releaseSelectedPiece()
        }
        resetMove(x, y, w, h)
    }

    /**
     * Hiding the hand both clears the hint and makes hintRunnable skip, which stops the loop for
     * the drag. Any board highlight overlay is faded off, then DragController records the start
     * rectangle and the visible items redraw in drag mode.
     */
    private fun resetMove(x: Float, y: Float, w: Float, h: Float) {
        ivHand.clearAnimation()
        ivHand.visibility = View.INVISIBLE
        pendingHideTask?.let {
            mainHandler.removeCallbacks(it)
            pendingHideTask = null
        }
        if (puzzleView.highlight) {
            puzzleView.highlight = false
            puzzleView.animateOverlayAlpha(null)
        }
        movePolyView.visibility = View.INVISIBLE
        dataHolder.startMove(x, y, w, h)
        adapter.setDragging(true)
        updateVisibleRange(dataHolder.getCount(), true)
    }

    /**
     * Undoes resetMove's tray state, ends the board selection, hides the floating piece and
     * restarts the hint loop.
     */
    private fun endMove() {
        dragging = false
        puzzleView.endSelection()
        movePolyView.visibility = View.GONE
        adapter.setDragging(false)
        updateVisibleRange(dataHolder.getCount(), true)
        showHint()
    }

    /**
     * A slot center can only be computed once tray geometry is measured; otherwise the piece is
     * dropped at once.
     */
    private fun moveToTarget(ev: MotionEvent) {
        val idx = getItemIndexAt(ev.x)
        if (idx != -1 && cellWidth > 0 && itemWidth > 0) {
            val scale = getScale(idx)
            movePolyView.animateDropTo(ev.x, ev.y, getCenterX(idx), getCenterY(idx), scale)
        } else {
            onDropped()
        }
    }

    /**
     * Points from the first tray item to its board position; with an empty tray it points from the
     * first misplaced board piece to where that piece belongs, and shows nothing if there is none.
     */
    private fun showHint() {
        if (exiting || isFinishing) return

        if (dataHolder.getCount() > 0) {
            val data = dataHolder.getPoints()[0]
            val fa = floatArrayOf(getCenterX(0), getCenterY(0))
            val centerForEndX = puzzleView.getPieceCenterOnScreen(data.index)!!
            startHintAnimation(fa, centerForEndX)
        } else {
            val center = puzzleView.firstIllegalGCenter
            if (center != null) {
                val puzzleData = puzzleView.firstIllegalData
                val centerForEndX = puzzleView.getPieceCenterOnScreen(puzzleData.index)!!
                startHintAnimation(center, centerForEndX)
            }
        }
    }

    /**
     * Replaces any running hint. The duration scales with distance as a share of screen height,
     * capped at 1200 ms: on a 2400 px screen, 200 px gives 1000 ms and 600 px gives 3000, capped
     * to 1200. Each run waits 500 ms, and its end queues hintRunnable 1 s later, forming the loop.
     */
    private fun startHintAnimation(fa: FloatArray, centerForEndX: FloatArray) {
        moveAnimator?.let {
            it.removeAllListeners()
            it.cancel()
        }
        moveAnimator = null
        if (exiting) {
            ivHand.clearAnimation()
            ivHand.visibility = View.GONE
            return
        }
        ivHand.visibility = View.VISIBLE
        ivHand.x = fa[0]
        ivHand.y = fa[1]
        // Despite their names, these hold the start point.
        val endX = fa[0]
        val endY = fa[1]
        val distance = sqrt((centerForEndX[0] - endX).toDouble().pow(2.0) + (centerForEndX[1] - endY).toDouble().pow(2.0))
        val duration = (distance * 12000f / ScreenUtil.getScreenHeight()).toLong()
        val finalDuration = min(1200L, duration)
        val animX = ObjectAnimator.ofFloat(ivHand, "x", fa[0], centerForEndX[0])
        animX.duration = finalDuration
        val animY = ObjectAnimator.ofFloat(ivHand, "y", fa[1], centerForEndX[1])
        animY.duration = finalDuration
        moveAnimator = AnimatorSet().apply {
            startDelay = 500L
            playTogether(animX, animY)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    moveAnimator?.let {
                        it.removeAllListeners()
                        it.cancel()
                    }
                    moveAnimator = null
                    if (!isFinishing && ivHand.visibility == View.VISIBLE) {
                        ivHand.removeCallbacks(hintRunnable)
                        ivHand.postDelayed(hintRunnable, 1000L)
                    }
                }
            })
        }
        moveAnimator!!.start()
    }

    /**
     * Decodes the bundled image on an IO thread, then loads the board on the main thread; the
     * subscription is tied to destroy.
     */
    private fun loadPuzzleData() {
        loading = true
        loadingDialog.showWithMessage(getString(R.string.title_loading))
        val grid = intent.getIntExtra("image_grid", PuzzleView.PuzzleType.Grid_36.value)
        Observable.create<CellImageHolder> {
            val bitmap = assets.open("guide.webp").use { stream -> BitmapFactory.decodeStream(stream) }
            val result = CellImageHolder()
            result.setBitmap(bitmap)
            it.onNext(result)
            it.onComplete()
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain<CellImageHolder>())
            .doOnNext { result: CellImageHolder ->
                gridSize = grid
                // Side length of a square grid: 36 gives 6.
                val lines = sqrt(grid.toDouble()).toInt()
                val unavailable = HashMap<Int, Int>()
                for (i in 0 until grid) {
                    // Every cell goes into the unavailable map except three; for 36 cells with 6
                    // lines those are 30, 31 and 36 − 18 + 6 − 3 = 21.
                    if (i != grid - lines && i != grid - lines + 1 && i != grid - lines * 3 + lines - 3) {
                        unavailable[i] = i
                    }
                }
                puzzleView.loadPuzzle(gridSize, 1, unavailable, result.getBitmap(), 1f)
            }.subscribe()
    }

    /**
     * Without Spine support, showEnd runs at once, so the exit still reveals the close control.
     * Otherwise asset paths are built from name, the fragment is placed in fl_spine, and the
     * initializer waits for registerView.
     */
    private fun showSpine(name: String, animName: String, size: FloatArray, scale: Float, showEnd: (() -> Unit)?) {
        if (!SpineFragment.isAvailable()) {
            showEnd?.invoke()
            return
        }
        val flSpine = findViewById<View>(R.id.fl_spine)
        val fragment = SpineFragment.newInstance("spine/$name/$name.atlas", "spine/$name/$name.json", scale)
        flSpine.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().replace(R.id.fl_spine, fragment).commitAllowingStateLoss()
        spineCallback = SpineInitializer(size, animName, this, showEnd, flSpine, fragment)
    }

    /**
     * Registered as spineCallback: positions the Spine view at sz and plays animName with an end
     * callback that cleans up.
     */
    class SpineInitializer(
        private val sz: FloatArray,
        private val animName: String,
        private val activityRef: GuideActivity,
        private val showEnd: (() -> Unit)?,
        private val spineBox: View,
        private val spineFragment: SpineFragment
    ) : (SpineView) -> Unit {
        override fun invoke(control: SpineView) {
            control.setOffset(sz[0], sz[1])
            control.playAnimation(0, animName, false, SpineEndCallback(activityRef, showEnd, spineBox, spineFragment))
        }
        class SpineEndCallback(
            private val activityRef: GuideActivity,
            private val showEnd: (() -> Unit)?,
            private val spineBox: View,
            private val spineFragment: SpineFragment
        ) : (() -> Unit) {
            /**
             * Posted to the main handler so the view and fragment changes run on the UI thread; it
             * runs showEnd, hides the container and removes the fragment.
             */
            override fun invoke() {
                activityRef.mainHandler.post {
                    showEnd?.invoke()
                    spineBox.visibility = View.GONE
                    activityRef.supportFragmentManager.beginTransaction().remove(spineFragment).commitAllowingStateLoss()
                }
            }
        }
    }

    class MaskExitAnimator(
        private val maskView: View,
        private val activityRef: GuideActivity
    ) : (() -> Unit) {
        /**
         * Fades the mask out over 80 ms; its listener then reveals ll_close.
         */
        override fun invoke() {
            val exit = AnimationUtils.loadAnimation(activityRef.mContext, R.anim.alpha_exit_anim).apply {
                duration = 80
                setAnimationListener(MaskAnimationListener(maskView, activityRef))
            }
            maskView.animation = exit
        }
        class MaskAnimationListener(
            private val maskViewRef: View,
            private val activityRef: GuideActivity
        ) : AnimationListener {
            /**
             * The mask is hidden and ll_close fades in over 300 ms; after completion it is the
             * only close control, because ivClose was hidden.
             */
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                maskViewRef.visibility = View.GONE
                val itemView = activityRef.llClose
                itemView.visibility = View.VISIBLE
                val alphaEnterAnim = AnimationUtils.loadAnimation(activityRef.mContext, R.anim.alpha_enter_anim)
                alphaEnterAnim.duration = 300
                itemView.startAnimation(alphaEnterAnim)
            }
        }
    }

    /**
     * Redraws the visible items plus 4 on each side, clamped to the item count; with first 2, last
     * 6 and 8 items it refreshes 0 to 7.
     */
    private fun updateVisibleRange(available: Int, animated: Boolean) {
        var start = layoutManager.findFirstVisibleItemPosition() - 4
        if (start < 0) start = 0
        var end = layoutManager.findLastVisibleItemPosition() + 4
        if (end > available) end = available
        for (i in start until end) {
            adapter.refreshItem(recyclerView, i, animated)
        }
    }

    /**
     * cellWidth is one item plus one spacing, for example 200 + 16 = 216, which getItemIndexAt and
     * getCenterX use as the slot step.
     */
    private fun measureItem(itemView: View?) {
        itemView?.let {
            val holder = recyclerView.getChildViewHolder(it) as FragmentPolyAdapter.ItemHolder
            itemWidth = holder.getImageView().width * 1f
            itemHeight = holder.getImageView().height * 1f
            cellWidth = it.width + itemDecoration.getSpace() * 1f
        }
    }

    /**
     * Vibrates for 50 ms only when the stored vibration setting is true.
     */
    private fun vibrateOnTap() {
        MusicController.resumeSoundEffect()
        if (SPConfig.IS_VIBRATION_STATE.value() as Boolean) {
            VibrationHelper.vibrate(mContext, 50L)
        }
    }

    private fun setupRecycler() {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * The previous skin bitmap is recycled before the new one is shown; if decoding finds nothing,
     * no item is emitted and the background stays as it is.
     */
    private fun loadSkinBackground() {
        val skinSource = Observable.create<Bitmap> { decodeSkinBitmap(it) }
        skinSource.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain<Bitmap>())
            .doOnNext { bitmap: Bitmap ->
                if (skinBitmap != null) BitmapRecycler.recycle(skinBitmap!!)
                skinBitmap = bitmap
                ivBg.setImageBitmap(bitmap)
            }
            .subscribe()
    }

    /**
     * Completes without emitting when no skin name is stored or the file does not decode.
     */
    private fun decodeSkinBitmap(emitter: ObservableEmitter<Bitmap>) {
        val skinName = SPConfig.SKIN_BG_FILE_NAME.getValue() as String?
        val bitmap = skinName?.let { BitmapFactory.decodeFile(FilePathHelper.skinBgPath(it)) }
        if (bitmap != null) emitter.onNext(bitmap)
        emitter.onComplete()
    }

    /**
     * Five events pass the filter, but only the two skin events trigger a reload.
     */
    private fun subscribeRxBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "sub_change" || it.event == "hint_change" || it.event == "image_alpha_tool_change" || it.event == "skin_bg_change" || it.event == "skin_effect_change" }
            .compose(bindUntilDestroy())
            .subscribe({ rx ->
                when {
                    rx.event == "skin_bg_change" -> loadSkinBackground()
                    rx.event == "skin_effect_change" -> loadEffectBitmap()
                }
            }, {
                it.printStackTrace()
            })
    }

    private fun loadEffectBitmap() {
        val effectSource = Observable.create<Bitmap> { decodeEffectBitmap(it) }
        effectSource.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain<Bitmap>())
            .doOnNext { bitmap: Bitmap -> particleView.setEffectBitmap(bitmap) }
            .subscribe()
    }

    /**
     * Emits only if the named effect file decodes.
     */
    private fun decodeEffectBitmap(emitter: ObservableEmitter<Bitmap>) {
        val config = "RightEff9"
        val bitmap = BitmapFactory.decodeFile(FilePathHelper.skinEffectPath(config))
        if (bitmap != null) emitter.onNext(bitmap)
        emitter.onComplete()
    }

    /**
     * The slot's right edge minus the gap to the mapped center: with x 0, cellWidth 216, index 1,
     * no scroll, itemWidth 180 and center x 90, it is 432 − 90 = 342; one spacing is taken off
     * once the scroll passes one cell.
     */
    private fun getCenterX(index: Int): Float {
        val center = getMappedCenter(index)
        return recyclerView.x + (index + 1) * cellWidth - recyclerView.computeHorizontalScrollOffset() - (itemWidth - center[0]) - if (recyclerView.computeHorizontalScrollOffset() > cellWidth) itemDecoration.getSpace() else 0
    }

    /**
     * The tray's window top plus one spacing plus the mapped center y.
     */
    private fun getCenterY(index: Int): Float {
        val center = getMappedCenter(index)
        val location = intArrayOf(0, 0)
        recyclerView.getLocationInWindow(location)
        return location[1] + itemDecoration.getSpace() + center[1]
    }

    /**
     * The index is ignored because every item shares the scale set in onAvailableUpdated.
     */
    private fun getScale(index: Int): Float {
        return adapter.getScale()
    }

    /**
     * With includeWidth true the bottom bound is dropped, so any point below the tray's top within
     * its width counts.
     */
    private fun isTouchInRecycler(x: Float, y: Float, includeWidth: Boolean): Boolean {
        val location = intArrayOf(0, 0)
        recyclerView.getLocationInWindow(location)
        if (includeWidth) {
            return x > location[0] && x < (location[0] + recyclerView.width) && y > location[1]
        }
        return x > location[0] && x < (location[0] + recyclerView.width) && y > location[1] && y < (location[1] + recyclerView.height)
    }

    /**
     * Measures once, from the first fully visible item; if there is none, measurement is retried
     * on the next call.
     */
    private fun ensureItemMeasured() {
        if (cellWidth == 0f) {
            var firstPos = layoutManager.findFirstCompletelyVisibleItemPosition()
            var view = layoutManager.findViewByPosition(firstPos)
            measureItem(view)
        }
    }

    /**
     * The slot is (scroll + x) / cellWidth, clamped to the last item, and an exact boundary
     * belongs to the left item: scroll 100, x 332 and cell 216 give 2.0 and so 1, while x 400
     * gives 2.31 and so 2. Before measurement it uses the child at mid-height, measuring it as it
     * goes, and returns -1 when none is found.
     */
    private fun getItemIndexAt(x: Float): Int {
        ensureItemMeasured()
        if (cellWidth > 0) {
            val idx = (recyclerView.computeHorizontalScrollOffset() + x) / cellWidth
            if (idx == 0f) return 0
            var pos = idx.toInt()
            if (pos * 1f == idx) {
                pos--
            }
            if (pos > adapter.itemCount - 1) {
                pos = adapter.itemCount - 1
            }
            return pos
        } else {
            val itemView = recyclerView.findChildViewUnder(x, (recyclerView.height / 2f))
            if (itemView != null) {
                measureItem(itemView)
                return layoutManager.getPosition(itemView)
            }
            return -1
        }
    }

    /**
     * Scales the piece by the tray scale and translates it so its center lands at the item's
     * middle, which makes the mapped center (itemWidth / 2, itemHeight / 2); a missing item gives
     * (0, 0).
     */
    private fun getMappedCenter(itemIndex: Int): FloatArray {
        ensureItemMeasured()
        val data = dataHolder.getPolyData(itemIndex) ?: return FloatArray(2)
        val scale = adapter.getScale()
        val translateX = itemWidth / 2f - data.center[0] * scale
        val translateY = itemHeight / 2f - data.center[1] * scale
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(translateX, translateY)
        val points = floatArrayOf(data.center[0], data.center[1])
        matrix.mapPoints(points)
        return points
    }

    /**
     * MovePolyListener callback at the floating piece's final point. A hit on the selected board
     * piece schedules the vibration after 200 ms and emits particles sized to the larger piece
     * side at board scale; the piece is then released there and the drag ends.
     */
    override fun onMoved(x: Float, y: Float) {
        if (puzzleView.isTouchOnSelected(x, y)) {
            mainHandler.postDelayed({ vibrateOnTap() }, 200L)
            val itemSize = puzzleView.itemSize
            particleView.emit(x, y, (max(itemSize[0], itemSize[1]) * puzzleView.curScale).toInt(), 8)
        }
        puzzleView.onPieceReleased(x, y)
        endMove()
    }
}
