/*
 * Shows a non-cancelable reward popup through a FragmentManager, animating it in when shown and
 * out before it is removed. showReward or showRewards stores the reward list and close callback,
 * then shows the dialog. onShow plays the enter animation. A click on ll_ok hides the card, passes
 * the list to PropDialogs, and dismisses when that finishes. dismiss plays the exit fade first and
 * only then the base dismiss, after which onDismissed sends a prop-change notice and runs the
 * stored close callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentManager
import app.config.GameRules
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog

/**
 * 奖励对话框
 */
class RewardDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_vip_reward)
    constructor() : super()

    /**
     * Only showRewards sets this field, so a click on ll_ok before it has run (including on an
     * instance made with the no-argument constructor) throws, because the lateinit field is still
     * unset.
     */
    private lateinit var mRewardList: List<PropItem>
    private var closeCallback: (() -> Unit)? = null

    /**
     * 使用 FragmentManager + 奖励列表 显示对话框
     * - manager: FragmentManager
     * - list: 奖励列表
     * - closeCall: 关闭时的回调
     */
    fun showRewards(manager: FragmentManager, list: List<PropItem>, closeCall: () -> Unit) {
        this.mRewardList = list
        this.closeCallback = closeCall
        show(manager, null)
    }

    companion object {
        fun showReward(context: Context, list: List<PropItem>, closeCall: () -> Unit) {
            val dialog = RewardDialog(context)
            // The context must be a FragmentActivity, or this cast throws ClassCastException.
            val fm = (context as androidx.fragment.app.FragmentActivity).supportFragmentManager
            dialog.showRewards(fm, list, closeCall)
        }
    }

/**
 * Handles both directions: true plays the enter animation, and false plays the exit fade on
 * view_bg and then runs callback. When the dialog is not added, callback runs at once with no
 * animation, so dismiss still reaches the base dismiss.
 */
private fun animateDismiss(enterAnim: Boolean, callback: (() -> Unit)? = null) {
        // 未添加到界面时直接回调
        if (!isAdded()) callback?.invoke()
        else {
            if (enterAnim) {
                val flView = findViewById<View>(R.id.fl)
                flView.visibility = View.INVISIBLE
                // post defers playEnterAnimation to the view's message queue, so fl_root has
                // normally been laid out by then, and its width and height for the large-screen
                // scale are set.
                flView.post {
                    playEnterAnimation(flView, this, callback = callback)
                }
            }
            // 退出时播放退出动画
            else {
                val flView = findViewById<View>(R.id.fl_root)
                // Returns without calling callback while a visible fl_root is still animating, for
                // example during the 600 ms enter animation.
                if (flView.visibility == View.VISIBLE && AnimUtils.isAnimating(flView)) return

                findViewById<View>(R.id.view_bg).let {
                    val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                    // Only view_bg fades out here, and fl_root gets no exit animation of its own.
                    anim.duration = 80
                    // 播放动画并在动画结束时调用回调
                    anim.setAnimationListener(AnimationEndCallback(callback))
                    it.startAnimation(anim)
                }
            }
        }
    }

    private fun playEnterAnimation(flView: View, dialog: RewardDialog, callback: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        dialog.findViewById<View>(R.id.view_bg).let {
            it.animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        }
        val anim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.scale_enter_anim)
        anim.duration = 600
        anim.interpolator = AnimUtils.getInterpolator()
        dialog.findViewById<View>(R.id.fl_root).let {
            if (ScreenUtil.isLargeScreen()) {
                // Fits the card into half the screen on each axis, taking the smaller ratio. For a
                // 2000×1200 screen and an 800×400 fl_root, 1000/800 = 1.25 and 600/400 = 1.5, so
                // both axes scale by 1.25.
                var scale: Float = Math.min(ScreenUtil.getScreenWidth() / 2.0f / it.getWidth(), ScreenUtil.getScreenHeight() / 2.0f / it.getHeight())
                it.setScaleX(scale)
                it.setScaleY(scale)
            }
            it.animation = anim
        }
        // 动画开始时调用回调
        callback?.invoke()
    }

    private fun dismissBase() {
        super.dismiss()
    }

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.ll_ok)
        // 按压触发动画效果
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_ok), 0.95f)
    }

    override fun initData() {
        super.initData()
        // These texts are fixed and do not depend on mRewardList.
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_coin).setText("+50")
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_hint).setText("+30")
        findViewById<View>(R.id.iv_light).let {
            ImageUtils.startRotation(it, 8000L)
        }
    }

    override fun onShow() {
        super.onShow()
        // Passes no callback, so only the enter animation runs.
        animateDismiss(true)
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.ll_ok -> {
                // Hiding fl_root here also means the later dismiss skips the visible-and-animating
                // check and goes straight to the fade.
                findViewById<View>(R.id.fl_root).visibility = View.GONE
                // Builds two target points, at a quarter and three quarters of the screen width,
                // both at mid-height. On a 1080×1920 screen they are (270, 960) and (810, 960).
                val positions = ArrayList<IntArray>()
                positions.add(
                    intArrayOf(
                        ScreenUtil.getScreenWidth() / 4,
                        ScreenUtil.getScreenHeight() / 2
                    )
                )
                positions.add(
                    intArrayOf(
                        ScreenUtil.getScreenWidth() * 3 / 4,
                        ScreenUtil.getScreenHeight() / 2
                    )
                )
                // The dialog closes only when PropDialogs calls this block, and it closes through
                // the animated dismiss.
                PropDialogs.showDialog(mContext, mRewardList, positions, null) {
                    dismiss()
                }
            }
            else -> {}
        }
    }

    override fun onDismissed() {
        super.onDismissed()
        // The notice with 10001 is sent before closeCallback runs.
        GameRules.notifyPropChange(10001)
        closeCallback?.invoke()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Turns off cancellation by back press and outside touch, so the dialog closes only
        // through the ll_ok flow or an explicit dismiss.
        isCancelable = false
        super.show(manager, tag)
    }

    override fun dismiss() {
        // The base dismiss, and through it onDismissed and closeCallback, runs only after the exit
        // fade ends. When the early return in animateDismiss fires, nothing is dismissed.
        animateDismiss(false) {
            dismissBase()
        }
    }



}
