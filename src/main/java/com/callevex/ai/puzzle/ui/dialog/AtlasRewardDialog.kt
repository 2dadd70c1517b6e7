/*
 * Shows a reward dialog that cannot be cancelled. It plays a Spine box-opening animation, reveals
 * the title, flies a reward badge into place and then enables a continue button. showReward sets
 * rewardCount, the callback and one PropItem before calling show. onShow fades the content in,
 * which starts the title sequence, and a delayed task starts the badge flight, whose end sets
 * canContinue. Continue or close hands propItems to PropDialogs and dismisses when it finishes.
 * dismiss fades out and tears down the Spine fragment and disposables, and onDismissed reports the
 * prop change and runs the callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.GameRules
import io.reactivex.disposables.Disposable
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimUtils
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import animation.AnimationListener
import animation.AnimatorAdapter

/**
 * 奖励弹窗
 */
class AtlasRewardDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_atlas_reward)

    constructor() : super()

    /**
     * Cleared from mainHandler during teardown if set; no code here assigns it, so it stays null.
     */
    private var pendingHideTask: Runnable? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val propItems by lazy { arrayListOf<PropItem>() }
    private val disposables = ArrayList<Disposable>()
    /**
     * Gates the continue and close buttons: false from creation until the badge flight ends, then
     * reset on the first accepted click so that later taps return early.
     */
    private var canContinue = false
    private var rewardCount = 0
    private var callback: (() -> Unit)? = null

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.view_close, R.id.ll_continue)
        // 继续按钮按压缩小效果
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_continue), 0.9f)
    }

    override fun initData() {
        super.initData()
        // Reads rewardCount, which showReward assigns before calling show; a reward of 5 shows
        // "+5".
        findViewById<AppCompatTextView>(R.id.tv_dst_coin).text = "+$rewardCount"
    }

    override fun onShow() {
        super.onShow()
        fadeContent(true) {
            playTitleAnimation()
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.ll_continue, R.id.view_close -> {
                // Taps that arrive before the badge flight has finished, or after a click has
                // already been accepted, only play the sound effect.
                if (!canContinue) return
                canContinue = false  // 重置标志，防止重复触发
                // 停止 spine 播放
                ImageUtils.removeAllFragments(childFragmentManager)
                findViewById<View>(R.id.fl_spine).visibility = View.GONE
                // 移除按钮动画
                val btnContinue = findViewById<View>(R.id.ll_continue)
                btnContinue.clearAnimation()
                btnContinue.visibility = View.INVISIBLE
                findViewById<View>(R.id.rl_content).visibility = View.INVISIBLE

                val dstView = findViewById<View>(R.id.ll_dst_coin)
                // The target point sits above the screen centre by the badge height plus 10dp. For
                // example, a 60px badge at density 3 gives 60 + 30 = 90, so a 1080x2340 screen
                // yields the point (540, 1080).
                val distance = dstView.height + ScreenUtil.dpToPx(10f).toInt()
                val props = arrayListOf(intArrayOf(ScreenUtil.getScreenWidth() / 2, ScreenUtil.getScreenHeight() / 2 - distance))
                dstView.visibility = View.GONE
                // 打开领取动画
                PropDialogs.showDialog(
                    mContext,
                    propItems,
                    props,
                    null,
                    onFinish = {
                        dismiss()
                    },
                )
            }
        }
    }

    override fun onDismissed() {
        super.onDismissed()
        // Uses the same prop id as the PropItem built in showReward.
        GameRules.notifyPropChange(10001)
        // 回调给 UI 层
        callback?.invoke()
    }

    /**
     * 显示奖励弹窗（供静态方法调用）
     */
    fun showReward(
        manager: FragmentManager,
        rewardCount: Int,
        callback: (() -> Unit)?,
    ) {
        this.rewardCount = rewardCount
        this.callback = callback
        // Each call appends another item, so calling this twice on one instance passes two items
        // to PropDialogs.
        propItems.add(PropItem().apply {
            this.propId = 10001
            this.count = rewardCount
        })
        show(manager, null)
    }

    /**
     * 播放标题动画
     */
    private fun playTitleAnimation() {
        // The badge flight below is posted 1800 ms after this call and does not wait for the Spine
        // callback. If Spine is unavailable, the title animates at once, but the flight still
        // waits the full delay.
        playSpineAnimation("boxp", "open") {
            // 执行缩放动画
            val view = findViewById<View>(R.id.tv_title)
            // X grows from 0.3 and Y from 0.9, both overshooting with tension 6. Alpha fades in
            // over the same 800 ms, which starts after a 100 ms delay.
            val scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1.0f)
            val scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1.0f)
            val scaleA = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f, 1.0f)

            // 设置插值器
            scaleYAnim.interpolator = OvershootInterpolator(6f)
            scaleXAnim.interpolator = OvershootInterpolator(6f)

            // 组合动画
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(scaleXAnim, scaleYAnim, scaleA)
            animatorSet.startDelay = 100
            animatorSet.duration = 800
            animatorSet.start()

            // 显示标题下方的文字
            val tvSubTitle = findViewById<View>(R.id.tv_sub_title)
            tvSubTitle.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            animation.duration = 300
            tvSubTitle.animation = animation

        }
        // 延迟执行飞币动画
        mainHandler.postDelayed({ runFlyCoinAfterDelay() }, 1800)
    }

    /**
     * 执行飞币动画
     */
    private fun runFlyCoinAfterDelay() {
        // The continue button appears, and clicks are accepted, only once the flight's end
        // listener fires.
        animateCoinFly {
            canContinue = true
            // 显示继续按钮
            val continueView = findViewById<View>(R.id.ll_continue)
            continueView.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            animation.duration = 300
            continueView.animation = animation
        }
    }

    /**
     * 金币飞行动画
     */
    private fun animateCoinFly(onComplete: () -> Unit) {
        val dstView = findViewById<View>(R.id.ll_dst_coin)
        val locations = IntArray(2)
        findViewById<View>(R.id.iv).getLocationOnScreen(locations)
        // Horizontally the target is the screen centre. Vertically it is the top of iv on screen
        // moved down by a quarter of its height.
        locations[0] = ScreenUtil.getScreenWidth() / 2
        locations[1] += findViewById<View>(R.id.iv).height / 4
        val list = listOf(locations)

        // Starts the badge centred on screen at zero scale. It then grows to full size while its
        // translation moves its centre toward the point computed above, over 400 ms.
        dstView.x = ScreenUtil.getScreenWidth() / 2f - dstView.width / 2
        dstView.y = ScreenUtil.getScreenHeight() / 2f - dstView.height / 2
        dstView.scaleX = 0f
        dstView.scaleY = 0f
        dstView.visibility = View.VISIBLE
        dstView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .translationX(list[0][0].toFloat() - dstView.width / 2)
            .translationY(list[0][1].toFloat() - dstView.height / 2)
            .setDuration(400)
            .setListener(object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    onComplete()
                }
            }).start()
    }

    /**
     * 播放 Spine 动画
     */
    private fun playSpineAnimation(spineName: String, animName: String, onComplete: (() -> Unit)?) {
        // Without Spine support the completion runs at once, so the title sequence still proceeds.
        if (!SpineFragment.isAvailable()) {
            onComplete?.invoke()
            return
        }
        // The fragment scale works out to density × 0.8 / 3. For example, density 3 gives scaleW 1
        // and a scale of 0.8, while density 2 gives scaleW 1.5 and a scale of about 0.53.
        val density = mContext.resources.displayMetrics.density
        // 按屏幕密度计算缩放比例
        val scaleW = 3f / density

        val spineFragment = SpineFragment.newInstance(
            "spine/$spineName/$spineName.atlas",
            "spine/$spineName/$spineName.json",
            1 / scaleW * 0.80f
        )

        spineFragment.setHost(object : SpineHost {
            override fun isDebugEnabled() = false
            override fun registerView(control: SpineView) {
                val view = findViewById<View>(R.id.iv)
                control.setOffset(
                    ScreenUtil.getScreenWidth() / 2f - ScreenUtil.dpToPx(10f),
                    ScreenUtil.getScreenHeight() / 2f - view.height / 4
                )
                // Plays animName once, then loops "idle". The completion is posted to the main
                // thread because this callback comes from the Spine view.
                control.playAnimation(0, animName, false) {
                    control.playAnimation(0, "idle", true, null)

                    mainHandler.post { onComplete?.invoke() }
                }
            }
        })

        // Replacing the fragment in fl_spine keeps at most one Spine fragment there.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_spine, spineFragment)
            .commitAllowingStateLoss()
    }

    /**
     * 渐隐渐现动画
     */
    private fun fadeContent(isShow: Boolean, onComplete: (() -> Unit)?) {
        // If the dialog is not attached, the callback runs immediately, so dismiss still reaches
        // cleanup.
        if (!isAdded) {
            onComplete?.invoke()
            return
        }

        val flView = findViewById<View>(R.id.fl)

        if (isShow) {
            flView.visibility = View.INVISIBLE
            // Content stays invisible and the fade-in is posted to run on a later pass of the main
            // loop, after which the title sequence starts.
            flView.post { showContentAfterLayout(flView, onComplete) }
        } else {
            // If a fade is already running, this returns without invoking onComplete. A repeated
            // dismiss during the fade-out therefore does nothing, and cleanup runs once, from the
            // first fade.
            if (AnimUtils.isAnimating(flView)) return
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            animation.duration = 100
            animation.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    super.onAnimationEnd(animation)
                    onComplete?.invoke()
                }
            })
            flView.startAnimation(animation)
        }
    }

    private fun showContentAfterLayout(flView: View, onComplete: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        flView.animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        onComplete?.invoke()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back presses and outside touches cannot close the dialog, so it closes only through the
        // click path.
        setCancelable(false)
        super.show(manager, tag)
    }

    override fun dismiss() {
        // Closing always goes through the 100 ms fade-out before super.dismiss.
        fadeContent(false) { cleanupAndDismiss() }
    }

    private fun cleanupAndDismiss() {
        // Removes the scheduled task, stops Spine and disposes any live subscriptions before the
        // base dismissal.
        pendingHideTask?.let { mainHandler.removeCallbacks(it) }
        ImageUtils.removeAllFragments(childFragmentManager)
        findViewById<View>(R.id.fl_spine).visibility = View.GONE
        disposables.forEach { if (!it.isDisposed) it.dispose() }
        // callback runs from onDismissed (calling it here too paid the album reward twice).
        super.dismiss()
    }

    companion object {
        /**
         * 展示奖励弹窗
         */
        fun show10(context: Context, rewardCount: Int, callback: (() -> Unit)?) {
            // The context is cast to FragmentActivity, so any other kind of context throws
            // ClassCastException here.
            AtlasRewardDialog(context).showReward(
                (context as FragmentActivity).supportFragmentManager,
                rewardCount,
                callback,
            )
        }
    }
}
