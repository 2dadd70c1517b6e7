/*
 * Shows a purchase dialog for one ad-removal bundle and applies the bundle's effects once the
 * billing layer reports it bought. The companion show or showWithAnchor stores an optional anchor
 * point and dismiss callback, turns the app guide off and shows the dialog as non-cancelable.
 * initViews queries product details through the lazily built presenter, which calls back showItems
 * to fill in the price and updateItems to hide the buy button, grant coins, set the remove-banner
 * flag and open a reward dialog. Every closing path ends in releaseAndDismiss, which frees the
 * presenter and bus subscriptions, runs the callback and turns the guide back on.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.zaldelia.google.bilinig2.BillingManager
import com.zaldelia.google.presenter.BilingualListView
import com.zaldelia.google.presenter.PurchasePresenter
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.BillingConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ProductCache
import app.config.ConfigUpdater
import app.config.GameRules
import app.util.ScaleTouchEffect
import app.util.StatusBarHelper
import ads.manager.EventLogger
import com.zaldelia.rxlife.rxbus.RxBus
import animation.AnimUtils
import com.zaldelia.rxlife.rx.SafeObserver
import io.reactivex.disposables.Disposable
import com.zaldelia.lib.ui.dialog.BaseDialog

class RemoveAdDialog : BaseDialog, BilingualListView {

    constructor(context: Context) : super(context, R.layout.dialog_remove_ad)

    constructor() : super()

    // Set when the enter animation starts; allows the exit animation to run
    private var animating = false

    /**
     * Read only as index 0 and index 1 when the close button is tapped; when null, close falls
     * back to the animated dismiss.
     */
    private var anchorPosition: IntArray? = null

    /**
     * Invoked from releaseAndDismiss after the dialog is really dismissed, not when dismiss()
     * starts the exit animation.
     */
    private var onDismissCallback: (() -> Unit)? = null

    /**
     * Built on first use, which happens in initViews; it needs the dialog's context to be an
     * Activity and is released in releaseAndDismiss.
     */
    private val presenter: PurchasePresenter by lazy {
        PurchasePresenter(this.context as Activity, this)
    }

    /**
     * Filled by the bus observer's onSubscribe and disposed in releaseAndDismiss, so the
     * subscription lives exactly as long as the dialog.
     */
    private val disposables = ArrayList<Disposable>()

    override fun initData() {
        super.initData()
        val layoutLight1 = findViewById<View>(R.id.iv_light_1)
        // Both light images spin on an 8000 ms period.
        ImageUtils.startRotation(layoutLight1, 8000L)

        val layoutLight2 = findViewById<View>(R.id.iv_light_2)
        ImageUtils.startRotation(layoutLight2, 8000L)

        val closeButton = findViewById<View>(R.id.iv_close)
        StatusBarHelper.fitStatusBar(closeButton)

        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_buy), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)

        // The coin count shown here is hardcoded separately from the 500 coins granted in
        // updateItems, so changing one does not change the other.
        val needCoinCount = 500
        val coinView = findViewById<AppCompatTextView>(R.id.tv_coin)
        coinView.text = needCoinCount.toString()

        (findViewById<AppCompatTextView>(R.id.tv_scale)).text = "25%\nOff"
    }


    override fun onShow() {
        super.onShow()
        // Click listeners are attached only from the enter step's onEnd, so the buttons cannot
        // react until the posted enter animation has been set up, or right away if the dialog is
        // not added.
        animatePanel(true) {
            setClickListeners(
                R.id.fl_buy,
                R.id.iv_close
            )
        }
    }

    override fun dismiss() {
        // The real super.dismiss runs later, inside releaseAndDismiss, once the background
        // fade-out ends.
        animatePanel(false) { releaseAndDismiss() }
    }


    override fun initViews() {
        super.initViews()
        subscribeGoldChange()
        presenter.queryProductDetails()
    }

    private fun subscribeGoldChange() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "gold_change" }
            .safeSubscribe(object : SafeObserver<Any>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    // Keeps the disposable so releaseAndDismiss can end this subscription.
                    this@RemoveAdDialog.disposables.add(d)
                }

                override fun onNext(t: Any) {
                    super.onNext(t)
                    if ((t as RxBusEvent<*>).event == "gold_change") {
                    }
                }
            })
    }

    /**
     * Logs a begin-checkout event using the cached product list filled by showItems; if the cache
     * is empty or holds no matching product with a one-time offer, nothing is logged.
     */
    private fun trackPurchase(productId: String) {
        for (productDetails in ProductCache.getProductList()) {
            if (productDetails.productId == productId) {
                val oneTimeDetails = productDetails.oneTimePurchaseOfferDetails
                if (oneTimeDetails != null) {
                    // Price micros are divided by one million, so 1990000 micros is logged as 1.99
                    // in the offer's currency.
                    AnalyticsTracker.logBeginCheckout(
                        false,
                        productDetails.productId,
                        oneTimeDetails!!.priceAmountMicros / 1_000_000.0,
                        oneTimeDetails!!.priceCurrencyCode
                    )
                    break
                }
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        MusicController.playSoundEffect()
        when (view.id) {
            R.id.fl_buy -> {
                // This id must match the one tested in showItems and updateItems, or the price
                // label and reward grant never apply.
                val productId = "com.cartoon.jigsaw.puzzles.art.bundle2"
                EventLogger.logEvent("shop_count", "product_click", "pd_removeadevent_click")
                trackPurchase(productId)
                presenter.purchaseInApp(productId, true)
            }

            R.id.iv_close -> {
                // With an anchor, the panel zooms toward that point and then calls
                // releaseAndDismiss directly, skipping the exit fade in animatePanel.
                if (anchorPosition != null) {
                    val targetView = findViewById<View>(R.id.fl)
                    ImageUtils.zoomAndMove(
                        targetView,
                        25f,
                        anchorPosition!![0],
                        anchorPosition!![1],
                        380,
                        800
                    ) { this@RemoveAdDialog.releaseAndDismiss() }
                } else {
                    dismiss()
                }
            }
        }
    }

    /**
     * setGuideEnabled(false) here is matched by setGuideEnabled(true) in releaseAndDismiss.
     */
    fun showWithAnchor(manager: FragmentManager, anchorPosition: IntArray?, onDismiss: (() -> Unit)?) {
        this.anchorPosition = anchorPosition
        this.onDismissCallback = onDismiss
        // Turned back on in releaseAndDismiss, so every dismiss path must end there.
        MainApplication.setGuideEnabled(false)
        show(manager, null)
    }

    override fun getPresenter(): BillingManager? {
        // Supplies the shared billing client from BillingConfig to the billing layer.
        return BillingConfig.getClient()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A non-cancelable dialog cannot be closed by back or an outside touch, so it closes only
        // through the paths that run releaseAndDismiss.
        isCancelable = false
        super.show(manager, tag)
    }

    override fun showItems(list: MutableList<ProductDetails>) {
        // Caches the list so trackPurchase and updateItems can look up price and currency later.
        ProductCache.setProductList(list)
        var price: String? = null
        for (details in list) {
            val offerDetails = details.oneTimePurchaseOfferDetails
            if (offerDetails != null) {
                price = offerDetails.getFormattedPrice()
            }
            val productId = details.productId
            if (productId == "com.cartoon.jigsaw.puzzles.art.bundle2") {
                // The buy label receives the formatted price text when the bundle's id is found.
                findViewById<AppCompatTextView>(R.id.tv_buy).text = price
            }
        }
    }

    override fun updateItems(list: MutableList<String?>) {
        // Only the first id in the list is checked; an empty list does nothing.
        if (list.isNotEmpty() && list.get(0) == "com.cartoon.jigsaw.puzzles.art.bundle2") {
            val buyView = findViewById<View>(R.id.fl_buy)
            buyView.clearAnimation()
            // Clears any running animation and hides the button so the bundle cannot be bought
            // again from this dialog.
            buyView.visibility = View.GONE

            // Grant the bundle's reward items
            val rewardList = mutableListOf<PropItem>()
            // The same reward list is applied to game state below and handed to RewardDialog2 for
            // display.
            val coinProp = PropItem()
            coinProp.propId = 10001
            coinProp.count = 500
            rewardList.add(coinProp)

            for (prop in rewardList) {
                GameRules.applyReward(prop.propId, prop.count, 0, false)
            }

            // Sets the banner-removal config flag and then notifies ConfigUpdater about ad
            // removal.
            AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.setValue(true)

            ConfigUpdater.notifyRemoveAd()

            // Closing the reward dialog calls dismiss, which runs this dialog's exit animation and
            // then releaseAndDismiss.
            RewardDialog2
                .create(
                    mContext,
                    "remove_ad_2",
                    true,
                    0f,
                    rewardList
                ) { dismiss() }

            // Logs the purchase with the same micros-to-units conversion as trackPurchase and
            // stops at the first matching product that has a one-time offer.
            for (productDetails in ProductCache.getProductList()) {
                if (productDetails.productId == list.get(0)) {
                    val oneTimeDetails = productDetails.oneTimePurchaseOfferDetails
                    if (oneTimeDetails != null) {
                        AnalyticsTracker.logPurchase(
                            productDetails.productId,
                            oneTimeDetails!!.priceAmountMicros / 1_000_000.0,
                            oneTimeDetails!!.priceCurrencyCode
                        )
                        break
                    }
                }
            }
        }
    }

    private fun animatePanel(isEnter: Boolean, onEnd: (() -> Unit)?) {
        // When the fragment is not added there are no views to animate, so the callback runs at
        // once.
        if (!isAdded) {
            onEnd?.invoke()
            return
        }
        val rootLayout = findViewById<View>(R.id.fl)
        if (isEnter) {
            animating = true
            // INVISIBLE keeps the layout's size while it is hidden, and posting lets the layout
            // pass finish before the enter animations are attached.
            rootLayout.visibility = View.INVISIBLE
            rootLayout.post {
                showEnterAnimation(rootLayout, this, onEnd)
            }
        } else {
            val root = findViewById<View>(R.id.fl)
            if (!AnimUtils.isAnimating(root) || animating) {
                root.clearAnimation()
                // Resetting the flag stops a later exit call from restarting the fade while this
                // one is in flight.
                animating = false
                val exitAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                exitAnim.duration = 180
                root.animation = exitAnim
                val flAnim = findViewById<View>(R.id.fl_root)
                val flaAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                flaAnim.duration = 180
                flAnim.startAnimation(flaAnim)
                val viewBg = findViewById<View>(R.id.view_bg)
                val alphaAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                alphaAnim.duration = 180
                // Of the three 180 ms fades, only the background fade carries the listener, so
                // onEnd runs when it finishes.
                alphaAnim.setAnimationListener(AnimationEndListener(onEnd))
                viewBg.startAnimation(alphaAnim)
            }
        }
    }

    private fun releaseAndDismiss() {
        // Order matters: release billing and subscriptions first, then dismiss, then notify the
        // caller, and finally turn the guide back on as showWithAnchor expects.
        presenter.release()
        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
        super.dismiss()
        onDismissCallback?.invoke()
        MainApplication.setGuideEnabled(true)
    }

    companion object {
        fun show(
            context: Context,
            anchorPosition: IntArray? = null,
            onDismiss: (() -> Unit)? = null
        ) {
            val dialog = RemoveAdDialog(context)
            // The context must be a FragmentActivity, because its supportFragmentManager hosts the
            // dialog.
            val fm = (context as FragmentActivity).supportFragmentManager
            dialog.showWithAnchor(fm, anchorPosition, onDismiss)
        }

        /**
         * Makes the panel visible, gives the background a 300 ms fade and the inner panel a 600 ms
         * fade with the shared interpolator, then invokes onEnd at once rather than when the
         * animations finish.
         */
        private fun showEnterAnimation(
            rootLayout: View,
            dialog: RemoveAdDialog,
            onEnd: (() -> Unit)?,
        ) {
            rootLayout.visibility = View.VISIBLE
            val viewBg = dialog.findViewById<View>(R.id.view_bg)
            val alphaAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
            alphaAnim.duration = 300
            viewBg.animation = alphaAnim

            val scaleOut = dialog.findViewById<View>(R.id.fl_root)
            val scaleAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
            scaleAnim.duration = 600
            scaleAnim.interpolator = AnimUtils.getInterpolator()
            scaleOut.animation = scaleAnim
            onEnd?.invoke()
        }
    }
}
