/*
 * Shows a three-tab grid of puzzle skins. The player picks one item per tab and then applies it or
 * unlocks it in the way set by its unlockType. readData parses the skin config in an Rx chain,
 * splits it by type into three lists and finds each tab's stored choice. Each init*List method
 * builds a grid adapter whose holders report taps back into that tab's selected index.
 * onUseClicked and refreshUseButton both find the active tab from which RecyclerView is visible,
 * so selectTab has to set visibility before they run. RxBus events and the rewarded-ad callback
 * refresh the adapters and the button when coins, subscription state or downloaded icons change.
 */
package com.callevex.ai.puzzle.ui.activity

import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import ads.manager.AdManager
import ads.manager.EventLogger
import android.animation.AnimatorSet
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.SkinBean
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.CheckInDialog
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.MainApplication
import com.zaldelia.download.model.DownloadBean
import app.download.DownloadListener
import app.download.DownloadTask
import java.io.File
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import io.reactivex.functions.Consumer as RxConsumer
import kotlin.math.max
import io.reactivex.ObservableEmitter as RxEmitter
import io.reactivex.Observable as RxObservable
import com.zaldelia.rxlife.rx.RxSchedulers
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.download.ImageDownloadManager
import app.util.BitmapRecycler
import app.util.FileUtil
import app.util.LogUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper

/**
 * Registers itself with AdManager in afterInit and removes itself in onDestroy, so the onRewarded
 * callback is paired with the screen's lifetime.
 */
class SkinActivity : JigTemplateActivity(), RewardListener {

    companion object

    /**
     * Bound to the main looper, so work posted from onRewarded touches the button views on the
     * main thread, whatever thread the ad callback arrives on.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * The gold amount currently on screen. updateGold animates from this value to the stored one
     * and then replaces it.
     */
    private var lastGold: Int = 0
    private val mGoldText: AppCompatTextView by lazy { findViewById(R.id.tv_coin) }
    private var goldAnimator: AnimatorSet? = null

    /**
     * Number of grid columns: 4 on large screens, otherwise 3. Both the item size and the
     * decoration offsets divide by it.
     */
    private val spanCount = if (ScreenUtil.isLargeScreen()) 4 else 3
    /**
     * Gap between cells, converted once from 8dp to pixels.
     */
    private val spacing = ScreenUtil.dpToPx(8f).toInt()

    /**
     * Holds the type-2 skins, which checkSkinFile and bindItem treat as backgrounds. The adapter
     * wraps this same list object, so readData clears and refills it in place instead of replacing
     * it.
     */
    private val bgList = ArrayList<SkinBean>()
    /**
     * Holds the type-3 skins, with an empty placeholder entry at index 0.
     */
    private val effectList = ArrayList<SkinBean>()
    /**
     * Holds the type-1 skins, with an empty placeholder entry at index 0.
     */
    private val frameList = ArrayList<SkinBean>()

    private val mRvBg: RecyclerView by lazy { findViewById(R.id.rv_bg) }
    private val mRvEffect: RecyclerView by lazy { findViewById(R.id.rv_effect) }
    private val mRvFrame: RecyclerView by lazy { findViewById(R.id.rv_frame) }

    private var bgAdapter: BannerAdapter<Any>? = null
    private var effectAdapter: BannerAdapter<Any>? = null
    private var frameAdapter: BannerAdapter<Any>? = null

    /**
     * Index into bgList of the highlighted item. readData sets it to the stored skin's index, taps
     * change it, and bindItem compares holder positions against it to draw the focus view.
     */
    private var bgSelected = 0
    private var bitmap: Bitmap? = null
    /**
     * Index into effectList, kept the same way as bgSelected.
     */
    private var effectSelected = 0
    /**
     * Index into frameList, kept the same way as bgSelected.
     */
    private var frameSelected = 0

    private val useLayout: View by lazy { findViewById(R.id.ll_use) }
    private val useText: AppCompatTextView by lazy { findViewById(R.id.tv_use) }
    private val unlockCoinText: AppCompatTextView by lazy { findViewById(R.id.tv_unlock_coin) }

    override fun getLayoutId(): Int {
        return R.layout.activity_skin
    }

    /**
     * A paid reward can change whether a rewarded ad is still loaded, which sets the colour of the
     * watch-ad button. The refresh is therefore posted rather than run inline.
     */
    override fun onRewarded(adInfo: AdInfo) {
        handler.post {
            refreshUseButton()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Starts loading the skin lists. Everything that reads them tolerates empty lists until
        // the load's doOnNext fills them.
        readData()
    }

    override fun afterInit() {
        super.afterInit()
        // Subscribed here and bound to destroy, so events for coins, subscription and downloads
        // reach the screen while it is alive.
        subscribeRxBus()
        setOnClickListeners(
            R.id.iv_close,
            R.id.ll_use,
            R.id.fl_coin,
            R.id.fl_skin_bg,
            R.id.fl_skin_effect,
            R.id.fl_skin_frame
        )

        ScaleTouchEffect.attachTouchScale(
            findViewById<View>(
                R.id.iv_close
            ), 0.95f
        )
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_use), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.fl_coin), 0.95f)
        AdManager.addListener(this)
    }

    /**
     * Shows the stored gold, builds the three adapters over the still-empty lists, and sets the
     * shop red dot.
     */
    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))
        lastGold = SPConfig.getGold()
        mGoldText.text = "$lastGold"

        initBgList()
        initEffectList()
        initFrameList()
        updateShopRedDot()
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        // Every handled click plays the sound effect first, including clicks that the when below
        // ignores.
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.ll_use -> {
                // use
                onUseClicked()
            }

            R.id.fl_coin -> {
                CoinDialogs.show(mContext)
            }

            R.id.iv_close -> {
                finish()
            }

            R.id.fl_skin_bg -> {
                selectTab(R.id.fl_skin_bg)
            }

            R.id.fl_skin_effect -> {
                selectTab(R.id.fl_skin_effect)
            }

            R.id.fl_skin_frame -> {
                selectTab(R.id.fl_skin_frame)
            }
        }
    }

    private fun onUseClicked() {
        // Acts on the selected item of the visible tab. If it is already in use, or the lists are
        // not loaded yet, nothing happens.
        val isBgTarget: Boolean = mRvBg.visibility == View.VISIBLE
        val isEffectTarget: Boolean = mRvEffect.visibility == View.VISIBLE
        val isFrameTarget: Boolean = mRvFrame.visibility == View.VISIBLE
        // A val assigned in exactly one branch. Each branch returns early when its selected index
        // is outside its list.
        val bean: SkinBean
        var isSelected = false
        if (isBgTarget) {
            bean = bgList.getOrNull(bgSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_BG_FILE_NAME.value
        } else if (isEffectTarget) {
            bean = effectList.getOrNull(effectSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_EFFECT_FILE_NAME.value
        } else if (isFrameTarget) {
            bean = frameList.getOrNull(frameSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_FAME_FILE_NAME.value
        } else {
            return
        }
        // Tapping the button for the skin already in use does nothing: nothing is stored and no
        // dialog opens.
        if (isSelected) {
            return
        }

        // Captures the tab flags from the moment of the click. An unlock that finishes later,
        // after a dialog or an ad closes, then refreshes the list the click came from even if the
        // user has switched tabs.
        val refreshAdapter = {
            if (isBgTarget) {
                bgAdapter?.notifyDataSetChanged()
            } else if (isEffectTarget) {
                effectAdapter?.notifyDataSetChanged()
            } else if (isFrameTarget) {
                frameAdapter?.notifyDataSetChanged()
            }
        }

        // Usable means free, already unlocked, or subscribed with unlockType other than 4.
        // Example: unlockType 3, not unlocked, subscribed → applied at once. unlockType 4,
        // subscribed, not unlocked → falls to the else branch and opens the check-in dialog.
        if (bean.unlockType == 0 || SPConfig.isSkinUnLock(
                bean.type,
                bean.id
            ) || (bean.unlockType != 4 && ImageUtils.isSubscribed())
        ) {
            // 无需解锁 or 已解锁 or 订阅
            // The skin's own file is fetched first when it is not on the device; the choice is
            // stored only once it is there.
            checkSkinFile(bean) {
                if (isBgTarget) {
                    SPConfig.SKIN_BG_FILE_NAME.value = bean.useName
                    ConfigUpdater.notifySkinBg()
                } else if (isEffectTarget) {
                    SPConfig.SKIN_EFFECT_FILE_NAME.value = bean.useName
                    ConfigUpdater.notifySkinEffect()
                } else if (isFrameTarget) {
                    SPConfig.SKIN_FAME_FILE_NAME.value = bean.useName
                    ConfigUpdater.notifySkinFrame()
                }
                refreshUseButton()
            }
        } else {
            when (bean.unlockType) {
                1 -> {
                    // The cs_spend string is formatted with the price, so a price of 50 reads as
                    // that string with 50 filled in.
                    val msg = mContext.getString(R.string.cs_spend).format(bean.price.toString())
                    TipDialog.create(mContext, false, msg) {
                        // Gold is read inside the confirm callback, so it reflects any change made
                        // while the dialog was open. Too little gold opens the coin dialog and
                        // unlocks nothing.
                        if (SPConfig.getGold() < bean.price) {
                            CoinDialogs.show(mContext)
                            return@create
                        }
                        // Coins are deducted and the unlock recorded before the refresh, so
                        // refreshUseButton and the lock icons already see the item as unlocked.
                        SPConfig.addGold(-bean.price, true)
                        SPConfig.setSkinUnLockState(bean.type, bean.id, true)
                        EventTracker.reportSkinUnlock(bean.type, bean.id)
                        EventLogger.logEvent("coin_spend", "coin_spend", "unlock_skin_${bean.type}")
                        refreshUseButton()
                        refreshAdapter()
                    }
                }

                2 -> {
                    SubActivity.start(mContext)
                }

                3 -> {
                    if (AdManager.isRewardedLoaded()) {
                        // 有广告
                        var isRewarded = false
                        AdManager.showRewarded(object : AdListener() {
                            override fun onAdClosed(adInfo: AdInfo) {
                                super.onAdClosed(adInfo)
                                if (isRewarded) {
                                    SPConfig.setSkinUnLockState(bean.type, bean.id, true)
                                    EventTracker.reportSkinUnlock(bean.type, bean.id)
                                    refreshUseButton()
                                    refreshAdapter()
                                }
                            }

                            override fun onAdRewarded(adInfo: AdInfo) {
                                super.onAdRewarded(adInfo)
                                isRewarded = true
                            }
                        })
                    } else {
                        // With no rewarded ad loaded, the user gets the remove-ad dialog and the
                        // skin stays locked.
                        ImageUtils.showRemoveAdDialog(mContext)
                    }
                }

                4 -> {
                    CheckInDialog.showDialog(mContext)
                }

                else -> {
                    // An unlockType outside 0–4 only logs the item's id and useName. Nothing is
                    // unlocked.
                    LogUtil.logError("low skin", bean.id, bean.useName)
                }
            }
        }
    }

    /** Runs [callback] once the skin's own file is on the device; a failed fetch shows a tip instead. */
    private fun checkSkinFile(bean: SkinBean, callback: () -> Unit) {
        // Type 1 maps to the frame folder and type 2 to the background folder. Any other type maps
        // to the effect folder, matching the URL choice below.
        val path = when (bean.type) {
            1 -> FilePathHelper.skinFramePath(bean.useName)
            2 -> FilePathHelper.skinBgPath(bean.useName)
            else -> FilePathHelper.skinEffectPath(bean.useName)
        }
        // The placeholder entries have an empty useName, so choosing them stores an empty name at
        // once with no download. An existing file is also used as is.
        if (TextUtils.isEmpty(bean.useName) || File(path).exists()) {
            callback()
            return
        }
        val url = when (bean.type) {
            1 -> GameRules.getSkinFrameUrl(bean.useName)
            2 -> GameRules.getSkinBgUrl(bean.useName)
            else -> GameRules.getSkinEffectUrl(bean.useName)
        }
        val waitDialog = WaitDialog(mContext)
        waitDialog.showWithMessage(getString(R.string.title_downloading))
        // Uses the application context with HIGH priority. override(true) lets the download write
        // over whatever sits at the target path.
        DownloadTask.with(MainApplication.getContext()).url(url).level(DownloadBean.LEVEL.HIGH).savePath(path)
            .override(true).build().listener(object : DownloadListener {
                override fun onComplete(name: String?, savePath: String?, tag: Any?) {
                    // The dialog is dismissed before the callback runs, so the stored choice and
                    // button refresh happen after the wait dialog is gone.
                    waitDialog.dismissThen(callback)
                }

                override fun onError(name: String?, savePath: String?, throwable: Throwable?, tag: Any?) {
                    // On failure nothing is stored. The selection stays highlighted, but the skin
                    // in use does not change.
                    waitDialog.dismissThen { TipDialog.create(mContext, true, getString(R.string.title_download_fail)) }
                }
            }).start()
    }

    private fun updateGold() {
        // Cancels a pulse still running on the same text view before a new one is built for the
        // next change.
        goldAnimator?.cancel()
        val cur = SPConfig.getGold()
        goldAnimator =
            TextAnimationHelper.buildPulseAnimator(mGoldText, lastGold, cur)
        lastGold = cur
    }

    private fun updateShopRedDot() {
        // The red dot on the shop stays visible while SHOP_AD_COIN_COUNT is above zero. The
        // shop_ad_coin_sum_change event recomputes it.
        findViewById<View>(R.id.iv_shop_red).visibility =
            if (SPConfig.SHOP_AD_COIN_COUNT.value > 0) View.VISIBLE else View.GONE
    }

    private fun initBgList() {
        // Each holder gets a click listener that writes bgSelected, so taps in this grid move only
        // the background selection.
        bgAdapter = object : BannerAdapter<Any>(bgList) {
            override fun onCreateViewHolder(
                container: ViewGroup, viewType: Int
            ): BannerAdapter.BaseItemHolder<Any> {
                val itemHolder = SkinViewHolder(
                    container, R.layout.item_skin,
                    BannerClickListener<Any> { bean, position ->
                        setItemSelected(mRvBg, bgSelected, false)
                        bgSelected = position
                        refreshUseButton()
                        setItemSelected(mRvBg, bgSelected, true)
                    })
                // Fits spanCount square cells between outer and inner gaps. Example: width 1000,
                // spacing 24, 3 columns → (1000 − 48 − 48) / 3 = 301 px per side.
                val startX =
                    (mRvBg.width - spacing * 2 - spacing * (spanCount - 1)) / spanCount
                val lp = itemHolder.itemView.layoutParams
                lp.width = startX
                lp.height = startX
                itemHolder.itemView.layoutParams = lp
                return itemHolder
            }
        }

        mRvBg.adapter = bgAdapter
        mRvBg.layoutManager = GridLayoutManager(mContext, spanCount, RecyclerView.VERTICAL, false)
        mRvBg.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val index = parent.getChildAdapterPosition(view)
                // Splits the gaps so that every column's left and right offsets are roughly even.
                // Example with spacing 8 and 3 columns: column 0 gets 8/2, column 1 gets 6/5,
                // column 2 gets 3/8 (left/right).
                val pos = index % spanCount
                outRect.left = spacing - spacing * pos / spanCount
                outRect.right = (pos + 1) * spacing / spanCount
                // Only the first row gets a top gap. Every row gets a bottom gap, so no two rows
                // stack their gaps.
                if (index < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            }
        })
    }

    /**
     * Same grid sizing and spacing as initBgList, here over effectList with effectSelected as the
     * index.
     */
    private fun initEffectList() {
        effectAdapter = object : BannerAdapter<Any>(effectList) {
            override fun onCreateViewHolder(container: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<Any> {
                val itemHolder = SkinViewHolder(
                    container, R.layout.item_skin,
                    BannerClickListener<Any> { bean, position ->
                        setItemSelected(mRvEffect, effectSelected, false)
                        effectSelected = position
                        refreshUseButton()
                        setItemSelected(mRvEffect, effectSelected, true)
                    })
                val startX =
                    (mRvBg.width - spacing * 2 - spacing * (spanCount - 1)) / spanCount
                val lp = itemHolder.itemView.layoutParams
                lp.width = startX
                lp.height = startX
                itemHolder.itemView.layoutParams = lp
                return itemHolder
            }
        }

        mRvEffect.adapter = effectAdapter
        mRvEffect.layoutManager = GridLayoutManager(mContext, spanCount, RecyclerView.VERTICAL, false)
        mRvEffect.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val index = parent.getChildAdapterPosition(view)
                val pos = index % spanCount
                outRect.left = spacing - spacing * pos / spanCount
                outRect.right = (pos + 1) * spacing / spanCount
                if (index < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            }
        })
    }

    /**
     * Same grid sizing and spacing as initBgList, here over frameList with frameSelected as the
     * index.
     */
    private fun initFrameList() {
        frameAdapter = object : BannerAdapter<Any>(frameList) {
            override fun onCreateViewHolder(container: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<Any> {
                val itemHolder = SkinViewHolder(
                    container, R.layout.item_skin,
                    BannerClickListener<Any> { bean, position ->
                        setItemSelected(mRvFrame, frameSelected, false)
                        frameSelected = position
                        refreshUseButton()
                        setItemSelected(mRvFrame, frameSelected, true)
                    })
                val startX =
                    (mRvBg.width - spacing * 2 - spacing * (spanCount - 1)) / spanCount
                val lp = itemHolder.itemView.layoutParams
                lp.width = startX
                lp.height = startX
                itemHolder.itemView.layoutParams = lp
                return itemHolder
            }
        }
        mRvFrame.adapter = frameAdapter
        mRvFrame.layoutManager = GridLayoutManager(mContext, spanCount, RecyclerView.VERTICAL, false)
        mRvFrame.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val index = parent.getChildAdapterPosition(view)
                val pos = index % spanCount
                outRect.left = spacing - spacing * pos / spanCount
                outRect.right = (pos + 1) * spacing / spanCount
                if (index < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the AdManager.addListener from afterInit.
        AdManager.removeListener(this)
        bitmap?.let { BitmapRecycler.recycle(it) }
    }

    /**
     * Inner class, so bindItem can read the activity's three selected indices and onClick can
     * reach the tap listener passed in by the grid.
     */
    private inner class SkinViewHolder(
        container: ViewGroup, layoutId: Int, private val onItemClickListener: BannerClickListener<Any>
    ) : BannerAdapter.BaseItemHolder<Any>(container, layoutId) {

        /**
         * Set on each bind and read by onClick, so a tap always reports the item last bound into
         * this holder.
         */
        private lateinit var bean: SkinBean
        private val lockIcon = itemView.findViewById<View>(R.id.iv_lock)
        private val vipIcon = itemView.findViewById<View>(R.id.iv_vip)
        private val signIcon = itemView.findViewById<View>(R.id.iv_sign)
        private val focusView = itemView.findViewById<View>(R.id.view_focus)
        private val iconView = itemView.findViewById<AppCompatImageView>(R.id.iv_skin)
        private val loadView = itemView.findViewById<View>(R.id.iv_load)

        init {
            // Gives every skin cell the same press-scale feedback as the top buttons.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
        }

        override fun bind(bean: Any) {
            bindItem(bean as SkinBean)
        }

        fun bindItem(bean: SkinBean) {
            this.bean = bean

            // 锁/vip
            val isLock = (bean.unlockType == 0 || SPConfig.isSkinUnLock(
                bean.type,
                bean.id
            )).not() && (bean.unlockType == 4 || ImageUtils.isSubscribed().not())
            // isLock is the opposite of onUseClicked's usable test. Exactly one of the three
            // badges shows: a lock for coin and ad items, the VIP mark for type 2, and the sign
            // mark for type 4.
            lockIcon.visibility =
                if (isLock && (bean.unlockType == 1 || bean.unlockType == 3)) View.VISIBLE else View.GONE // 金币、广告 默认显示锁
            vipIcon.visibility = if (isLock && bean.unlockType == 2) View.VISIBLE else View.GONE
            signIcon.visibility = if (isLock && bean.unlockType == 4) View.VISIBLE else View.GONE

            val showIcon: String = bean.showIcon
            // Starts from the frame path, so a type outside 1–3 keeps the frame folder. Each known
            // type then replaces it with its own folder.
            var path: String = FilePathHelper.skinFramePath(showIcon)
            when (bean.type) {
                1 -> {
                    path = FilePathHelper.skinFramePath(showIcon)
                }

                2 -> {
                    path = FilePathHelper.skinBgPath(showIcon)
                }

                3 -> {
                    path = FilePathHelper.skinEffectPath(showIcon)
                }
            }
            // An empty showIcon, as on the placeholder entries, hides both the image and the
            // loading view, leaving a blank cell.
            if (!TextUtils.isEmpty(bean.showIcon)) {
                // Either the bean already reports its image as present, or the file is found at
                // the computed path.
                if (bean.isExistImg || java.io.File(path).exists()) {
                    iconView.visibility = View.VISIBLE
                    loadView.visibility = View.GONE
                    ImageUtils.loadImageFitCenter(
                        iconView.context,
                        path,
                        iconView
                    )
                } else {
                    iconView.visibility = View.GONE
                    loadView.visibility = View.VISIBLE
                    // The missing icon is fetched; "image_download_done_change" rebinds its item.
                    val url = when (bean.type) {
                        2 -> GameRules.getSkinBgUrl(showIcon)
                        3 -> GameRules.getSkinEffectUrl(showIcon)
                        else -> GameRules.getSkinFrameUrl(showIcon)
                    }
                    // The tag is built from the skin id. subscribeRxBus checks it with isSkinTag
                    // to decide whether a finished download should refresh these grids.
                    ImageDownloadManager.download(ImageDownloadManager.skinTag(bean.id.toString()), url, path)
                }
            } else {
                iconView.visibility = View.GONE
                loadView.visibility = View.GONE
            }
            // The bean's type decides which selected index this position is compared with: 1 with
            // frame, 2 with background, 3 with effect.
            var isSelected = false
            if (bean.type == 1) {
                // frame
                isSelected = absoluteAdapterPosition == frameSelected
            } else if (bean.type == 2) {
                isSelected = absoluteAdapterPosition == bgSelected
            } else if (bean.type == 3) {
                isSelected = absoluteAdapterPosition == effectSelected
            }
            setFocus(isSelected)
        }

        override fun onClick(view: View?) {
            super.onClick(view)
            MusicController.playSoundEffect()
            // Reports the holder's current adapter position, so the index stays right even after
            // the list has been refreshed.
            onItemClickListener.onItemClick(bean, absoluteAdapterPosition)
        }

        fun setFocus(focus: Boolean) {
            focusView.visibility = if (focus) View.VISIBLE else View.GONE
        }
    }

    private fun readData() {
        // loadSkins emits one array of three lists and then completes. bindUntilDestroy ends the
        // chain if the screen is destroyed first.
        RxObservable.create { emitter: RxEmitter<Array<ArrayList<SkinBean>>> ->
            loadSkins(
                emitter
            )
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { skinList: Array<ArrayList<SkinBean>> ->
                this.bgList.clear()
                this.effectList.clear()
                this.frameList.clear()

                // Array slot 0 (type 2) fills bgList, slot 1 (type 3) fills effectList and slot 2
                // (type 1) fills frameList. This must match the order in which loadSkins builds
                // the array.
                this.bgList.addAll(skinList[0])
                this.effectList.addAll(skinList[1])
                this.frameList.addAll(skinList[2])

                // Each loop keeps the last matching index. With no match the index keeps its
                // previous value, which is 0 on first load. An empty stored name matches the
                // placeholder at index 0.
                val skinBg = SPConfig.SKIN_BG_FILE_NAME.value
                for (i in bgList.indices) {
                    val value = bgList[i]
                    if (value.useName == skinBg) {
                        bgSelected = i
                    }
                }

                val skinFx = SPConfig.SKIN_EFFECT_FILE_NAME.value
                for (i in effectList.indices) {
                    val value = effectList[i]
                    if (value.useName == skinFx) {
                        effectSelected = i
                    }
                }

                val skinTg = SPConfig.SKIN_FAME_FILE_NAME.value
                for (i in frameList.indices) {
                    val value = frameList[i]
                    if (value.useName == skinTg) {
                        frameSelected = i
                    }
                }


                // Null-safe calls let this step run even when an adapter has not been created yet.
                // Adapters made later read the filled lists directly.
                frameAdapter?.notifyDataSetChanged()
                bgAdapter?.notifyDataSetChanged()
                effectAdapter?.notifyDataSetChanged()

                val tabIds = intArrayOf(
                    R.id.fl_skin_bg,
                    R.id.fl_skin_effect,
                    R.id.fl_skin_frame
                )
                // The "from" extra picks the starting tab: 0 background, 1 effect, 2 frame.
                // Negative values become 0 and values of 3 or more fall back to 0. Example: from=1
                // → effect tab; from=7 → background tab.
                val checkId = max(0, intent.getIntExtra("from", 0))
                selectTab(tabIds[if (checkId < 3) checkId else 0])
                refreshUseButton()
            }.subscribe()
    }

    private fun loadSkins(
        emitter: RxEmitter<Array<ArrayList<SkinBean>>>
    ) {
        // Reads the whole config/Skin asset as UTF-8 text before parsing.
        val json = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")

        val gson = Gson()
        val listType = object : TypeToken<List<SkinBean?>?>() {}.type
        // The !! turns a null parse result, such as an empty document, into an exception inside
        // the Observable.
        val skins = gson.fromJson<List<SkinBean>>(json, listType)!!

        val fxBeans = ArrayList<SkinBean>()
        val tgBeans = ArrayList<SkinBean>()
        var bgBeans = ArrayList<SkinBean>()

        // Kotlin's sortedWith is stable, so skins that compareSkins ranks equal keep their config
        // order.
        val sorted = skins
            .sortedWith { o1: SkinBean, o2: SkinBean -> compareSkins(o1, o2) }

        for (bean in sorted) {
            // Skins with display of -1 or lower are dropped. Types other than 1, 2 and 3 are also
            // dropped, since no branch adds them.
            if (bean.display > -1) {
                when ((bean.type)) {
                    1 -> bgBeans.add(bean)
                    2 -> fxBeans.add(bean)
                    3 -> tgBeans.add(bean)
                }
            }
        }

        // Free placeholder with id -1 and empty names. checkSkinFile applies it without
        // downloading, and bindItem shows it as an empty cell.
        val bean3 = SkinBean().apply {
            id = -1
            type = 3
            showIcon = ""
            useName = ""
            unlockType = 0
            price = 0
        }
        // Inserted at index 0 so the placeholder always comes before the sorted skins of its type.
        tgBeans.add(0, bean3)
        val bean1 = SkinBean().apply {
            id = -1
            type = 1
            showIcon = ""
            useName = ""
            unlockType = 0
            price = 0
        }
        bgBeans.add(
            0,
            bean1
        )
        // Order is type 2, type 3, type 1. readData reads the array back by index in this same
        // order.
        emitter.onNext(
            arrayOf(
                fxBeans,
                tgBeans,
                bgBeans
            )
        )
        emitter.onComplete()
    }

    /**
     * Free items come first, then items already unlocked, then locked ones. Example: free A,
     * unlocked B, locked C in any config order sort to A, B, C. Two locked items return 0 and keep
     * their order.
     */
    private fun compareSkins(o1: SkinBean, o2: SkinBean): Int {
        // 默认, 解锁
        if (o1.unlockType == 0 && o2.unlockType != 0) {
            return -1
        }
        if (o1.unlockType != 0 && o2.unlockType == 0) {
            return 1
        }

        // 锁定
        val unLock = SPConfig.isSkinUnLock(o1.type, o1.id)
        val unLockO2 = SPConfig.isSkinUnLock(o2.type, o2.id)

        if (unLock && !unLockO2) {
            return -1
        }
        if (!unLock && unLockO2) {
            return 1
        }
        return 0
    }

    /**
     * Sets the button for the selected item of the visible tab: greyed "in use", plain use, or the
     * price, VIP, ad or sign variant.
     */
    private fun refreshUseButton() {
        // The tab is found from which list is visible. Nothing changes while the selected index
        // is not in that list, as before the lists are loaded.
        val openBg: Boolean = mRvBg.visibility == View.VISIBLE
        val openEffect: Boolean = mRvEffect.visibility == View.VISIBLE
        val openFrame: Boolean = mRvFrame.visibility == View.VISIBLE
        val bean: SkinBean
        var isSelected = false
        if (openBg) {
            bean = bgList.getOrNull(bgSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_BG_FILE_NAME.value
        } else if (openEffect) {
            bean = effectList.getOrNull(effectSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_EFFECT_FILE_NAME.value
        } else if (openFrame) {
            bean = frameList.getOrNull(frameSelected) ?: return
            isSelected = bean.useName == SPConfig.SKIN_FAME_FILE_NAME.value
        } else {
            return
        }

        // All five variants are hidden first, so exactly one is shown again below, or none for an
        // unknown unlockType.
        findViewById<View>(R.id.tv_use).visibility = View.GONE
        findViewById<View>(R.id.ll_vip).visibility = View.GONE
        findViewById<View>(R.id.ll_ad).visibility = View.GONE
        findViewById<View>(R.id.ll_coin).visibility = View.GONE
        findViewById<View>(R.id.ll_sign).visibility = View.GONE

        // The current skin gets a grey background and the in-use text. Any other item gets purple
        // and the use text, unless the ad branch below changes the colour.
        useLayout.setBackgroundResource(if (isSelected) R.drawable.btn_grey else R.drawable.btn_purple)
        useText.text = mContext.getString(if (isSelected) R.string.jis_in_use else R.string.jis_use)

        // The same usable test as in onUseClicked, plus isSelected. A locked item that is in use
        // still shows the plain use label.
        if (isSelected || bean.unlockType == 0 || SPConfig.isSkinUnLock(
                bean.type,
                bean.id
            ) || (bean.unlockType != 4 && ImageUtils.isSubscribed())
        ) {
            // 已使用, 无需解锁 or 已解锁 or 订阅
            findViewById<View>(R.id.tv_use).visibility = View.VISIBLE
        } else {
            when (bean.unlockType) {
                1 -> {
                    findViewById<View>(R.id.ll_coin).visibility = View.VISIBLE
                    // The coin variant shows the item's price next to the coin icon.
                    unlockCoinText.text = bean.price.toString()
                }

                2 -> {
                    findViewById<View>(R.id.ll_vip).visibility = View.VISIBLE
                }

                3 -> {
                    findViewById<View>(R.id.ll_ad).visibility = View.VISIBLE
                    // The watch-ad button is greyed when no rewarded ad is loaded.
                    // onRewarded re-runs this after a rewarded ad pays.
                    useLayout.setBackgroundResource(if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey)
                }

                4 -> {
                    findViewById<View>(R.id.ll_sign).visibility = View.VISIBLE
                }

                else -> {
                    LogUtil.logError("low skin", bean.id, bean.useName)
                }
            }
        }
    }

    private fun setItemSelected(rv: RecyclerView, position: Int, selected: Boolean) {
        // findViewByPosition returns a view only for laid-out items. An item off screen is skipped
        // here and gets its focus from the index comparison in bindItem when it is bound.
        val find = rv.layoutManager?.findViewByPosition(position)
        find?.let {
            val holder = rv.getChildViewHolder(it) as SkinViewHolder?
            holder?.setFocus(selected)
        }
    }

    /**
     * Visibility is the only record of the active tab. onUseClicked and refreshUseButton read it
     * back from the three RecyclerViews.
     */
    private fun selectTab(tabId: Int) {
        mRvBg.visibility = if (tabId == R.id.fl_skin_bg) View.VISIBLE else View.GONE
        mRvEffect.visibility = if (tabId == R.id.fl_skin_effect) View.VISIBLE else View.GONE
        mRvFrame.visibility = if (tabId == R.id.fl_skin_frame) View.VISIBLE else View.GONE
        // Each tab header has a default view and a focus view, and the two are shown in turn so
        // only the active tab looks focused.
        findViewById<View>(R.id.fl_skin_bg_default).visibility =
            if (tabId != R.id.fl_skin_bg) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fl_skin_bg_focus).visibility =
            if (tabId == R.id.fl_skin_bg) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fl_skin_effect_default).visibility =
            if (tabId != R.id.fl_skin_effect) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fl_skin_effect_focus).visibility =
            if (tabId == R.id.fl_skin_effect) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fl_skin_frame_default).visibility =
            if (tabId != R.id.fl_skin_frame) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fl_skin_frame_focus).visibility =
            if (tabId == R.id.fl_skin_frame) View.VISIBLE else View.GONE

        // The button depends on the visible tab's selection, so it is recomputed after every tab
        // switch.
        refreshUseButton()
    }

    private fun subscribeRxBus() {
        val rxBus = RxBus.getInstance()
        val observable = rxBus.toObservable(RxBusEvent::class.java)
        // Only five event names pass the filter. bindUntilDestroy ends the subscription with the
        // screen, and errors are printed instead of crashing the stream.
        observable
            .filter { it.event == "gold_change" || it.event == "sub_change" || it.event == "skin_bg_change" || it.event == "shop_ad_coin_sum_change" || it.event == ImageDownloadManager.EVENT_DONE }
            .compose(bindUntilDestroy())
            .subscribe(
                RxConsumer { event: RxBusEvent<*> ->
                    when (event.event) {
                        "shop_ad_coin_sum_change" -> {
                            updateShopRedDot()
                        }

                        "gold_change" -> {
                            // Gold changed elsewhere, such as by the coin spend in onUseClicked,
                            // is picked up through this event.
                            updateGold()
                        }

                        "sub_change" -> {
                            // Subscription state feeds both the lock badges and the usable test,
                            // so all three grids and the button are recomputed.
                            bgAdapter?.notifyDataSetChanged()
                            effectAdapter?.notifyDataSetChanged()
                            frameAdapter?.notifyDataSetChanged()
                            refreshUseButton()
                        }

                        "skin_bg_change" -> {}

                        ImageDownloadManager.EVENT_DONE -> {
                            // For this event the data is expected to be a PuzzleExtra. Only
                            // skin-tagged downloads rebind the grids, which then find the icon
                            // file on disk.
                            val tag = (event.data as PuzzleExtra).tag
                            if (ImageDownloadManager.isSkinTag(tag)) {
                                bgAdapter?.notifyDataSetChanged()
                                effectAdapter?.notifyDataSetChanged()
                                frameAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                },
                RxConsumer { t: Throwable -> t.printStackTrace() })
    }
}
