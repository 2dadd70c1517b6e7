/*
 * Offers one game prop in exchange for coins or a watched rewarded ad, then grants it and closes.
 * A caller picks one of the three show methods, which store the prop type, coin price, count,
 * texts and logging keys in fields before showing; initData and the click handler later read those
 * fields. Both purchase paths end in grantProp, which credits the reward and then either dismisses
 * directly or opens a reward popup that dismisses when it closes. Every dismissal runs the exit
 * animation first and then dismissInternal, which unregisters the ad listener and disposes held
 * subscriptions before calling the callback.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import app.config.GameRules
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ToastUtils
import io.reactivex.disposables.Disposable
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import ads.manager.AdManager
import ads.manager.EventLogger

class AddPropDialog : BaseDialog, RewardListener {
    constructor(context: Context) : super(context, R.layout.dialog_add_prop)
    constructor() : super()
    /**
     * Invoked by dismissInternal after the fragment has been dismissed.
     */
    private var onDismiss: (() -> Unit)? = null
    /**
     * Number of props granted, also shown as "+count" in tv_count.
     */
    private var count = 0
    /**
     * When true, the ad button is hidden, a tap with too little gold shows a toast instead of the
     * coin shop, and grantProp skips the reward popup; it is also passed on to
     * GameRules.applyReward.
     */
    private var hideAd = false
    /**
     * Each entry that is still live is disposed in dismissInternal.
     */
    private val disposables: ArrayList<Disposable> = ArrayList()
    /**
     * Event label logged when the ad button is tapped while an ad is loaded.
     */
    private var adTag: String = ""
    /**
     * Appended to "buy_prop_" in the coin_spend event, e.g. "buy_prop_hint" for the hint prop.
     */
    private var propKey: String = ""
    /**
     * Lets onRewarded hand updateAdButton to the main looper, whichever thread the ad library
     * calls back on.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // 10002: hint, 10003: image, 10006: quadrant
    private var propType: Int = 10001
    /**
     * Gold price of one purchase; each show method overwrites it with 30 for hints, 40 for the
     * image tool or 60 for the quadrant tool.
     */
    private var coinCost: Int = 30
    /**
     * Title and subtitle are copied into tv_title and tv_sub_title by initData.
     */
    private var title = ""
    private var subtitle = ""

    /**
     * Runs the exit animation, then dismissInternal, then end. If hideWithAnimation returns early
     * because fl_root is still animating, none of these run and the dialog stays open.
     */
    private fun dismissThen(end: (() -> Unit)?) {
        hideWithAnimation(isAnim = false) {
            dismissInternal()
            end?.invoke()
        }
    }

    /**
     * The button is purple when a rewarded ad is ready and grey otherwise. The isAdded check keeps
     * this from touching views while the dialog is not attached.
     */
    private fun updateAdButton() {
        if (!isAdded) return
        findViewById<View>(R.id.ll_ad).setBackgroundResource(
            if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey
        )
    }

    /**
     * The parameters shadow the fields of the same name, and callers pass those fields. GameRules
     * credits the reward first, so it is applied whether or not the popup is ever closed.
     */
    private fun grantProp(propType: Int, count: Int) {
        val prop = PropItem().also {
            it.propId = propType
            it.count = count
        }
        val rewards = arrayListOf(prop)
        GameRules.applyReward(propType, count, 0, hideAd)
        if (!hideAd) {
            // A single start point at the screen centre for the one reward; e.g. a 1080x2340
            // screen gives (540, 1170).
            val positions = arrayListOf(
                intArrayOf(ScreenUtil.getScreenWidth() / 2, ScreenUtil.getScreenHeight() / 2)
            )
            // Hides the panel so that only the reward popup shows. Because fl_root is then not
            // VISIBLE, the later exit animation skips both the busy check and the scale-out, and
            // only fades the background.
            findViewById<View>(R.id.fl_root).visibility = View.GONE
            // dismiss runs from the popup's close callback, so this dialog stays open until the
            // popup ends.
            PropDialogs.showDialog(mContext, rewards, positions, null) {
                dismiss()
            }
        } else {
            dismiss()
        }
    }

    // true plays the enter animation, false plays the exit animation
    private fun hideWithAnimation(isAnim: Boolean, onFinish: (() -> Unit)? = null) {
        // With no attached views there is nothing to animate, so onFinish runs at once.
        if (!isAdded) {
            onFinish?.invoke()
            return
        }

        if (isAnim) {
            // fl is hidden and the work is posted, so the enter animation starts after layout,
            // when fl_root has a measured size for the scaling in showEnterAnimation.
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE
            val dialog = this
            flView.post {
                showEnterAnimation(flView, dialog, onFinish)
            }
        } else {
            val flView = findViewById<View>(R.id.fl_root)
            // If the panel is visible and still animating, this call returns without running
            // onFinish, so a dismiss made during an animation is dropped.
            if (flView.visibility == View.VISIBLE && AnimUtils.isAnimating(flView)) return

            val bgView = findViewById<View>(R.id.view_bg)
            val bgAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            bgAnim.duration = 180L
            // onFinish is bound to the 180 ms background fade, not the scale-out; both have the
            // same duration.
            bgAnim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    onFinish?.invoke()
                }
            })
            bgView.startAnimation(bgAnim)

            // The scale-out runs only when the panel is visible; grantProp may already have set it
            // to GONE.
            if (flView.visibility == View.VISIBLE) {
                val scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale_exit_anim)
                scaleAnim.duration = 180L
                scaleAnim.interpolator = LinearInterpolator()
                flView.startAnimation(scaleAnim)
            }
        }
    }

    /**
     * Assigns the fade-in to the background and a 600 ms scale-in to fl_root. On large screens it
     * first scales fl_root so that it fits within half the screen in each direction.
     */
    private fun showEnterAnimation(flView: View, dialog: AddPropDialog, onFinish: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val bgView = dialog.findViewById<View>(R.id.view_bg)
        bgView.animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        val enterAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.scale_enter_anim)
        enterAnim.duration = 600L
        enterAnim.interpolator = AnimUtils.getInterpolator()
        val flRootView = dialog.findViewById<View>(R.id.fl_root)
        if (ScreenUtil.isLargeScreen()) {
            // Taking the smaller ratio keeps both sides within half the screen; e.g. a 1600x2560
            // screen with an 800x1000 panel gives min(1.0, 1.28) = 1.0.
            val scale = minOf(
                ScreenUtil.getScreenWidth() / 2f / flRootView.width,
                ScreenUtil.getScreenHeight() / 2f / flRootView.height
            )
            flRootView.scaleX = scale
            flRootView.scaleY = scale
        }
        flRootView.animation = enterAnim
        // Called right away, not when the 600 ms animation ends.
        onFinish?.invoke()
    }

    /**
     * The ad listener is removed and subscriptions are disposed before the fragment goes away.
     * onDismiss fires last, once the dialog is closed.
     */
    private fun dismissInternal() {
        AdManager.removeListener(this)
        for (disposable in disposables) {
            if (!disposable.isDisposed) disposable.dispose()
        }
        super.dismiss()
        onDismiss?.invoke()
    }

    override fun initViews() {
        super.initViews()
        // fl_root gets a listener but has no branch in onViewClick, so a tap on it only plays the
        // click sound.
        setClickListeners(R.id.iv_close, R.id.ll_coin, R.id.view_bg, R.id.ll_ad, R.id.fl_root)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_coin), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_ad), 0.95f)
        // Paired with removeListener in dismissInternal and onDestroyView.
        AdManager.addListener(this)
    }

    override fun onDestroyView() {
        // Covers the view being destroyed without passing through dismissInternal.
        AdManager.removeListener(this)
        super.onDestroyView()
    }

    override fun initData() {
        super.initData()
        // Reads the fields set by the show method, so those must be assigned before show is
        // called.
        findViewById<AppCompatTextView>(R.id.tv_title).text = title
        findViewById<AppCompatTextView>(R.id.tv_sub_title).text = subtitle
        findViewById<AppCompatTextView>(R.id.tv_coin).text = coinCost.toString()
        findViewById<AppCompatTextView>(R.id.tv_count).text = "+$count"
        // The ad button is hidden when hideAd is set; otherwise updateAdButton colours it by ad
        // readiness.
        findViewById<View>(R.id.ll_ad).visibility = if (hideAd) View.GONE else View.VISIBLE
        updateAdButton()
        // Each branch hides the icons that do not belong to its prop and keeps its own. The
        // default 10001 also hides the coin button and keeps only iv_gold, and any other value
        // hides nothing.
        when (propType) {
            10001 -> {
                findViewById<View>(R.id.ll_coin).visibility = View.GONE
                findViewById<View>(R.id.iv_hint).visibility = View.GONE
                findViewById<View>(R.id.iv_img).visibility = View.GONE
                findViewById<View>(R.id.iv_quadrant).visibility = View.GONE
            }
            10002 -> {
                findViewById<View>(R.id.iv_img).visibility = View.GONE
                findViewById<View>(R.id.iv_gold).visibility = View.GONE
                findViewById<View>(R.id.iv_quadrant).visibility = View.GONE
            }
            10003 -> {
                findViewById<View>(R.id.iv_hint).visibility = View.GONE
                findViewById<View>(R.id.iv_gold).visibility = View.GONE
                findViewById<View>(R.id.iv_quadrant).visibility = View.GONE
            }
            10006 -> {
                findViewById<View>(R.id.iv_hint).visibility = View.GONE
                findViewById<View>(R.id.iv_gold).visibility = View.GONE
                findViewById<View>(R.id.iv_img).visibility = View.GONE
            }
        }
    }

    override fun onShow() {
        super.onShow()
        // Plays the enter animation each time the dialog is shown.
        hideWithAnimation(true)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.ll_coin -> {
                // E.g. with 25 gold and a price of 30, the purchase is refused; with 30 or more,
                // the price is subtracted and the prop is granted.
                if (SPConfig.getGold() < coinCost) {
                    if (hideAd) {
                        ToastUtils.show(mContext, getString(R.string.jis_no_coin), 0)
                    } else {
                        CoinDialogs.show(mContext)
                    }
                } else {
                    // Gold is deducted and the spend is logged before grantProp runs.
                    SPConfig.addGold(-coinCost, true)
                    EventLogger.logEvent("coin_spend", "coin_spend", "buy_prop_$propKey")
                    grantProp(propType, count)
                }
            }

            R.id.ll_ad -> {
                // If no ad is loaded, the tap opens the remove-ads dialog instead.
                if (AdManager.isRewardedLoaded()) {
                    // Set only by onAdRewarded, so closing the ad without earning the reward grants
                    // nothing.
                    var isReward = false
                    EventLogger.logEvent("ads", "ad_other", adTag)
                    AdManager.showRewarded(object : AdListener() {
                        override fun onAdClosed(adInfo: AdInfo?) {
                            super.onAdClosed(adInfo)
                            // Granting waits for the close, so the reward popup opens only after
                            // the ad screen is gone.
                            if (isReward) {
                                grantProp(propType, count)
                            }
                        }

                        override fun onAdRewarded(adInfo: AdInfo?) {
                            super.onAdRewarded(adInfo)
                            isReward = true
                        }
                    })
                } else {
                    ImageUtils.showRemoveAdDialog(mContext)
                }
            }

            // The background and the close button both go through the animated dismiss.
            R.id.view_bg,R.id.iv_close -> {
                dismiss()
            }
        }
    }

    /**
     * Sets the dialog up for the hint prop at 30 gold and shows it. Every field is set before show
     * because initData reads them.
     */
    fun showAdTips(
        manager: FragmentManager,
        title: String,
        subtitle: String,
        count: Int,
        onDismiss: (() -> Unit)? = null,
        isHideAd: Boolean = false
    ) {
        propType = 10002
        coinCost = 30
        this.onDismiss = onDismiss
        adTag = "ad_tips_open"
        propKey = "hint"
        this.count = count
        this.title = title
        this.subtitle = subtitle
        hideAd = isHideAd
        show(manager, null)
    }

    /**
     * Same as showAdTips, but for the image tool at 40 gold, with its own ad and spend labels.
     */
    fun showImageTips(
        manager: FragmentManager,
        title: String,
        subtitle: String,
        count: Int,
        onDismiss: (() -> Unit)? = null,
        isHideAd: Boolean = false
    ) {
        propType = 10003
        coinCost = 40
        this.count = count
        this.title = title
        this.subtitle = subtitle
        this.onDismiss = onDismiss
        hideAd = isHideAd
        adTag = "ad_img_open"
        propKey = "alpha_tool"
        show(manager, null)
    }

    /**
     * Same again for the quadrant tool at 60 gold.
     */
    fun showQuadrantTips(
        manager: FragmentManager,
        title: String,
        subtitle: String,
        count: Int,
        onDismiss: (() -> Unit)? = null,
        isHideAd: Boolean = false
    ) {
        propType = 10006
        coinCost = 60
        this.count = count
        this.title = title
        this.subtitle = subtitle
        this.onDismiss = onDismiss
        hideAd = isHideAd
        adTag = "ad_quadrant_open"
        propKey = "quadrant_tool"
        show(manager, null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Not cancellable, so the dialog is closed through the close button, the background or the
        // grant paths, each of which calls dismiss.
        this.isCancelable = false
        super.show(manager, tag)
    }

    override fun dismiss() {
        // Routes every dismissal through the exit animation and then dismissInternal.
        dismissThen(null)
    }

    /**
     * Refreshes the ad button colour when the ad library reports a reward. The update is posted to
     * the main thread because it touches views.
     */
    override fun onRewarded(adInfo: AdInfo?) {
        mainHandler.post { updateAdButton() }
    }
}
