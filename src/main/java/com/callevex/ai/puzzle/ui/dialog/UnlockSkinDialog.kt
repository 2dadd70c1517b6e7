/*
 * Shows a dialog that offers to unlock one skin with coins, a rewarded ad or a subscription,
 * depending on the bean's unlockType. open stores the bean and callbacks and then shows the
 * dialog. initViews wires clicks, subscribes to "sub_change" bus events and registers with
 * AdManager, initData colors the ad button and binds the skin, and onShow plays the enter
 * animation. Every dismissal runs the exit animation first and then dismissInternal, which
 * unregisters, disposes subscriptions, closes the dialog and calls dismissCallback. After a
 * successful unlock, okCallback runs last.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.SkinBean
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import com.zaldelia.rxlife.rx.SafeObserver
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rxbus.RxBus
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import ads.manager.AdManager
import ads.manager.EventLogger

/**
 * Implementing RewardListener lets AdManager call onRewarded, which recolors the ad button while
 * this dialog is registered.
 */
class UnlockSkinDialog : BaseDialog, RewardListener {
    private var skinBean: SkinBean? = null

    /**
     * Filled by subscribeSubChange and disposed in both onDestroyView and dismissInternal; the
     * isDisposed check makes the second pass harmless, and the list is never cleared.
     */
    private val disposables = mutableListOf<Disposable>()
    /**
     * Runs only after a coin or ad unlock, after dismissInternal has already invoked
     * dismissCallback.
     */
    private var okCallback: (() -> Unit)? = null
    /**
     * Runs on every dismissal that reaches dismissInternal, including successful unlocks.
     */
    private var dismissCallback: (() -> Unit)? = null

    constructor(context: Context) : super(context, R.layout.dialog_unlock_skin)

    constructor() : super()


    /**
     * Bean and callbacks must be set before show, because initViews and initData read them.
     */
    fun open(manager: FragmentManager, bean:SkinBean, okCall : () -> Unit, call: (() -> Unit)? = null) {
        this.skinBean = bean
        okCallback = okCall
        dismissCallback = call
        show(manager, null)
    }


    override fun initViews() {
        super.initViews()
        // Subscribing while the view is built means that a subscription change made in SubActivity
        // closes this dialog through dismiss.
        subscribeSubChange()
        setClickListeners(R.id.iv_close, R.id.ll_coin, R.id.view_bg, R.id.ll_ad, R.id.fl_root, R.id.ll_vip)

        // 缩放点击反馈
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_coin), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_ad), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_vip), 0.95f)

        // Removed again in dismissInternal or onDestroyView.
        AdManager.addListener(this)
    }

    /**
     * Repeats dismissInternal's cleanup for the case where the view is destroyed without going
     * through dismissInternal.
     */
    override fun onDestroyView() {
        AdManager.removeListener(this)
        disposables.forEach {
            if(!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroyView()
    }

    override fun initData() {
        super.initData()
        // 检查广告是否准备好
        updateAdButton()

        // With no bean, bindSkin is skipped, so the image and the button visibility keep their
        // layout defaults.
        this.skinBean?.apply {
            bindSkin(this)
        }
    }

    override fun onShow() {
        super.onShow()
        animateVisibility(true)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when(view?.id) {
            R.id.ll_coin -> {
                skinBean?.apply {
                    // A confirm dialog shows the price. For example, with price 200 and gold 150
                    // it opens CoinDialogs. With gold 300 it deducts 200, leaving 100, and
                    // unlocks.
                    if (unlockType == 1) { //金币
                        val notice = mContext.getString(R.string.cs_spend)
                        val text = String.format(notice, price.toString())
                        TipDialog.create(mContext, false, text) {
                            if(SPConfig.getGold() < price) { //没有足够的金币
                                CoinDialogs.show(mContext)
                            } else {
                                // The gold is deducted by adding a negative amount, before the
                                // unlock state is saved and reported.
                                SPConfig.addGold(-price, true)

                                SPConfig.setSkinUnLockState(type, id, true)
                                EventTracker.reportSkinUnlock(type, id)
                                EventLogger.logEvent("coin_spend", "coin_spend", "unlock_skin_${type}")

                                // okCallback runs only after the exit animation ends and
                                // dismissInternal has finished.
                                dismissWithCallback{
                                    okCallback?.invoke()
                                }
                            }
                        }
                    }
                }
            }
            R.id.ll_ad -> {
                skinBean?.apply {
                    if (unlockType == 3) { //看广告
                        // When no rewarded ad is loaded, nothing is shown; showRemoveAdDialog
                        // opens instead.
                        if(AdManager.isRewardedLoaded()) {
                            // The reward is only remembered here and granted in onAdClosed, so
                            // closing the ad before onAdRewarded fires unlocks nothing and keeps
                            // the dialog open.
                            var isRewarded = false
                            AdManager.showRewarded(object : AdListener() {
                                override fun onAdClosed(info: AdInfo?) {
                                    super.onAdClosed(info)
                                    if(isRewarded) {
                                        SPConfig.setSkinUnLockState(type, id, true)
                                        EventTracker.reportSkinUnlock(type, id)
                                        dismissWithCallback{
                                            okCallback?.invoke()
                                        }
                                    }
                                }

                                override fun onAdRewarded(info: AdInfo?) {
                                    super.onAdRewarded(info)
                                    isRewarded = true
                                }
                            })
                        } else {
                            ImageUtils.showRemoveAdDialog(mContext)
                        }
                    }
                }
            }
            R.id.ll_vip -> {
                skinBean?.apply {
                    // The button only opens the subscription screen, and the dialog stays open
                    // until a "sub_change" event dismisses it.
                    if (unlockType == 2 ||unlockType == 3) { // vip / AD
                        SubActivity.start(mContext)
                    }
                }
            }
            R.id.view_bg, R.id.iv_close -> {
                dismiss()
            }
        }
    }

    private fun bindSkin(bean: SkinBean) {
        // Types 1 and 2 map to frame and background paths; type 3 and any other value use the
        // effect path.
        val path = when(bean.type) {
            1 -> FilePathHelper.skinFramePath(bean.showIcon)
            2 -> FilePathHelper.skinBgPath(bean.showIcon)
            3 -> FilePathHelper.skinEffectPath(bean.showIcon)
            else -> FilePathHelper.skinEffectPath(bean.showIcon)
        }
        val imgView = findViewById<AppCompatImageView>(R.id.iv_img)
        ImageUtils.loadImageFitCenter(imgView.context, path, imgView)

        //unlock_type（1-金币/2-vip/3-广告）
        when(bean.unlockType) {
            // Coin-only: shows the price and hides the ad and vip buttons. Unlock types other than
            // 1, 2 and 3 leave visibility untouched.
            1 -> {
                findViewById<View>(R.id.ll_ad).visibility = View.GONE
                findViewById<View>(R.id.ll_vip).visibility = View.GONE

                findViewById<View>(R.id.ll_coin).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tv_coin).text = bean.price.toString()
            }
            2 -> {
                findViewById<View>(R.id.ll_ad).visibility = View.GONE
                findViewById<View>(R.id.ll_vip).visibility = View.VISIBLE

                findViewById<View>(R.id.ll_coin).visibility = View.GONE
            }
            // Ad unlock also shows the vip button, matching the ll_vip click check for types 2 and
            // 3.
            3 -> {
                findViewById<View>(R.id.ll_ad).visibility = View.VISIBLE
                findViewById<View>(R.id.ll_vip).visibility = View.VISIBLE

                findViewById<View>(R.id.ll_coin).visibility = View.GONE
            }
        }
    }


    /**
     * When the fragment is not added, the callback runs at once with no animation, so dismissal
     * still completes.
     */
    private fun animateVisibility(isVisible: Boolean, callback: (() -> Unit)? = null) {
        if (!isAdded) {
            callback?.invoke()
            return
        }

        if (isVisible) {
            val firstItemView = findViewById<View>(R.id.fl)
            firstItemView.visibility = View.INVISIBLE

            // Posting waits for layout, so contentRoot's width and height are known for the scale
            // below; INVISIBLE keeps it from flashing before the animation.
            firstItemView.post {
                firstItemView.visibility = View.VISIBLE
                val bgView = findViewById<View>(R.id.view_bg)
                bgView.animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)

                val contentAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
                contentAnimation.duration = 600L
                contentAnimation.interpolator = AnimUtils.getInterpolator()
                val contentRoot = findViewById<View>(R.id.fl_root)

                if (ScreenUtil.isLargeScreen()){
                    // Example: a 1600x2560 screen and a 1000x1000 root give scaleX 0.8 and scaleY
                    // 1.28. The smaller value, 0.8, is used so the content fits within half of
                    // both dimensions.
                    val scaleX = ScreenUtil.getScreenWidth() / 2f / contentRoot.width
                    val scaleY = ScreenUtil.getScreenHeight()  / 2f / contentRoot.height
                    val poster = Math.min(scaleX, scaleY)
                    contentRoot.scaleX = poster
                    contentRoot.scaleY = poster
                }

                contentRoot.animation = contentAnimation

                // The callback runs right after the animations are attached, not when they finish.
                callback?.invoke()
            }
        } else {
            val contentRoot = findViewById<View>(R.id.fl_root)
            // While the content is still animating, this returns without calling the callback, so
            // a dismiss during the enter or exit animation has no effect.
            if (AnimUtils.isAnimating(contentRoot)) return

            val duration = 180L
            val bgView = findViewById<View>(R.id.view_bg)
            val bgExit = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            bgExit.duration = duration

            // 事件派发放在bg的动画结束后
            bgExit.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    callback?.invoke()
                }
            })


            bgView.startAnimation(bgExit)

            // The content exit animation is skipped if the content is not visible, while the
            // background fade and callback still run.
            if(contentRoot.visibility == View.VISIBLE) {
                val contentAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_exit_anim)
                contentAnimation.duration = duration
                contentAnimation.interpolator = LinearInterpolator()

                contentRoot.startAnimation(contentAnimation)
            }


        }
    }

    /**
     * The listener and subscriptions are released before super.dismiss, so no reward or bus event
     * reaches a closing dialog.
     */
    private fun dismissInternal() {
        AdManager.removeListener(this)

        disposables.forEach {
            if(!it.isDisposed) {
                it.dispose()
            }
        }
        super.dismiss()
        dismissCallback?.invoke()
    }

    /**
     * The extra callback runs after dismissInternal, which is why okCallback follows
     * dismissCallback.
     */
    private fun dismissWithCallback(callback: (() -> Unit)? = null) {
        animateVisibility(false) {
            dismissInternal()
            callback?.invoke()
        }
    }
    /**
     * Routing every dismiss through the exit animation covers the close button, the background tap
     * and "sub_change" events.
     */
    override fun dismiss() {
        dismissWithCallback()
    }


    /**
     * The button update is posted to the main looper because it touches views.
     */
    override fun onRewarded(info: AdInfo?) {
        mainHandler.post { updateAdButton() }
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private fun updateAdButton() {
        // Skips reward notifications that arrive after the dialog is no longer added.
        if(!isAdded) return
        findViewById<View>(R.id.ll_ad).setBackgroundResource(if(AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey)
    }

    private fun subscribeSubChange() {
        val consumer = RxBus.getInstance().toObservable(RxBusEvent::class.java)
        // The filter passes only "sub_change" events, and onNext checks the event name again
        // before dismissing.
        consumer.filter { it.event == "sub_change" }
            .safeSubscribe(object : SafeObserver<Any>() {
                override fun onNext(t: Any) {
                    super.onNext(t)
                    if ((t as RxBusEvent<*>).event == "sub_change") {
                        dismiss()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    // Keeping the Disposable lets both cleanup paths end the bus subscription.
                    disposables.add(d)
                }
            })
    }

}
