/*
 * Shows the finished puzzle, lets the player preview, unlock and apply a frame skin, and exports a
 * composed PNG to save or share. initData reads the intent extras, then loads either the image
 * record or the built-in guide image, the skin list from assets, and the watermark state.
 * initListeners sets up the skin list and the background. The skin list, selectedIndex and
 * SPConfig.SKIN_FAME_FILE_NAME are shared state: a list tap moves selectedIndex and the preview,
 * and ll_use writes the chosen name into SPConfig. createResultBitmap runs inside the Rx create
 * blocks of saveImage and shareImage and reads imageInfo, isGuide and watermarkRemoved, while
 * RxBus events refresh the button, the watermark views and the background.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.lib.ad.listener.AdListener
import ads.manager.AdManager
import com.applovin.sdk.AppLovinSdk
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.mvp.LifecycleListener
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.model.SkinBean
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.CheckInDialog
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.view.AnimationImageView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.FilePaths
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.ShareHelper
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ToastUtils
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleStyle
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import io.reactivex.Observable
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.BitmapRecycler
import app.util.MediaThumbnails
import app.util.FileUtil
import app.util.LogUtil
import app.util.GalleryHelper
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import java.util.UUID

/**
 * Result page shown after a puzzle is complete.
 *
 * This page renders the completed image, exports the final bitmap, shares/saves it, and
 * controls the selected frame skin. The export draws a fresh bitmap with the grid lines,
 * the selected frame and, unless removed, the watermark.
 *
 * [bitmap] is the background image owned by this activity and is returned to
 * [BitmapRecycler] in [onDestroy].
 */
class PlayDoneActivity : JigRxBaseActivity<PlayDonePresenter>(), LifecycleListener {

    /** Puzzle record loaded for the finished image. */
    private var imageInfo: ImageInfoBean? = null

    /** Adapter for the horizontal skin list. */
    private var skinAdapter: BannerAdapter<SkinBean>? = null

    /** Position currently highlighted by the horizontal skin list. */
    private var selectedIndex = 0

    /**
     * Background decoded from the selected skin background.
     *
     * It is recycled when it is replaced and in [onDestroy].
     */
    private var bitmap: Bitmap? = null

    /** Set after a rewarded ad removed the watermark. */
    private var watermarkRemoved = false

    /** True for the tutorial path, which shows the built-in guide image. */
    private var isGuide = false

    /** Finished puzzle image. */
    private val doneImageView: AppCompatImageView by lazy {
        // Lazy lookup, so the first access must come after the layout is set.
        findViewById(R.id.iv_done)
    }

    /** Frame preview rendered with [com.callevex.ai.puzzle.ui.view.AnimationImageView]. */
    private val fameImageView: AnimationImageView by lazy {
        findViewById(R.id.iv_fame)
    }

    /** Grid overlay for the finished puzzle. */
    private val gridImageView: AppCompatImageView by lazy {
        findViewById(R.id.iv_gird)
    }

    /**
     * Horizontal skin list; its measured height also sets each item's square size in initSkinList.
     */
    private val skinRecyclerView: RecyclerView by lazy {
        findViewById(R.id.rv)
    }
    /**
     * Shows the bitmap decoded by loadBackground, which also holds it in the bitmap field.
     */
    private val bgImageView: AppCompatImageView by lazy {
        findViewById(R.id.iv_bg)
    }

    /**
     * The ll_use button; its background turns grey when the selected skin is already the one in
     * use.
     */
    private val useLayout: View by lazy {
        findViewById(R.id.ll_use)
    }
    private val useTextView: AppCompatTextView by lazy {
        findViewById(R.id.tv_use)
    }
    /**
     * Price label inside ll_coin, filled only for skins unlocked with coins.
     */
    private val unlockCoinTextView: AppCompatTextView by lazy {
        findViewById(R.id.tv_unlock_coin)
    }

    /**
     * Shown while saving or sharing; both pipelines dismiss it on completion and in the error
     * handler.
     */
    private val loadingDialog: WaitDialog by lazy {
        WaitDialog(mContext)
    }

    /** Frame skins shown in the skin list. */
    private val skins = arrayListOf<SkinBean>()

    companion object {}

    override fun createPresenter(): PlayDonePresenter {
        return PlayDonePresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_play_done
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // A missing extra becomes an empty string, which the check below treats the same as no
        // key.
        val playKey = intent.getStringExtra("playKey") ?: ""
        val imgKey = intent.getStringExtra("imgKey") ?: ""
        isGuide = intent.getBooleanExtra("is_guide", false)
        // Only non-guide launches need a playKey; for example, an intent with is_guide false and
        // no playKey finishes before anything loads.
        if (!isGuide && TextUtils.isEmpty(playKey)) {
            finish()
            return
        }
        if (isGuide) {
            showGuideImage()
        } else {
            loadImageInfo(imgKey, playKey)
        }
        // Runs on both paths; when the list arrives it sets selectedIndex, the frame preview and
        // the use button.
        loadSkinData()
        // watermarkRemoved is still false here, so only subscription and guide state decide the
        // views at start.
        updateWatermarkViews()

        // Ads are initialised here only when the AppLovin SDK reports it is not yet initialised.
        if (!AppLovinSdk.getInstance(mContext).isInitialized) {
            AdManager.init(mContext)
        }
        setBannerVisible(false)
    }

    override fun afterInit() {
        super.afterInit()
        // Each listed view routes its click to onViewClick; the same five views get a 0.9 press
        // scale below.
        setOnClickListeners(
            R.id.iv_back,
            R.id.iv_share,
            R.id.iv_save,
            R.id.ll_remove_watermark,
            R.id.ll_use
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_share), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_save), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_remove_watermark), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_use), 0.9f)
        // Subscribed after the views exist and bound until destroy, so events stop with the
        // activity.
        subscribeRxBus()
    }

    override fun initListeners() {
        super.initListeners()
        val rlMenu: View = findViewById(R.id.rl_menu)
        StatusBarHelper.fitStatusBar(rlMenu)
        // Kept invisible here; loadImageInfo and showGuideImage set it VISIBLE once they have put
        // an image in.
        doneImageView.visibility = View.INVISIBLE
        // initSkinList creates skinAdapter; loadSkinData only notifies the adapter when it already
        // exists.
        initSkinList()
        loadBackground()
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        // Every click plays the sound effect, including ids that fall to the empty else branch.
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.iv_back -> {
                // On the tutorial path, back opens MainActivity before this screen finishes.
                if (isGuide) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
                finish()
            }
            R.id.iv_share -> {
                shareImage()
            }
            R.id.iv_save -> {
                // Saving runs only when the permission callback reports a grant; 10001 is the
                // request code.
                ImageUtils.requestStoragePermissions(this, 10001, true) {
                    if (it) {
                        saveImage()
                    }
                }
            }
            R.id.ll_use -> {
                onUseClick()
            }
            R.id.ll_remove_watermark -> {
                // When no rewarded ad is loaded, the tap does nothing.
                if (AdManager.isRewardedLoaded()) {
                    EventLogger.logEvent("ads", "ad_other", "ad_removewatermark_open")
                    // isComplete records the reward, and the watermark is removed only on close
                    // after a reward, so closing the ad early keeps it.
                    var isComplete = false
                    AdManager.showRewarded(
                        object : AdListener() {
                            override fun onAdClosed(adInfo: AdInfo?) {
                                super.onAdClosed(adInfo)
                                if (isComplete) {
                                    // The flag lives only in this activity instance; exports after
                                    // this point skip the corner logo.
                                    watermarkRemoved = true
                                    updateWatermarkViews()
                                }
                            }

                            override fun onAdRewarded(adInfo: AdInfo?) {
                                super.onAdRewarded(adInfo)
                                isComplete = true
                            }
                        }
                    )
                }
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the background; the composed export bitmaps are recycled inside the save and
        // share blocks.
        bitmap?.let { BitmapRecycler.recycle(it) }
    }

    override fun onPause() {
        super.onPause()
        setBannerVisible(false)
    }

    override fun onResume() {
        super.onResume()
        setBannerVisible(true)
    }

    private fun saveImage() {
        // Composes the result, writes it as PNG at quality 100 under a random UUID name in the
        // pictures path, then registers it through GalleryHelper and shows a toast.
        loadingDialog.showWithMessage(getString(R.string.cs_saving))

        Observable.create<String> { emitter ->
            val resultBitmap = createResultBitmap()
            val path = FilePathHelper.picturesPath(UUID.randomUUID().toString())
            MediaThumbnails.saveBitmap(resultBitmap, Bitmap.CompressFormat.PNG, 100, path)
            BitmapRecycler.recycle(resultBitmap)
            // A thrown exception in this block goes to the error handler below, which dismisses
            // the dialog and prints the trace.
            emitter.onNext(path)
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { path ->
                GalleryHelper.saveImage(mContext, path)
                ToastUtils.show(mContext, getString(R.string.cs_saving_success), 0)
            }
            .doOnComplete {
                // The loading dialog is dismissed on completion or on error.
                loadingDialog.dismiss()
            }
            .subscribe({}, {
                loadingDialog.dismiss()
                it.printStackTrace()
            })
    }

    private fun shareImage() {
        // Same pipeline as saveImage, but the file goes to the share path and its path is passed
        // to ShareHelper.
        loadingDialog.showWithMessage(getString(R.string.cs_saving))
        Observable.create<String> { emitter ->
            // Remove images left over from earlier shares
            FileUtil.walkFiles(FilePaths.shareImageDir(mContext)) { file ->
                if (!file.delete()) {
                    LogUtil.logInfo("onCreateImage", file.path + " delete fail!!")
                }
            }
            // The share directory is emptied first, so at most the newest shared image stays
            // there.
            val resultBitmap = createResultBitmap()
            val path = FilePathHelper.sharePath(UUID.randomUUID().toString())
            MediaThumbnails.saveBitmap(resultBitmap, Bitmap.CompressFormat.PNG, 100, path)
            BitmapRecycler.recycle(resultBitmap)
            emitter.onNext(path)
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { path ->
                val pkg: String = mContext.packageName + ".provider"
                val title: String = getString(R.string.app_name)
                ShareHelper.shareImage(mContext, null, pkg, title, path)
            }
            .doOnComplete {
                loadingDialog.dismiss()
            }
            .subscribe({}, {
                loadingDialog.dismiss()
                it.printStackTrace()
            })
    }

    private fun onUseClick() {
        // Acts on the highlighted skin, not on the one in use.
        val skin = skins[selectedIndex]
        val currentSkinName = SPConfig.SKIN_FAME_FILE_NAME.value
        // Choosing the skin that is already in use does nothing.
        if (skin.useName == currentSkinName) return
        // Locked means unlockType is not zero, SPConfig has no unlock for (type, id), and either
        // it is a check-in skin (4) or the user is not subscribed; for example, a coin skin (1)
        // counts as unlocked for a subscriber, while a type 4 skin stays locked even then.
        if (skin.unlockType != 0 && !SPConfig.isSkinUnLock(skin.type, skin.id) && (skin.unlockType == 4 || !ImageUtils.isSubscribed())) {
            when (skin.unlockType) {
                1 -> {
                    // Confirming spends skin.price gold; with too little gold, CoinDialogs opens
                    // instead and nothing is unlocked.
                    TipDialog.create(mContext, false, String.format(mContext.getString(R.string.cs_spend), skin.price.toString())) {
                        if (SPConfig.getGold() < skin.price) {
                            CoinDialogs.show(mContext)
                        } else {
                            // Gold is taken before the unlock is stored, and the skin is unlocked
                            // but not applied, so a second tap on ll_use applies it.
                            SPConfig.addGold(-skin.price, true)
                            SPConfig.setSkinUnLockState(skin.type, skin.id, true)
                            EventTracker.reportSkinUnlock(skin.type, skin.id)
                            EventLogger.logEvent(
                                "coin_spend",
                                "coin_spend",
                                "unlock_skin_" + skin.type
                            )
                            updateUseButton()
                            skinAdapter?.notifyDataSetChanged()
                        }
                    }
                }
                2 -> {
                    // Subscription skins open SubActivity; a later sub_change event refreshes the
                    // button.
                    SubActivity.start(mContext)
                }
                3 -> {
                    if (AdManager.isRewardedLoaded()) {
                        // The unlock is stored only if the ad reported a reward before it closed.
                        var isComplete = false
                        AdManager.showRewarded(object : AdListener() {
                            override fun onAdClosed(adInfo: AdInfo?) {
                                super.onAdClosed(adInfo)
                                if (isComplete) {
                                    SPConfig.setSkinUnLockState(skin.type, skin.id, true)
                                    EventTracker.reportSkinUnlock(skin.type, skin.id)
                                    updateUseButton()
                                    skinAdapter?.notifyDataSetChanged()
                                }
                            }

                            override fun onAdRewarded(adInfo: AdInfo?) {
                                super.onAdRewarded(adInfo)
                                isComplete = true
                            }
                        })
                    }
                }
                4 -> {
                    CheckInDialog.showDialog(mContext)
                }
                else -> {
                    // Any other unlockType only logs, and the skin stays unapplied.
                    LogUtil.logInfo("low skin", skin.id, skin.useName)
                }
            }
        } else {
            // A free or unlocked skin becomes the current frame; ConfigUpdater is notified and the
            // button switches to in use.
            SPConfig.SKIN_FAME_FILE_NAME.value = skin.useName
            ConfigUpdater.notifySkinFrame()
            updateUseButton()
        }
    }

    private fun setBannerVisible(visible: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }

    private fun createResultBitmap(): Bitmap {
        // The output bitmap takes the size of this decoded image.
        val doneBitmap = if (isGuide) {
            // The guide export decodes the same asset that showGuideImage previews.
            assets.open("guide.webp").use { BitmapFactory.decodeStream(it) }
        } else {
            // Needs imageInfo from loadImageInfo; if it is still null, the !! throws and the Rx
            // error handler dismisses the dialog.
            ImageUtils.loadEncryptedBitmap(FilePathHelper.playPath(imageInfo!!.playImage))
        }

        val newBitmap: Bitmap = Bitmap.createBitmap(
            doneBitmap.width,
            doneBitmap.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(newBitmap)

        // The image is scaled to 0.97 around the centre; for example, a 1000x1000 source lands
        // from 15 to 985 on both axes, leaving a border for the frame.
        val matrix = Matrix()
        matrix.setScale(
            0.97F,
            0.97F,
            newBitmap.width / 2f,
            newBitmap.height / 2f
        )

        canvas.drawBitmap(doneBitmap, matrix, null)
        // The source is recycled once drawn; only newBitmap is returned, and the caller recycles
        // it.
        doneBitmap.recycle()

        // The guide uses the Grid_64 type value; otherwise the record's grid is used, which
        // loadImageInfo may have replaced with the play record's.
        val idx = if (isGuide) {
            PuzzleView.PuzzleType.Grid_64.value
        } else {
            imageInfo!!.gird
        }

        val gridBitmap = BitmapFactory.decodeResource(
            resources,
            PuzzleStyle.getGridIcon(idx)
        )

        ImageUtils.computeCenterMatrix(canvas, matrix, gridBitmap!!)
        // computeCenterMatrix replaced the matrix with one that makes the grid cover the canvas;
        // postScale then shrinks it to 0.97 around the centre, like the image.
        matrix.postScale(
            0.97F,
            0.97F,
            newBitmap.width / 2f,
            newBitmap.height / 2f
        )
        canvas.drawBitmap(gridBitmap, matrix, null)
        gridBitmap.recycle()

        val skinName = SPConfig.SKIN_FAME_FILE_NAME.value
        // The frame comes from the skin name stored in SPConfig, not necessarily the skin
        // highlighted in the list.
        ImageUtils.drawNinePatchFrame(mContext, FilePathHelper.skinFramePath(skinName!!), canvas)

        if (!watermarkRemoved) {
            // The corner logo is 30dp converted to pixels, so its size does not follow the bitmap
            // size.
            val width = ScreenUtil.dpToPx(30f)
            ImageUtils.drawCornerBitmap(mContext, width, canvas, R.drawable.ic_logo)
        }
        return newBitmap
    }

    private fun initSkinList() {
        // An 8dp gap in pixels, shared by the item sizing and SkinItemDecoration.
        val space = ScreenUtil.dpToPx(8F).toInt()

        skinAdapter = object : BannerAdapter<SkinBean>(skins) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): BannerAdapter.BaseItemHolder<SkinBean> {
                // A tap only previews the skin: it moves selectedIndex, shows the frame, and
                // refreshes the button and the focus; SPConfig stays unchanged until ll_use is
                // pressed.
                val holder =
                    SkinViewHolder(parent, R.layout.item_skin, BannerClickListener<SkinBean> { bean, position ->
                        selectedIndex = position
                        updateSelectedSkinFrame(bean.useName)
                        updateUseButton()
                        refreshSkinSelection(skinRecyclerView, skins, selectedIndex)
                    })

                // Square items sized to the list height
                fun resize() {
                    // Each item is a square of list height minus 6*space, matching the 3*space top
                    // and bottom insets; for example, a 200px list with space 21 gives 74px items.
                    val width = skinRecyclerView.height - 6 * space
                    val layoutParams = holder.itemView.layoutParams
                    layoutParams.width = width
                    layoutParams.height = width
                    holder.itemView.layoutParams = layoutParams
                }
                // Before the first layout the height is 0, so sizing waits for a posted run after
                // layout.
                if (skinRecyclerView.height == 0) {
                    skinRecyclerView.post {
                        resize()
                    }
                } else {
                    resize()
                }
                return holder
            }

        }
        skinRecyclerView.adapter = skinAdapter
        skinRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)

        skinRecyclerView.addItemDecoration(SkinItemDecoration(space))
    }

    private fun refreshSkinSelection(recyclerView: RecyclerView, list: ArrayList<SkinBean>, position: Int) {
        // Only items that are currently attached have a view; off-screen items get their focus
        // from selectedIndex in bind when they are rebound.
        list.forEachIndexed { index, _ ->
            val itemView = recyclerView.layoutManager?.findViewByPosition(index)
            if (itemView != null) {
                val holder = recyclerView.getChildViewHolder(itemView)
                if (holder != null) {
                    (holder as SkinViewHolder).setFocused(position == recyclerView.getChildLayoutPosition(itemView))
                }
            }
        }
    }

    private fun loadBackground() {
        Observable.create<Bitmap> { emitter ->
            val bgName = SPConfig.SKIN_BG_FILE_NAME.value
            // decodeFile may return null for a missing file; then nothing is emitted and the
            // current background stays.
            val bg = BitmapFactory.decodeFile(FilePathHelper.skinBgPath(bgName!!))
            if (bg != null) {
                emitter.onNext(bg)
            }
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext {
                // The previous background is recycled before the new one is stored and set on the
                // view.
                if (bitmap != null) {
                    BitmapRecycler.recycle(bitmap!!)
                }
                bitmap = it
                bgImageView.setImageBitmap(bitmap)
            }
            .subscribe()
    }

    private fun loadSkinData() {
        Observable.create<ArrayList<SkinBean>> { emitter ->
            val json = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")
            val list: List<SkinBean>? = Gson().fromJson(json, object : TypeToken<List<SkinBean>>() {}.type)
            // Free skins first, then unlocked ones; only displayable frame skins (type 1) are kept
            val beans = list!!.sortedWith(Comparator { first, second ->
                when {
                    // Free skins come first, then unlocked ones, and the rest keep their order;
                    // for example, unlockType [1 locked, 0, 3 unlocked, 0] sorts to [0, 0, 3, 1],
                    // because sortedWith is stable and ties keep the file order.
                    first.unlockType == 0 && second.unlockType == 0 -> 0
                    first.unlockType == 0 -> -1
                    second.unlockType == 0 -> 1
                    SPConfig.isSkinUnLock(first.type, first.id) && SPConfig.isSkinUnLock(second.type, second.id) -> 0
                    SPConfig.isSkinUnLock(first.type, first.id) -> -1
                    SPConfig.isSkinUnLock(second.type, second.id) -> 1
                    else -> 0
                }
            }).filterTo(ArrayList()) { it.display > -1 && it.type == 1 }
            emitter.onNext(beans)
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { beans ->
                skins.clear()
                skins.addAll(beans)
                val currentSkinName = SPConfig.SKIN_FAME_FILE_NAME.value

                // If several skins share the current name, the last match wins; if none match,
                // selectedIndex keeps its previous value.
                for (i in skins.indices) {
                    val s = skins[i]
                    if (s.useName == currentSkinName) {
                        selectedIndex = i
                    }
                }
                skinAdapter?.notifyDataSetChanged()
                // The preview shows the skin in use, which is also the highlighted skin whenever a
                // match was found.
                updateSelectedSkinFrame(currentSkinName!!)
                updateUseButton()
            }
            .subscribe()
    }

    private fun updateUseButton() {
        val skin = skins[selectedIndex]
        val currentSkinName = SPConfig.SKIN_FAME_FILE_NAME.value
        val isUsing = (skin.useName == currentSkinName)
        // Every hint starts hidden and then at most one is shown: tv_use when the skin is usable,
        // otherwise the hint for its unlockType.
        findViewById<View>(R.id.tv_use).visibility = View.GONE
        findViewById<View>(R.id.ll_vip).visibility = View.GONE
        findViewById<View>(R.id.ll_ad).visibility = View.GONE
        findViewById<View>(R.id.ll_coin).visibility = View.GONE
        findViewById<View>(R.id.ll_sign).visibility = View.GONE
        // The grey background and the in-use text mark the skin that is already applied.
        useLayout.setBackgroundResource(if (isUsing) R.drawable.btn_grey else R.drawable.btn_purple)
        useTextView.text = mContext.getString(if (isUsing) R.string.jis_in_use else R.string.jis_use)
        // The same locked test as in onUseClick, also skipped when the skin is already in use.
        if (!isUsing && skin.unlockType != 0 && !SPConfig.isSkinUnLock(
                skin.type,
                skin.id
            ) && (skin.unlockType == 4 || !ImageUtils.isSubscribed())
        ) {
            when (skin.unlockType) {
                1 -> {
                    findViewById<View>(R.id.ll_coin).visibility = View.VISIBLE
                    unlockCoinTextView.text = skin.price.toString()
                }

                2 -> {
                    findViewById<View>(R.id.ll_vip).visibility = View.VISIBLE
                }

                3 -> {
                    findViewById<View>(R.id.ll_ad).visibility = View.VISIBLE
                }

                4 -> {
                    findViewById<View>(R.id.ll_sign).visibility = View.VISIBLE
                }

                else -> {
                    LogUtil.logInfo("low skin", skin.id, skin.useName)
                }
            }
        } else {
            findViewById<View>(R.id.tv_use).visibility = View.VISIBLE
        }
    }

    inner class SkinViewHolder(
        parent: ViewGroup,
        id: Int,
        private val onItemClickListener: BannerClickListener<SkinBean>
    ) :
        BannerAdapter.BaseItemHolder<SkinBean>(parent, id) {

        /**
         * The last bound bean, passed to the click listener together with its adapter position.
         */
        private var skinBean: SkinBean? = null
        private val lockView: View = itemView.findViewById(R.id.iv_lock)
        private val vipView: View = itemView.findViewById(R.id.iv_vip)
        private val focusView: View = itemView.findViewById(R.id.view_focus)
        private val skinImageView: AppCompatImageView = itemView.findViewById(R.id.iv_skin)
        private val signView: View = itemView.findViewById(R.id.iv_sign)

        init {
            ScaleTouchEffect.attachTouchScale(itemView, 0.95F)
        }

        override fun bind(t: SkinBean) {
            skinBean = t
            // isUnLock is the negation of the locked test used in onUseClick and updateUseButton.
            val isUnLock = !(t.unlockType != 0 && !SPConfig.isSkinUnLock(
                t.type,
                t.id
            ) && (t.unlockType == 4 || !ImageUtils.isSubscribed()))

            // Coin and ad skins share the lock icon; subscription and check-in skins have their
            // own badges.
            lockView.visibility =
                if (!isUnLock && (t.unlockType == 1 || t.unlockType == 3)) View.VISIBLE else View.GONE
            vipView.visibility =
                if (!isUnLock && t.unlockType == 2) View.VISIBLE else View.GONE
            signView.visibility =
                if (!isUnLock && t.unlockType == 4) View.VISIBLE else View.GONE
            val path = FilePathHelper.skinFramePath(t.showIcon)
            ImageUtils.loadImageFitCenter(skinImageView.context, path, skinImageView)

            // Focus follows selectedIndex, so a rebound item shows the right highlight after
            // scrolling.
            setFocused(absoluteAdapterPosition == selectedIndex)
        }

        fun setFocused(b: Boolean) {
            focusView.visibility = if (b) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            onItemClickListener.onItemClick(skinBean, absoluteAdapterPosition)
        }
    }

    /**
     * Looks up the skin by useName; if none matches, the preview stays as it was.
     */
    private fun updateSelectedSkinFrame(currentSkinName: String) {
        val currentSkin = currentSkinName
        for (o in skins) {
            val skinName = currentSkin
            if (o.useName == skinName) {
                val path = FilePathHelper.skinFramePath(skinName)

                // imgType 0 passes 1 as the isLoop argument; any other imgType passes 0.
                val isLoop = if (o.imgType == 0) {
                    1
                } else {
                    0
                }
                fameImageView.setFrameBitmapPath(1, isLoop, 1F, path)
            }
        }
    }

    inner class SkinItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Each item gets 3*space above and below and space/2 on each side, so neighbouring
            // items are one space apart.
            outRect.top = space * 3
            outRect.bottom = space * 3
            outRect.left = space / 2
            outRect.right = space / 2
        }
    }

    private fun updateWatermarkViews() {
        val btnRemove = findViewById<View>(R.id.ll_remove_watermark)
        // Stops any running animation on the button before its visibility changes.
        btnRemove.clearAnimation()
        // The remove button is also hidden on the guide path, but the logo below ignores isGuide;
        // for example, an unsubscribed guide run shows the logo with no remove button.
        btnRemove.visibility = if (watermarkRemoved || ImageUtils.isSubscribed() || isGuide) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<View>(R.id.ic_logo).visibility = if (watermarkRemoved || ImageUtils.isSubscribed()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun showGuideImage() {
        val newContext = doneImageView.context
        // Loads the bundled asset directly, so no record lookup is needed.
        ImageUtils.loadImageFitCenter(newContext, "file:///android_asset/guide.webp", doneImageView)
        doneImageView.visibility = View.VISIBLE
        // The guide overlay uses the same Grid_64 value as the guide export.
        gridImageView.setImageResource(
            PuzzleStyle.getGridIcon(PuzzleView.PuzzleType.Grid_64.value)
        )
    }

    private fun loadImageInfo(imgKey: String, playKey: String) {
        Observable.create<ImageInfoBean> { emitter ->
            val info = ImageInfoDao.getInstance().query(imgKey)
            // The grid stored with the play record, when there is one, replaces the image record's
            // own grid. That value chooses both the overlay and the exported grid.
            PlayInfoDao.getInstance().query(playKey)?.let { info.gird = it.grid }
            // The lookup runs on the Rx create thread; a failure ends the chain, and since there
            // is no error consumer the image stays invisible.
            emitter.onNext(info)
            emitter.onComplete()
        }.compose(bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { info ->
                imageInfo = info
                val newContext = doneImageView.context
                // The preview loads from the play path, and the export reads the same file through
                // loadEncryptedBitmap.
                ImageUtils.loadImage(newContext, FilePathHelper.playPath(info.playImage), doneImageView)
                doneImageView.visibility = View.VISIBLE
                // The overlay uses the grid after the play record's override.
                gridImageView.setImageResource(
                    PuzzleStyle.getGridIcon(info.gird)
                )
            }
            .subscribe()
    }

    private fun subscribeRxBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                it.event == "sub_change" || it.event == "skin_bg_change"
            }
            .compose(bindUntilDestroy())
            .subscribe({
                // sub_change refreshes both the button and the watermark views, since subscription
                // changes the lock test and the logo; skin_bg_change reloads the background.
                when (it.event) {
                    "sub_change" -> {
                        updateUseButton()
                        updateWatermarkViews()
                    }
                    "skin_bg_change" -> {
                        loadBackground()
                    }
                }
            }, {
                // Errors are only printed, which also ends this bus subscription.
                it.printStackTrace()
            })
    }
}
