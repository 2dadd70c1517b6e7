/*
 * Shows a gift dialog that offers 30 of prop 10001 and rewardAmount of prop 10002 for watching a
 * rewarded ad. After showWithCallbacks stores the caller's callbacks and shows the non-cancelable
 * dialog, onShow fades in the ad button, which then bounces every three seconds while the close
 * button fades in later. Tapping the ad button plays a rewarded ad through AdManager; claimReward
 * runs only if the ad granted a reward before it closed, and it applies the props, plays a spine
 * animation and flies the coin and hint views to two spots near the screen centre. The continue
 * tap hands the same items and spots to PropDialogs, whose completion dismisses this dialog, and
 * dismissAndCleanup then stops the bounce loop, removes listeners and fragments, and calls the
 * dismiss callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import animation.AnimationListener
import animation.AnimatorAdapter
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import app.config.ConfigUpdater
import app.config.GameRules
import com.zaldelia.lib.ui.dialog.BaseDialog
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import ads.manager.AdManager
import ads.manager.EventLogger
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import io.reactivex.disposables.Disposable

/**
 * 礼包
 */
class CoinGiftDialog2 : BaseDialog, RewardListener {
    companion object {
        /**
         * Builds the dialog through the context constructor so it inflates
         * R.layout.dialog_coin_gift, then shows it with the given callbacks; dismissCallback may
         * be null.
         */
        fun showDialog(context: Context, fgmManager: FragmentManager, rewardCall: Function0<Unit>, dismissCallback: Function0<Unit>?) {
            CoinGiftDialog2(context).showWithCallbacks(fgmManager, rewardCall, dismissCallback)
        }
    }

    constructor(context: Context) : super(context, R.layout.dialog_coin_gift)

    constructor() : super()

    /**
     * Count of prop 10002 granted per claim; it also feeds the hint labels in initViews, so the
     * label and the grant stay in step.
     */
    private val rewardAmount = 1

    /**
     * Reward list used by claimReward and passed to PropDialogs. The 30 here is not linked to the
     * hard-coded "+30" labels in initViews, so both must be changed together. Because the list is
     * lazy, it is built once and both steps share the same instances.
     */
    private val propItems by lazy {
        arrayListOf(PropItem().apply {
            this.propId = 10001
            this.count = 30
        }, PropItem().apply {
            this.propId = 10002
            this.count = rewardAmount
        })
    }

    /**
     * Main-looper handler shared by the bounce loop, the delayed fly-out and posted listener
     * callbacks; onDestroyView clears every message on it.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val disposables = mutableListOf<Disposable>()

    /**
     * Holds the self-reposting bounce task so dismissAndCleanup can remove it from mainHandler.
     */
    private var bounceRunnable: Runnable?=null
    /**
     * Set by showWithCallbacks and invoked once per successful claim, after the props are applied.
     */
    private var rewardCallback: (() -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null

    override fun initListeners() {
        super.initListeners()
        setClickListeners(
            R.id.ll_ad,
            R.id.iv_close,
            R.id.view_close,
            R.id.ll_continue,
        )

        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_ad), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_continue), 0.9f)

        // This registration pairs with removeListener in both dismissAndCleanup and onDestroyView,
        // so the manager stops calling back once the dialog is gone.
        AdManager.addListener(this)
    }

    override fun initViews() {
        super.initViews()
        findViewById<View>(R.id.view_bg).visibility = View.GONE

        // The ad button is green when a rewarded ad is already loaded and grey otherwise. This
        // shows whether a tap will play an ad or fall back to the remove-ad dialog.
        updateButtonBackground()

        findViewById<AppCompatTextView>(R.id.tv_coin).text = "+30"
        findViewById<AppCompatTextView>(R.id.tv_hint).text = "+$rewardAmount"

        findViewById<AppCompatTextView>(R.id.tv_dst_coin).text = "+30"
        findViewById<AppCompatTextView>(R.id.tv_dst_hint).text = "+$rewardAmount"
    }

    override fun onShow() {
        super.onShow()
        // runCallback ignores its flag and runs the block at once, so these fades start as soon as
        // the dialog shows.
        runCallback(true) {
            findViewById<View>(R.id.ll_ad).apply {
                visibility = View.VISIBLE
                val enterAnimation =
                    AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                enterAnimation.duration = 300
                // Because this chains on the end of ll_ad's 300 ms fade, the bounce and the close
                // button start only once the ad button is fully visible.
                enterAnimation.setAnimationListener(object: AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        super.onAnimationEnd(animation)
                        startBounceAnimation(this@CoinGiftDialog2.findViewById<View>(R.id.iv_ad)) //弹跳动画
                        showCloseButton()
                    }
                })
                animation = enterAnimation
            }

            findViewById<View>(R.id.ll_btm).apply {
                visibility = View.VISIBLE
                val enterAnimation =
                    AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                enterAnimation.duration = 300
                animation = enterAnimation
            }

            findViewById<View>(R.id.iv_title).apply {
                visibility = View.VISIBLE
                val enterAnimation =
                    AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                enterAnimation.duration = 300
                animation = enterAnimation
            }
        }
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // The sound plays for every registered click, including continue taps that are then
        // ignored.
        MusicController.playSoundEffect()
        when(view?.id) {
            R.id.iv_close -> {
                dismiss()
            }
            R.id.ll_ad -> {
                // With no loaded ad, the tap opens the remove-ad dialog and leaves this dialog
                // unchanged.
                if (!AdManager.isRewardedLoaded()) {
                    ImageUtils.showRemoveAdDialog(mContext)
                    return
                }
                // The listener below captures this flag. onAdRewarded sets it, and onAdClosed
                // claims only when it is set. Closing the ad before a reward gives nothing, and
                // the ad button stays visible for another try.
                var isRewardFlag = false
                EventLogger.logEvent(
                    "ads", "ad_other",
                    "ad_coin_gift_event"
                )
                AdManager.showRewarded(object: AdListener() {
                    override fun onAdRewarded(info: AdInfo?) {
                        super.onAdRewarded(info)
                        isRewardFlag = true
                    }
                    override fun onAdClosed(info: AdInfo?) {
                        super.onAdClosed(info)
                        if (isRewardFlag) {
                            //播放动画
                            findViewById<View>(R.id.ll_ad).clearAnimation()
                            findViewById<View>(R.id.ll_ad).visibility = View.GONE

                            claimReward()
                        }
                    }
                })
            }
            R.id.view_close, R.id.ll_continue -> {
                // continueShown becomes true only after the fly-out finishes, and it is reset
                // here, so repeated taps on view_close or ll_continue reach PropDialogs just once.
                if (!continueShown) {
                    return
                }
                continueShown = false
                ImageUtils.removeAllFragments(childFragmentManager)
                findViewById<View>(R.id.fl_spine).visibility = View.GONE
                findViewById<View>(R.id.ll_continue).apply {
                    clearAnimation()
                    visibility = View.GONE
                }

                val adLocation = IntArray(2)
                val coinLocation = IntArray(2)

                // The half values actually hold the full width of ll_dst_hint and its height plus
                // 10 dp. The spots lie one width left and right of centre and that height above
                // it, as in animateCoinsToTargets. Example: a 1080x1920 screen, a 200x100 hint and
                // 10 dp = 30 px give (340, 830) and (740, 830).
                val halfWidth = findViewById<View>(R.id.ll_dst_hint).width
                val halfHeight = findViewById<View>(R.id.ll_dst_hint).height + ScreenUtil.dpToPx(
                    10f).toInt()
                adLocation[0] = ScreenUtil.getScreenWidth()/2 - halfWidth
                adLocation[1] = ScreenUtil.getScreenHeight()/2 - halfHeight
                coinLocation[0] = ScreenUtil.getScreenWidth()/2 + halfWidth
                coinLocation[1] = ScreenUtil.getScreenHeight()/2 - halfHeight

                //展示拾取动画
                val locationList = arrayListOf<IntArray>()
                locationList.add(adLocation)
                locationList.add(coinLocation)

                //移除动画
                findViewById<View>(R.id.ll_dst_coin).visibility = View.GONE
                findViewById<View>(R.id.ll_dst_hint).visibility = View.GONE

                // dismiss runs from PropDialogs' completion callback, so this dialog stays open
                // underneath until that callback fires.
                PropDialogs.showDialog(mContext, propItems, locationList, null) {
                    dismiss()
                }
            }
        }
    }

    override fun dismiss() {
        // Cleanup runs synchronously because runCallback invokes its block at once, whatever the
        // flag.
        runCallback(false) {
            dismissAndCleanup()
        }
    }

    override fun onRewarded(info: AdInfo?) {
        // Posting to the main looper keeps the view update on the UI thread, whichever thread the
        // ad manager calls from.
        mainHandler.post {
            updateButtonBackground()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // With cancelable set to false, back presses and outside taps do not close the dialog;
        // closing goes through the click handlers that call dismiss.
        setCancelable(false)
        super.show(manager, tag)
    }

    private fun updateButtonBackground() {
        // A posted refresh can run after the fragment is detached; returning early avoids looking
        // up views that are gone.
        if (!isAdded) {
            return
        }

        val ctaButton = findViewById<View>(R.id.ll_btn_bg)
        ctaButton.setBackgroundResource(
            if (AdManager.isRewardedLoaded()) {
                R.drawable.btn_green
            } else {
                R.drawable.btn_grey
            }
        )
    }

    private fun claimReward() {
        for (item in propItems) {
            val isDouble = false

            //使用道具
            GameRules.applyReward(item.propId, item.count, 0, isDouble)
        }
        rewardCallback?.invoke()

        findViewById<View>(R.id.rl_content).visibility = View.GONE

        // Decrements the stored ad-coin count by one per claim (for example 3 becomes 2), then
        // notifies ConfigUpdater of the change.
        SPConfig.SHOP_AD_COIN_COUNT.value = SPConfig.SHOP_AD_COIN_COUNT.value - 1
        ConfigUpdater.notifyShopAdCoin()

        // Plays the "open" spine animation once, then the idle loop, in place of the now hidden
        // rl_content.
        loadSpine("open", "open")

        // After 800 ms the coin and hint fly out. Only when that flight ends is continueShown set
        // and the continue button faded in, which enables the continue and view_close taps.
        mainHandler.postDelayed({
            animateCoinsToTargets {
                continueShown = true
                findViewById<View>(R.id.ll_continue).apply {
                    visibility = View.VISIBLE
                    val enterAnimation =
                        AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                    enterAnimation.duration = 300
                    animation = enterAnimation
                }
            }
        }, 800)

    }

    private fun dismissAndCleanup() {
        // The bounce task reposts itself, so it must be removed here or it keeps running on the
        // main looper after the dialog closes.
        bounceRunnable?.let { mainHandler.removeCallbacks(it) }
        ImageUtils.removeAllFragments(childFragmentManager)
        findViewById<View>(R.id.fl_spine).visibility = View.GONE
        AdManager.removeListener(this)
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        // The parent dismiss runs before dismissCallback, so the caller is notified after the
        // dialog is gone.
        super.dismiss()
        dismissCallback?.invoke()
    }

    override fun onDestroyView() {
        // Passing null removes every pending task on mainHandler: the bounce loop, the delayed
        // fly-out, and posted background or spine callbacks.
        mainHandler.removeCallbacksAndMessages(null)
        AdManager.removeListener(this)
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        super.onDestroyView()
    }

    fun showWithCallbacks(
        manager: FragmentManager,
        rewardCall: () -> Unit,
        dismissCallback: (() -> Unit)?,
    ) {
        // The callbacks are stored before show, so they are in place when onShow and later clicks
        // run.
        this.rewardCallback = rewardCall
        this.dismissCallback = dismissCallback
        show(manager, null)
    }

    /**
     * Set to true only when claimReward's fly-out completes; it guards the continue and view_close
     * taps.
     */
    private var continueShown = false

    private fun showCloseButton() {
        findViewById<View>(R.id.iv_close).apply {
            visibility = View.VISIBLE
            //动画
            val enterAnimation =
                AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            enterAnimation.duration = 300
            // The 1200 ms offset follows ll_ad's 300 ms fade, so the close button begins fading in
            // about 1.5 s after the dialog shows.
            enterAnimation.startOffset = 1200
            animation = enterAnimation
        }
    }

    private fun animateCoinsToTargets(onFinished: () -> Unit) {
        val halfWidth = findViewById<View>(R.id.ll_dst_hint).width
        val halfHeight = findViewById<View>(R.id.ll_dst_hint).height + ScreenUtil.dpToPx(
            10f).toInt()

        //目标位置
        val adLocation = IntArray(2)
        val coinLocation = IntArray(2)
        adLocation[0] = ScreenUtil.getScreenWidth()/2 - halfWidth
        adLocation[1] = ScreenUtil.getScreenHeight()/2 - halfHeight
        coinLocation[0] = ScreenUtil.getScreenWidth()/2 + halfWidth
        coinLocation[1] = ScreenUtil.getScreenHeight()/2 - halfHeight

        val locationList = mutableListOf<IntArray>()
        locationList.add(adLocation)
        locationList.add(coinLocation)

        // 1. 金币飞向目标
        findViewById<View>(R.id.ll_dst_coin).apply {
            // The view starts centred on screen at zero scale. It then grows to full size while
            // its translation moves towards locationList[0], minus half its own width and height.
            x = (ScreenUtil.getScreenWidth()/2f - width/2)
            y = (ScreenUtil.getScreenHeight()/2f - height/2)
            scaleX = 0f
            scaleY = 0f
            visibility = View.VISIBLE

            animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(locationList[0][0].toFloat() - width/2)
                .translationY(locationList[0][1].toFloat() - height/2)
                .setDuration(800)
                .start()
        }

        // 2. 提示语飞向目标
        findViewById<View>(R.id.ll_dst_hint).apply {
            x = (ScreenUtil.getScreenWidth()/2f - width/2)
            y = (ScreenUtil.getScreenHeight()/2f - height/2)
            scaleX = 0f
            scaleY = 0f
            visibility = View.VISIBLE

            // Only this animation carries a listener. Both flights last 800 ms, so onFinished
            // fires as the pair ends together.
            animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(locationList[1][0].toFloat() - width/2)
                .translationY(locationList[1][1].toFloat() - height/2)
                .setDuration(800)
                .setListener(object: AnimatorAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        onFinished()
                    }
                })
                .start()
        }
    }

    private fun loadSpine(spineName: String, animation: String, callback: (() -> Unit)? = null) {
        // Without spine support the callback still runs, so callers carry on without the
        // animation.
        if (!SpineFragment.isAvailable()) {
            callback?.invoke()
            return
        }
        // The fragment gets density / 3 as its scale: 1 at density 3 and about 0.67 at density 2.
        val scale = 3f / mContext.resources.displayMetrics.density
        val spineFragment = SpineFragment.newInstance(
            "spine/$spineName/$spineName.atlas",
            "spine/$spineName/$spineName.json",
            1f / scale
        )
        spineFragment.setHost(object : SpineHost {
            override fun isDebugEnabled(): Boolean {
                return false
            }

            override fun registerView(control: SpineView) {
                // registerView can arrive after the dialog is detached; returning early avoids
                // touching views that are gone.
                if (!isAdded) return
                val location = IntArray(2)
                findViewById<View>(R.id.iv).getLocationOnScreen(location)

                // The spine is anchored 10 dp left of the screen centre, at vertical centre.
                control.setOffset(ScreenUtil.getScreenWidth()/2f - ScreenUtil.dpToPx(10f), ScreenUtil.getScreenHeight()/2f)
                // The named animation plays once on track 0, then "idle" loops on the same track.
                // The callback is then posted to the main looper.
                control.playAnimation(0, animation, false) {
                    control.playAnimation(0, "idle", true, null)
                    mainHandler.post {
                        callback?.invoke()
                    }
                    null
                }
            }
        })
        // commitAllowingStateLoss lets the replace go through even after the fragment state has
        // been saved, at the risk of losing it on restore.
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_spine, spineFragment)
            .commitAllowingStateLoss()
    }

    /**
     * 执行回调
     * @param immediate 未使用
     * @param callback 要执行的回调
     */
    private fun runCallback(immediate: Boolean, callback: (() -> Unit)?) {
        callback?.invoke()
    }

    /**
     * 弹跳
     */
    private fun startBounceAnimation(targetView: View) {
        bounceRunnable = object : Runnable {
            override fun run() {
                //做一个上下的弹跳动画
                val animator = ObjectAnimator.ofFloat(targetView, "translationY", 0f, -30f, 0f).apply {
                    duration = 1000
                    interpolator = BounceInterpolator()
                    repeatCount = 0
                }
                animator.start()
                val delayMs = 1000 + 2_000L // 动画时长 + 延迟时长
                // Because the task reposts itself, the loop never ends on its own: one bounce
                // every 3 s until the runnable is removed from mainHandler.
                mainHandler.postDelayed(this, delayMs) // 延迟后再次执行
            }
        }
        mainHandler.post(bounceRunnable!!)
    }

}
