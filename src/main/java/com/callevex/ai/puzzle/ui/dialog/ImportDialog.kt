/*
 * Shows a bottom-sheet import dialog where the user can take a photo or choose one from the album.
 * It slides in when shown, and every close runs through an exit animation before the real dismiss.
 * While it is open it listens on RxBus for a chosen image path, and when one arrives it closes and
 * then opens Import2Activity with that path. The app's guide is turned off by showDialog and
 * turned back on once the exit finishes.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.ScaleTouchEffect
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.activity.Import2Activity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import io.reactivex.disposables.Disposable
import animation.AnimationListener
import com.zaldelia.rxlife.rx.SafeObserver

class ImportDialog : BaseDialog {

    /**
     * Filled by onSubscribe and disposed in exitThen, so the RxBus subscription lasts only as long
     * as the dialog is open.
     */
    private val disposables = mutableListOf<Disposable>()
    /**
     * Set by showDialog and called after the dismiss, before any exitThen-specific action.
     */
    private var endCallback: (() -> Unit)? = null

    constructor(context: Context) : super(context, R.layout.dialog_import)
    constructor() : super()

    private fun subscribeRxBus() {
        // Only these two events are handled. The first carries an image path, and the second opens
        // the picker again with the same request code 1002 used by the album button.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { rxBusEvent ->
                rxBusEvent.event == "sys_select_img" || rxBusEvent.event == "sys_request_image_result"
            }
            .safeSubscribe(object : SafeObserver<RxBusEvent<*>>() {
                override fun onNext(t: RxBusEvent<*>) {
                    super.onNext(t)
                    when (t.event) {
                        "sys_select_img" -> {
                            // A null or empty path is ignored, and the dialog stays open.
                            val path = t.data as String?
                            if (!TextUtils.isEmpty(path)) {
                                // The activity starts only after the exit animation and dismiss
                                // have finished.
                                exitThen {
                                    Import2Activity.start(mContext, path!!)
                                }
                            }
                        }

                        "sys_request_image_result" -> {
                            ImageUtils.pickImage(mContext as Activity, 1002)
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables.add(d)
                }
            })
    }

    /**
     * The order of steps is the exit animation, disposing the subscriptions, the real dismiss,
     * turning the guide back on, endCallback, and then end.
     */
    private fun exitThen(end: (() -> Unit)? = null) {
        animateDialog(false) {
            // 取消订阅
            for (d in disposables) {
                if (!d.isDisposed) {
                    d.dispose()
                }
            }

            // 手动调用父类的dismiss方法，不可调用子类的dismiss方法
            callSuperDismiss()

            MainApplication.setGuideEnabled(true)

            endCallback?.invoke()
            end?.invoke()
        }
    }

    /**
     * 调用父类的dismiss()
     */
    private fun callSuperDismiss() {
        super.dismiss()
    }

    private fun animateDialog(enter: Boolean, onEnd: (() -> Unit)? = null) {
        // When the dialog is not attached, the animation is skipped and onEnd runs at once, so the
        // close still finishes.
        if (!isAdded) {
            onEnd?.invoke()
            return
        }
        if (enter) {
            // The panel is hidden until the next layout pass so it does not flash before the
            // slide-in starts.
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE
            flView.post {
                startEnterAnimation(flView, onEnd)
            }
        } else {
            val flView = findViewById<View>(R.id.fl_root)
            // A second exit request made during the exit animation returns here without running
            // its own onEnd.
            if (AnimUtils.isAnimating(flView)) {
                return
            }
            val viewBg = findViewById<View>(R.id.view_bg)
            val alphaExitAnim = AnimationUtils.loadAnimation(
                mContext,
                R.anim.alpha_exit_anim
            )
            alphaExitAnim.duration = 380
            viewBg.startAnimation(alphaExitAnim)
            val exitFromBottom = AnimationUtils.loadAnimation(
                mContext,
                R.anim.exit_from_bottom
            )
            exitFromBottom.duration = 380
            exitFromBottom.interpolator = LinearInterpolator()
            exitFromBottom.setAnimationListener(ExitAnimationListener(onEnd))
            flView.startAnimation(exitFromBottom)
        }
    }

    private fun startEnterAnimation(flView: View, onEnd: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val viewBg = findViewById<View>(R.id.view_bg)
        val alphaEnterAnim = AnimationUtils.loadAnimation(
            mContext,
            R.anim.alpha_enter_anim
        )
        alphaEnterAnim.duration = 380
        viewBg.animation = alphaEnterAnim
        val enterFromBottom = AnimationUtils.loadAnimation(
            mContext,
            R.anim.enter_from_bottom
        )
        enterFromBottom.duration = 380
        enterFromBottom.interpolator = DecelerateInterpolator()
        val innerFl = findViewById<View>(R.id.fl_root)
        innerFl.animation = enterFromBottom
        // This runs straight away, not when the enter animation finishes.
        onEnd?.invoke()
    }

    override fun initViews() {
        super.initViews()
        subscribeRxBus()
        // fl_root has no branch in onViewClick. Registering it only makes the panel take its own
        // taps, although the click sound still plays.
        setClickListeners(R.id.iv_choose_album, R.id.iv_take, R.id.fl_root, R.id.iv_cancel, R.id.view_bg)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_cancel), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_take), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_choose_album), 0.95f)
    }

    override fun onShow() {
        super.onShow()
        animateDialog(true)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.iv_take -> {
                // With permission granted, this only posts sys_request_image_capture. This dialog
                // does not subscribe to that event.
                ImageUtils.requestMediaPermissions(
                    mContext as Activity,
                    1004,
                    true
                ) { isGranted ->
                    if (isGranted) {
                        // 发送拍照请求事件
                        RxBus.getInstance().post(RxBusEvent("sys_request_image_capture", ""))
                    }
                }
            }

            R.id.iv_choose_album -> {
                ImageUtils.requestStoragePermissions(
                    mContext as Activity,
                    1003,
                    true
                ) { isGranted ->
                    if (isGranted) {
                        // The request code 1002 matches the one used when sys_request_image_result
                        // arrives.
                        ImageUtils.pickImage(mContext as Activity, 1002)
                    }
                }
            }

            R.id.view_bg, R.id.iv_cancel -> {
                // This goes through the overridden dismiss(), so the exit animation plays first.
                dismiss()
            }
        }
    }

    companion object {
        fun show(activity: Activity, onDismissed: (() -> Unit)? = null) {
            val dialog = ImportDialog(activity)
            // The activity must be a FragmentActivity, or this cast throws.
            val fragmentManager = (activity as FragmentActivity).supportFragmentManager
            dialog.showDialog(fragmentManager, onDismissed)
        }
    }

    private class ExitAnimationListener(private val onEnd: (() -> Unit)?) : AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            super.onAnimationEnd(animation)
            onEnd?.invoke()
        }
    }

    /**
     * Show dialog
     *
     * @param manager [FragmentManager]
     * @param onDismissed 对话框关闭后调用
     */
    fun showDialog(manager: FragmentManager, onDismissed: (() -> Unit)?) {
        endCallback = onDismissed
        // The guide stays off until exitThen turns it back on.
        MainApplication.setGuideEnabled(false)
        show(manager, null)
    }

    override fun dismiss() {
        // 先播放退出动画，再真正关闭
        exitThen()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back presses and outside touches do not cancel the dialog, so it closes only through the
        // view_bg and iv_cancel taps or a selected image, and each of these animates.
        setCancelable(false)
        super.show(manager, tag)
    }
}
