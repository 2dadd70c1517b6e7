/*
 * Shows a dialog that unlocks one puzzle picture either by spending coins or by watching a
 * rewarded ad, and also offers a subscription button priced from queried billing products. The
 * companion show method hands the cost, unlock type, image and close callback to bindAndShow,
 * which stores them before the base dialog builds the view. initListeners and initData then wire
 * the clicks, register for ad and billing callbacks and fill the views. Every dismiss runs through
 * the exit animation, whose end releases the billing presenter and disposes the bus subscriptions.
 * A successful unlock persists the image's bought state and then closes the dialog the same way.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.zaldelia.google.bilinig2.BillingManager
import com.zaldelia.google.presenter.BillingListener
import com.zaldelia.google.presenter.InAppPresenter
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.BillingConfig
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ProductCache
import ads.manager.AdManager
import ads.manager.EventLogger
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.util.ScreenUtil
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.ScaleTouchEffect
import animation.AnimUtils
import com.zaldelia.rxlife.rx.SafeObserver
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import io.reactivex.disposables.Disposable

/**
 * Registered with AdManager as a RewardListener so the ad button can change colour, and with
 * InAppPresenter as a BillingListener so the buy button can show a price.
 */
class UnlockPictureDialog : BaseDialog,
    RewardListener, BillingListener {

    /**
     * Inflates R.layout.dialog_unlock_picture through BaseDialog.
     */
    constructor(context: Context) : super(context, R.layout.dialog_unlock_picture)

    constructor() : super()

    /**
     * Coins needed to unlock the picture, shown in tv_coin and compared with the saved gold
     * balance on a coin click.
     */
    private var coinCost = 0
    /**
     * The picture being unlocked. Both unlock clicks return early while it is null, which lets
     * unlockImage assert it non-null.
     */
    private var imageBean: ImageInfoBean? = null
    /**
     * Called when the exit animation ends, after the dialog's own teardown.
     */
    private var dismissCallback: (() -> Unit)? = null
    private var unlockType = UnLockType.Ad
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val disposables = mutableListOf<Disposable>()
    /**
     * Created on first use and casts mContext to Activity, so the dialog's context must be an
     * Activity before the presenter is touched.
     */
    private val presenter by lazy { InAppPresenter(mContext as Activity, this) }

    companion object {
        /**
         * The context must be a FragmentActivity, because its supportFragmentManager hosts the
         * dialog, and the cast fails for any other context.
         */
        fun show(
            context: Context,
            type: UnLockType,
            gold: Int,
            imageInfo: ImageInfoBean,
            callback: (() -> Unit)?
        ) {
            val dialog = UnlockPictureDialog(context)
            val bindFragment = (context as FragmentActivity).supportFragmentManager
            dialog.bindAndShow(
                bindFragment,
                type,
                gold,
                imageInfo,
                callback
            )
        }
    }

    /**
     * Runs before initData. The ad listener added here is removed both in onDestroyView and at the
     * start of the exit animation.
     */
    override fun initListeners() {
        super.initListeners()
        setClickListeners(R.id.iv_close, R.id.ll_coin, R.id.view_bg, R.id.ll_ad, R.id.fl_root, R.id.tv_buy)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_coin), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_ad), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_buy), 0.95f)
        updateAdButtonBackground()
        AdManager.addListener(this)
        // Its answer arrives in onSkuDetails, which writes the weekly price onto tv_buy.
        presenter.querySkuDetails()
    }

    override fun onDestroyView() {
        AdManager.removeListener(this)
        super.onDestroyView()
    }

    /**
     * Purple when a rewarded ad is ready, grey when not. The isAdded check skips the view lookup
     * once the dialog is detached.
     */
    private fun updateAdButtonBackground() {
        if (isAdded) {
            findViewById<View>(R.id.ll_ad)
                .setBackgroundResource(if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey)
        }

    }

    /**
     * Hides the button of the unused method, so any unlock type other than Ad or Coin keeps both
     * buttons.
     */
    override fun initData() {
        super.initData()
        when (unlockType) {
            UnLockType.Ad -> findViewById<View>(R.id.ll_coin).visibility = View.GONE
            UnLockType.Coin -> findViewById<View>(R.id.ll_ad).visibility = View.GONE
            else -> {
            }
        }
        imageBean?.let {
            findViewById<AppCompatImageView>(R.id.iv_img).apply {
                ImageUtils.loadImage(
                    context,
                    FilePathHelper.previewPath(it.previewImage),
                    this,
                    false,
                    it.pixelpic
                )
            }
        }

        // Shows the cost as plain digits, for example 30 becomes "30".
        findViewById<AppCompatTextView>(R.id.tv_coin).text = "$coinCost"
        subscribeToRxBus()
    }

    /**
     * Listens only for gold and subscription changes. A subscription change closes the dialog, and
     * a gold change does nothing here. Each subscription handle goes into disposables so dismiss
     * can dispose it.
     */
    private fun subscribeToRxBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter {
            (it as RxBusEvent<*>).event == "gold_change" || it.event == "sub_change"
        }.safeSubscribe(object : SafeObserver<Any>() {
            override fun onNext(t: Any) {
                super.onNext(t)
                when ((t as RxBusEvent<*>).event) {
                    "sub_change" -> {
                        dismiss()
                    }

                    "gold_change" -> {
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
     * Starts the entry animation, which also sizes the card for subscribed or unsubscribed users.
     */
    override fun onShow() {
        super.onShow()
        animateInOut(true)
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.tv_buy -> {
                EventLogger.logEvent(
                    "click_other",
                    "click_other",
                    "pic_unlock_vip_event"
                )
                SubActivity.start(mContext)
            }

            R.id.ll_coin -> {
                // With 50 gold and a cost of 30, the balance drops to 20 and the picture unlocks.
                // With 20 gold, the coin dialog opens and nothing is spent.
                imageBean ?: return
                //金币解锁
                if (SPConfig.getGold() < coinCost) {
                    CoinDialogs.show(mContext)

                } else {
                    SPConfig.addGold(-coinCost, true)
                    unlockImage()
                    EventLogger.logEvent("coin_spend", "coin_spend", "unlock_image")

                }
            }

            R.id.ll_ad -> {
                imageBean ?: return
                //广告解锁
                if (AdManager.isRewardedLoaded()) {
                    // Set only by onAdRewarded. Closing the ad before the reward is earned
                    // unlocks nothing.
                    var rewarded = false
                    // When no ad is loaded, the else branch opens the remove-ad dialog instead.
                    AdManager.showRewarded(object : AdListener() {
                        override fun onAdClosed(adInfo: AdInfo?) {
                            super.onAdClosed(adInfo)
                            // The dialog may have been torn down while the ad was on screen, so
                            // the picture is checked again before unlocking.
                            this@UnlockPictureDialog.imageBean ?: return
                            if (rewarded) {
                                EventLogger.logEvent(
                                    "ads", "ad_other",
                                    "pic_unlock"
                                )
                                EventTracker.reportPicUnlock()
                                unlockImage()
                            }

                        }

                        override fun onAdRewarded(adInfo: AdInfo?) {
                            super.onAdRewarded(adInfo)
                            rewarded = true

                        }
                    })
                } else {
                    ImageUtils.showRemoveAdDialog(mContext)
                }
            }

            R.id.iv_close,
            R.id.view_bg -> dismiss()
        }
    }


    /**
     * Callers check imageBean first, so the assertion holds. The bought state is saved and
     * announced before dismiss, so it is recorded even though the exit animation takes 600 ms.
     */
    private fun unlockImage() {
        val imageBean = imageBean!!
        SPConfig.setBuyImageState(imageBean.imageId, true)
        ConfigUpdater.notifyImageBuy(imageBean.imageId)
        EventLogger.logEvent(
            "unlock",
            "pic_unlock",
            imageBean.imageId
        )
        AnalyticsTracker.logImage(imageBean.imageId)
        EventTracker.reportPicUnlock()
        dismiss()
    }

    /**
     * All teardown waits for the exit animation callback. If the root view is still animating, the
     * callback never runs, so the presenter is not released and the dialog stays open.
     */
    override fun dismiss() {
        animateInOut(false) {
            presenter.release()
            disposables.filter { !it.isDisposed }.forEach { it.dispose() }
            super.dismiss()
        }
    }

    /**
     * Supplies the shared billing client from BillingConfig to the billing side of the presenter.
     */
    override fun getBillingWrapper(): BillingManager {
        return BillingConfig.getClient()
    }

    private fun animateInOut(
        entering: Boolean,
        onAnimationEnd: (() -> Unit)? = null
    ) {
        // A detached dialog has no views to animate, so the callback runs at once and teardown
        // still happens.
        if (!isAdded) {
            onAnimationEnd?.invoke()
            return
        }
        if (entering) {
            // Subscribed users get the taller 450dp card with the VIP banner hidden, others get a
            // 380dp card with the banner shown.
            val isSubscribed = ImageUtils.isSubscribed()
            val rootView = findViewById<View>(R.id.fl)
            rootView.visibility = View.INVISIBLE
            val lpCard = findViewById<View>(R.id.cv_content).layoutParams
            lpCard.height = ScreenUtil.dpToPx(if (isSubscribed) 450f else 380f).toInt()
            findViewById<View>(R.id.cv_content).layoutParams = lpCard
            val vipView = findViewById<View>(R.id.rl_vip)
            vipView.visibility = if (isSubscribed) View.GONE else View.VISIBLE
            // The body is deferred until after layout, so widths are measured. The root stays
            // invisible until then to avoid a frame at the wrong size.
            rootView.post {
                if (!isSubscribed) {
                    val lpVip = vipView.layoutParams
                    // Keeps the banner at an 824:223 ratio. For example, a width of 1000 px gives
                    // 1000*223/824 = 270 px after integer division.
                    lpVip.height = vipView.width * 223 / 824
                    vipView.layoutParams = lpVip
                }
                rootView.visibility = View.VISIBLE
                findViewById<View>(R.id.view_bg).apply {
                    animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                }
                val animation = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
                animation.duration = 600L
                animation.interpolator = AnimUtils.getInterpolator()
                val viewRoot = findViewById<View>(R.id.fl_root)
                if (ScreenUtil.isLargeScreen()) {
                    //平板的宽度按比例缩小到屏幕宽高的一半
                    val scaleX = ScreenUtil.getScreenWidth() / 2f / viewRoot.width
                    val scaleY = ScreenUtil.getScreenHeight() / 2f / viewRoot.height
                    // For example, a 1200x1920 screen with a 900x1100 root gives scaleX 600/900 ≈
                    // 0.667 and scaleY 960/1100 ≈ 0.873, so both axes use 0.667.
                    val scale = minOf(scaleX, scaleY)
                    viewRoot.scaleX = scale
                    viewRoot.scaleY = scale
                }
                viewRoot.animation = animation
                onAnimationEnd?.invoke()
            }
        } else {
            // Runs before the animating check, so the ad listener is removed even when the close
            // is ignored.
            AdManager.removeListener(this@UnlockPictureDialog)
            val view = findViewById<View>(R.id.fl_root)
            if (AnimUtils.isAnimating(view)) { //动画执行中不让重复点击
                return
            }
            // The background fade and the card's slide up both last 600 ms. Only the slide's end
            // triggers teardown and dismissCallback.
            val bgView = findViewById<View>(R.id.view_bg)
            bgView.startAnimation(
                AnimationUtils.loadAnimation(
                    mContext,
                    R.anim.alpha_exit_anim
                ).apply {
                    duration = 600L
                })
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
            animation.duration = 600L
            animation.interpolator = AnimUtils.getInterpolator()
            animation.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    onAnimationEnd?.invoke()
                    dismissCallback?.invoke()
                }
            })
            view.startAnimation(animation)
        }
    }


    /**
     * Fields are set before show, because initData reads unlockType, imageBean and coinCost when
     * the view is built.
     */
    fun bindAndShow(
        manager: FragmentManager,
        type: UnLockType,
        gold: Int,
        bean: ImageInfoBean,
        callback: (() -> Unit)?
    ) {
        unlockType = type
        coinCost = gold
        this.imageBean = bean
        dismissCallback = callback
        show(manager, null)
    }

    /**
     * Posts to the main looper so the button background is updated on the UI thread.
     */
    override fun onRewarded(adInfo: AdInfo?) {
        mainHandler.post {
            updateAdButtonBackground()
        }
    }

    /**
     * Caches the list, then keeps the formatted price of the last pricing phase of each
     * subscription offer. priceUsed is declared outside the loop, so a product without offers
     * keeps the value from the one before it.
     */
    override fun onSkuDetails(skuDetailsList: MutableList<ProductDetails>) {
        ProductCache.setSkuList(skuDetailsList)
        var priceUsed = ""
        skuDetailsList.forEach {
            if (it.subscriptionOfferDetails != null) {
                it.subscriptionOfferDetails!!.forEach { offer ->
                    offer.pricingPhases.pricingPhaseList.forEach { phase ->
                        priceUsed = phase.formattedPrice
                    }
                }
            }
            // Only the weekly product writes to the buy button. The monthly and yearly entries
            // leave the view unchanged.
            when (it.productId) {
                "cartoonjigsaw_weekly" -> findViewById<AppCompatTextView>(R.id.tv_buy).text =
                    priceUsed

                "cartoonjigsaw_monthly" -> {}
                "cartoonjigsaw_yearly" -> {}
            }
        }
    }

    /**
     * Required by BillingListener and left empty here.
     */
    override fun onProductsQueried(sku: List<String>) {
    }
}
