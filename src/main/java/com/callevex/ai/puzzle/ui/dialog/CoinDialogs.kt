/*
 * Runs the in-game shop as a full-screen dialog that sells coin, hint and bundle products, offers
 * a rewarded-ad coin claim and shows the player's current counters. When the dialog is created it
 * subscribes to RxBus, registers with AdManager and asks the billing presenter for product
 * details, which come back through showItems to fill the price labels. Taps either play a rewarded
 * ad or start a store purchase, and completed purchases come back through updateItems, which
 * grants props, flies their icons to the top bar and logs analytics. show turns the application
 * time tick off, and the callback at the end of dismiss's exit animation drops the listener,
 * presenter and subscriptions and then turns the tick back on, so every close has to go through
 * dismiss.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.zaldelia.google.bilinig2.BillingManager
import com.zaldelia.google.presenter.BilingualListView
import com.zaldelia.google.presenter.PurchasePresenter
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.BillingConfig
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ProductCache
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import ads.manager.AdManager
import ads.manager.EventLogger
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import app.config.ConfigUpdater
import app.config.GameRules
import io.reactivex.disposables.Disposable
import animation.AnimationListener
import com.zaldelia.rxlife.rx.SafeObserver
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper

/**
 * The BilingualListView side receives the billing presenter's callbacks (showItems for prices,
 * updateItems for finished purchases), and the RewardListener side receives onRewarded from
 * AdManager.
 */
class CoinDialogs : BaseDialog, BilingualListView, RewardListener {
    /**
     * Set true by the enter path and false by the exit path, so a second dismiss arriving while
     * the exit animation still runs sees false at the isAnimating check and returns without
     * running its callback again.
     */
    private var isShowing = false
    /**
     * The count the label last showed, kept so updateGold can pulse from the old value to the new
     * one. The same pairing holds for the hint, alpha and quadrant count/animator fields below.
     */
    private var goldCount = 0
    private var goldAnimator: AnimatorSet? = null
    private var hintCount = 0
    private var hintAnimator: AnimatorSet? = null
    private var alphaToolCount = 0
    private var alphaAnimator: AnimatorSet? = null
    private var quadrantCount = 0
    private var quadrantAnimator: AnimatorSet? = null
    /**
     * Starts at 0, becomes 1 when the first purchase button is tapped and becomes -1 once
     * updateItems or tryShowAdReward runs. Because setPurchaseState(true) only moves 0 to 1, the
     * on_resume ad offer can fire at most once for each dialog instance.
     */
    private var adCoinState = 0
    /**
     * Holds the RxBus subscription taken in subscribeRxBus so the dismiss callback can dispose it.
     */
    private val purchaseSubscriptions = ArrayList<Disposable>()
    /**
     * Casts the dialog context to Activity, so the dialog must be created with an Activity context
     * before initViews first touches the presenter.
     */
    private val presenter by lazy {
        PurchasePresenter(context as Activity, this)
    }

    /**
     * Used by onRewarded so the button refresh runs on the main looper whichever thread delivers
     * the callback.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val coinText by lazy { findViewById<AppCompatTextView>(R.id.tv_coin) }
    private val hintText by lazy { findViewById<AppCompatTextView>(R.id.tv_tip) }
    private val alphaText by lazy { findViewById<AppCompatTextView>(R.id.tv_img) }
    private val quadrantText by lazy { findViewById<AppCompatTextView>(R.id.tv_quadrant) }
    private val adSumText by lazy { findViewById<AppCompatTextView>(R.id.tv_ad_sum) }

    /**
     * Each row lines up by index with propItemsList in initPriceAndSums: row 0 is the ad reward,
     * then gold1, gold2, hint1, bundle1, bundle3. A row with n ids reads the first n props of its
     * product, so GameRules must return at least that many (3 for bundle1, 4 for bundle3).
     */
    private val sumTextIds: ArrayList<Array<Int>> by lazy {
        arrayListOf(
            arrayOf(R.id.tv_sum_1),
            arrayOf(R.id.tv_sum_2),
            arrayOf(R.id.tv_sum_3),
            arrayOf(R.id.tv_sum_4),
            arrayOf(R.id.tv_sum_5_1, R.id.tv_sum_5_2, R.id.tv_sum_5_3),
            arrayOf(R.id.tv_sum_7_1, R.id.tv_sum_7_2, R.id.tv_sum_7_3, R.id.tv_sum_7_4),
        )
    }

    constructor(context: Context) : super(context, R.layout.dialog_shop)

    constructor() : super()

    /**
     * Caches the product list for the analytics lookups, then writes each product's
     * store-formatted price into the label tied to its id. Ids not listed here are skipped.
     */
    override fun showItems(skuDetails: MutableList<ProductDetails>) {
        ProductCache.setProductList(skuDetails)
        var det: String? = null
        for (detail in skuDetails) {
            val d = detail.oneTimePurchaseOfferDetails
            if (d != null) {
                det = d.formattedPrice
            }
            when (detail.productId) {
                "com.cartoon.jigsaw.puzzles.art.removeads" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_06).text = det
                }

                "com.cartoon.jigsaw.puzzles.art.gold1" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_02).text = det
                }

                "com.cartoon.jigsaw.puzzles.art.gold2" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_03).text = det
                }

                "com.cartoon.jigsaw.puzzles.art.hint1" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_04).text = det
                }

                "com.cartoon.jigsaw.puzzles.art.bundle1" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_05).text = det
                }

                "com.cartoon.jigsaw.puzzles.art.bundle3" -> {
                    findViewById<AppCompatTextView>(R.id.tv_price_07).text = det
                }
            }
        }
    }

    /**
     * Wires every shop button plus the close, help and description views to onViewClick. All of
     * them except tv_dsc get the 0.9 touch scale.
     */
    override fun initViews() {
        super.initViews()
        subscribeRxBus()
        setClickListeners(
            R.id.ll_buy_coin1,
            R.id.ll_buy_coin2,
            R.id.ll_buy_coin3,
            R.id.ll_buy_tip,
            R.id.ll_buy_gift,
            R.id.ll_buy_gift_2,
            R.id.ll_buy_ads,
            R.id.iv_close,
            R.id.iv_help,
            R.id.tv_dsc
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_coin1), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_coin2), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_coin3), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_tip), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_gift), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_gift_2), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_buy_ads), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_help), 0.9f)
        // This listener is removed inside the dismiss callback, after the exit animation ends,
        // or when the view is destroyed.
        AdManager.addListener(this)
        // The presenter was given this dialog as its view, and the prices are written once the
        // result reaches showItems.
        presenter.queryProductDetails()
    }

    /**
     * Covers a view destroyed without the dismiss animation. After a normal dismiss the listener
     * has already been removed here.
     */
    override fun onDestroyView() {
        AdManager.removeListener(this)
        super.onDestroyView()
    }

    /**
     * Reads each stored counter into both the field and its label, so the later update methods
     * pulse from the value shown here.
     */
    override fun initData() {
        super.initData()
        val fl: View = findViewById(R.id.fl_top)
        StatusBarHelper.fitStatusBar(fl)
        refreshBuyButton()

        goldCount = SPConfig.getGold()
        coinText.text = goldCount.toString()
        ImageUtils.adjustTextSize(coinText, goldCount)

        hintCount = SPConfig.getTip()
        hintText.text = hintCount.toString()
        ImageUtils.adjustTextSize(hintText, hintCount)

        alphaToolCount = SPConfig.getGameAlphaTool()
        alphaText.text = alphaToolCount.toString()
        ImageUtils.adjustTextSize(alphaText, alphaToolCount)

        quadrantCount = SPConfig.getQuadrant()
        quadrantText.text = quadrantCount.toString()
        ImageUtils.adjustTextSize(quadrantText, quadrantCount)

        // A stored negative count is shown as 0.
        val total = SPConfig.SHOP_AD_COIN_COUNT.value()!!.coerceAtLeast(0)
        adSumText.text = total.toString()

        // The remove-ads button is hidden when ImageUtils reports banner ads should be hidden. Any
        // running animation is cleared before the visibility change.
        val removeTag = ImageUtils.shouldHideBannerAd()
        val removeAd = findViewById<View>(R.id.ll_buy_ads)
        removeAd.clearAnimation()
        removeAd.setVisibility(if (removeTag) View.GONE else View.VISIBLE)


        initPriceAndSums()
    }

    override fun getPresenter(): BillingManager {
        return BillingConfig.getClient()
    }

    /**
     * Example: row 0 holds one prop with count 30, so tv_sum_1 reads "+30". Row 4 gets bundle1's
     * props, and its three labels show the counts of that product's first three props.
     */
    private fun initPriceAndSums() {
        // Fill in the reward amount labels of every shop item
        val propItemsList = ArrayList<ArrayList<PropItem>>()

        val coinItem = PropItem()
        // 10001 is the id getPropLocation maps to the top coin icon, and 30 is the amount the ad
        // claim in onViewClick grants. Keep both places in step.
        coinItem.propId = 10001
        coinItem.count = 30
        propItemsList.add(arrayListOf(coinItem))

        propItemsList.add(GameRules.getInappProps("com.cartoon.jigsaw.puzzles.art.gold1"))
        propItemsList.add(GameRules.getInappProps("com.cartoon.jigsaw.puzzles.art.gold2"))
        propItemsList.add(GameRules.getInappProps("com.cartoon.jigsaw.puzzles.art.hint1"))
        propItemsList.add(GameRules.getInappProps("com.cartoon.jigsaw.puzzles.art.bundle1"))
        propItemsList.add(GameRules.getInappProps("com.cartoon.jigsaw.puzzles.art.bundle3"))

        for ((index, ids) in sumTextIds.withIndex()) {
            val items = propItemsList[index]
            for ((j, id) in ids.withIndex()) {
                val textView = findViewById<AppCompatTextView>(id)
                textView.text = "+" + items[j].count
            }
        }
    }

    /**
     * Target of the handler post in onRewarded, which can run after the dialog has left its
     * fragment manager.
     */
    private fun refreshBuyButtonIfAdded() {
        if (!isAdded) {
            return
        }
        refreshBuyButton()
    }

    /**
     * Shows the ad-claim button blue while a rewarded ad is loaded and grey otherwise. The isAdded
     * guard skips the lookup once the dialog is no longer attached.
     */
    private fun refreshBuyButton() {
        if (!isAdded) {
            return
        }
        val buyCoin: View = findViewById(R.id.ll_buy_coin1)
        buyCoin.setBackgroundResource(if (AdManager.isRewardedLoaded()) R.drawable.btn_blue else R.drawable.btn_grey)
    }

    /**
     * The time tick stays off for the whole time the dialog is open and is only turned back on at
     * the end of the dismiss callback.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        MainApplication.setTimeTickEnabled(false)
        // Back and outside taps cannot close it, so every close goes through dismiss.
        isCancelable = false
        super.show(manager, tag)
    }

    /**
     * Cleanup runs only when the exit animation ends, or at once if the dialog is not added. The
     * ad listener and presenter are released and the subscriptions disposed before the real
     * dismiss, and the time tick comes back last.
     */
    override fun dismiss() {
        animateVisibility(false) {
            AdManager.removeListener(this)
            presenter.release()

            val iterator = purchaseSubscriptions.iterator()
            while (iterator.hasNext()) {
                val subscription = iterator.next()
                if (!subscription.isDisposed) subscription.dispose()
            }

            super@CoinDialogs.dismiss()
            MainApplication.setTimeTickEnabled(true)
        }
    }

    override fun onShow() {
        super.onShow()

        animateVisibility(true)
    }

    /** Animate view visibility */
    private fun animateVisibility(show: Boolean, callback: (() -> Unit)? = null) {
        // Without a view there is nothing to animate, so the callback runs immediately and dismiss
        // still gets its cleanup.
        if (!isAdded) {
            callback?.invoke()
            return
        }
        val fl: View = findViewById(R.id.fl)
        if (show) {
            isShowing = true
            // The frame is hidden and the enter animation is posted so that it runs after layout,
            // when the heights read in playEnterAnimation are measured and nonzero.
            fl.visibility = View.INVISIBLE
            fl.post { playEnterAnimation(fl, callback) }
        } else {
            val rlContent: View = findViewById(R.id.rl_content)
            if (AnimUtils.isAnimating(rlContent) && !isShowing) return
            rlContent.clearAnimation()
            isShowing = false

            // Exit animation
            val exitAnim = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
            exitAnim.duration = 300
            // The content animation is assigned rather than started, and it runs together with the
            // two started 300 ms fades.
            rlContent.animation = exitAnim

            val flTop: View = findViewById(R.id.fl_top)
            val topExitAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            topExitAnim.duration = 300
            flTop.startAnimation(topExitAnim)

            // Background exit animation
            val bgView: View = findViewById(R.id.view_bg)
            val endAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            endAnim.duration = 300
            // All three exit animations last 300 ms, so the callback tied to the background fade
            // fires once the content has also left.
            endAnim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    super.onAnimationEnd(animation)
                    callback?.invoke()
                }
            })
            bgView.startAnimation(endAnim)
        }
    }

    /** Animates the dialog when it appears. */
    private fun playEnterAnimation(flView: View, callback: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val bgView: View = findViewById(R.id.view_bg)
        val bgAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        bgAnim.duration = 300
        bgView.animation = bgAnim
        val flTop: View = findViewById(R.id.fl_top)
        val rlContent: View = findViewById(R.id.rl_content)
        // 缩放适配
        val padding = ScreenUtil.dpToPx(20f)
        // The top bar height is reserved twice, once at the top and once at the bottom. Example:
        // screen 2000 px, bar 100 px, padding 60 px gives 2000 - 200 - 120 = 1680, so 1800 px of
        // content is scaled to 1680/1800 ≈ 0.93.
        val requiredHeight = ScreenUtil.getScreenHeight() - flTop.height * 2f - padding * 2
        val requiredWidth = ScreenUtil.getScreenWidth() - padding * 2

        when {
            // When both sides overflow, the smaller ratio wins so the content fits both ways, and
            // the scale is kept uniform.
            rlContent.height > requiredHeight && rlContent.width > requiredWidth -> {
                val scaleY = requiredHeight / rlContent.height
                val scaleX = requiredWidth / rlContent.width
                rlContent.scaleX = minOf(scaleX, scaleY)
                rlContent.scaleY = rlContent.scaleX
            }

            rlContent.height > requiredHeight -> {
                rlContent.scaleX = requiredHeight / rlContent.height
                rlContent.scaleY = rlContent.scaleX
            }

            rlContent.width > requiredWidth -> {
                rlContent.scaleX = requiredWidth / rlContent.width
                rlContent.scaleY = rlContent.scaleX
            }
        }

        // An unscaled dialog on a large screen is sized to three quarters of the screen height.
        // Example: screen 2400 px and content 1500 px give 1800/1500 = 1.2, so the content can
        // also grow.
        if (rlContent.scaleX == 1.0f && ScreenUtil.isLargeScreen()) {
            rlContent.scaleX = ScreenUtil.getScreenHeight() * 3 / 4f / rlContent.height
            rlContent.scaleY = rlContent.scaleX
        }

        val enterAnim = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
        enterAnim.duration = 600
        enterAnim.interpolator = AnimUtils.getInterpolator()
        rlContent.animation = enterAnim

        callback?.invoke()
    }

    /**
     * Subscribe to RxBus events for live UI updates.
     */
    private fun subscribeRxBus() {
        // Only the six listed events get through the filter. Each counter event re-reads storage
        // and pulses its label, and on_resume may offer the ad gift.
        val observable = RxBus.getInstance().toObservable<RxBusEvent<*>>(RxBusEvent::class.java)
        observable.filter { msg: RxBusEvent<*> ->
            (msg.event == "gold_change" ||
                    msg.event == "image_alpha_tool_change" ||
                    msg.event == "hint_change" ||
                    msg.event == "on_resume" ||
                    msg.event == "shop_ad_coin_sum_change" ||
                    msg.event == "quadrant_change")
        }.safeSubscribe(object : SafeObserver<RxBusEvent<*>>() {
            override fun onNext(rxBusEvent: RxBusEvent<*>) {
                super.onNext(rxBusEvent)
                val type = rxBusEvent.event
                when (type) {
                    "image_alpha_tool_change" -> {
                        updateAlphaTool()
                    }

                    "hint_change" -> {
                        updateHint()
                    }

                    "shop_ad_coin_sum_change" -> {
                        // A negative stored count is shown as 0, as in initData.
                        val sum = SPConfig.SHOP_AD_COIN_COUNT.value()!!.coerceAtLeast(0)
                        adSumText.text = sum.toString()
                    }

                    "quadrant_change" -> {
                        updateQuadrant()
                    }

                    "gold_change" -> {
                        updateGold()
                    }

                    "on_resume" -> {
                        tryShowAdReward()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                // Keeps the disposable so the dismiss callback can dispose it.
                purchaseSubscriptions.add(d)
            }
        })
    }

    /**
     * Only acts after a purchase was started but has not reported back. If ad claims remain and a
     * rewarded ad is loaded, the state moves to -1 first, so the gift dialog shows once.
     */
    private fun tryShowAdReward() {
        if (adCoinState == 1) {
            val total = SPConfig.SHOP_AD_COIN_COUNT.value()
            if (total > 0 && AdManager.isRewardedLoaded()) {
                setPurchaseState(false)
                CoinGiftDialog.show9(mContext)
            }
        }
    }

    /**
     * Handles only the first product id. removeads hides its button, stores the flag and notifies
     * the config. The five consumable ids grant their props, and any other id grants nothing. In
     * every case the purchase is logged if the product is in the cache.
     */
    override fun updateItems(objects: MutableList<String>) {
        setPurchaseState(false)
        if (objects.isNotEmpty()) {
            val r = when (objects[0] as String?) {
                "com.cartoon.jigsaw.puzzles.art.removeads" -> {
                    val removeAd = findViewById<View>(R.id.ll_buy_ads)

                    removeAd.clearAnimation()
                    removeAd.setVisibility(View.GONE)

                    AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.setValue(true)
                    ConfigUpdater.notifyRemoveAd()

                    false
                }

                "com.cartoon.jigsaw.puzzles.art.gold1",
                "com.cartoon.jigsaw.puzzles.art.gold2",
                "com.cartoon.jigsaw.puzzles.art.hint1",
                "com.cartoon.jigsaw.puzzles.art.bundle1",
                "com.cartoon.jigsaw.puzzles.art.bundle3" -> {
                    true
                }

                else -> {
                    false
                }
            }

            if (r == true) {
                // Each prop from GameRules is applied through applyReward with the same trailing
                // arguments the ad claim uses.
                val propList = GameRules.getInappProps(objects[0] as String)
                for (item in propList) {
                    GameRules.applyReward(item.propId, item.count, 0, false)
                }
                // Start points are the tapped item's shop icons, and end points are each granted
                // prop's top-bar icon in propList order, handed to PropDialogs for the fly
                // animation.
                val locationList = getPropIconIds(objects[0] as String?)
                val locationList2 = ArrayList<IntArray>()
                for (item in propList) {
                    val propId = item.propId
                    locationList2.add(getPropLocation(propId))
                }
                PropDialogs.showDialog(mContext, propList, locationList, locationList2)
            }

            val productList = ProductCache.getProductList()
            for (productDetails in productList) {
                if ((productDetails.productId == objects[0] as String?) && productDetails.oneTimePurchaseOfferDetails != null) {
                    val details = productDetails.oneTimePurchaseOfferDetails!!
                    val sku = productDetails.productId
                    // Store prices are in micros, so 1990000 becomes 1.99 in the product's
                    // currency.
                    val price = details.priceAmountMicros / 1000000.0
                    val currency = details.priceCurrencyCode
                    AnalyticsTracker.logPurchase(sku, price, currency)
                    break
                }
            }
        }
    }

    override fun onViewClick(view: View) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        val id = view.id

        if (id == R.id.iv_help || id == R.id.tv_dsc) {
            val hint = getString(R.string.remove_pop_ads_dsc)
            TipDialog.create(mContext, true, hint)
        } else if (id == R.id.ll_buy_coin1) {
            // Ads claim
            EventLogger.logEvent("click_other", "click_other", "pd_watchad_click")
            // A count of zero or below shows the tip dialog instead of an ad.
            val adCount = SPConfig.SHOP_AD_COIN_COUNT.getValue()!!
            if (adCount <= 0) {
                val hint = mContext.getString(R.string.jis_shop_ad_coin_tip)
                TipDialog.create(mContext, true, hint)
                return
            }
            if (AdManager.isRewardedLoaded()) {
                // The reward is granted only in onAdClosed, and only if onAdRewarded fired
                // first. Closing the ad early grants nothing.
                var rewarded = false
                AdManager.showRewarded(object : AdListener() {
                    override fun onAdClosed(info: AdInfo?) {
                        super.onAdClosed(info)
                        if (rewarded) {
                            GameRules.applyReward(10001, 30, 0, false)
                            val item = PropItem()
                            item.propId = 10001
                            item.count = 30
                            PropDialogs.showDialog(
                                mContext, arrayListOf(item), arrayListOf(
                                    ImageUtils.getViewCenter(findViewById(R.id.iv_icon_1))
                                ), arrayListOf(
                                    getPropLocation(10001)
                                )
                            )
                            // Decrements from adCount as read at click time, then notifies
                            // ConfigUpdater.
                            SPConfig.SHOP_AD_COIN_COUNT.setValue(adCount - 1)
                            ConfigUpdater.notifyShopAdCoin()
                        }
                        // Runs whether or not a reward was granted, since the shown ad may no
                        // longer be loaded.
                        refreshBuyButton()
                    }

                    override fun onAdRewarded(info: AdInfo?) {
                        super.onAdRewarded(info)
                        rewarded = true
                    }
                })
            } else {
                // With no rewarded ad ready, the remove-ad dialog is shown instead.
                ImageUtils.showRemoveAdDialog(mContext)
            }
        } else if (id == R.id.ll_buy_coin2) {
            // The state is set before the purchase starts so that an on_resume after the store
            // flow can reach tryShowAdReward. Every purchase branch also logs begin-checkout,
            // though some do it after the purchase call and some before.
            setPurchaseState(true)
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.gold1", true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.gold1")
        } else if (id == R.id.ll_buy_coin3) {
            setPurchaseState(true)
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.gold2", true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.gold2")
        } else if (id == R.id.ll_buy_tip) {
            setPurchaseState(true)
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.hint1", true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.hint1")
        } else if (id == R.id.ll_buy_gift) {
            setPurchaseState(true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.bundle1")
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.bundle1", true)
        } else if (id == R.id.ll_buy_gift_2) {
            setPurchaseState(true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.bundle3")
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.bundle3", true)
        } else if (id == R.id.ll_buy_ads) {
            setPurchaseState(true)
            updatePriceFromDetails("com.cartoon.jigsaw.puzzles.art.removeads")
            presenter.purchaseInApp("com.cartoon.jigsaw.puzzles.art.removeads", true)
        } else if (id == R.id.iv_close) {
            dismiss()
        }
    }

    // 1 while a started purchase has not reported back yet, -1 once it has
    private fun setPurchaseState(buy: Boolean) {
        if (buy) {
            if (adCoinState == 0) {
                adCoinState = 1
            }
        } else {
            adCoinState = -1
        }
    }

    /**
     * Gives the screen centers of the tapped product's shop icons, in the order of its sum labels.
     * An unknown or null sku gives an empty list.
     */
    private fun getPropIconIds(sku: String?): ArrayList<IntArray> {
        val list = ArrayList<IntArray>()
        when (sku) {
            "com.cartoon.jigsaw.puzzles.art.gold1" -> {
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_2)))
            }

            "com.cartoon.jigsaw.puzzles.art.gold2" -> {
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_3)))
            }

            "com.cartoon.jigsaw.puzzles.art.hint1" -> {
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_4)))
            }

            "com.cartoon.jigsaw.puzzles.art.bundle1" -> {
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_5_1)))
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_5_2)))
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_5_3)))
            }

            "com.cartoon.jigsaw.puzzles.art.bundle3" -> {
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_7_1)))
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_7_2)))
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_7_3)))
                list.add(ImageUtils.getViewCenter(findViewById(R.id.iv_icon_7_4)))
            }
        }
        return list
    }

    /**
     * Gives the center of the top-bar icon for a prop id. Any other id gives [0, 0].
     */
    private fun getPropLocation(propId: Int): IntArray {
        return when (propId) {
            10001 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_coin))
            10002 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_hit))
            10003 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_alpha))
            10006 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_quadrant))
            else -> IntArray(2)
        }
    }

    /**
     * Cancels the pulse still running, then builds a new one from the last shown count to the
     * stored one. The field is updated last, so the next change starts from this value.
     * updateGold, updateHint and updateQuadrant follow the same steps.
     */
    private fun updateAlphaTool() {
        alphaAnimator?.cancel()
        val newAlpha = SPConfig.getGameAlphaTool()
        ImageUtils.adjustTextSize(alphaText, newAlpha)
        alphaAnimator =
            TextAnimationHelper.buildPulseAnimator(alphaText, alphaToolCount, newAlpha)
        alphaToolCount = newAlpha
    }

    private fun updateGold() {
        goldAnimator?.cancel()
        val newGold = SPConfig.getGold()
        ImageUtils.adjustTextSize(coinText, newGold)
        goldAnimator =
            TextAnimationHelper.buildPulseAnimator(coinText, goldCount, newGold)
        goldCount = newGold
    }

    private fun updateHint() {
        hintAnimator?.cancel()
        val newHint = SPConfig.getTip()

        ImageUtils.adjustTextSize(hintText, newHint)
        hintAnimator =
            TextAnimationHelper.buildPulseAnimator(hintText, hintCount, newHint)
        hintCount = newHint
    }

    private fun updateQuadrant() {
        quadrantAnimator?.cancel()
        val newQuadrant = SPConfig.getQuadrant()

        ImageUtils.adjustTextSize(quadrantText, newQuadrant)
        quadrantAnimator =
            TextAnimationHelper.buildPulseAnimator(quadrantText, quadrantCount, newQuadrant)
        quadrantCount = newQuadrant
    }

    /**
     * Posts a refresh of the ad-claim button, and isAdded is checked again when the post runs.
     */
    override fun onRewarded(ad: AdInfo?) {
        mainHandler.post(this::refreshBuyButtonIfAdded)
    }

    /**
     * Logs a begin-checkout event with the cached product's price in currency units. Nothing is
     * logged if the product is not cached or has no one-time offer.
     */
    private fun updatePriceFromDetails(sku: String) {
        for (details in ProductCache.getProductList()) {
            if (details.productId != sku) continue

            val d = details.oneTimePurchaseOfferDetails
            if (d != null) {
                val sku = details.productId
                val price = d.priceAmountMicros / 1000000.0
                val currency = d.priceCurrencyCode
                AnalyticsTracker.logBeginCheckout(false, sku, price, currency)
                break
            }
        }
    }

    companion object {
        /**
         * The context must be a FragmentActivity to get its fragment manager. That also satisfies
         * the Activity cast the presenter needs.
         */
        fun show(context: Context) {
            val dialog = CoinDialogs(context)
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            dialog.show(fragmentManager, null)
        }
    }
}
