/*
 * Shows a non-cancelable reward dialog for a limited-time prop, with the prop icon, the limit in
 * whole minutes and a continue button. create casts the context to a FragmentActivity and calls
 * showProp, which stores the prop id, limit and close callback before show, so initData can read
 * them. onShow fades in the container and pops the title in. A continue click plays a sound and
 * dismisses: the container fades out, subscriptions are disposed, the base dialog closes and the
 * callback runs.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.config.PuzzleStyle
import app.util.ScaleTouchEffect
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import io.reactivex.disposables.Disposable
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener

/**
 * 道具限定活动奖励弹窗
 *
 * @see BaseDialog 基类
 * @see ImageUtils 图片工具类
 * @see MusicController 音效控制器
 */
class PropLimitRewardDialog : BaseDialog {
    
    /**
     * Disposed at the end of the dismiss fade-out, skipping any that are already disposed.
     */
    private val disposables = mutableListOf<Disposable>()
    private var dismissCallback: (() -> Unit)? = null
    /**
     * Read by initData to choose the icon; showProp replaces it before the dialog is shown.
     */
    private var propId: Int = 10002
    /**
     * Zero or negative leaves the time text empty.
     */
    private var limitMillis: Long = 0
    
    /** 默认构造函数 */
    constructor() : super()
    
    /**
     * 构造函数
     * @param ctx Context
     */
    constructor(ctx: Context) : super(ctx, R.layout.dialog_prop_limit_reward)
    
    override fun initListeners() {
        super.initListeners()
        setClickListeners(R.id.ll_continue)
        
        // 为按钮添加触摸缩放效果
        val llContinue = findViewById<View>(R.id.ll_continue)
        // The button shrinks to 90% of its size while pressed.
        ScaleTouchEffect.attachTouchScale(llContinue, 0.9f)
    }
    
    override fun show(manager: FragmentManager, tag: String?) {
        // Set before super.show so the back key and outside taps cannot close the dialog; only the
        // continue button closes it.
        isCancelable = false
        super.show(manager, tag)
    }
    
    override fun initData() {
        super.initData()
        findViewById<AppCompatImageView>(R.id.iv_img).setImageResource(
            PuzzleStyle.getPropIcon(
                propId,
                1,
                true
            )
        )
        val tvTime = findViewById<AppCompatTextView>(R.id.tv_time)
        if (limitMillis > 0) {
            // Integer division drops partial minutes: 150000 ms gives 150 s, then 2 min, and 59000
            // ms gives 0.
            val min = (limitMillis / 1000 / 60).toInt()
            tvTime.text = getString(R.string.jig_prop_limit_time, min.toString())
        } else {
            tvTime.text = ""
        }
    }
    
    override fun onShow() {
        super.onShow()
        // The title animation is passed as the callback, so it starts once the container's fade-in
        // has been set.
        animateVisibility(true) {
            // 标题
            val ySp = ObjectAnimator.ofFloat(findViewById<View>(R.id.tv_title), "scaleY", 0.9f, 1f)
            val xSp = ObjectAnimator.ofFloat(findViewById<View>(R.id.tv_title), "scaleX", 0.3f, 1f)
            // Alpha goes from 0 to 1 and then holds at 1 for the rest of the duration.
            val xAlpha = ObjectAnimator.ofFloat(findViewById<View>(R.id.tv_title), "alpha", 0f, 1f, 1f)
            xSp.interpolator = OvershootInterpolator(6f)
            ySp.interpolator = OvershootInterpolator(6f)
            val setTitle = AnimatorSet()
            setTitle.playTogether(xSp, ySp, xAlpha)
            // Starts 100 ms after the reveal and runs 800 ms; the overshoot of 6 makes the title
            // stretch past full size before settling.
            setTitle.startDelay = 100
            setTitle.duration = 800
            setTitle.start()
        }
    }
    
    /**
     * 显示弹窗
     * @param manager FragmentManager
     * @param propId 道具ID
     * @param limitMillis 限时时长(毫秒)
     * @param callback 弹窗关闭回调
     */
    fun showProp(manager: FragmentManager, propId: Int, limitMillis: Long, callback: (() -> Unit)?) {
        dismissCallback = callback
        // These fields are set before show() because initData reads them.
        this.propId = propId
        this.limitMillis = limitMillis
        show(manager, null)
    }
    
    override fun dismiss() {
        // The base dismiss and the close callback run only after the fade-out ends, or at once
        // when the fragment is not added.
        animateVisibility(false) {
            // 释放订阅
            disposables.forEach {
                if (!it.isDisposed()) {
                    it.dispose()
                }
            }
            super.dismiss()
            dismissCallback?.invoke()
        }
    }
    
    /**
     * 显示/隐藏动画
     * @param show 显示/隐藏
     * @param callback 结束回调
     */
    private fun animateVisibility(show: Boolean, callback: (() -> Unit)?) {
        // With no attached views there is nothing to animate, so the callback runs directly and
        // dismiss still completes.
        if (!isAdded) {
            callback?.invoke()
            return
        }
        
        val flView = findViewById<View>(R.id.fl)
        if (show) {
            ImageUtils.startRotation(findViewById<View>(R.id.iv_light), 8000L)
            flView.visibility = View.INVISIBLE
            // The container stays invisible until the posted reveal runs on a later pass of the
            // main thread's message queue.
            flView.post { revealView(flView, this, callback) }
        } else {
            // Returns without running the callback, so a dismiss made while the container is still
            // animating does nothing.
            if (AnimUtils.isAnimating(flView)) {
                return
            }
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            // Overrides the duration from the animation resource, making the exit fade last 100
            // ms.
            animation.duration = 100
            animation.setAnimationListener(AnimationEndListener(callback))
            flView.startAnimation(animation)
        }
    }
    
    /**
     * 显示动画
     * @param view 目标视图
     * @param dialog 当前弹窗
     * @param callback 动画完成回调
     */
    private fun revealView(
        view: View,
        dialog: PropLimitRewardDialog,
        callback: (() -> Unit)?
    ) {
        view.visibility = View.VISIBLE
        val animation: Animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        view.animation = animation
        // The callback runs right after the fade-in is set, not when it ends, so the title
        // animation overlaps the fade-in.
        callback?.invoke()
    }
    
    /**
     * 动画结束监听器
     * @param callback 结束回调
     */
    private class AnimationEndListener(private val callback: (() -> Unit)?) :
        AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            super.onAnimationEnd(animation)
            callback?.invoke()
        }
    }
    
    /**
     * 点击事件处理
     * @param view 点击视图
     */
    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // The sound plays for every click routed here, before the view id is checked.
        MusicController.playSoundEffect()
        val id = view?.id
        when (id) {
            /** 继续 */
            R.id.ll_continue -> {
                this.dismiss()
            }
        }
    }
    
    companion object {
        /**
         * 创建并显示弹窗
         * @param ctx Context
         * @param propId 道具ID
         * @param limitMillis 限时时长
         * @param callback 关闭回调
         */
        fun create(
            ctx: Context,
            propId: Int,
            limitMillis: Long,
            callback: (() -> Unit)? = null
        ): PropLimitRewardDialog {
            val dialog = PropLimitRewardDialog(ctx)
            // The context must be a FragmentActivity, or this cast throws a ClassCastException.
            val fragmentManager = (ctx as FragmentActivity).supportFragmentManager
            dialog.showProp(fragmentManager, propId, limitMillis, callback)
            return dialog
        }
    }
}
