/*
 * Shows a non-cancelable dialog in which reward prop icons fly from given screen points to counter
 * icons, and then the dialog closes itself. Callers use showDialog or showWithRewards, which store
 * the rewards, source points, optional targets and a finish callback before show. If no targets
 * were given, initViews reveals a counter row for each known prop id, and onShow waits a frame,
 * measures targets from the row icons and plays the flights. RxBus change events drive pulse
 * animations on the counters. After the first completion callback, dismiss runs a second later and
 * releases the subscriptions and the animation view, and onDismissed then calls the finish
 * callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.view.PropAnimView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import app.config.GameRules
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.SafeObserver
import app.util.ScreenUtil
import app.util.StatusBarHelper

class PropDialogs : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_prop_anim)

    constructor() : super()

    /**
     * Holds every RxBus subscription made in initListeners, so dismiss can dispose them all.
     */
    private val disposables = ArrayList<Disposable>()

    /**
     * Source screen points, indexed like rewards. It is set only by showWithRewards, so onShow
     * fails if that was not called first, and it must hold an entry for each reward.
     */
    private lateinit var mSrcPos: List<IntArray>
    /**
     * Target points, indexed like rewards. Null means computeTargetPositions fills it from the
     * icon centres, and it also makes initViews reveal and initialise the counter rows.
     */
    private var targetPositions: ArrayList<IntArray>? = null
    private var onFinish: (() -> Unit)? = null
    /**
     * Set by the first completion callback, so only one delayed dismiss is posted however many
     * rewards report completion.
     */
    private var animating = false

    /**
     * Each count holds the value last shown in its counter and is the start of the next pulse.
     * Each animator is the running pulse, cancelled before a new one is built.
     */
    private var goldCount = 0
    private var goldAnimator: AnimatorSet? = null
    private var tipCount = 0
    private var tipAnimator: AnimatorSet? = null
    private var alphaToolCount = 0
    private var alphaAnimator: AnimatorSet? = null
    private var quadrantCount = 0
    private var quadrantAnimator: AnimatorSet? = null

    private val propAnim: PropAnimView by lazy {
        findViewById(R.id.prop_anim)
    }

    private val mGoldText: AppCompatTextView by lazy {
        findViewById(R.id.tv_coin)
    }

    private val mHintText: AppCompatTextView by lazy {
        findViewById(R.id.tv_tip)
    }

    private val mAlphaText: AppCompatTextView by lazy {
        findViewById(R.id.tv_img)
    }

    private val mQuadrantText: AppCompatTextView by lazy {
        findViewById(R.id.tv_quadrant)
    }

    /**
     * Cancels any running pulse, animates from the last shown count to the stored one, then
     * records it. For example, shown 2 and stored 3 pulses from 2 to 3 and leaves alphaToolCount
     * at 3.
     */
    private fun updateAlphaText() {
        alphaAnimator?.cancel()
        val currentCount = SPConfig.getGameAlphaTool()
        alphaAnimator =
            TextAnimationHelper.buildPulseAnimator(mAlphaText, alphaToolCount, currentCount)
        alphaToolCount = currentCount
    }

    private fun updateGoldText() {
        goldAnimator?.cancel()
        val currentCount = SPConfig.getGold()
        goldAnimator = TextAnimationHelper.buildPulseAnimator(mGoldText, goldCount, currentCount)
        goldCount = currentCount
    }

    private fun updateTipText() {
        tipAnimator?.cancel()
        val currentCount = SPConfig.getTip()
        tipAnimator = TextAnimationHelper.buildPulseAnimator(mHintText, tipCount, currentCount)
        tipCount = currentCount
    }

    /**
     * Unlike the other updates, this one also resizes the text for the new count before pulsing.
     */
    private fun updateQuadrantText() {
        quadrantAnimator?.cancel()
        val currentCount = SPConfig.getQuadrant()
        ImageUtils.adjustTextSize(mQuadrantText, currentCount)
        quadrantAnimator =
            TextAnimationHelper.buildPulseAnimator(mQuadrantText, quadrantCount, currentCount)
        quadrantCount = currentCount
    }

    override fun initListeners() {
        super.initListeners()

        // 道具属性变更
        val propEventFilter: (RxBusEvent<*>) -> Boolean = { rxBusEvent ->
            rxBusEvent.event == "gold_change" ||
                    rxBusEvent.event == "image_alpha_tool_change" ||
                    rxBusEvent.event == "hint_change" ||
                    rxBusEvent.event == "quadrant_change"
        }
        // Only the four counter change events pass the filter; all other events are dropped before
        // onNext.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event -> propEventFilter(event) }
            .safeSubscribe(object : SafeObserver<Any>() {
                override fun onNext(t: Any) {
                    super.onNext(t)
                    val event = t as RxBusEvent<*>
                    when (event.event) {
                        "gold_change" -> {
                            updateGoldText()
                        }

                        "hint_change" -> {
                            updateTipText()
                        }

                        "image_alpha_tool_change" -> {
                            updateAlphaText()
                        }

                        "quadrant_change" -> {
                            updateQuadrantText()
                        }
                    }
                }

                // Collected so that dismiss can dispose the subscription and stop counter updates
                // once the dialog closes.
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables.add(d)
                }
            })
    }

    override fun initViews() {
        super.initViews()
        // Counter rows are set up only when no targets were supplied; with caller targets, none of
        // them are made visible here.
        if (targetPositions == null) {
            rewards.forEach {
                // 按道具类型显示对应栏位并初始化数量
                when (it.propId) {
                    10001 -> {
                        findViewById<View>(R.id.ll_coin).visibility = View.VISIBLE
                        // Starts the counter at the stored amount minus the reward, floored at
                        // zero, so a later gold_change pulses it upward. For example, stored 150
                        // with reward 50 shows 100.
                        goldCount = Math.max(0, SPConfig.getGold() - it.count)
                        mGoldText.text = goldCount.toString()
                        ImageUtils.adjustTextSize(mGoldText, it.count)
                    }

                    10002 -> {
                        findViewById<View>(R.id.ll_tip).visibility = View.VISIBLE
                        tipCount = Math.max(0, SPConfig.getTip() - it.count)
                        mHintText.text = tipCount.toString()
                        ImageUtils.adjustTextSize(mHintText, it.count)
                    }

                    10003 -> {
                        findViewById<View>(R.id.ll_img).visibility = View.VISIBLE
                        val currentAlphaTool = SPConfig.getGameAlphaTool()
                        alphaToolCount = Math.max(0, currentAlphaTool - it.count)
                        mAlphaText.text = alphaToolCount.toString()
                        ImageUtils.adjustTextSize(mAlphaText, currentAlphaTool)
                    }

                    10006 -> {
                        findViewById<View>(R.id.ll_quadrant).visibility = View.VISIBLE
                        val currentQuadrant = SPConfig.getQuadrant()
                        // A reward larger than the stored amount clamps to 0 rather than showing a
                        // negative count.
                        quadrantCount = Math.max(0, currentQuadrant - it.count)
                        mQuadrantText.text = quadrantCount.toString()
                        ImageUtils.adjustTextSize(mQuadrantText, currentQuadrant)
                    }
                }
            }
        }
    }

    override fun onShow() {
        super.onShow()
        // Content becomes visible one posted frame later, and targets are measured only inside
        // that callback, so the icons have positions and sizes to read.
        animateFlContainer(true) {
            // 未传入目标位置时，根据道具图标计算
            if (targetPositions == null) {
                computeTargetPositions()
            }
            playPropAnimations()
        }

    }

    override fun onDismissed() {
        super.onDismissed()
        onFinish?.invoke()
    }

    override fun dismiss() {
        // Returns at once when the dialog is not visible, so repeated calls do nothing.
        if (!this.isVisible) return
        animateFlContainer(false) {
            // Disposing stops RxBus counter updates before the views are released.
            disposables.forEach {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            propAnim.recycle()
            // onFinish runs from onDismissed, once the dialog is gone (calling it here too ran it twice).
            super.dismiss()
        }
    }

    /**
     * Builds one point per reward, in reward order, so playPropAnimations can index it alongside
     * mSrcPos.
     */
    private fun computeTargetPositions() {
        targetPositions = ArrayList()
        val location = IntArray(2)
        rewards.forEach { prop ->
            val viewId = when (prop.propId) {
                10001 -> R.id.iv_icon_coin // 金币飞入金币图标
                10002 -> R.id.iv_icon_hit   // 提示飞入提示图标
                10003 -> R.id.iv_icon_img // 透明图片飞入图片图标
                10006 -> R.id.iv_icon_quadrant // 散图飞入散图图标
                else -> {
                    // An unknown prop id still gets a (0,0) entry, which keeps the indices aligned
                    // with rewards.
                    targetPositions!!.add(IntArray(2))
                    return@forEach
                }
            }
            val view = findViewById<View>(viewId)
            view.getLocationOnScreen(location)
            // Uses the icon centre. For example, location (100, 50) with a 40 by 40 icon gives
            // (120, 70).
            targetPositions!!.add(IntArray(2).apply {
                this[0] = location[0] + view.width / 2
                this[1] = location[1] + view.height / 2
            })
        }
    }

    private fun playPropAnimations() {
        // Icon size in pixels: 35dp on large screens and 20dp otherwise. This size and the count
        // of 6 are passed to emit for every reward.
        val size = ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 35f else 20f).toInt()
        val count = 6
        rewards.forEachIndexed { index, prop ->
            val propId = prop.propId
            // An unknown prop id is skipped, so it emits nothing and never reports completion.
            val drawableId = when (propId) {
                10001 -> R.drawable.ic_coin_1
                10002 -> R.drawable.ic_hit
                10003 -> R.drawable.ic_tu
                10006 -> R.drawable.ic_block_1
                else -> return@forEachIndexed
            }
            val bitmap = BitmapFactory.decodeResource(mContext.resources, drawableId)
            // Reads mSrcPos and targetPositions at this reward's index, so both lists need an
            // entry there.
            propAnim.emit(
                bitmap,
                mSrcPos[index],
                targetPositions!![index],
                size,
                count,
                {
                    // Passes the id captured for this reward to GameRules.notifyPropChange.
                    GameRules.notifyPropChange(propId)
                },
                {
                    // Only the first completion schedules the dismiss, one second later. The view
                    // is null-checked because the dialog may have no view by then.
                    if (!animating) {
                        animating = true
                        view?.postDelayed({
                            dismiss()
                        }, 1000L)
                    }
                })
            // Stops the sound effect right after the coin emit has started.
            if (propId == 10001) {
                MusicController.stopSoundEffect()
            }
        }
    }

    private fun animateFlContainer(isEnter: Boolean, onFinish: (() -> Unit)?) {
        // Without being added there is no content to show, so the callback runs directly.
        if (isAdded.not()) {
            // 未添加到界面时直接回调
            onFinish?.invoke()
            return
        }
        val flView: View = findViewById(R.id.fl)
        if (isEnter) {
            // The container stays hidden while the status bar fitting is applied, then is shown on
            // the next posted frame.
            flView.visibility = View.INVISIBLE
            StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))
            // 下一帧再显示并回调
            flView.post { showFlContainer(flView, onFinish) }
        } else {
            // Closing has no animation; the callback runs at once.
            onFinish?.invoke()
        }
    }

    private fun showFlContainer(fl: View, onFinish: (() -> Unit)?) {
        fl.visibility = View.VISIBLE
        onFinish?.invoke()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back presses and outside touches cannot close the dialog; it closes only through its own
        // dismiss.
        setCancelable(false)
        super.show(manager, tag)
    }

    private val rewards = ArrayList<PropItem>()
    /**
     * Call this once per instance: rewards accumulate through addAll, and mSrcPos is set only
     * here.
     */
    fun showWithRewards(
        manager: FragmentManager,
        rewards: List<PropItem>,
        srcs: List<IntArray>,
        targetPositions: ArrayList<IntArray>?,
        onFinish: (() -> Unit)?
    ) {
        this.onFinish = onFinish
        this.rewards.addAll(rewards)
        this.mSrcPos = srcs
        this.targetPositions = targetPositions
        show(manager, null)
    }

    companion object {
        /**
         * The context must be a FragmentActivity; otherwise the cast throws.
         */
        fun showDialog(
            context: Context,
            rewards: List<PropItem>,
            srcs: List<IntArray>,
            targetPositions: ArrayList<IntArray>? = null,
            onFinish: (() -> Unit)? = null
        ) {
            val dialog = PropDialogs(context)
            val fa = context as FragmentActivity
            dialog.showWithRewards(fa.supportFragmentManager, rewards, srcs, targetPositions, onFinish)
        }
    }
}
