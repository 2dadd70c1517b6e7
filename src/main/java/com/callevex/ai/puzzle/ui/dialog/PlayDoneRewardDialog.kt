/*
 * Shows an end-of-level reward dialog. The rewards given to showWithRewards are drawn as icons,
 * and an arrow sweeps back and forth across seven multiplier labels while selectedScale follows
 * whichever label the arrow's center is over. Tapping the ad button freezes the sweep, and if the
 * rewarded ad pays out, claim multiplies prop counts by the frozen multiplier; the continue
 * button, revealed after a level-dependent delay, claims at 1x. claim grants the rewards, then
 * passes them and the reward-row screen centers to PropDialogs, whose callback dismisses this
 * dialog and runs onFinish.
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
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.config.GameRules
import app.config.PuzzleStyle
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimUtils
import animation.AnimationListener
import ads.manager.AdManager
import ads.manager.EventLogger
import io.reactivex.disposables.Disposable
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Registered with AdManager as a RewardListener from initViews until the exit animation or
 * onDestroyView, so the ad button's look can change while the dialog is open.
 */
class PlayDoneRewardDialog : BaseDialog, RewardListener {

    private var onFinish: (() -> Unit)? = null
    /**
     * Set at the start of claim; both buttons return early once it is true, so rewards are granted
     * at most once per dialog.
     */
    private var claimed: Boolean = false
    /**
     * Index i is shown on scaleViews[i] and chosen when the arrow is over that view, so both
     * arrays must keep the same length of seven.
     */
    private val scaleFactors = floatArrayOf(1.5f, 2f, 2.5f, 3f, 2.5f, 2f, 1.5f)
    private val scaleViews: Array<AppCompatTextView> by lazy {
        arrayOf<AppCompatTextView>(
            findViewById(R.id.tv_scale_1),
            findViewById(R.id.tv_scale_2),
            findViewById(R.id.tv_scale_3),
            findViewById(R.id.tv_scale_4),
            findViewById(R.id.tv_scale_5),
            findViewById(R.id.tv_scale_6),
            findViewById(R.id.tv_scale_7)
        )
    }
    private val currentScaleView: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.tv_scale_cur)
    }

    /**
     * Starts at 1.5 and is only changed by updateSelectedScale, so an ad claim before the arrow
     * has reached any label uses 1.5.
     */
    private var selectedScale: Float = scaleFactors[0]
    /**
     * Holds the base counts; claim copies these before scaling, so the originals stay unscaled.
     */
    private val rewards = arrayListOf<PropItem>()
    /**
     * Screen-space center points of the reward icons, refilled by captureItemCenters and handed to
     * PropDialogs.
     */
    private val itemCenters = arrayListOf<IntArray>()
    /**
     * The running arrow sweep; it is nulled whenever it is cancelled, and animateArrow reassigns
     * it on each loop.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * Chooses the delay before the continue button appears in onShow.
     */
    private var level: Int = 36
    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    constructor(context: Context) : super(context, R.layout.dialog_play_done_reward)

    constructor() : super()

    fun showWithRewards(
        manager: FragmentManager,
        level: Int,
        rewards: List<PropItem>,
        finish: (() -> Unit)?
    ) {
        // Values are stored before show so initData and onShow, which run later, can read them.
        this.level = level
        this.onFinish = finish
        // Appends rather than replaces, so this is meant to be called once per instance.
        this.rewards.addAll(rewards)
        show(manager, null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back press and outside taps cannot close the dialog; it closes only through the claim
        // flow.
        setCancelable(false)
        super.show(manager, tag)
    }

    override fun dismiss() {
        // Fades the container out first; pending disposables are cleared and the real dismiss runs
        // only in the animation's end callback.
        animateFlContainer(false) {
            for (disposable in disposables) {
                if (disposable.isDisposed.not()) {
                    disposable.dispose()
                }
            }
            // 执行父类dismiss方法
            super.dismiss()
        }
    }

    override fun onRewarded(info: AdInfo?) {
        // Posted to the main looper so the background change runs on the UI thread.
        mainHandler.post {
            updateButtonBackground()
        }
    }

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.ll_ad, R.id.ll_continue)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_ad), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_continue), 0.9f)
        // Paired with removeListener in animateFlContainer(false) and onDestroyView.
        AdManager.addListener(this)
    }

    override fun onDestroyView() {
        // Drops pending posts such as the 1200 ms delayed claim dialog, so none run against a
        // destroyed view.
        mainHandler.removeCallbacksAndMessages(null)
        AdManager.removeListener(this)
        super.onDestroyView()
    }

    override fun initData() {
        super.initData()
        // Reflects whether a rewarded ad is already loaded when the dialog first appears.
        updateButtonBackground()
        showRewards(rewards)
        for ((i, view) in scaleViews.withIndex()) {
            // Shows text such as "x2.5" for the factor at the same index.
            view.text = "x" + scaleFactors[i]
        }
    }

    override fun onShow() {
        super.onShow()
        val scaleBg = findViewById<View>(R.id.ll_scale_bg)
        // Example: level 50 fails the first branch and matches the second, so the continue button
        // appears after 1800 ms; level 70 waits 3000 ms.
        val delay = when {
            level < 36 -> {
                100L
            }

            level < 64 -> {
                1800L
            }

            else -> {
                3000L
            }
        }
        scaleBg.postDelayed({
            revealContinue()
        }, delay)
        // Hidden until positionArrow has placed it, so it never flashes at its layout position.
        findViewById<View>(R.id.iv_arrow).visibility = View.INVISIBLE
        startArrowAnimation()
        // The title animation is passed as the end callback, which revealFlContainer invokes right
        // after starting the fade-in, so both run together.
        animateFlContainer(true) {
            val title = findViewById<View>(R.id.tv_title)
            val scaleY = ObjectAnimator.ofFloat(title, "scaleY", 0.9f, 1f)
            // Grows wider from 30% but taller only from 90%, so the title appears to stretch out
            // sideways.
            val scaleX = ObjectAnimator.ofFloat(title, "scaleX", 0.3f, 1f)
            val alpha = ObjectAnimator.ofFloat(title, "alpha", 0.0f, 1f, 1f)
            // 适当增加弹性（数值越大，回弹越明显）
            val overshootInterpolator = OvershootInterpolator(6f)
            scaleY.interpolator = overshootInterpolator
            scaleX.interpolator = overshootInterpolator

            AnimatorSet().apply {
                play(scaleX).with(scaleY).with(alpha)
                startDelay = 100
                duration = 800
            }.start()
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            // The ad button only acts while no claim has happened and a rewarded ad is loaded;
            // otherwise it shows the remove-ad dialog.
            R.id.ll_ad -> {
                if (claimed) {
                    return
                }
                if (AdManager.isRewardedLoaded().not()) {
                    ImageUtils.showRemoveAdDialog(mContext)
                    return
                }
                // Cancelling the sweep freezes selectedScale at the label under the arrow at tap
                // time.
                animatorSet?.apply {
                    removeAllListeners()
                    cancel()
                }
                animatorSet = null
                // Set in onAdRewarded and read in onAdClosed, so the reward is granted only after
                // the ad closes and only if it paid out.
                var success = false
                EventLogger.logEvent(
                    "ads",
                    "ad_other",
                    "ad_play_done_claim_${level}"
                )
                AdManager.showRewarded(object : AdListener() {
                    override fun onAdRewarded(adInfo: AdInfo?) {
                        super.onAdRewarded(adInfo)
                        success = true
                    }

                    override fun onAdClosed(adInfo: AdInfo?) {
                        super.onAdClosed(adInfo)
                        if (success) {
                            claim(selectedScale)
                        } else {
                            // An ad closed without reward restarts the sweep so the user can try
                            // again.
                            startArrowAnimation()
                        }
                    }

                })
            }

            R.id.ll_continue -> {
                if (claimed) {
                    return
                }
                // Continue always claims the unscaled counts.
                claim(1f)
            }
        }
    }

    private fun updateSelectedScale(item: View) {
        // Guard, because the animator's update callbacks can fire after the fragment is detached.
        if (isAdded.not()) {
            return
        }
        val arrowCoord = IntArray(2)
        item.getLocationOnScreen(arrowCoord)
        val itemCoord = IntArray(2)
        for ((i, view) in scaleViews.withIndex()) {
            view.getLocationOnScreen(itemCoord)
            // Uses the arrow's horizontal center; if it lies in a gap between labels no view
            // matches and the previous selection stays.
            val arrowCenter = arrowCoord[0] + item.width / 2f
            // Example: a label at x = 400 with width 80 matches arrow centers strictly between 400
            // and 480.
            if (arrowCenter > itemCoord[0] && arrowCenter < (itemCoord[0] + view.width)) {
                selectedScale = scaleFactors[i]
                currentScaleView.text = "x$selectedScale"
            }
        }
    }

    private fun claim(scale: Float) {
        // Set first so a second tap arriving during the ad or claim flow returns early.
        claimed = true
        for (disposable in disposables) {
            if (disposable.isDisposed.not()) {
                disposable.dispose()
            }
        }
        val newRewards = mutableListOf<PropItem>()
        for (reward in rewards) {
            val copyReward = reward.copy()
            if (GameRules.isPropId(copyReward.propId)) {
                // Only prop ids are scaled, rounding up: count 3 at scale 2.5 gives 7.5, which
                // becomes 8.
                copyReward.count = ceil(1.0 * (reward.count * scale)).toInt()
            }
            newRewards.add(copyReward)
        }
        for (reward in newRewards) {
            // Every reward is granted here before any dialog is shown, so a later dismissal does
            // not lose the rewards.
            GameRules.applyReward(reward.propId, reward.count, reward.any, false)
        }

        findViewById<View>(R.id.ll_btm).visibility = View.GONE
        findViewById<View>(R.id.iv_arrow).visibility = View.GONE
        // With a multiplier, the scaled counts are redrawn and shown for 1200 ms before the claim
        // dialog; at 1x the claim dialog opens at once.
        if (scale > 1f) {
            showRewards(newRewards)
            mainHandler.postDelayed({
                showClaimDialog(newRewards, onFinish)
            }, 1200)
        } else {
            showClaimDialog(newRewards, onFinish)
        }
    }

    private fun clearAnimations() {
        animatorSet?.apply {
            removeAllListeners()
            cancel()
        }
        animatorSet = null
        // Hides the reward content and the arrow, since the claim dialog takes over the display
        // from here.
        findViewById<View>(R.id.ll_content).visibility = View.GONE
        findViewById<View>(R.id.iv_arrow).visibility = View.GONE
    }

    private fun showRewards(items: List<PropItem>) {
        val parent = findViewById<ViewGroup>(R.id.ll_rewards)
        parent.removeAllViews()
        // Example: two or more rewards on a normal screen use 100 dp icons, and a single reward
        // uses 130 dp; large screens add 30 dp in each case.
        val dp = when {
            items.size > 1 -> {
                if (ScreenUtil.isLargeScreen()) 130f else 100f
            }

            else -> {
                if (ScreenUtil.isLargeScreen()) 160f else 130f
            }
        }
        val size = ScreenUtil.dpToPx(dp)
        for (item in items) {
            val view = layoutInflater.inflate(R.layout.item_check_in_reward, null)
            parent.addView(view)
            val params = view.layoutParams
            params.width = size.toInt()
            params.height = size.toInt()
            view.layoutParams = params
            val img = view.findViewById<AppCompatImageView>(R.id.iv_icon)
            img.setImageResource(PuzzleStyle.getPropIcon(item.propId, 1, true))
            val imgParams = img.layoutParams
            imgParams.width = size.toInt()
            imgParams.height = size.toInt()
            img.layoutParams = imgParams
            // Prop items show their count; for other ids, 10004 always shows "1" and the rest show
            // their count.
            if (GameRules.isPropId(item.propId)) {
                view.findViewById<AppCompatTextView>(R.id.tv_num).text = item.count.toString()
            } else {
                view.findViewById<AppCompatTextView>(R.id.tv_num).text =
                    if (item.propId == 10004) {
                        "1"
                    } else {
                        item.count.toString()
                    }
            }
        }
        // Delayed so the new children are laid out before their screen positions are read.
        parent.postDelayed({
            captureItemCenters(parent)
        }, 100)
    }

    private fun captureItemCenters(rootView: ViewGroup) {
        itemCenters.clear()
        val locationBuffer = IntArray(2)
        // 遍历所有子View（假设rootView是LinearLayout/FrameLayout等直接容器）
        for (i in 0 until rootView.childCount) {
            val center = IntArray(2)
            val childView = rootView.getChildAt(i)
            // 获取childView的屏幕坐标
            childView.getLocationOnScreen(locationBuffer)
            // 计算中点：左上角坐标 + 宽高的一半
            center[0] = locationBuffer[0] + childView.width / 2  // X轴中点
            center[1] = locationBuffer[1] + childView.height / 2 // Y轴中点
            // 添加到列表
            itemCenters.add(center)
        }
    }

    private fun updateButtonBackground() {
        if (isAdded.not()) {
            return
        }
        // Purple when a rewarded ad is ready, grey when it is not.
        val bgResId = if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey
        findViewById<View>(R.id.ll_btn_bg).setBackgroundResource(bgResId)
    }

    private fun revealContinue() {
        // Guard, because this runs from a delayed post that may fire after the dialog has been
        // removed.
        if (isAdded.not()) {
            return
        }
        val continueView = findViewById<View>(R.id.ll_continue)
        continueView.visibility = View.VISIBLE
        continueView.animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
    }

    private fun startArrowAnimation() {
        val arrowView = findViewById<View>(R.id.iv_arrow)
        val bgLayout = findViewById<View>(R.id.ll_scale_bg)
        // Posted so the bar and its labels have measured sizes before the arrow is positioned.
        bgLayout.post {
            positionArrow(bgLayout, arrowView)
        }
    }

    private fun positionArrow(bgLayout: View, arrowView: View) {
        val location = IntArray(2)
        bgLayout.getLocationOnScreen(location)
        // Places the arrow's bottom edge at the bar's top edge.
        arrowView.y = location[1] - arrowView.height * 1f
        val items = scaleViews
        val firstItem = items[0]
        val lastItem = items[items.size - 1]
        firstItem.getLocationOnScreen(location)
        // The sweep runs between the centers of the first and last labels, with the arrow offset
        // by half its width so its center lines up with theirs.
        val startCenter = location[0] + firstItem.width / 2f
        val startOffset = startCenter - arrowView.width / 2f
        arrowView.x = startOffset
        lastItem.getLocationOnScreen(location)
        val toCenter = location[0] + lastItem.width / 2f
        val endOffset = toCenter - arrowView.width / 2f
        arrowView.visibility = View.VISIBLE
        animateArrow(arrowView, startOffset, endOffset)
    }

    private fun animateArrow(arrowView: View, fromX: Float, toX: Float) {
        // One millisecond per pixel: labels 600 px apart give 600 ms each way, plus the 500 ms
        // start delay.
        val duration = (1f * abs(toX - fromX)).toLong()
        val leftToRight = ObjectAnimator.ofFloat(arrowView, "x", toX).apply {
            this.duration = duration
            addUpdateListener {
                updateSelectedScale(arrowView)
            }
        }
        val rightToLeft = ObjectAnimator.ofFloat(arrowView, "x", fromX).apply {
            this.duration = duration
            addUpdateListener {
                updateSelectedScale(arrowView)
            }
        }
        // Clears the listener of any previous set so its end callback cannot start a second loop.
        animatorSet?.removeAllListeners()
        animatorSet = AnimatorSet().apply {
            startDelay = 500
            playSequentially(leftToRight, rightToLeft)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // On end, the finished set is released and a new pass starts while the dialog
                    // is visible; cancelling it elsewhere first strips this listener, which stops
                    // the loop.
                    animatorSet?.apply {
                        removeAllListeners()
                        cancel()
                    }
                    animatorSet = null
                    if (isVisible) {
                        animateArrow(arrowView, fromX, toX)
                    }
                }
            })
        }
        animatorSet!!.start()
    }

    private val disposables: ArrayList<Disposable> = ArrayList()

    private fun showClaimDialog(
        items: List<PropItem>,
        mRewardCallback: (() -> Unit)?
    ) {
        // Stops the arrow loop and hides the content before the claim dialog appears.
        clearAnimations()

        PropDialogs.showDialog(
            mContext, items, itemCenters,
            null
        ) {
            for (reward in items) {
                // Prop ids were only applied; for the other ids, a change notification is also
                // sent here once the claim dialog's callback runs.
                if (GameRules.isPropId(reward.propId).not()) {
                    GameRules.notifyPropChange(reward.propId, reward.count)
                }
            }
            dismiss()
            // onFinish is invoked right after dismiss is requested, without waiting for the exit
            // fade.
            mRewardCallback?.invoke()
        }
    }

    private fun animateFlContainer(enter: Boolean, end: (() -> Unit)?) {
        // When the dialog is not attached there is nothing to animate, so the callback runs at
        // once.
        if (!this.isAdded) {
            end?.invoke()
            return
        }
        val fl = findViewById<View>(R.id.fl)
        if (enter) {
            ImageUtils.startRotation(findViewById<View>(R.id.iv_light), 8000)
            fl.visibility = View.INVISIBLE
            // Posted so the container is shown only after layout.
            fl.post {
                revealFlContainer(fl, end)
            }
        } else {
            // Ad callbacks are dropped as soon as the exit begins.
            AdManager.removeListener(this)
            // If AnimUtils reports the container as animating, this call returns without invoking
            // end, so super.dismiss is not reached by it.
            if (AnimUtils.isAnimating(fl)) {
                return // 正在动画中，直接返回
            }
            animatorSet?.cancel()
            animatorSet = null
            val anim = AnimationUtils.loadAnimation(
                mContext,
                R.anim.alpha_exit_anim
            )
            // Shortens the exit fade to 100 ms.
            anim.duration = 100
            anim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    end?.invoke()
                }
            })
            fl.startAnimation(anim)
        }
    }

    private fun revealFlContainer(
        fl: View,
        end: (() -> Unit)?
    ) {
        fl.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        fl.animation = anim
        // Invoked right after the enter animation is attached, not when it finishes.
        end?.invoke()
    }

    companion object {
        fun showDialog(
            context: Context,
            level: Int,
            rewards: List<PropItem>,
            end: (() -> Unit)?
        ) {
            // The context must be a FragmentActivity; any other context makes this cast throw
            // ClassCastException.
            PlayDoneRewardDialog(context).showWithRewards(
                (context as FragmentActivity).supportFragmentManager,
                level,
                rewards, end
            )
        }
    }
}
