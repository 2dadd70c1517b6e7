/*
 * Shows a daily check-in reward popup where the player either takes the listed rewards at face
 * value or watches a rewarded ad to multiply them by the label an arrow points at. A looping
 * AnimatorSet sweeps the arrow across seven multiplier labels, and every animation frame reads the
 * arrow's screen position to update currentMultiplier. Claiming copies each reward, scales the
 * counts of prop ids, applies them through GameRules and hands the rewards plus their recorded
 * on-screen centres to PropDialogs before dismissing. The claiming flag, the shared animatorSet
 * field and mainHandler's pending posts tie the ad, claim and teardown paths together.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import ads.manager.AdManager
import ads.manager.EventLogger
import app.config.GameRules
import app.config.PuzzleStyle
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import io.reactivex.disposables.Disposable
import kotlin.math.abs
import kotlin.math.ceil
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener

/**
 * Registers itself with AdManager as a RewardListener so the ad button's background can follow
 * whether a rewarded ad is loaded.
 */
class CheckInRewardDialog : BaseDialog, RewardListener {
    companion object {
        fun show(
            context: Context,
            rewards: List<PropItem>,
            onRewardsClaimed: (() -> Unit)?,
            onDismissed: (() -> Unit)?
        ) {
            // Casts the context to FragmentActivity, so passing any other kind of Context throws a
            // ClassCastException here.
            CheckInRewardDialog(context).showWithRewards(
                supportFragmentManager = (context as FragmentActivity).supportFragmentManager,
                rewards = rewards,
                onRewardsClaimed = onRewardsClaimed,
                onDismissed = onDismissed
            )
        }
    }

    constructor(context: Context) : super(context, R.layout.dialog_check_in_reward)

    constructor() : super()

    private var onRewardsClaimed: (() -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null
    private val disposables = ArrayList<Disposable>()
    private var animatorSet: AnimatorSet? = null
    /**
     * Set in claimRewards and never cleared, so once a claim starts both buttons ignore further
     * clicks.
     */
    private var claiming: Boolean = false
    private val rewards = ArrayList<PropItem>()
    /**
     * Entry i is the label for scaleTexts[i]: the values rise to 3 at the middle label and fall
     * back. For example, the arrow centred over the fourth label gives x3.0, and over the first or
     * last label gives x1.5.
     */
    private val multipliers = floatArrayOf(1.5f, 2f, 2.5f, 3f, 2.5f, 2f, 1.5f)
    private val scaleTexts: Array<AppCompatTextView> by lazy {
        arrayOf(
            findViewById<AppCompatTextView>(R.id.tv_scale_1),
            findViewById<AppCompatTextView>(R.id.tv_scale_2),
            findViewById<AppCompatTextView>(R.id.tv_scale_3),
            findViewById<AppCompatTextView>(R.id.tv_scale_4),
            findViewById<AppCompatTextView>(R.id.tv_scale_5),
            findViewById<AppCompatTextView>(R.id.tv_scale_6),
            findViewById<AppCompatTextView>(R.id.tv_scale_7)
        )
    }
    private val scaleCurText by lazy { findViewById<AppCompatTextView>(R.id.tv_scale_cur) }
    /**
     * Starts at the first multiplier, 1.5, so an ad claim made before any animation frame has
     * updated it still pays x1.5.
     */
    private var currentMultiplier = multipliers[0]
    /**
     * Screen-centre points of the reward item views, in child order, later passed to PropDialogs
     * as the start points of the grant animation.
     */
    private val rewardPositions = ArrayList<IntArray>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.ll_ad, R.id.ll_continue)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_ad), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_continue), 0.9f)
        // Undone both in setPanelVisible(false) and in onDestroyView.
        AdManager.addListener(this)
    }

    override fun onDestroyView() {
        // Drops a pending delayed showRewardGrant or updateButtonBackground post so neither runs
        // against a destroyed view.
        mainHandler.removeCallbacksAndMessages(null)
        AdManager.removeListener(this)
        super.onDestroyView()
    }

    override fun initData() {
        super.initData()
        updateButtonBackground()
        // Shows the base counts, which requires showWithRewards to have filled rewards before
        // show.
        populateRewardViews(rewards)
        scaleTexts.forEachIndexed { i, scaleText ->
            scaleText.text = "x${multipliers[i]}"
        }
    }

    override fun onShow() {
        super.onShow()
        // Posted on a view rather than on mainHandler, so removeCallbacksAndMessages in
        // onDestroyView does not cancel it.
        findViewById<View>(R.id.ll_scale_bg).postDelayed({ showContinueButton() }, 3000)
        // Kept hidden until repositionArrow has measured the labels and placed it.
        findViewById<View>(R.id.iv_arrow).visibility = View.INVISIBLE
        repositionArrow()
        setPanelVisible(true)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.ll_ad -> if (claiming) {
                return
            } else if (AdManager.isRewardedLoaded()) {
                // Removing the listeners before cancel stops onAnimationEnd from restarting the
                // sweep. Cancelling it freezes currentMultiplier at the label under the arrow when
                // the ad button was tapped.
                animatorSet?.removeAllListeners()
                animatorSet?.cancel()
                animatorSet = null
                // Captured by the listener below; it becomes true only if the ad reports a reward
                // before it closes.
                var rewarded = false
                EventLogger.logEvent("ads", "ad_other", "ad_todayreward_claim")
                AdManager.showRewarded(object : AdListener() {
                    override fun onAdClosed(adInfo: AdInfo?) {
                        super.onAdClosed(adInfo)
                        // The reward is granted only if onAdRewarded fired before close.
                        // Otherwise the sweep restarts from the first label.
                        if (rewarded) {
                            claimRewards(currentMultiplier)
                        } else {
                            // 广告未完成，归位箭头
                            repositionArrow()
                        }
                    }

                    override fun onAdRewarded(adInfo: AdInfo?) {
                        super.onAdRewarded(adInfo)
                        rewarded = true
                    }
                })
            } else {
                // With no ad loaded the sweep keeps running and only the remove-ad dialog opens.
                ImageUtils.showRemoveAdDialog(mContext)
            }

            R.id.ll_continue -> if (claiming) {
                return
            } else {
                // A multiplier of 1 leaves every count unchanged, because ceil(count * 1.0) equals
                // count.
                claimRewards(1f)
            }
        }
    }

    override fun dismiss() {
        // Waits for the fade-out; only then are disposables cleared, the dialog removed and
        // onDismissed called. If the dialog is no longer added, setPanelVisible runs this end
        // block at once.
        setPanelVisible(visible = false, end = {
            for (disposable in disposables) {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            }
            super.dismiss()
            onDismissed?.invoke()
        })
    }

    override fun onRewarded(adInfo: AdInfo?) {
        // Posted to the main looper so the background change runs on the UI thread, whichever
        // thread AdManager calls from.
        mainHandler.post {
            updateButtonBackground()
        }
    }

    override fun show(
        manager: FragmentManager,
        tag: String?
    ) {
        // Back presses and outside taps cannot close the dialog, so it closes only through the
        // claim path ending in dismiss.
        setCancelable(false)
        super.show(manager, tag)
    }

    fun showWithRewards(
        supportFragmentManager: FragmentManager,
        rewards: List<PropItem>,
        onRewardsClaimed: (() -> Unit)?,
        onDismissed: (() -> Unit)?
    ) {
        this.onRewardsClaimed = onRewardsClaimed
        this.onDismissed = onDismissed
        // Appends to the existing list, so a second call on the same instance would show the
        // rewards twice.
        this.rewards.addAll(rewards)
        show(supportFragmentManager, null)
    }

    /**
     * Counts a label as hit only when the arrow's horizontal centre lies strictly between that
     * label's left and right edges. Example: label at x 100, width 60, and arrow at x 110, width
     * 40, give a centre of 130, inside 100..160, so that label's value is used. In a gap between
     * labels nothing matches and the previous multiplier stays.
     */
    private fun updateMultiplierFromArrow(arrow: View) {
        // Update listeners can still fire after the fragment detaches; this guard avoids touching
        // views then.
        if (!isAdded) return
        val arrowLocation = IntArray(2)
        arrow.getLocationOnScreen(arrowLocation)
        val tmpLocation = IntArray(2)
        scaleTexts.forEachIndexed { i, scaleText ->
            scaleText.getLocationOnScreen(tmpLocation)
            val arrowCenter = arrowLocation[0] + arrow.width / 2f
            // 检查箭头中心是否在当前文本的范围内
            if (arrowCenter > tmpLocation[0] && arrowCenter < tmpLocation[0] + scaleText.width) {
                currentMultiplier = multipliers[i]
                scaleCurText.text = "x${currentMultiplier}"
            }
        }
    }

    private fun claimRewards(multiplier: Float) {
        claiming = true
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        // Shadows the field with copies, so the field keeps the base counts while the scaled
        // copies are granted and displayed.
        val rewards = ArrayList<PropItem>()
        this.rewards.forEach { prop ->
            prop.copy().apply {
                count = if (GameRules.isPropId(propId)) {
                    // Rounds up. For example, count 3 at x2.5 gives 7.5, which becomes 8, and
                    // count 1 at x1.5 gives 2.
                    ceil(count * multiplier * 1.0).toInt()
                } else {
                    // Ids that GameRules does not treat as props keep their count whatever the
                    // multiplier.
                    count
                }
                rewards.add(this)
            }
        }
        rewards.forEach { prop ->
            GameRules.applyReward(prop.propId, prop.count, prop.any, false)
        }
        onRewardsClaimed?.invoke()
        findViewById<View>(R.id.ll_btm).visibility = View.GONE
        findViewById<View>(R.id.iv_arrow).visibility = View.GONE
        // After an ad multiplier above 1, the items are redrawn with the scaled counts and the
        // grant waits 1200 ms so they can be seen. populateRewardViews re-records positions after
        // 100 ms, well before the grant reads them.
        if (multiplier > 1) {
            populateRewardViews(rewards)
            mainHandler.postDelayed({
                showRewardGrant(rewards)
            }, 1200)
        } else {
            showRewardGrant(rewards)
        }
    }

    /**
     * Stops the sweep and hides the content and arrow so PropDialogs plays over an empty panel.
     */
    private fun resetAnimations() {
        animatorSet?.removeAllListeners()
        animatorSet?.cancel()
        animatorSet = null
        findViewById<View>(R.id.ll_content).visibility = View.GONE
        findViewById<View>(R.id.iv_arrow).visibility = View.GONE
    }

    private fun populateRewardViews(rewards: List<PropItem>) {
        val rewardsContainer = findViewById<ViewGroup>(R.id.ll_rewards)
        rewardsContainer.removeAllViews()

        // Several rewards use 100 dp (130 dp on large screens); a single reward uses 130 dp (160
        // dp on large screens).
        val dp = if (rewards.size > 1) {
            if (ScreenUtil.isLargeScreen()) 130f else 100f
        } else {
            if (ScreenUtil.isLargeScreen()) 160f else 130f
        }
        val size = ScreenUtil.dpToPx(dp).toInt()

        for (prop in rewards) {
            // Inflated with no parent; addView then supplies the container's default layout
            // params, which are overwritten with the square size below.
            val itemView = layoutInflater.inflate(R.layout.item_check_in_reward, null)
            rewardsContainer.addView(itemView)

            itemView.layoutParams.apply {
                width = size
                height = size
            }.also {
                itemView.layoutParams = it
            }

            itemView.findViewById<AppCompatImageView>(R.id.iv_icon).apply {
                setImageResource(
                    PuzzleStyle.getPropIcon(prop.propId, 1, true)
                )
                layoutParams = layoutParams.apply {
                    width = size
                    height = size
                }
            }
            if (GameRules.isPropId(prop.propId)) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_num).text = prop.count.toString()
            } else {
                // Among non-prop ids, 10004 always shows "1" whatever its count; the others show
                // their count.
                itemView.findViewById<AppCompatTextView>(R.id.tv_num).text = if(prop.propId == 10004) {
                    "1"
                } else {
                    prop.count.toString()
                }
            }
        }

        // Delayed so the children have been laid out before their screen positions are read.
        rewardsContainer.postDelayed({
            recordRewardPositions(rewardsContainer)
        }, 100)
    }

    /**
     * 记录奖励位置
     */
    private fun recordRewardPositions(rootView: ViewGroup) {
        // Rebuilt on every populate, so it holds one entry per child in the same order as the list
        // last passed in.
        rewardPositions.clear()
        val location = IntArray(2)
        for (i in 0 until rootView.childCount) {
            val startPos = IntArray(2)
            val childView = rootView.getChildAt(i)
            childView.getLocationOnScreen(location)
            // Centre equals left edge plus half the width; for example, a child at x 200 with
            // width 100 gives 250.
            startPos[0] = location[0] + childView.width / 2
            startPos[1] = location[1] + childView.height / 2
            rewardPositions.add(startPos)
        }
    }

    private fun showContinueButton() {
        val continueButton = findViewById<View>(R.id.ll_continue)
        continueButton.visibility = View.VISIBLE
        continueButton.setAnimation(
            AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
        )
    }

    private fun updateButtonBackground() {
        if (!isAdded) return
        findViewById<View>(R.id.ll_btn_bg).setBackgroundResource(
            if (AdManager.isRewardedLoaded()) {
                R.drawable.btn_purple
            } else {
                R.drawable.btn_grey
            }
        )
    }

    private fun repositionArrow() {
        val arrow = findViewById<View>(R.id.iv_arrow)
        val llScaleBg = findViewById<View>(R.id.ll_scale_bg)

        // 等待布局完成后获取位置
        llScaleBg.post {
            // Always sweeps between the first and last labels. This runs on show and again after
            // an ad closes without a reward, restarting from the first label.
            val startArrow = scaleTexts[0]
            val endArrow = scaleTexts[scaleTexts.size - 1]
            positionArrowAndAnimate(llScaleBg, arrow, startArrow, endArrow)
        }
    }

    private fun positionArrowAndAnimate(
        llScaleBg: View,
        arrow: View,
        startArrowView: View,
        endArrowView: View
    ) {
        val llBgLocation = IntArray(2)
        llScaleBg.getLocationOnScreen(llBgLocation)
        // Lifts the arrow one arrow-height above the top of ll_scale_bg.
        arrow.y = llBgLocation[1] - 1f * arrow.height
        // 开始位置的X坐标：第一个tvScale中心 - 箭头宽度的一半
        val itemLocation = IntArray(2)
        startArrowView.getLocationOnScreen(itemLocation)
        val startX = itemLocation[0] + startArrowView.width / 2f - arrow.width / 2f

        // 结束位置的X坐标：最后一个tvScale中心 - 箭头宽度的一半
        endArrowView.getLocationOnScreen(itemLocation)
        val endX = itemLocation[0] + endArrowView.width / 2f - arrow.width / 2f

        arrow.x = startX
        arrow.visibility = View.VISIBLE
        animateArrow(arrow, startX, endX)
    }

    private fun animateArrow(view: View, startX: Float, endX: Float) {
        // Takes one millisecond per pixel of travel. For example, 600 px between the ends gives
        // 600 ms each way, plus a 500 ms start delay per cycle.
        val duration = (1f * abs(endX - startX)).toLong()
        val animator1 =
            ObjectAnimator.ofFloat(view, "x", endX).apply {
                setDuration(duration)
                addUpdateListener {
                    // 根据箭头当前位置更新乘数
                    updateMultiplierFromArrow(view)
                }
            }
        val animator2 =
            ObjectAnimator.ofFloat(view, "x", startX).apply {
                setDuration(duration)
                addUpdateListener { // 根据箭头当前位置更新乘数
                    updateMultiplierFromArrow(view)
                }
            }

        animatorSet?.removeAllListeners()
        animatorSet = AnimatorSet().apply {
            startDelay = 500
            playSequentially(
                animator1,
                animator2
            )
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Each finished cycle discards its set and builds a new one while the dialog
                    // is visible, so the 500 ms delay repeats every round trip.
                    animatorSet?.removeAllListeners()
                    animatorSet?.cancel()
                    animatorSet = null
                    if (isVisible) { // 循环滚动
                        animateArrow(view, startX, endX)
                    }
                }
            })
        }
        animatorSet!!.start()
    }

    private fun showRewardGrant(rewards: List<PropItem>, end: (() -> Unit)? = null) {
        resetAnimations()
        // On completion, non-prop ids are reported through notifyPropChange, then the dialog
        // dismisses and the optional end runs.
        PropDialogs.showDialog(mContext, rewards, rewardPositions, null) {
            rewards.forEach { prop ->
                if (!GameRules.isPropId(prop.propId)) {
                    GameRules.notifyPropChange(prop.propId, prop.count)
                }
            }
            dismiss()
            end?.invoke()
        }
    }

    private fun setPanelVisible(visible: Boolean, end: (() -> Unit)? = null) {
        // When the dialog is not added, end runs at once so dismiss still reaches super.dismiss
        // and onDismissed.
        if (!isAdded) {
            end?.invoke()
            return
        }
        val flRoot = findViewById<View>(R.id.fl)
        if (visible) {
            ImageUtils.startRotation(
                findViewById<View>(R.id.iv_light),
                8000
            )
            // Hidden, then revealed in a post so the fade-in starts after layout.
            flRoot.visibility = View.INVISIBLE
            flRoot.post {
                revealView(flView = flRoot, end = end)
            }
        } else {
            // Matches the addListener in initViews, so ad callbacks stop once the panel starts
            // hiding.
            AdManager.removeListener(this)
            // A hide request made while the root is already animating returns without running end.
            if (AnimUtils.isAnimating(flRoot)) return // 防抖
            animatorSet?.cancel()
            animatorSet = null
            AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim).apply {
                // Shortens the exit fade to 100 ms, so the dismiss callbacks follow quickly.
                duration = 100
                setAnimationListener(object : AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        super.onAnimationEnd(animation)
                        end?.invoke()
                    }
                })
                flRoot.startAnimation(this)
            }
        }
    }

    private fun revealView(flView: View, end: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        flView.setAnimation(
            AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        )
        // Runs end right after attaching the fade-in, without waiting for the fade-in to finish.
        end?.invoke()
    }
}
