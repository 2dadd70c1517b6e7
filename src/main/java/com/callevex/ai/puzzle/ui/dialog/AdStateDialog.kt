/*
 * Shows a panel with the stored image count and ad debug info, plus buttons to refresh it, open
 * the mediation debugger and close it; the companion show only builds the panel in debug builds.
 * initData starts a background count of all image records, and the result fills the state text,
 * which onResume and the refresh button also redraw. Opening the panel plays a drop-from-top enter
 * animation. dismiss first disposes the pending count subscriptions, then plays the exit animation
 * and calls the base dismiss only when that animation ends.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import ads.manager.AdManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.applovin.sdk.AppLovinSdk
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import io.reactivex.disposables.Disposable
import animation.AnimUtils
import io.reactivex.ObservableEmitter as RxEmitter
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.zaldelia.rxlife.rx.RxTask
import kotlin.math.min

class AdStateDialog(context: Context) : BaseDialog(context, R.layout.dialog_ad_state) {
    /**
     * Collects each subscription from observeMaterialCount so dismiss can dispose them before the
     * dialog closes.
     */
    private val disposables = ArrayList<Disposable>()

    /**
     * Stays 0 until the first query result arrives, so any redraw before that shows a count of 0.
     */
    private var materialCount = 0
    override fun initData() {
        super.initData()
        observeMaterialCount()
    }

    /**
     * 监听素材数量
     */
    private fun observeMaterialCount() {
        object : RxTask<Int>() {
            override fun onSubscribe(disposable: Disposable) {
                super.onSubscribe(disposable)
                disposables.add(disposable)
            }

            override fun subscribe(emitter: RxEmitter<Int>) {
                super.subscribe(emitter)
                // Emits a single value, the size of the full queryAll result, and then completes,
                // so the count is read once per initData and not tracked afterwards.
                emitter.onNext(ImageInfoDao.getInstance().queryAll().size)
                emitter.onComplete()
            }

            override fun onNext(value: Int) {
                super.onNext(value)
                materialCount = value
                updateStateText()
            }
        }
    }

    private fun updateStateText() {
        val textView = findViewById<AppCompatTextView>(R.id.tv_state)
        // Rebuilt on each call from the cached count and the current AdManager.getDebugInfo, so
        // refresh picks up new ad state but not a new image count.
        textView.text = "素材总数:${materialCount}\n" + AdManager.getDebugInfo()
    }

    private fun animateVisibility(show: Boolean, dismissCall: (() -> Unit)? = null) {
        // When the dialog is not attached, the animation is skipped and the callback runs at once,
        // so dismiss still reaches the base dismiss.
        if (!isAdded) {
            dismissCall?.invoke()
            return
        }
        if (show) {
            val flView = findViewById<View>(R.id.fl)
            // Hidden, then posted, so layout can run first and flRoot has a real width and height
            // for the large-screen scaling in playEnterAnimation.
            flView.visibility = View.INVISIBLE
            flView.post {
                playEnterAnimation(flView, this@AdStateDialog, dismissCall)
            }
        } else {
            val flRoot = findViewById<View>(R.id.fl_root)
            // While AnimUtils reports flRoot as animating, a repeated dismiss returns here and its
            // callback is dropped, so only the first exit animation triggers the base dismiss.
            if (AnimUtils.isAnimating(flRoot)) {
                return
            }

            val viewBg = findViewById<View>(R.id.view_bg)
            val bgExitAnimation =
                AnimationUtils.loadAnimation(context, R.anim.alpha_exit_anim).apply {
                    duration = ANIMATION_DURATION
                }
            viewBg.startAnimation(bgExitAnimation)

            val rootAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_to_top).apply {
                duration = ANIMATION_DURATION
                interpolator = AnimUtils.getInterpolator()
                setAnimationListener(object : AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        super.onAnimationEnd(animation)
                        // This is the only place the base dismiss runs on the animated path.
                        dismissCall?.invoke()
                    }
                })
            }
            flRoot.startAnimation(rootAnimation)
        }
    }

    private fun playEnterAnimation(
        flView: View, rootView: AdStateDialog, onAnimationEnd: (() -> Unit)?
    ) {
        flView.visibility = View.VISIBLE
        val findViewById = rootView.findViewById<View>(R.id.view_bg)
        val bgEnterAnimation =
            AnimationUtils.loadAnimation(rootView.context, R.anim.alpha_enter_anim)

        // setAnimation only attaches the animation, and it plays when the view next draws.
        findViewById.setAnimation(bgEnterAnimation)

        val enterAnimation = AnimationUtils.loadAnimation(
            rootView.context, R.anim.enter_from_top
        ).apply {
            duration = ANIMATION_DURATION
            interpolator = AnimUtils.getInterpolator()
        }

        val flRoot = rootView.findViewById<View>(R.id.fl_root)
        if (ScreenUtil.isLargeScreen()) {
            //大屏幕缩放
            val min = min(
                ScreenUtil.getScreenWidth() / 2f / flRoot.width,
                ScreenUtil.getScreenHeight() / 2f / flRoot.height
            )
            flRoot.scaleX = min
            flRoot.scaleY = min
        }

        flRoot.setAnimation(enterAnimation)
        // Fires right after the animations are attached, not when they finish.
        onAnimationEnd?.invoke()
    }

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.iv_close, R.id.tv_refresh,R.id.tv_ad)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_refresh), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_ad), 0.95f)
    }

    override fun onResume() {
        super.onResume()
        updateStateText()
    }

    override fun onShow() {
        super.onShow()
        animateVisibility(true)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.tv_refresh -> {
                updateStateText()
            }

            R.id.tv_ad -> {
                // Outside debug builds, a tap here only plays the sound effect.
                if (BuildConfig.APP_DEBUG) {
                    AppLovinSdk.getInstance(context).showMediationDebugger()
                }
            }

            R.id.iv_close -> {
                dismiss()
            }
        }
    }

    override fun dismiss() {
        // Disposing the subscriptions first stops a late count result from redrawing a dialog that
        // is closing.
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        animateVisibility(false) {
            callSuperDismiss()
        }
    }

    /**
     * Lets the exit callback reach the base dismiss, because calling dismiss again would go back
     * through the override and its animation.
     */
    private fun callSuperDismiss() {
        super.dismiss()
    }

    companion object {
        /**
         * Used by both exit animations and the panel enter animation, while the background fade-in
         * keeps the duration from its resource.
         */
        private const val ANIMATION_DURATION = 600L

        fun show(context: Context) {
            if (BuildConfig.APP_DEBUG) {
                val customerServiceDialog = AdStateDialog(context)
                // Requires context to be a FragmentActivity, otherwise the cast throws.
                customerServiceDialog.show((context as FragmentActivity).supportFragmentManager, null)
            }
        }
    }
}
