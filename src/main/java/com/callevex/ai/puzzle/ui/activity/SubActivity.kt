/*
 * Subscription screen offering weekly, monthly and yearly products through InAppPresenter and the
 * shared BillingManager. Setup requests product details; onSkuDetails caches them, fills in prices
 * and decides whether the free-trial card replaces the weekly card. Tapping a plan logs a
 * begin-checkout event from the cached price, then calls consumeInApp with that product ID.
 * onProductsQueried and onPurchaseStateChanged set the AdConfig subscription flags, call
 * ConfigUpdater.notifySub and close the screen on success. The companion start does not open the
 * screen when ImageUtils.isSubscribed returns true.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zaldelia.google.bilinig2.BillingManager
import com.zaldelia.google.presenter.BillingListener
import com.zaldelia.google.presenter.InAppPresenter
import com.zaldelia.lib.ad.config.AdConfig
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.BillingConfig
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ProductCache
import com.callevex.ai.puzzle.utils.ToastUtils
import app.config.ConfigUpdater
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper

class SubActivity : JigTemplateActivity(), BillingListener {

    /**
     * Created lazily on first access, which is the querySkuDetails call in initData; onDestroy
     * releases it.
     */
    private val presenter2 by lazy {
        InAppPresenter(this, this)
    }

    /**
     * Set by onSkuDetails when an offer with ID "weekly-freetrial" appears, and read by
     * onProductsQueried to mark the weekly analytics event as a trial.
     */
    private var hasFreeTrial = false
    /**
     * Looks up the cached ProductDetails by ID and converts micros to units, e.g. 4990000 micros
     * gives 4.99; nothing is logged if details have not arrived yet or the product has no first
     * pricing phase.
     */
    private fun reportProductPrice(productId: String) {
        ProductCache.getSkuList()
            .find { it.productId == productId }
            ?.let { details ->
                ProductCache.getFirstPricingPhase(details)?.let { pricingPhase ->
                    val price = pricingPhase.priceAmountMicros / 1_000_000.0
                    AnalyticsTracker.logBeginCheckout(
                        true, details.productId, price, pricingPhase.priceCurrencyCode
                    )
                }
            }
    }

    override fun getBillingWrapper(): BillingManager = BillingConfig.getClient()

    override fun getLayoutId(): Int = R.layout.activity_sub

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        presenter2.querySkuDetails()
    }

    override fun afterInit() {
        super.afterInit()
        // The same eight views get click handling here and a 0.95 press-scale effect below.
        setOnClickListeners(
            R.id.ll_free,
            R.id.rl_weekly,
            R.id.rl_monthly,
            R.id.rl_yearly,
            R.id.iv_close,
            R.id.tv_private,
            R.id.tv_sub_reset,
            R.id.tv_terms
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_free), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_weekly), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_monthly), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_yearly), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_private), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_sub_reset), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_terms), 0.95f)
    }

    override fun initListeners() {
        super.initListeners()
        val menu = findViewById<View>(R.id.rl_menu)
        StatusBarHelper.fitStatusBar(menu)
        // The weekly card is shown at first; onSkuDetails may later swap it for ll_free once trial
        // offers are known.
        findViewById<View>(R.id.ll_free).visibility = View.GONE
        findViewById<View>(R.id.rl_weekly).visibility = View.VISIBLE
        // These labels use fixed counts, so the yearly row reads "12 " followed by the monthly
        // unit string.
        findViewById<AppCompatTextView>(R.id.tv_week).text = "7 ${getString(R.string.jig_day)}"
        findViewById<AppCompatTextView>(R.id.tv_monthly).text =
            "1 ${getString(R.string.cc_sub_price_monthly)}"
        findViewById<AppCompatTextView>(R.id.tv_yearly).text =
            "12 ${getString(R.string.cc_sub_price_monthly)}"
        findViewById<AppCompatTextView>(R.id.tv_coin).text =
            getString(R.string.jig_vip_coin, "50")
        findViewById<AppCompatTextView>(R.id.tv_hint).text =
            getString(R.string.jig_vip_hint, "30")
        // On large screens each icon gets a 20 dp top margin and each description a 14 dp text
        // size; tvDescIds also covers tv_coin and tv_hint.
        if (ScreenUtil.isLargeScreen()) {
            // ivIconIds and tvDescIds are declared lower in the class, but property initializers
            // run during construction, before any lifecycle callback, so the arrays are filled by
            // now.
            ivIconIds.forEach {
                val ivIcon = findViewById<View>(it)
                val layoutParams = ivIcon.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = ScreenUtil.dpToPx(20f).toInt()
                ivIcon.layoutParams = layoutParams
            }
            tvDescIds.forEach {
                val tvDsc1 = findViewById<AppCompatTextView>(it)
                tvDsc1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
        }
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        // The sound plays for every click, including views not handled below.
        MusicController.playSoundEffect()
        when (view?.id) {
            // The free-trial card and the weekly card both start the same weekly product.
            R.id.rl_weekly, R.id.ll_free -> {
                reportProductPrice("cartoonjigsaw_weekly")
                presenter2.consumeInApp("cartoonjigsaw_weekly")
            }

            R.id.rl_monthly -> {
                reportProductPrice("cartoonjigsaw_monthly")
                presenter2.consumeInApp("cartoonjigsaw_monthly")
            }

            R.id.rl_yearly -> {
                reportProductPrice("cartoonjigsaw_yearly")
                presenter2.consumeInApp("cartoonjigsaw_yearly")
            }

            // Privacy and terms both open the same page.
            R.id.tv_private, R.id.tv_terms -> {
                ImageUtils.openUrl(
                    mContext,
                    "https://privacy.example/PrivacyAgreement/"
                )
            }

            R.id.tv_sub_reset -> {
                presenter2.queryPurchaseState()
            }

            R.id.iv_close -> {
                finish()
            }
        }
    }

    override fun onSkuDetails(list: List<ProductDetails>) {
        ProductCache.setSkuList(list)

        // This local shadows the field; both are set together so later callbacks can read the
        // field. The local is not reset between products, so once a trial is seen it stays true
        // for the rest of the list.
        var hasFreeTrial = false
        // price carries across iterations and ends as the formattedPrice of the last phase of the
        // last offer iterated; for a trial-then-paid phase list, that is the paid phase.
        var price = ""
        list.forEach { skuDetail ->

            skuDetail.subscriptionOfferDetails?.forEach { offer ->
                // 检测免费试用
                if (!hasFreeTrial && "weekly-freetrial" == offer.offerId) {
                    this.hasFreeTrial = true
                    hasFreeTrial = true
                }
                offer.pricingPhases.pricingPhaseList.forEach { pricingPhase ->
                    price = pricingPhase.formattedPrice
                }
            }

            when (skuDetail.productId) {
                "cartoonjigsaw_weekly" -> {
                    findViewById<AppCompatTextView>(R.id.tv_week_price).text = price
                    // The free card replaces the weekly card only when a trial offer exists and
                    // IS_USE_SUB is false.
                    if (hasFreeTrial && !AdConfig.IS_USE_SUB.value) {
                        findViewById<View>(R.id.ll_free).visibility = View.VISIBLE
                        findViewById<View>(R.id.rl_weekly).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.ll_free).visibility = View.GONE
                        findViewById<View>(R.id.rl_weekly).visibility = View.VISIBLE
                    }
                    // sub_free_tip2 is formatted with the fixed count "3" and the weekly price.
                    findViewById<AppCompatTextView>(R.id.tv_price).text = mContext.getString(
                        R.string.sub_free_tip2,
                        "3", price
                    )
                    // For example, "$4.99/" followed by the weekly unit string.
                    findViewById<AppCompatTextView>(R.id.tv_free).text =
                        price + "/" + mContext.getString(R.string.cc_sub_price_weekly)
                }

                "cartoonjigsaw_monthly" -> {
                    findViewById<AppCompatTextView>(R.id.tv_monthly_price).text = price
                }

                "cartoonjigsaw_yearly" -> {
                    findViewById<AppCompatTextView>(R.id.tv_yearly_price).text = price
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter2.release()
    }

    override fun onProductsQueried(sku: List<String?>) {
        // Only the first ID is checked; an empty list or any other product ID leaves all state
        // unchanged.
        if (sku.isNotEmpty() && (sku[0] == "cartoonjigsaw_weekly"
                    || sku[0] == "cartoonjigsaw_yearly"
                    || sku[0] == "cartoonjigsaw_monthly")
        ) {
            // Both flags are set, and IS_USE_SUB being true also keeps the free card hidden the
            // next time onSkuDetails runs.
            AdConfig.IS_SUBSCRIBE.value = true
            AdConfig.IS_USE_SUB.value = true
            ConfigUpdater.notifySub()
            // The screen closes from the callback passed here, not directly.
            ImageUtils.claimVipReward(mContext) {
                finish()
            }
            val skuList = ProductCache.getSkuList()
            skuList.find { it.productId == sku[0] }?.let { skuDetail ->
                ProductCache.getFirstPricingPhase(skuDetail)?.let { pricingPhase ->
                    val price = pricingPhase.priceAmountMicros / 1_000_000.0
                    AnalyticsTracker.logTrialOrSubscribe(
                        skuDetail.productId, price, pricingPhase.priceCurrencyCode,
                        hasFreeTrial && "cartoonjigsaw_weekly" == skuDetail.productId
                    )
                }
            }
        }
    }

    override fun onPurchaseStateChanged(purchaseState: Int, list: MutableList<Purchase>) {
        super.onPurchaseStateChanged(purchaseState, list)
        when (purchaseState) {
            // purchase succeeded
            1 -> {
                AdConfig.IS_SUBSCRIBE.value = true
                ConfigUpdater.notifySub()
                finish()
            }

            // purchase failed or canceled
            0 -> {
                // isSubscribed is read before IS_SUBSCRIBE is cleared, so notifySub runs only when
                // it returned true at that moment.
                val subscribed: Boolean = ImageUtils.isSubscribed()
                AdConfig.IS_SUBSCRIBE.value = false
                if (subscribed) {
                    ConfigUpdater.notifySub()
                }
                ToastUtils.show(mContext, getString(R.string.tip_subscribe_fail), Toast.LENGTH_SHORT)
            }

            else -> {
                // Every state other than 1 and 0 shows the network message.
                Toast.makeText(mContext, R.string.cs_subscribe_network, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {

        /**
         * Opens the screen from any Context unless ImageUtils.isSubscribed returns true.
         */
        fun start(context: Context) {
            // 已经是VIP则不跳转到订阅界面
            if (ImageUtils.isSubscribed()) {
                return
            }
            context.startActivity(Intent(context, SubActivity::class.java))
        }
    }

    /**
     * Icons that get the larger top margin on large screens.
     */
    private val ivIconIds =
        intArrayOf(
            R.id.iv_icon_1,
            R.id.iv_icon_2,
            R.id.iv_icon_3,
            R.id.iv_icon_4,
            R.id.iv_icon_5,
            R.id.iv_icon_6,
            R.id.iv_icon_7,
            R.id.iv_icon_8,
        )
    /**
     * Text views whose size is set to 14 dp on large screens, including the coin and hint labels
     * filled in initListeners.
     */
    private val tvDescIds =
        intArrayOf(
            R.id.tv_dsc_1,
            R.id.tv_dsc_2,
            R.id.tv_coin,
            R.id.tv_hint,
            R.id.tv_dsc_5,
            R.id.tv_dsc_6,
            R.id.tv_dsc_7,
            R.id.tv_dsc_8,
        )

}
