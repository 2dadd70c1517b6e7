/*
 * Runs the main screen: a five-page tab pager, a gold counter, red-dot badges and shortcut buttons
 * that open dialogs or other screens. On creation it records a first-install version. Once
 * MainApplication.initPrivacy invokes its callback, it checks billing, copies purchase and
 * subscription state into AdConfig flags, and may offer an online-time reward. An RxBus
 * subscription, bound to the activity's destroy, reacts to gold, sign, purchase, spin and timer
 * events by refreshing views or SPConfig values. refreshPresenterState hands interstitial timing
 * to the presenter and is re-run on touches, tab changes, resume and purchase changes.
 */
package com.callevex.ai.puzzle.ui.activity

import adapter.FragmentTitlePagerAdapter
import ads.manager.AdManager
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import android.animation.AnimatorSet
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import ads.manager.AdRemoveManager
import com.zaldelia.rxlife.rxbus.RxBus
import app.config.ConfigUpdater
import app.config.GameRules
import app.util.DisplayCutoutHelper
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.rxlife.rx.RxSchedulers
import app.timer.CountdownCallback
import app.timer.RepeatingTimer
import app.util.DateUtil
import app.util.LogUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.ThrottleUtil
import app.util.UriPathUtil
import com.android.billingclient.api.ProductDetails
import com.zaldelia.google.bilinig2.BillingManager
import com.zaldelia.google.presenter.BilingualListView
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.lib.ui.tab.TabPager
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.billing.BillingConfig
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.CheckInDialog
import com.callevex.ai.puzzle.ui.dialog.CoinGiftDialog
import com.callevex.ai.puzzle.ui.dialog.RewardDialog2
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.SpinDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.fragment.CollectFragment
import com.callevex.ai.puzzle.ui.fragment.DailyFragment
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.ui.fragment.EventsFragment
import com.callevex.ai.puzzle.ui.fragment.mywork.MyWorkFragment
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import com.callevex.ai.puzzle.utils.ToastUtils
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Implementing OnStepListener lets onStep offer an interstitial behind a countdown dialog.
 * Implementing BilingualListView routes billing results into showItems and updateItems.
 */
class MainActivity :
    JigRxBaseActivity<MainPresenter>(),
    OnStepListener,
    BilingualListView {
    /**
     * Gold value currently shown. updateGoldText animates from this value to the stored one, then
     * saves the stored one here.
     */
    private var lastGold = 0
    /**
     * Only updateGoldText assigns this. It cancels the previous pulse before building the next, so
     * the text is not driven by two animators.
     */
    private var goldAnimator: AnimatorSet? = null
    /**
     * Assigned in afterInit. While it is null, dispatchTakePictureIntent prepares the file but
     * launches nothing.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Online time for this activity instance only, in ms. Each on_time_change event adds 60000.
     * Unlike TODAY_ONLINE_TIME, it starts at 0 again for every new instance.
     */
    private var onlineTime = 0L
    /**
     * Number of gift dialogs maybeShowSpinAd has shown in this instance. It stops showing them
     * once this reaches 2.
     */
    private var adShownCount = 0
    /**
     * Set when showOnlineRewardOrAd runs while the presenter is not active. onResume clears it and
     * calls showOnlineRewardOrAd again.
     */
    private var pendingCheck = false

    /**
     * Set together with photoPath by dispatchTakePictureIntent. The capture callback posts
     * photoPath only when this is non-null.
     */
    private var photoUri: Uri? = null
    private var photoPath: String? = null

    private val highlightColor = Color.parseColor("#705FD0")
    /**
     * Online-time threshold in ms, starting at 5 minutes. After each gift dialog it moves to
     * onlineTime plus 10 minutes. Example: a dialog shown at 6 minutes makes the next one eligible
     * only after 16 minutes.
     */
    private var adIntervalMs = 300000L

    /**
     * These views resolve on first access, so they need the layout from getLayoutId to be set
     * first.
     */
    private val tabPager: TabPager by lazy {
        findViewById(R.id.view_pager)
    }
    private val goldText: AppCompatTextView by lazy {
        findViewById(R.id.tv_coin)
    }
    private val spinButton: View by lazy {
        findViewById(R.id.fl_spin)
    }
    /**
     * The list order fixes the pager indices used by selectTab: 0 discover, 1 daily, 2 collect, 3
     * events, 4 my work. refreshPresenterState treats index 0 as the page without interstitial
     * timing.
     */
    private val fragments: ArrayList<Fragment> by lazy {
        arrayListOf(
            DiscoverFragment(),
            DailyFragment(),
            CollectFragment(),
            EventsFragment(),
            MyWorkFragment()
        )
    }

    /**
     * Returns the shared billing client from BillingConfig. checkBilling and the query methods use
     * that same client.
     */
    override fun getPresenter(): BillingManager {
        return BillingConfig.getClient()
    }

    override fun showItems(list: MutableList<ProductDetails>) {
    }

    /**
     * Only the first entry is checked. If it matches the bundle id, the remove-banner flag is set
     * and ConfigUpdater is told that ad removal changed.
     */
    override fun updateItems(list: MutableList<String>) {
        if (list.isNotEmpty()) {
            if (list[0] == "com.cartoon.jigsaw.puzzles.art.bundle2") {
                AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = true
                ConfigUpdater.notifyRemoveAd()
            }
        }
    }

    /**
     * Offers an interstitial only when banner ads are not hidden, AdManager allows an
     * interstitial, ImageUtils has them enabled and one is already loaded. A tap on the dialog
     * stops the countdown and re-evaluates the presenter. Otherwise the timer's onFinish shows the
     * ad.
     */
    override fun onStep() {
        if (isFinishing) return
        if (!ImageUtils.shouldHideBannerAd() && AdManager.shouldShowInterstitial() &&
            ImageUtils.isInterstitialAdEnabled()
        ) {
            if (AdManager.isInterstitialLoaded()) {
                // The dialog is shown before the timer starts, so the first onTick has a visible
                // message to replace.
                adDialog.show(supportFragmentManager, null)
                adDialog.setMessage(
                    getString(R.string.cs_sup_ad) + "(" + 5 + ")",
                    getString(R.string.cs_click_screen_close)
                )
                adDialog.setClickCallback {
                    interstitialAd.stop()
                    refreshPresenterState()
                }
                // The countdown runs for 5000 ms, which matches the "(5)" put into the initial
                // message.
                interstitialAd.startFrom(5_000L)
            }
        }
    }

    override fun createPresenter(): MainPresenter {
        return MainPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    private val adDialog: WaitDialog by lazy {
        WaitDialog(mContext)
    }

    /**
     * onTick shows the remaining whole seconds as (millis - intervalMillis) / 1000. For example,
     * millis 4000 with an interval of 1000 displays 3. onFinish always dismisses the dialog first,
     * so a skipped ad still leaves no dialog on screen.
     */
    private val interstitialAd: RepeatingTimer by lazy {
        RepeatingTimer(object : CountdownCallback {
            override fun onFinish(millis: Long) {
                adDialog.dismiss()
                // A null presenter makes this comparison false, so the ad still shows. Only a
                // presenter that reports inactive skips it.
                if (presenter?.isActive == false) return
                ImageUtils.showInterstitialAd(object : AdListener() {
                    override fun onAdClosed(info: AdInfo) {
                        super.onAdClosed(info)
                        // After the ad closes, presenter timing is re-evaluated. Unless ads have
                        // been removed meanwhile, ImageUtils gets a chance to queue another
                        // interstitial.
                        refreshPresenterState()
                        if (!isFinishing && !AdRemoveManager.isAdRemoved()) {
                            ImageUtils.checkShowInterstitial(mContext)
                        }
                    }
                })
            }

            override fun onTick(millis: Long, intervalMillis: Long) {
                adDialog.setMessage(
                    getString(R.string.cs_sup_ad) + "(" + ((millis - intervalMillis) / 1000).toInt() + ")",
                    getString(R.string.cs_click_screen_close)
                )
            }
        })
    }

    /**
     * Each touch re-evaluates the presenter's interstitial timing before the event goes on to
     * normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        refreshPresenterState()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Seeds the counter from stored gold, so the first gold_change animates from the value
     * actually on screen.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        lastGold = SPConfig.getGold()
        goldText.text = lastGold.toString()
    }

    override fun afterInit() {
        super.afterInit()

        // Runs on every layout change of this view, but acts only once the decor view has a
        // height. The status bar height comes from the notch height if positive. Otherwise it is
        // the view's on-screen y offset, falling back to 15 dp when that offset is 0. The top bar
        // is then fitted to the result.
        findViewById<View>(R.id.view).addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (window.decorView.height > 0) {
                val h = DisplayCutoutHelper.getNotchHeight(this)
                if (h > 0) {
                    StatusBarHelper.setHeight(h)
                } else {
                    val loc = IntArray(2)
                    v.getLocationOnScreen(loc)
                    val scrollBarSize = loc[1]
                    if (scrollBarSize == 0) {
                        StatusBarHelper.setHeight(ScreenUtil.dpToPx(15f).toInt())
                    } else {
                        StatusBarHelper.setHeight(scrollBarSize)
                    }
                }
                val ll_top = findViewById<View>(R.id.fl_top)
                StatusBarHelper.fitStatusBar(ll_top)
            }
        }
        // The bus subscription is made here, so events posted before afterInit are not seen by
        // this activity.
        subscribeRxEvents()
        setOnClickListeners(
            R.id.ll_daily,
            R.id.ll_collect,
            R.id.ll_event,
            R.id.ll_my,
            R.id.ll_discover,
            R.id.fl_coin,
            R.id.iv_gift,
            R.id.iv_set,
            R.id.iv_shop,
            R.id.iv_badge,
            R.id.fl_skin,
            R.id.fl_pvp,
            R.id.fl_spin
        )
        // Every button shrinks to 0.9 when pressed, except the pvp and spin buttons, which use
        // 0.95.
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_shop), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_daily), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_collect), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_event), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_my), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_discover), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_coin), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_gift), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_set), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_badge), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_skin), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_pvp), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_spin), 0.95f)
        // Handles camera capture results. On RESULT_OK with a photoUri set, the file path from
        // createImageFile is posted as sys_select_img. Both fields are set in the same call, so
        // photoPath is non-null whenever photoUri is.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                if (photoUri != null) {
                    RxBus.getInstance().post(RxBusEvent("sys_select_img", photoPath!!))
                }
            }
        }
    }

    override fun initListeners() {
        super.initListeners()
        // initTabs must run first: it attaches the pager adapter that selectTab and
        // refreshPresenterState read.
        initTabs()
        updateRedDots()
        updateShopRed()
    }

    /**
     * Every click plays the sound effect and posts on_touch_main_view before the id is dispatched.
     * Tab buttons pass show = true, which lets the discover tab clear its new-image flag.
     */
    override fun onViewClick(v: View) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        RxBus.getInstance().post(RxBusEvent("on_touch_main_view", ""))
        when (v.id) {
            R.id.ll_daily -> {
                selectTab(v.id, true)
            }

            R.id.ll_collect -> {
                selectTab(v.id, true)
            }

            R.id.ll_event -> {
                selectTab(v.id, true)
            }

            R.id.ll_my -> {
                selectTab(v.id, true)
            }

            R.id.ll_discover -> {
                selectTab(v.id, true)
            }

            // The coin counter and the shop button open the same coin dialog.
            R.id.fl_coin -> {
                CoinDialogs.show(mContext)
            }

            R.id.iv_gift -> {
                CheckInDialog.showDialog(mContext) { }
            }

            R.id.iv_set -> {
                SetActivity.start(mContext)
            }

            R.id.iv_shop -> {
                CoinDialogs.show(mContext)
            }

            R.id.iv_badge -> {
                BadgeActivity.startBadgeActivity(mContext)
            }

            R.id.fl_skin -> {
                startActivity(Intent(mContext, SkinActivity::class.java))
            }

            R.id.fl_pvp -> {
                EventLogger.logEvent("click_other", "click_other", "click_open_pvp")
                PvpSelectActivity.start(mContext)
            }

            R.id.fl_spin -> {
                SpinDialog.create(mContext)
            }
        }
    }

    /**
     * Handles request 1002. The returned uri is turned into a file path. Paths ending in .gif, in
     * any case, are rejected with a toast. Other paths are posted as sys_select_img, the same
     * event the camera capture uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode == 1002) {
            val uri = data?.data
            uri?.let {
                try {
                    val originalPath = UriPathUtil.getPathFromUri(mContext, it)
                    if (originalPath != null) {
                        if (originalPath.endsWith(".gif", true)) {
                            ToastUtils.show(mContext, getString(R.string.cs_unSupport, ".gif"), 0)
                        } else {
                            val outputPath = UriPathUtil.getPathFromUri(mContext, it)
                            if (outputPath != null) {
                                RxBus.getInstance().post(RxBusEvent("sys_select_img", outputPath))
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onBackPressed() {
        // The key -1 and a 3000 ms window go to ThrottleUtil. Only when checkInterval returns true
        // does the default back handling run; otherwise the exit tip toast is shown and the press
        // is consumed.
        val ifNot = !ThrottleUtil.checkInterval(-1, 3000)
        if (ifNot) {
            Toast.makeText(mContext, R.string.app_click_exit_tip, Toast.LENGTH_SHORT).show()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the privacy flow, so the version is recorded even if initAfterPermission is
        // never called.
        initUserVersion()
        MainApplication.initPrivacy(application, this) {
            initAfterPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        // The presenter is paused here and resumed in onResume.
        presenter?.pause()
        setBannerVisible(false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request 1003 and 1004 results are checked again through ImageUtils with its flag set to
        // false. A grant for 1003 posts sys_request_image_result carrying the request code. A
        // grant for 1004 starts camera capture directly.
        if (requestCode == 1003) {
            ImageUtils.requestStoragePermissions(
                this, 1003, false
            ) { granted ->
                if (granted) {
                    RxBus.getInstance()
                        .post(RxBusEvent("sys_request_image_result", requestCode))
                }
            }
        } else if (requestCode == 1004) {
            ImageUtils.requestMediaPermissions(
                this, 1004, false
            ) { granted ->
                if (granted) {
                    dispatchTakePictureIntent()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume()
        // Retries an online-reward check that showOnlineRewardOrAd deferred while the presenter
        // was inactive.
        if (pendingCheck) {
            pendingCheck = false
            showOnlineRewardOrAd()
        }
        // The check-in dialog opens automatically only when ads are not removed, auto-show is on,
        // an interstitial is loaded, the last auto-show time is not in day category 1, and
        // CheckInDialog.isSignedToday returns true.
        if (!AdRemoveManager.isAdRemoved() &&
            SPConfig.IS_AUTO_SHOW_SIGN.value &&
            AdManager.isInterstitialLoaded() && shouldAutoShowSign()
        ) {
            if (CheckInDialog.isSignedToday()) {
                // The time is stored before the dialog opens, so shouldAutoShowSign blocks repeats
                // while this timestamp falls in category 1.
                SPConfig.IS_AUTO_SHOW_SIGN_LAST_TIME.value = System.currentTimeMillis()
                CheckInDialog.showDialog(mContext)
            }
        }
        updateLoginDays()
        if (!AdRemoveManager.isAdRemoved()) {
            maybeShowSpinAd()
        }
        setBannerVisible(true)
        refreshPresenterState()
        maybeShowSpinRedo()
    }

    private fun subscribeRxEvents() {
        // Only the listed event names get through the filter. bindUntilDestroy ends the
        // subscription when the activity is destroyed, and errors are printed instead of thrown.
        // image_play_change passes the filter but has an empty branch.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event ->
                event.event in listOf(
                    "gold_change", "sign_change", "sub_change", "red_point_change",
                    "remove_ad_change", "image_play_change", "go_discover",
                    "go_collect", "more_play", "shop_ad_coin_sum_change",
                    "on_time_change", "sys_request_image_capture",
                    "on_material_change", "on_check_show_remove_ad_event",
                    "on_spin_change"
                )
            }
            .compose(bindUntilDestroy())
            .subscribe({ event ->
                when (event.event) {
                    "gold_change" -> updateGoldText()
                    "more_play" -> selectTab(R.id.ll_my, false)
                    "go_collect" -> selectTab(R.id.ll_collect)
                    "sub_change", "remove_ad_change" -> {
                        refreshPresenterState()
                        if (ImageUtils.shouldHideBannerAd()) {
                            setBannerVisible(false)
                        }
                    }

                    "sign_change", "red_point_change" -> updateRedDots()
                    "shop_ad_coin_sum_change" -> updateShopRed()
                    "image_play_change" -> {
                    }

                    "sys_request_image_capture" -> dispatchTakePictureIntent()
                    "go_discover" -> selectTab(R.id.ll_discover, true)
                    "on_material_change" -> {
                        // With a null presenter this assignment does nothing.
                        presenter?.isDataPending = true
                    }

                    "on_time_change" -> {
                        // Each event adds one minute to both the in-memory and the stored online
                        // time. Once onlineTime exceeds 9 minutes (the 10th event, 600000 >
                        // 540000) and the spin is not yet flagged, refreshSpin runs. refreshSpin
                        // sets IS_SHOW_SPIN, so this branch stops firing afterwards.
                        onlineTime += 60000L
                        SPConfig.TODAY_ONLINE_TIME.value = SPConfig.TODAY_ONLINE_TIME.value + 60000L
                        if (!SPConfig.IS_SHOW_SPIN.value && onlineTime > 9 * 60 * 1000L) {
                            refreshSpin()
                        }
                    }

                    "on_check_show_remove_ad_event" -> {
                        // Interstitials are queued only while the presenter reports active; a null
                        // presenter does not count as active.
                        if (presenter?.isActive == true && !AdRemoveManager.isAdRemoved()) {
                            ImageUtils.checkShowInterstitial(mContext)
                        }
                    }

                    "on_spin_change" -> {
                        maybeShowSpinRedo()
                    }
                }
            }) { it.printStackTrace() }
    }

    /**
     * Goes through in-app purchase history. When a record's first product id is one of the two
     * listed ids, the remove-banner flag is set and the change is announced.
     */
    private fun queryPurchaseHistory() {
        BillingConfig.getClient()
            .queryInAppPurchaseHistory { success, _, list ->
                if (success) {
                    for (item in list) {
                        when (item.products[0]) {
                            "com.cartoon.jigsaw.puzzles.art.bundle2", "com.cartoon.jigsaw.puzzles.art.removeads" -> {
                                AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = true
                                ConfigUpdater.notifyRemoveAd()
                            }
                        }
                    }
                }
            }
    }

    /**
     * When the client is ready, three queries run. Otherwise it connects, and only on success with
     * a network connection does it call itself again. A failed connection or no network ends the
     * check with no retry.
     */
    private fun checkBilling() {
        val bm = BillingConfig.getClient()
        if (bm.isReady) {
            queryPurchases()
            queryPurchaseHistoryAll()
            queryPurchaseHistory()
        } else {
            bm.startConnection { success, _ ->
                if (success) {
                    if (ImageUtils.isNetworkConnected(mContext)) {
                        checkBilling()
                    }
                }
            }
        }
    }

    /**
     * Returns early when the last login falls in day category 1. Otherwise it stores the current
     * time, adds one login day and resets the shop ad coin count to 3. It then notifies
     * ConfigUpdater, which can lead to the shop red dot refreshing.
     */
    private fun updateLoginDays() {
        val lastTime = SPConfig.LOGIN_LAST_TIME.value!!
        if (DateUtil.relativeDayCategory(lastTime) == 1) return
        SPConfig.LOGIN_LAST_TIME.value = System.currentTimeMillis()
        SPConfig.LOGIN_DAY_SUM.value = SPConfig.LOGIN_DAY_SUM.value + 1
        SPConfig.SHOP_AD_COIN_COUNT.value = 3
        ConfigUpdater.notifyShopAdCoin()
    }

    /**
     * Defers via pendingCheck unless the presenter reports active; a null presenter also defers.
     * If isOnlineRewardReady returns true, the VIP reward is claimed first and the online reward
     * is checked from its callback. Otherwise only the online reward is checked. Both completion
     * callbacks are empty.
     */
    private fun showOnlineRewardOrAd() {
        if (presenter?.isActive != true) {
            pendingCheck = true
            return
        }
        if (isOnlineRewardReady()) {
            ImageUtils.claimVipReward(mContext) {
                checkOnlineReward {

                }
            }
        } else {
            checkOnlineReward {

            }
        }
    }

    /**
     * Shows the gift dialog only when shop ad coins remain, fewer than 2 have been shown,
     * onlineTime is past adIntervalMs and a rewarded ad is loaded. Each show moves the threshold
     * 10 minutes past the current online time.
     */
    private fun maybeShowSpinAd() {
        if (SPConfig.SHOP_AD_COIN_COUNT.value > 0) {
            if (adShownCount < 2) {
                if (onlineTime > adIntervalMs &&
                    AdManager.isRewardedLoaded()
                ) {
                    adShownCount++
                    adIntervalMs = onlineTime + 10 * 60 * 1000L
                    CoinGiftDialog.show9(mContext)
                }
            }
        }
    }

    private fun maybeShowSpinRedo() {
        // Returns on a first login day while the spin is unflagged. Once a second login day is
        // counted, or IS_SHOW_SPIN is already true, refreshSpin runs; it sets the flag, so later
        // calls always refresh.
        if (SPConfig.LOGIN_DAY_SUM.value <= 1 && !SPConfig.IS_SHOW_SPIN.value) {
            return
        }
        refreshSpin()
    }

    private fun queryPurchases() {
        val bm = BillingConfig.getClient()
        // A non-empty subscription list sets IS_SUBSCRIBE and acknowledges any unacknowledged
        // purchases. An empty list clears the flag. notifySub fires only when the value differs
        // from what isSubscribed reported before.
        bm.querySubsPurchases { success, _, list ->
            if (success) {
                val wasSub = ImageUtils.isSubscribed()
                if (list.isNotEmpty()) {
                    AdConfig.IS_SUBSCRIBE.value = true
                    if (!wasSub) ConfigUpdater.notifySub()
                    for (p in list) {
                        if (!p.isAcknowledged) {
                            BillingConfig.getClient().acknowledgePurchase(p, null, null)
                        }
                    }
                } else {
                    AdConfig.IS_SUBSCRIBE.value = false
                    if (wasSub) ConfigUpdater.notifySub()
                }
            }
        }
        // The subscription history is queried only while IS_USE_SUB is false. Any history record
        // sets it to true, so the query is not repeated afterwards.
        if (!AdConfig.IS_USE_SUB.value) {
            bm.querySubsPurchaseHistory { success1, _, list1 ->
                if (success1) {
                    if (list1.isNotEmpty()) {
                        AdConfig.IS_USE_SUB.value = true
                    }
                }
            }
        }
    }

    /**
     * Despite its name, this queries current in-app purchases. Only acknowledged items are
     * handled, keyed by their first product id. The remove-ad ids set the banner flag. The listed
     * gold, hint and bundle ids apply each prop from GameRules.getInappProps. acknowledgePurchase
     * is then called for every handled item.
     */
    private fun queryPurchaseHistoryAll() {
        BillingConfig.getClient().queryInAppPurchases { success, _, items ->
            if (success) {
                if (items.isNotEmpty()) {
                    for (item in items) {
                        if (item.isAcknowledged) {
                            when (item.products[0]) {
                                "com.cartoon.jigsaw.puzzles.art.removeads",
                                "com.cartoon.jigsaw.puzzles.art.bundle2" -> {
                                    AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value = true
                                    ConfigUpdater.notifyRemoveAd()
                                }

                                "com.cartoon.jigsaw.puzzles.art.gold1",
                                "com.cartoon.jigsaw.puzzles.art.gold2",
                                "com.cartoon.jigsaw.puzzles.art.hint1",
                                "com.cartoon.jigsaw.puzzles.art.bundle1",
                                "com.cartoon.jigsaw.puzzles.art.bundle3" -> {
                                    for (propItem in GameRules.getInappProps(item.products[0])) {
                                        GameRules.applyReward(propItem.propId, propItem.count)
                                    }
                                }
                            }
                            BillingConfig.getClient().acknowledgePurchase(item, null, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for a subscriber whose last VIP reward time falls in day category 2.
     */
    private fun isOnlineRewardReady(): Boolean {
        val isSub = ImageUtils.isSubscribed()
        val lastReward = SPConfig.VIP_REWARD_TIME.value
        return isSub && DateUtil.relativeDayCategory(lastReward) == 2
    }

    /**
     * Resets the daily online counters when no time is stored or the stored time is in category 2.
     * A count of -1 means the reward was already granted for the stored day, so end runs at once.
     * Otherwise the count goes up by one, and the reward fires when stored online time exceeds 35
     * minutes. Example: 2160000 ms is 36 minutes, which qualifies.
     */
    private fun checkOnlineReward(end: () -> Unit) {
        var lastTime = SPConfig.LOGIN_ONLINE_LAST_TIME.value
        var reset = false
        if (lastTime == 0L ||
            DateUtil.relativeDayCategory(lastTime!!) == 2
        ) {
            reset = true
        }
        if (reset) {
            lastTime = System.currentTimeMillis()
            SPConfig.LOGIN_ONLINE_LAST_TIME.value = lastTime
            SPConfig.TODAY_ONLINE_TIME.value = 0L
            SPConfig.TODAY_ONLINE_TIME_SUM.value = 0
        }
        if (DateUtil.relativeDayCategory(lastTime!!) == 1) {
            val count = SPConfig.TODAY_ONLINE_TIME_SUM.value
            if (count != null && count == -1) {
                end()
                return
            }
            SPConfig.TODAY_ONLINE_TIME_SUM.value = count!! + 1
            val elapsedMs = SPConfig.TODAY_ONLINE_TIME.value
            val todaySum = SPConfig.TODAY_ONLINE_TIME_SUM.value
            // For any stored count of 0 or more, the incremented sum plus one is at least 2, so
            // only the 35-minute test decides.
            if (todaySum + 1 > 1 && elapsedMs / 1000f / 60 > 35f) {
                // Setting -1 blocks any further reward until the counters are next reset.
                SPConfig.TODAY_ONLINE_TIME_SUM.value = -1
                EventLogger.logEvent(
                    "click_other",
                    "click_other",
                    "event_welcome_back"
                )
                // 20 gold is added before the dialog opens, matching the single 20-count item it
                // lists. The lambda passed to RewardDialog2 adds 40 more when the dialog invokes
                // it. end is also handed to the dialog.
                SPConfig.addGold(20, false)
                val list: MutableList<PropItem> = ArrayList()
                val reward = PropItem()
                reward.propId = 10001
                reward.count = 20
                list.add(reward)
                val dlg = RewardDialog2.create(
                    mContext, "event_welcome_back", false,
                    3f, list as ArrayList<PropItem>, end
                ) {
                    SPConfig.addGold(40, false)
                }
                dlg.setTitle(getString(R.string.jig_welcome_back))
            } else {
                end()
            }
        } else {
            end()
        }
    }

    /**
     * createTempFile adds random characters between the UUID prefix and .jpg. If
     * getExternalFilesDir returns null, the system temp directory is used instead. The path is
     * stored as a side effect so the capture callback can post it.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val fileName = UUID.randomUUID().toString()
        val storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(fileName, ".jpg", storageDir)
        photoPath = image.absolutePath
        return image
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens when no activity handles image capture. If the file cannot be created,
        // the IOException is logged and nothing is launched.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                LogUtil.logError("dispatchTakePictureIntent", ex.message)
            }
            if (photoFile != null) {
                // The authority must match a FileProvider declared in the manifest with
                // packageName + ".provider"; otherwise getUriForFile throws.
                photoUri = FileProvider.getUriForFile(
                    this,
                    mContext.packageName + ".provider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                resultLauncher?.launch(takePictureIntent)
            }
        }
    }

    /**
     * Reads the stored gold and pulses the counter from the previously shown value to the new one.
     */
    private fun updateGoldText() {
        goldAnimator?.cancel()
        val newGold = SPConfig.getGold()
        goldAnimator = TextAnimationHelper.buildPulseAnimator(
            goldText,
            lastGold,
            newGold
        )
        lastGold = newGold
    }

    private fun setBannerVisible(visible: Boolean) {
        val bannerContainer = findViewById<ViewGroup>(R.id.id_banner)
        BannerAdHelper.setBannerVisible(bannerContainer, false)
    }

    private fun updateRedDots() {
        // The gift red dot and the scale-loop animation both follow CheckInDialog.isSignedToday,
        // each shown when it returns true.
        findViewById<View>(R.id.view_gift_red).visibility = if (CheckInDialog.isSignedToday()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.view_badge_red).visibility = if (SPConfig.RED_BADGE_IMG.value) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.iv_discover_new).visibility = if (SPConfig.RED_FREE_IMG.value) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.iv_daily_new).visibility = if (SPConfig.RED_DAILY_IMG.value) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.iv_collect_new).visibility = if (SPConfig.RED_THEME_IMG.value) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<View>(R.id.view_pvp_red).visibility = if (SPConfig.RED_PVP.value) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The my-works badge shows when any one of the four play, collect, play-done or import
        // flags is set.
        findViewById<View>(R.id.iv_my_new).visibility = if (SPConfig.RED_PLAY_IMG.value ||
            SPConfig.RED_COLLECT_IMG.value ||
            SPConfig.RED_PLAY_DONE_IMG.value ||
            SPConfig.RED_IMPORT_IMG.value
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val flGift = findViewById<View>(R.id.fl_gift)
        if (CheckInDialog.isSignedToday()) {
            flGift.animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_loop)
        } else {
            flGift.animation?.cancel()
        }
    }

    private fun updateShopRed() {
        val count = SPConfig.SHOP_AD_COIN_COUNT.value
        // The shop red dot shows while shop ad coins remain above 0. updateLoginDays resets them
        // to 3.
        findViewById<View>(R.id.iv_shop_red).visibility = if (count > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun initTabs() {
        tabPager.adapter = FragmentTitlePagerAdapter(
            supportFragmentManager,
            null,
            fragments
        )
        // Swiping is disabled, so pages change only through selectTab. The screen starts on the
        // discover page.
        tabPager.setIsScroll(false)
        selectTab(R.id.ll_discover)
    }

    /**
     * True unless the last auto-show time falls in day category 1.
     */
    private fun shouldAutoShowSign(): Boolean {
        val lastTime = SPConfig.IS_AUTO_SHOW_SIGN_LAST_TIME.value
        return DateUtil.relativeDayCategory(lastTime) != 1
    }

    /**
     * Sets IS_SHOW_SPIN. A start time in category 2 restarts the window at now with empty data,
     * and empty data shows the red dot. The button stays visible up to 4 hours after the start,
     * unless that start is in category 4. Example: a start at 10:00 shows it at 13:59 but not at
     * 14:01.
     */
    private fun refreshSpin() {
        SPConfig.IS_SHOW_SPIN.value = true
        var lastSpin = SPConfig.LAST_SPIN_START_TIME.value
        var data = SPConfig.LAST_SPIN_DATA.value
        if (DateUtil.relativeDayCategory(lastSpin) == 2) {
            lastSpin = System.currentTimeMillis()
            data = ""
            SPConfig.LAST_SPIN_START_TIME.value = lastSpin
            SPConfig.LAST_SPIN_DATA.value = data
        }
        findViewById<View>(R.id.view_spin_red).visibility = if (TextUtils.isEmpty(data)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        spinButton.clearAnimation()
        spinButton.visibility = if (lastSpin + 4 * 60 * 60 * 1000 >= System.currentTimeMillis() &&
            DateUtil.relativeDayCategory(lastSpin) != 4
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Non-empty data is parsed as an int array off the main thread, and the button is updated
        // on the main thread. Exactly 8 entries hide the button. A parse failure leaves same
        // false, which keeps it visible.
        if (!TextUtils.isEmpty(data) && spinButton.visibility == View.VISIBLE) {
            Observable.create<Boolean> { emitter ->
                var same = false
                try {
                    val type = object : TypeToken<IntArray>() {}.type
                    val serverList =
                        Gson().fromJson<IntArray>(data, type)
                    same = serverList.size == 8
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                emitter.onNext(same)
                emitter.onComplete()
            }.compose(bindUntilDestroy<Boolean>())
                .compose(RxSchedulers.ioToMain<Boolean>())
                .doOnNext { same ->
                    spinButton.clearAnimation()
                    spinButton.visibility = if (same) View.GONE else View.VISIBLE
                }.subscribe()
        }
    }

    private fun refreshPresenterState() {
        // Interstitial timing runs on every page except index 0 (discover), and only while banner
        // ads are not hidden. In every other case the presenter's timer is disposed.
        if (tabPager.currentItem != 0 && !ImageUtils.shouldHideBannerAd()) {
            presenter?.startInterstitial()
        } else {
            presenter?.disposeTimer()
        }
    }

    private fun initUserVersion() {
        val versionCode = SPConfig.GET_INIT_USER_VERSION_CODE.value
        // 36 is stored only while the saved value is 0. Any later run keeps whatever is stored.
        if (versionCode != null && versionCode == 0) {
            SPConfig.GET_INIT_USER_VERSION_CODE.value = 36
        }
    }

    private fun initAfterPermission() {
        // Runs only from the privacy callback. The billing check, banner update and online-reward
        // check all wait for the privacy flow to finish.
        checkBilling()
        setBannerVisible(true)
        showOnlineRewardOrAd()
    }

    private fun selectTab(id: Int, show: Boolean = false) {
        // Selecting discover always posts show_current_play. With show set, it also clears
        // RED_FREE_IMG and refreshes the dots.
        if (id == R.id.ll_discover) {
            RxBus.getInstance().post(RxBusEvent("show_current_play", ""))
            if (show && SPConfig.RED_FREE_IMG.value) {
                SPConfig.RED_FREE_IMG.value = false
                updateRedDots()
            }
        }
        // The logo and settings button appear only on the my-works page, where the main top bar is
        // hidden.
        findViewById<View>(R.id.iv_logo).visibility =
            if (id == R.id.ll_my) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.iv_discover).setImageResource(if (R.id.ll_discover == id) R.drawable.pt_tbd_tk1 else R.drawable.pt_tbd_tk)
        findViewById<AppCompatImageView>(R.id.iv_daily).setImageResource(if (R.id.ll_daily == id) R.drawable.pt_tbd_mrpt1 else R.drawable.pt_tbd_mrpt)
        findViewById<AppCompatImageView>(R.id.iv_collect).setImageResource(if (R.id.ll_collect == id) R.drawable.pt_tbd_tj1 else R.drawable.pt_tbd_tj)
        findViewById<AppCompatImageView>(R.id.iv_event).setImageResource(if (R.id.ll_event == id) R.drawable.pt_tbd_hd2 else R.drawable.pt_tbd_hd)
        findViewById<AppCompatImageView>(R.id.iv_my).setImageResource(if (R.id.ll_my == id) R.drawable.pt_tbd_wdpt1 else R.drawable.pt_tbd_wdpt)
        findViewById<AppCompatTextView>(R.id.tv_discover).setTextColor(if (R.id.ll_discover == id) highlightColor else Color.BLACK)
        findViewById<AppCompatTextView>(R.id.tv_daily).setTextColor(if (R.id.ll_daily == id) highlightColor else Color.BLACK)
        findViewById<AppCompatTextView>(R.id.tv_collect).setTextColor(if (R.id.ll_collect == id) highlightColor else Color.BLACK)
        findViewById<AppCompatTextView>(R.id.tv_event).setTextColor(if (R.id.ll_event == id) highlightColor else Color.BLACK)
        findViewById<AppCompatTextView>(R.id.tv_my).setTextColor(if (R.id.ll_my == id) highlightColor else Color.BLACK)
        findViewById<View>(R.id.ll_top_main).visibility =
            if (id == R.id.ll_my) View.GONE else View.VISIBLE
        findViewById<View>(R.id.iv_set).clearAnimation()
        findViewById<View>(R.id.iv_set).visibility =
            if (id == R.id.ll_my) View.VISIBLE else View.GONE
        // The pager index follows the fragments list order. An id outside the five tabs leaves the
        // page unchanged but restyles every tab as unselected.
        if (id == R.id.ll_discover) {
            tabPager.setCurrentItem(0)
        } else if (id == R.id.ll_daily) {
            tabPager.setCurrentItem(1)
        } else if (id == R.id.ll_collect) {
            tabPager.setCurrentItem(2)
        } else if (id == R.id.ll_event) {
            tabPager.setCurrentItem(3)
        } else if (id == R.id.ll_my) {
            tabPager.setCurrentItem(4)
        }
        // The page may have changed, so interstitial timing is re-evaluated for it.
        refreshPresenterState()
    }
}
