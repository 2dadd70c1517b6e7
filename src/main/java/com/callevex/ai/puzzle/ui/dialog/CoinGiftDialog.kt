/*
 * Shows a non-cancelable coin gift dialog that fades its content in, plays a Spine animation over
 * it, and then hands off to CoinGiftDialog2. Control runs onShow → animateVisibility(true) →
 * loadSpine, whose setup lambda runs when the Spine fragment calls registerView. When that
 * animation ends, or at once if Spine is unavailable, CoinGiftDialog2 opens with callbacks that
 * hide the Spine layers and dismiss this dialog. dismiss fades out, then finishDismiss cleans up,
 * closes and runs the stored callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import app.util.ScreenUtil
import ads.manager.EventLogger
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import io.reactivex.disposables.Disposable
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener

class CoinGiftDialog : BaseDialog,
    SpineHost {

    constructor(context: Context) : super(context, R.layout.dialog_coin_gift)

    constructor() : super()

    companion object {
        // Logs a display event, then shows the dialog on the activity's fragment manager; mContext
        // must be a FragmentActivity or the cast throws ClassCastException.
        fun show9(mContext: Context, callback: (() -> Unit)? = null) {
            EventLogger.logEvent("ads","ad_other","ad_coin_gift_event_display")
            val dialog = CoinGiftDialog(mContext)
            val fragmentManager = (mContext as FragmentActivity).supportFragmentManager
            dialog.showWithCallback(fragmentManager, callback)
        }
    }

    private var spineFragment: SpineFragment? = null
    private val disposables = mutableListOf<Disposable>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private var onFinished: (() -> Unit)? = null
    override fun isDebugEnabled(): Boolean = false

    // ==========================================================================
    // region BaseDialog 生命周期
    // ==========================================================================

    override fun onShow() {
        super.onShow()
        animateVisibility(true) {
            loadSpine("lanjingling", "star") {
                // The first lambda removes the Spine fragment synchronously and hides the Spine
                // and content layers; the second closes this dialog through the animated dismiss.
                CoinGiftDialog2.showDialog(
                    mContext, childFragmentManager,
                    {
                        spineFragment?.let {
                            childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
                        }
                        findViewById<View>(R.id.fl_spine).visibility = View.GONE
                        findViewById<View>(R.id.rl_content).visibility = View.GONE
                    },
                    { dismiss() }
                )
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back presses and outside taps cannot cancel, so closing goes through dismiss.
        setCancelable(false)
        super.show(manager, tag)
    }

    fun showWithCallback(manager: FragmentManager, callback: (() -> Unit)?) {
        this.onFinished = callback
        show(manager, null)
    }

    // endregion

    // ==========================================================================
    // region Spine 动画
    // ==========================================================================

    override fun registerView(control: SpineView) {
        // Runs the setup prepared by loadSpine; does nothing while spineSetup is still null.
        spineSetup?.invoke(control)
    }

    private var spineSetup: ((SpineView) -> Unit)? = null

    private fun loadSpine(name: String, animName: String, showEnd: (() -> Unit)?) {
        // Without Spine the handoff in onShow happens at once, with no animation.
        if (!SpineFragment.isAvailable()) {
            showEnd?.invoke()
            return
        }

        // 按屏幕密度换算 Spine 缩放比例
        val scale = 1f / (3f / mContext.resources.displayMetrics.density)

        val fragment = SpineFragment.newInstance(
            "spine/$name/$name.atlas",
            "spine/$name/$name.json",
            scale
        )

        spineFragment = fragment
        fragment.setHost(this)
        // The commit is asynchronous; spineSetup is assigned right after it in the same call,
        // before the transaction executes.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_spine, fragment)
            .commitAllowingStateLoss()

        spineSetup = { control ->
            val ivCoin = findViewById<View>(R.id.iv)
            val loc = IntArray(2)
            ivCoin.getLocationOnScreen(loc)
            val centerX = ScreenUtil.getScreenWidth() / 2f - ScreenUtil.dpToPx(20f)
            val centerY = ScreenUtil.getScreenHeight() - loc[1] - ivCoin.height / 2f
            control.setOffset(centerX, centerY)
            control.playAnimation(0, animName, false) {
                // Posts to the main looper so showEnd and the looping IDLE animation run on the
                // main thread after the one-shot animation completes.
                handler.post {
                    showEnd?.invoke()
                    control.playAnimation(0, "IDLE", true, null)
                }
            }
            val ivBg = findViewById<View>(R.id.iv_bg)
            ivBg.visibility = View.VISIBLE
            val fadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            fadeAnim.duration = 80
            ivBg.setAnimation(fadeAnim)
        }
    }

    // endregion

    // ==========================================================================
    // region 进场/关闭动画
    // ==========================================================================

    private fun animateVisibility(show: Boolean, callback: (() -> Unit)?) {
        // When the fragment is not attached, skip the animation and run the callback directly.
        if (!isAdded) { callback?.invoke(); return }

        val flView = findViewById<View>(R.id.fl)
        if (show) {
            flView.visibility = View.INVISIBLE
            // Post defers the enter animation until fl has been laid out; fl stays invisible until
            // then.
            flView.post { runEnterAnimation(flView, this, callback) }
        } else {
            // A dismiss while fl is still animating returns here without running the callback, so
            // repeated dismiss calls do not stack.
            if (AnimUtils.isAnimating(flView)) return

            ImageUtils.removeAllFragments(childFragmentManager)
            findViewById<View>(R.id.fl_spine).visibility = View.GONE

            val fadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            fadeAnim.duration = 100
            fadeAnim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(p0: Animation?) {
                    super.onAnimationEnd(p0)
                    callback?.invoke()
                }
            })
            flView.startAnimation(fadeAnim)
        }
    }

    private fun runEnterAnimation(flView: View, dialog: CoinGiftDialog, callback: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val fadeAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        fadeAnim.duration = 100
        flView.setAnimation(fadeAnim)
        // The callback runs right away, alongside the 100 ms fade, not after it ends.
        callback?.invoke()
    }

    override fun dismiss() {
        animateVisibility(false) {
            finishDismiss()
        }
    }

    private fun finishDismiss() {
        ImageUtils.removeAllFragments(childFragmentManager)
        // Disposes any subscription not yet disposed, then closes the dialog and only afterwards
        // runs onFinished.
        for (d in disposables) if (!d.isDisposed) d.dispose()
        super.dismiss()
        onFinished?.invoke()
    }

    // endregion
}
