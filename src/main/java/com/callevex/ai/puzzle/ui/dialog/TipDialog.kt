/*
 * Shows a confirm dialog with a tip text, an OK button, an optional cancel button and an optional
 * checkbox, animating it in on show and out before removal. showWithTip or create stores the tip,
 * hideCancel and the OK callback, then shows the dialog. initData then writes the stored values
 * into the views. Both buttons and dismiss go through animateDismiss(false), whose exit animation
 * ends in dismissBase followed by the caller's callbacks. tv_cancel and dismiss run
 * cancelCallback, while tv_ok runs checkCallback and then okCallback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.MusicController
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog

/**
 * The setters only store their values until the dialog is added; initData applies them again once
 * the views exist, so they may be called before or after show.
 */
class TipDialog : BaseDialog {
    /**
     * Applied only in initData, so it must be set before the views are built, which showWithTip
     * does.
     */
    private var hideCancel: Boolean = false
    private var tipText = ""
    /**
     * Empty strings mean "not set": the refresh methods then leave the layout's own text, so
     * passing an empty string cannot clear a text.
     */
    private var checkText: String = ""
    private var okText: String = ""
    private var cancelText: String = ""

    /**
     * Both tv_cancel and dismiss run this, so any dismiss through this class counts as a cancel.
     */
    private var cancelCallback: (() -> Unit)? = null
    private var okCallback: (() -> Unit)? = null
    /**
     * Receives the checkbox state when tv_ok is clicked, before okCallback runs.
     */
    private var checkCallback: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context, R.layout.dialog_tip)
    constructor() : super()

    /**
     * 带回调的取消按钮
     * - content: 按钮文本
     * - callback: 点击取消或关闭时的回调
     */
    fun setCancelButton(content: String, callback: (() -> Unit)?) {
        cancelText = content
        cancelCallback = callback
        refreshCancelText()
    }

    /**
     * 设置确定按钮文本
     * - content: 按钮文本
     */
    fun setOkText(content: String) {
        okText = content
        refreshOkText()
    }

    /**
     * 带回调的checkbox选择框
     * - msg: checkbox文本
     * - cbCall: 点击确定时回调选中状态
     */
    fun setCheckBox(msg: String, cbCall: (Boolean) -> Unit) {
        checkText = msg
        checkCallback = cbCall
        refreshCheckBox()
    }

    /**
     * 使用 FragmentManager + 文本 显示对话框
     * - manager: FragmentManager
     * - tip: 提示文本
     * - hideCancel: 是否隐藏取消按钮
     * - callback: 点击确定的回调
     */
    fun showWithTip(manager: FragmentManager, tip: String, hideCancel: Boolean, callback: (() -> Unit)?) {
        // The fields are set before show so that initData, which runs after show, reads them.
        this@TipDialog.okCallback = callback
        this@TipDialog.hideCancel = hideCancel
        tipText = tip
        show(manager, null)
    }

    companion object {
        fun create(context: Context, hideCancel: Boolean, tip: String, callback: (() -> Unit)? = null): TipDialog {
            val dialog = TipDialog(context)
            // The cast throws unless context is a FragmentActivity. The dialog is returned after
            // show has been requested, so the caller may still call the setters.
            val fm = (context as FragmentActivity).supportFragmentManager
            dialog.showWithTip(fm, tip, hideCancel, callback)
            return dialog
        }
    }

    /**
     * The exit path animates both view_bg and fl_root, but only fl_root's animation carries
     * callback, so callback is attached once.
     */
    private fun animateDismiss(enterAnim: Boolean, callback: (() -> Unit)? = null) {
        // 未添加到界面时直接回调
        if (!isAdded()) callback?.invoke()
        else {
            if (enterAnim) {
                val flView = findViewById<View>(R.id.fl)
                flView.visibility = View.INVISIBLE
                flView.post {
                    playEnterAnimation(flView, this, callback = callback)
                }
            }
            // 退出时播放退出动画
            else {
                val flView = findViewById<View>(R.id.fl_root)
                // Any exit request while fl_root is still animating returns without running
                // callback, for example a click during the 380 ms enter animation. The click is
                // then ignored and the dialog stays open.
                if (AnimUtils.isAnimating(flView)) return

                findViewById<View>(R.id.view_bg).let {
                    val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                    // Both exit animations use 180 ms, so the background and the card finish
                    // together.
                    anim.duration = 180
                    it.startAnimation(anim)
                }
                // 播放动画并在动画结束时调用回调
                val anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_exit_anim)
                anim.duration = 180
                anim.interpolator = LinearInterpolator()
                anim.setAnimationListener(AnimationEndListener(callback))
                flView.startAnimation(anim)
            }
        }
    }

    private fun playEnterAnimation(flView: View, dialog: TipDialog, callback: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        dialog.findViewById<View>(R.id.view_bg).let {
            val anim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
            anim.duration = 380
            it.animation = anim
        }
        val anim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.scale_enter_anim)
        anim.duration = 380
        anim.interpolator = AnimUtils.getInterpolator()
        dialog.findViewById<View>(R.id.fl_root).let {
            if (ScreenUtil.isLargeScreen()) {
                // Takes the smaller of half the screen width over the card width and half the
                // screen height over the card height. A 1600×1000 screen with a 1000×400 card
                // gives min(0.8, 1.25) = 0.8, which shrinks the card.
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

    private fun refreshCancelText() {
        // Before the dialog is added the views are not available, so only the stored field is
        // kept.
        if (!isAdded()) return
        // 若设置了文本则覆盖
        if (cancelText.isNotEmpty()) {
            findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_cancel).text = cancelText
        }
    }

    private fun refreshCheckBox() {
        if (!isAdded()) return
        // With an empty checkText the checkbox keeps its layout visibility, because this method
        // only makes it VISIBLE and never hides it.
        if (checkText.isNotEmpty()) {
            val cb = findViewById<androidx.appcompat.widget.AppCompatCheckBox>(R.id.cb)
            cb.visibility = View.VISIBLE
            cb.text = checkText
        }
    }

    private fun refreshOkText() {
        if (!isAdded()) return
        // 若设置了文本则覆盖
        if (okText.isNotEmpty()) {
            findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_ok).text = okText
        }
    }

    override fun initViews() {
        super.initViews()
        setClickListeners(
            R.id.tv_cancel,
            R.id.tv_ok,
        )
        // 按压触发动画效果
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_cancel), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_ok), 0.95f)
    }

    override fun initData() {
        super.initData()
        // 默认显示取消按钮，若设置了 hideCancel 则隐藏
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_cancel).visibility = if(hideCancel) View.GONE else View.VISIBLE
        val tvContent = findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.tv_content)
        tvContent.text = tipText
        // These refreshes now find the views, so they apply values that setters stored before the
        // dialog was added.
        refreshCheckBox()
        refreshOkText()
        refreshCancelText()
    }

    override fun onShow() {
        super.onShow()
        animateDismiss(true)
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when(v?.id) {
            R.id.tv_cancel -> {
                animateDismiss(false) {
                    // dismissBase runs before the caller's callback, so the dialog is already
                    // being removed when cancelCallback runs.
                    dismissBase()
                    cancelCallback?.invoke()
                }
            }
            R.id.tv_ok -> {
                animateDismiss(false) {
                    dismissBase()
                    // The checkbox state is read when the exit animation's callback runs, not at
                    // the moment of the click.
                    checkCallback?.invoke(findViewById<androidx.appcompat.widget.AppCompatCheckBox>(R.id.cb).isChecked)
                    okCallback?.invoke()
                }
            }
        }
    }

    override fun dismiss() {
        animateDismiss(false) {
            // A dismiss from outside also runs cancelCallback, the same as the tv_cancel button.
            dismissBase()
            cancelCallback?.invoke()
        }
    }

}
