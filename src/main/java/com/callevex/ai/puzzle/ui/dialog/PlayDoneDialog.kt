/*
 * Shows the screen that follows a finished puzzle, plus a guide variant that runs on a bundled
 * image. It lets the player save or share the result with the chosen frame and watermark, pick a
 * frame skin, and open the next suggested images. show() stores the keys and disables input.
 * onShow() waits one layout pass, then loads the image, or in guide mode the asset. setAnim()
 * flies the picture from its in-game spot into the frame. Background work runs on RxJava
 * io-to-main chains; every subscription goes into disposeList and is disposed in dismiss() and
 * onDestroyView(). Bus events keep download, purchase and subscription state in sync with both
 * horizontal lists.
 */
package com.callevex.ai.puzzle.ui.dialog

import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.lib.ad.listener.RewardListener
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleStyle
import app.config.PuzzleExtra
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.model.SkinBean
import com.callevex.ai.puzzle.ui.activity.MainActivity
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.view.AnimationImageView
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.ui.view.ScrollRecyclerView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.JigDataUtils
import com.callevex.ai.puzzle.utils.RewardRecorder
import com.callevex.ai.puzzle.utils.ShareHelper
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.FilePaths
import com.callevex.ai.puzzle.utils.ToastUtils
import com.safedk.android.utils.Logger
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import app.download.DownloadListener
import app.download.DownloadTask
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.SafeObserver
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import ads.manager.AdManager
import app.util.BitmapRecycler
import app.util.MediaThumbnails
import app.util.ScaleTouchEffect
import com.callevex.ai.puzzle.utils.EventTracker
import com.zaldelia.lib.ad.listener.AdListener
import app.util.FileUtil
import app.util.GalleryHelper
import app.util.LogUtil
import app.util.ScreenUtil
import app.util.StatusBarHelper
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Acts as a dialog and as an ad reward listener; it registers with AdManager in initListeners()
 * and unregisters in startAnim(false) and onDestroyView().
 */
class PlayDoneDialog : BaseDialog, RewardListener {

    constructor(context: Context) : super(context, R.layout.dialog_play_done)

    constructor() : super()

    /**
     * Image id and play-record code passed to loadImage() in the non-guide path; both stay empty
     * until the instance show() sets them.
     */
    private var imgKey = ""
    private var playKey = ""
    /**
     * Screen geometry of the puzzle in the game; setAnim() reads index 0 and 1 as a centre point
     * and 2 and 3 as width and height.
     */
    var imgInfo: FloatArray? = null
    private var onEnd: (() -> Unit)? = null
    var onShow: (() -> Unit)? = null
    /**
     * Copied from the play record on the background thread inside loadImage().
     */
    var playTime = 0L

    /**
     * Decoded skin background held by bgView; loadBg() recycles the previous one before replacing
     * it, and dismiss() recycles the current one.
     */
    private var bitmap: Bitmap? = null
    /**
     * Set only on the main thread once loadImage() finishes; share, save and the reward chain all
     * read it, and several of them dereference it with !!.
     */
    var currImgBean: ImageInfoBean? = null
    /**
     * Badge found by findBadge() while the next images are chosen; readNextImages() caches its
     * picture on the main thread.
     */
    private var badgeBean: BadgeBean? = null

    private var imageAdapter: BannerAdapter<ImageInfoBean>? = null
    private val imageList = ArrayList<ImageInfoBean>()
    /**
     * Maps imageId to the bean shown in imageList, so a bus event can locate the row through
     * bean.viewIndex without a search.
     */
    private val imageMap = HashMap<String, ImageInfoBean>()

    private var skinAdapter: BannerAdapter<SkinBean>? = null
    private val skinList = ArrayList<SkinBean>()
    /**
     * Maps a skin id, as a string, to its position in skinList; the "no frame" entry is stored
     * under "-1".
     */
    private val skinMap = HashMap<String, Int>()
    /**
     * Adapter position of the focused frame; it is kept in step with the saved frame name by
     * readSkinData() and setGridIndex().
     */
    private var selectedIndex = 0
    /**
     * Gates every click in onViewClick() and onImageClick(); show() sets it to false and it turns
     * true again only when the reward chain (checkBadge) or the guide reward dialog ends.
     */
    var isInteractive = true
    /**
     * Set once the close animation starts, so later clicks and a second dismiss() are ignored.
     */
    private var dispose = false
    /**
     * Set only after a rewarded ad has been both earned and closed; it hides the watermark button
     * and the logo, and renderBitmap() then leaves the logo out of saved images.
     */
    var adRemove = false

    /**
     * The number of image columns that share the screen width in itemSize(); readNextImages() uses
     * the same 4-or-3 rule for how many images to show.
     */
    private val colCount = if (ScreenUtil.isLargeScreen()) 4 else 3
    private val itemGridDecoration = ScreenUtil.dpToPx(7F).toInt()
    /**
     * Cells per screen width for the frame list; the value is fractional, so five and a half (or
     * seven and a half) cells fit across the row.
     */
    private val frameCount = if (ScreenUtil.isLargeScreen()) 7.5 else 5.5
    private val itemSpacing = ScreenUtil.dpToPx(7F).toInt()

    private var guideModel = false

    /**
     * Collects every Rx subscription started here so dismiss() and onDestroyView() can dispose all
     * of them.
     */
    private val disposeList: ArrayList<Disposable> = ArrayList()

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val imageRecycler: RecyclerView by lazy { findViewById<RecyclerView>(R.id.rv_image) }
    private val imgContainer: View by lazy { findViewById<View>(R.id.fl_img) }
    private val ivImg: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.iv_img) }
    private val frameView: AnimationImageView by lazy { findViewById<AnimationImageView>(R.id.iv_frame_anim) }
    private val ivGrid: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.iv_grid) }
    private val bgView: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.iv_bg) }
    private val skinView: ScrollRecyclerView by lazy { findViewById<ScrollRecyclerView>(R.id.rv_frame) }
    private val mLoadingDialog: WaitDialog by lazy { WaitDialog(mContext) }

    /**
     * Wires clicks and press-scale effects, then starts the background and frame loads.
     * loadFlame(false) prepares the frame but keeps it invisible until setAnim() reveals it.
     * Finally it subscribes to the bus and registers for ad rewards.
     */
    override fun initListeners() {
        super.initListeners()
        setClickListeners(
            R.id.iv_back, R.id.iv_share, R.id.iv_save, R.id.ll_remove_watermark, R.id.ll_save_img, R.id.iv_skin, R.id.iv_back_2, R.id.fl_guide
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_skin), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back_2), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_share), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_save), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_remove_watermark), 0.9F)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_save_img), 0.9F)
        loadBg()
        loadFlame(false)
        onBus()
        AdManager.addListener(this)
    }

    /**
     * Sizes the two lists and fits both menu bars below the status bar; the lists start empty
     * until readNextImages() and readSkinData() fill them.
     */
    override fun initViews() {
        super.initViews()
        setupViews()
        frameView.setShowAnimation(false)
        StatusBarHelper.fitStatusBar(findViewById(R.id.rl_menu))
        StatusBarHelper.fitStatusBar(findViewById(R.id.rl_menu2))
        initImageRecycler()
        initFameRecycler()
    }

    /**
     * The picture stays hidden until setAnim() shows it. startAnim(true) runs the lambda only
     * after a layout pass, so the animation reads real sizes and positions. Guide mode fills the
     * lists immediately, hides back and time, then animates and grants the guide reward. The
     * normal path loads the image records first.
     */
    override fun onShow() {
        super.onShow()
        ivImg.visibility = View.INVISIBLE
        startAnim(true) {
            if (guideModel) {
                showGuide()
                readNextImages("")
                readSkinData()
                findViewById<View>(R.id.iv_back).visibility = View.GONE
                findViewById<View>(R.id.tv_time).visibility = View.GONE
                // imgInfo must have been passed to show(); !! throws if the dialog is shown
                // without it.
                setAnim(imgInfo!!) { showPropReward() }
            } else {
                loadImage(imgKey, playKey, ResultViewUpdater(this))
            }
        }
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        // Clicks after dismiss has begun, or while the reward chain still runs, are dropped
        // silently.
        if (!dispose && isInteractive) {
            when (v?.id) {
                R.id.iv_back_2, R.id.iv_back -> {
                    // In guide mode back also opens the main screen before closing, since the
                    // guide has no game screen under it.
                    if (guideModel) {
                        val intent = Intent(mContext, MainActivity::class.java)
                        startActivitySafely(mContext, intent)
                    }
                    dismiss()
                }
                R.id.iv_share -> {
                    if (guideModel) return
                    if (currImgBean != null) {
                        shareImg()
                    }
                }
                R.id.ll_remove_watermark -> {
                    if (guideModel) return
                    // The button only shows a rewarded ad when AdManager reports it loaded;
                    // otherwise the remove-ad dialog explains the alternative.
                    if (AdManager.isInterstitialLoaded()) {
                        EventTracker.logEvent("ads", "ad_other", "ad_removewatermark_open")
                        var rewarded = false
                        AdManager.showRewarded(object : AdListener() {
                            override fun onAdRewarded(info: AdInfo?) {
                                rewarded = true
                            }

                            override fun onAdClosed(info: AdInfo?) {
                                // The reward flag is set in onAdRewarded but acted on only in
                                // onAdClosed. A watermark removal therefore needs the ad both earned
                                // and closed.
                                if (rewarded) {
                                    adRemove = true
                                    layoutSaveContainer()
                                }
                            }
                        })
                    } else {
                        ImageUtils.showRemoveAdDialog(mContext)
                    }
                }
                R.id.ll_save_img -> {
                    if (guideModel) return
                    // Images whose grid value is above Grid_16 can be saved to the gallery after a
                    // storage-permission check; smaller grids fall back to sharing here.
                    if ((currImgBean?.gird ?: 0) > PuzzleView.PuzzleType.Grid_16.value) {
                        checkSaveAd()
                    } else {
                        if (currImgBean != null) {
                            shareImg()
                        }
                    }
                }
                R.id.iv_save -> {
                    if (guideModel) return
                    // Same grid threshold as the save button below, but smaller grids only get a
                    // tip dialog instead of a share.
                    if ((currImgBean?.gird ?: 0) > PuzzleView.PuzzleType.Grid_16.value) {
                        checkSaveAd()
                    } else {
                        TipDialog.create(mContext, true, getString(R.string.jig_save_img_tip))
                    }
                }
                R.id.iv_skin -> {}
            }
        }
    }

    /**
     * Recycles the background bitmap, then lets startAnim(false) mark the dialog disposed and drop
     * the ad listener. After that it disposes pending work, calls onEnd and closes. The dispose
     * flag makes a repeated call a no-op.
     */
    override fun dismiss() {
        if (dispose) return
        val bitmap = bitmap
        if (bitmap != null) {
            BitmapRecycler.recycle(bitmap)
            this.bitmap = null
        }
        startAnim(false) {
            for (item in disposeList) {
                if (!item.isDisposed) {
                    item.dispose()
                }
            }
            onEnd?.invoke()
            super.dismiss()
        }
    }

    /**
     * Purple when an ad is ready, grey otherwise; onRewarded() reruns this on the main thread, and
     * the isAdded guard stops it from touching views of a detached dialog.
     */
    private fun setupViews() {
        if (!isAdded) return
        findViewById<View>(R.id.ll_remove_watermark).setBackgroundResource(if (AdManager.isInterstitialLoaded()) R.drawable.btn_purple else R.drawable.btn_grey)
    }

    /**
     * Rows are square cells of itemSize(), and the list height matches one cell. Only the first
     * child gets a left inset equal to the side margin used in itemSize().
     */
    private fun initImageRecycler() {
        val size = itemSize()
        val layoutParams = imageRecycler.layoutParams
        layoutParams.height = size
        imageRecycler.layoutParams = layoutParams
        imageAdapter = object : BannerAdapter<ImageInfoBean>(imageList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<ImageInfoBean> {
                val holder = ImageHolder(parent, R.layout.item_done_child,
                    BannerClickListener<ImageInfoBean> { item, index -> onImageClick(item, index) })
                val param = holder.itemView.layoutParams
                param.width = size
                param.height = size
                holder.itemView.layoutParams = param
                return holder
            }
        }
        imageRecycler.adapter = imageAdapter
        imageRecycler.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        imageRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.left = itemGridDecoration
                }
            }
        })
    }

    /**
     * Ignores images whose preview has not downloaded yet. An image counts as locked unless bought
     * or free, or unless the user is subscribed and its adState allows VIP unlock. adState 4 opens
     * the atlas screen, 5 opens subscription, and 1, 3 and the rest pick coin, coin-and-ad or ad
     * unlock. A successful unlock and an unlocked image both open grid selection.
     */
    private fun onImageClick(bean: ImageInfoBean, index: Int) {
        if (!bean.isExistImg || !isInteractive || guideModel) return
        EventTracker.logEvent("click_other", "click_other", "click_done_page_img")
        val isSubscribed = ImageUtils.isSubscribed()
        if (!bean.unlock && (!isSubscribed || !ImageInfoBean.isVipUnlockState(bean.adState))) {
            when (bean.adState) {
                4 -> PictureActivity.start(mContext, bean.atlasId)
                5 -> SubActivity.start(mContext)
                else -> {
                    var type = UnLockType.Ad
                    if (bean.adState == 1) {
                        type = UnLockType.Coin
                    } else if (bean.adState == 3) {
                        type = UnLockType.CoinAndAD
                    }
                    UnlockPictureDialog.show(mContext, type, bean.price, bean) {
                        SelectGirdActivity.start(mContext, bean.imageId, bean.playCode)
                    }
                }
            }
        } else {
            SelectGirdActivity.start(mContext, bean.imageId, bean.playCode)
        }
    }

    /**
     * Listens on the global bus for the dialog's lifetime; the subscription is added to
     * disposeList through onSubscribe, so dismiss() ends it.
     */
    private fun onBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter {
            true
        }.safeSubscribe(object : SafeObserver<Any>() {
            override fun onNext(o: Any) {
                super.onNext(o)
                val rxBusEvent = o as RxBusEvent<*>
                when (rxBusEvent.event) {
                    "sub_change" -> {
                        // A subscription change can hide the watermark button and the lock tags,
                        // so both lists rebind.
                        layoutSaveContainer()
                        imageAdapter?.notifyDataSetChanged()
                        skinAdapter?.notifyDataSetChanged()
                    }

                    "image_download_done_change" -> {
                        val imageDownloadData = rxBusEvent.data as PuzzleExtra
                        val key = imageDownloadData.tag as String
                        // The tag names whether an image preview or a skin icon finished; idOf()
                        // yields the key under which that item was put into imageMap or skinMap,
                        // and items not on screen are ignored.
                        if (ImageDownloadManager.isImageTag(key)) {
                            val path = ImageDownloadManager.idOf(key)
                            if (imageMap.containsKey(path)) {
                                val imageInfoBean = imageMap[path]
                                imageInfoBean!!.isExistImg = true
                                imageAdapter?.notifyItemChanged(imageInfoBean.viewIndex)
                            }
                        } else if (ImageDownloadManager.isSkinTag(key)) {
                            val path = ImageDownloadManager.idOf(key)
                            if (skinMap.containsKey(path)) {
                                val position = skinMap[path]
                                if (position != null) {
                                    skinList[position].isExistImg = true
                                    skinAdapter?.notifyItemChanged(position)
                                }
                            }
                        }
                    }

                    "image_buy" -> {
                        val imageId = rxBusEvent.data as String
                        if (imageMap.containsKey(imageId)) {
                            val imageInfoBean = imageMap[imageId]
                            // The return exits onNext only; a bean already unlocked needs no
                            // rebind.
                            if (imageInfoBean!!.unlock) return
                            // Reads the purchase state back from storage rather than trusting the
                            // event, so an event for an image that is still unbought leaves it
                            // locked.
                            imageInfoBean.unlock = SPConfig.isBuyImage(imageId)
                            imageAdapter?.notifyItemChanged(imageInfoBean.viewIndex)
                        }
                    }

                    "skin_bg_change" -> {
                        loadBg()
                    }

                    "skin_fame_change" -> {
                        loadFlame()
                    }

                    "game_open" -> {
                        LogUtil.logInfo("GAME_OPEN")
                        dismiss()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                disposeList.add(d)
            }
        })
    }

    /**
     * Saving needs storage permission first; the request runs against the host Activity with
     * request code 10001, and the image is only written if permission is granted and an image is
     * loaded.
     */
    private fun checkSaveAd() {
        EventTracker.logEvent("click_other", "click_other", "done_save_img")
        ImageUtils.requestStoragePermissions(mContext as Activity, 10001, true) { success ->
            if (success && currImgBean != null) {
                saveImg()
            }
        }
    }

    // 保存图片
    private fun saveImg() {
        // On the io thread it renders the framed picture and writes it as a lossless PNG under a
        // random UUID name, then recycles the bitmap. On the main thread it registers the file
        // with the gallery and shows a toast. The loading dialog closes on completion.
        mLoadingDialog.showWithMessage(mContext.getString(R.string.cs_saving))
        val disposable: Disposable = Observable.create<String> { emitter ->
            val bitmap = renderBitmap()
            val filepath = UUID.randomUUID().toString()
            val pathName = FilePathHelper.picturesPath(filepath)
            MediaThumbnails.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, pathName)
            BitmapRecycler.recycle(bitmap)
            emitter.onNext(pathName)
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<String>()).doOnNext { pathName ->
            GalleryHelper.saveImage(mContext, pathName)
            ToastUtils.show(mContext, mContext.getString(R.string.cs_saving_success), Toast.LENGTH_SHORT)
        }.doOnComplete { mLoadingDialog.dismiss() }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Parses the bundled skin list on every call and returns the frame-type (type 1) entry whose
     * useName equals the saved frame name; with duplicates the last match wins, and with no saved
     * name it returns null.
     */
    private fun getFocusFame(): SkinBean? {
        val jsonString = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")
        val skinList: List<SkinBean> = Gson().fromJson(
            jsonString, object : TypeToken<List<SkinBean?>?>() {}.type
        )
        val skinName = SPConfig.SKIN_FAME_FILE_NAME.value as String?
        if (TextUtils.isEmpty(skinName)) return null
        var skinBean: SkinBean? = null
        for (item in skinList) {
            if (item.type == 1 && item.useName == skinName) {
                skinBean = item
            }
        }
        return skinBean
    }

    // 生成带边框和水印的 750x750 图片
    private fun renderBitmap(isShare: Boolean = false): Bitmap {
        // Chooses the source: the guide asset, encrypted bundled files (source 0), or plain
        // imported files; below API 28 the preview file is used instead of the play file.
        val myBitmap = if (guideModel) {
            mContext.assets.open("guide.webp").use { BitmapFactory.decodeStream(it) }
        } else {
            val imgBean = currImgBean
            if (imgBean != null && imgBean.source == 0) {
                if (Build.VERSION.SDK_INT < 28) {
                    ImageUtils.loadEncryptedBitmap(FilePathHelper.previewPath(imgBean.previewImage))
                } else {
                    ImageUtils.loadEncryptedBitmap(FilePathHelper.playPath(imgBean.playImage))
                }
            } else {
                if (Build.VERSION.SDK_INT < 28) {
                    BitmapFactory.decodeFile(FilePathHelper.importPreviewPath(currImgBean!!.previewImage))
                } else {
                    BitmapFactory.decodeFile(FilePathHelper.importPlayPath(currImgBean!!.playImage))
                }
            }
        }

        var zoom = 1F
        // Sources already 1920 px or larger on either side keep zoom 1. For a 1000×800 source zoom
        // = max(1.92, 2.4) = 2.4, giving a 2400×1920 canvas.
        if (myBitmap.width < 1920 && myBitmap.height < 1920) zoom = max((1920f / myBitmap.width), (1920f / myBitmap.height))

        val bgBitmap = Bitmap.createBitmap(
            (zoom * myBitmap.width).toInt(),
            (zoom * myBitmap.height).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bgBitmap)
        val paint = Matrix()

        val frame = getFocusFame()
        val scaleCoefficient = if (isShare || frame == null) 1f else if (frame.imgType == 1) 0.9f else 0.97f
        val scale = zoom * scaleCoefficient
        // Centres the unscaled source on the canvas, then scales around the canvas centre, so the
        // picture stays centred whatever the coefficient.
        paint.setTranslate(
            (canvas.width - myBitmap.width) / 2f, (canvas.height - myBitmap.height) / 2f
        )
        paint.postScale(scale, scale, bgBitmap.width / 2f, bgBitmap.height / 2f)
        canvas.drawBitmap(myBitmap, paint, null)
        myBitmap.recycle()
        val frameName = SPConfig.SKIN_FAME_FILE_NAME.value as String?
        if (!isShare && !TextUtils.isEmpty(frameName)) {
            val framePath = FilePathHelper.skinFramePath(frameName!!)
            ImageUtils.drawNinePatchFrame(mContext, framePath, canvas)
        }
        // && binds tighter than ||, so the logo is drawn when sharing, or when the user has
        // neither removed it by ad nor subscribed.
        if (!adRemove && !ImageUtils.isSubscribed() || isShare) {
            val logoSize = ScreenUtil.dpToPx(if (frame != null && frame.imgType == 1) 45F else 30F)
            ImageUtils.drawCornerBitmap(mContext, logoSize, canvas, R.drawable.ic_logo)
        }
        val targetSize = 750f
        val targetBitmap = Bitmap.createBitmap(targetSize.toInt(), targetSize.toInt(), bgBitmap.config)
        val targetCanvas = Canvas(targetBitmap)
        // Uses the larger of the two factors so the shorter side becomes exactly 750. For
        // 2400×1920 that is max(0.3125, 0.39) = 0.39, giving about 937×750; drawn from the
        // top-left origin, the part past 750 px is cut off.
        targetCanvas.drawBitmap(bgBitmap, Matrix().apply {
            val scaleX = targetSize * 1.0f / bgBitmap.width
            val scaleY = targetSize * 1.0f / bgBitmap.height
            val scale = max(scaleX, scaleY)
            setScale(scale, scale)
        }, null)
        bgBitmap.recycle()
        return targetBitmap
    }

    // 分享图片
    private fun shareImg() {
        EventTracker.logEvent("click_other", "click_other", "done_share_img")
        mLoadingDialog.showWithMessage(mContext.getString(R.string.cs_saving))
        val disposable: Disposable = Observable.create<String> { emitter ->
            FileUtil.walkFiles(FilePaths.shareImageDir(mContext)) { file -> deleteFile(file) }
            // 生成图片
            val bitmap = renderBitmap(true)
            val fileName = UUID.randomUUID().toString()
            val path = FilePathHelper.sharePath(fileName)
            MediaThumbnails.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, path)
            BitmapRecycler.recycle(bitmap)
            emitter.onNext(path)
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<String>()).doOnNext { path ->
            val authority = mContext.packageName + ".provider"
            val appName = mContext.getString(R.string.app_name)
            // 开始分享
            ShareHelper.shareImage(mContext, null, authority, appName, path)
        }.doOnComplete { mLoadingDialog.dismiss() }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * A failed delete is only logged; sharing continues regardless.
     */
    private fun deleteFile(file: File) {
        if (!file.delete()) {
            LogUtil.logInfo("onCreateImage", file.path + " delete fail!!")
        }
    }

    /**
     * Flattens every daily group into one list and refreshes each bean in place. It sets whether
     * the preview exists, and marks the bean unlocked if it is free (adState 0) or bought. It
     * links the play code, then copies progress and grid from a matching play record. The result
     * is sorted by displayIndex, highest first.
     */
    private fun readImgConfig(preInfoMap: Map<String, PlayInfoBean>): List<ImageInfoBean> {
        val dailyList = ArrayList<ImageInfoBean>()
        val playList = ArrayList<ImageInfoBean>()
        val dList = ContentRepository.getDailyData()
        for (dItem in dList) {
            dailyList.addAll(dItem.list)
        }
        for (item in dailyList) {
            val imgInfoBean = item
            val previewPath = FilePathHelper.previewPath(imgInfoBean.previewImage)
            val file = File(previewPath)
            imgInfoBean.isExistImg = file.exists()
            playList.add(imgInfoBean)
            imgInfoBean.unlock = imgInfoBean.adState == 0
            if (!imgInfoBean.unlock) {
                imgInfoBean.unlock = SPConfig.isBuyImage(imgInfoBean.imageId)
            }
            imgInfoBean.playCode = SPConfig.getImageConnectPlayCode(imgInfoBean.imageId)
            if (!TextUtils.isEmpty(imgInfoBean.playCode) && preInfoMap.containsKey(
                    imgInfoBean.playCode
                )
            ) {
                val playInfoBean = preInfoMap[imgInfoBean.playCode]
                imgInfoBean.progress = playInfoBean!!.progress
                imgInfoBean.gird = playInfoBean.grid
            }
        }
        Collections.sort(playList, Comparator<ImageInfoBean> { o1, o2 -> o2.displayIndex - o1.displayIndex })
        return playList
    }

    /**
     * Picks up to count images, never picking one twice, by filling from tiers in order. Tier 1 is
     * unplayed images that are unlocked or free. Tier 2 is unplayed locked images with adState 2
     * or 3, and tier 3 is unplayed locked adState 1; both stop at count − 1. Tier 4 is any
     * unplayed image, and tier 5 fills in list order. With count 3 and one free image, tier 2 adds
     * one and tier 4 adds the last.
     */
    private fun randomPlayImg(list: List<ImageInfoBean>, count: Int): List<ImageInfoBean> {
        val resultList = ArrayList<ImageInfoBean>()
        // 已加入的不重复出现
        val countMap = HashMap<String, String>()
        // 进来后先找到已解锁的和免费的
        val playList = ArrayList<ImageInfoBean>()
        for (item in list) {
            val imgInfo = item
            // 解封或免费
            if (imgInfo.unlock || imgInfo.adState == 0) {
                // 未玩过
                if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) {
                    playList.add(imgInfo)
                }
            }
        }
        for (item in playList.shuffled()) {
            val imgInfo = item
            if (countMap.containsKey(imgInfo.imageId)) continue
            resultList.add(imgInfo)
            countMap[imgInfo.imageId] = ""
            if (resultList.size == count) break
        }

        // countMap stops an image already taken by an earlier tier from being added again.
        if (resultList.size < count) {
            val selBaseInfoList = ArrayList<ImageInfoBean>()
            for (item in list) {
                val imgInfo = item
                if (!imgInfo.unlock && (imgInfo.adState == 2 || imgInfo.adState == 3)) {
                    if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) selBaseInfoList.add(imgInfo)
                }
            }
            for (item in selBaseInfoList.shuffled()) {
                val imgInfo = item
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size >= count - 1) break
            }
        }

        if (resultList.size < count - 1) {
            val selBaseInfoList = ArrayList<ImageInfoBean>()
            for (item in list) {
                val imgInfo = item
                if (!imgInfo.unlock && imgInfo.adState == 1) {
                    if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) selBaseInfoList.add(imgInfo)
                }
            }
            for (item in selBaseInfoList.shuffled()) {
                val imgInfo = item
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size >= count - 1) break
            }
        }

        if (resultList.size < count) {
            val selBaseInfoList = ArrayList<ImageInfoBean>()
            for (item in list) {
                val imgInfo = item
                if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) selBaseInfoList.add(imgInfo)
            }
            for (item in selBaseInfoList.shuffled()) {
                val imgInfo = item
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size >= count) break
            }
        }

        // 数量不够时按顺序填满
        if (resultList.size < count) {
            for (item in list) {
                val imgInfo = item
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size >= count) break
            }
        }
        return resultList
    }

    /**
     * Same tiers as randomPlayImg() but in reverse priority. It takes locked ad images (adState 2
     * or 3) first and locked coin images (adState 1) second, both only up to count − 1. Free or
     * unlocked images come next, then any unplayed image, then list order. Every tier except the
     * last considers only images with a play count of 0.
     */
    private fun randomDailyImg(list: List<ImageInfoBean>, count: Int): List<ImageInfoBean> {
        val resultList = ArrayList<ImageInfoBean>()
        val countMap = HashMap<String, String>()
        // 先找未解锁的广告图
        val adList = ArrayList<ImageInfoBean>()
        for (imgInfo in list) {
            if (!imgInfo.unlock && (imgInfo.adState == 2 || imgInfo.adState == 3)) {
                if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) adList.add(imgInfo)
            }
        }
        for (imgInfo in adList.shuffled()) {
            if (countMap.containsKey(imgInfo.imageId)) continue
            resultList.add(imgInfo)
            countMap[imgInfo.imageId] = ""
            if (resultList.size == count - 1) break
        }

        if (resultList.size < count - 1) {
            val coinList = ArrayList<ImageInfoBean>()
            for (imgInfo in list) {
                if (!imgInfo.unlock && imgInfo.adState == 1) {
                    if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) coinList.add(imgInfo)
                }
            }
            for (imgInfo in coinList.shuffled()) {
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size == count - 1) break
            }
        }

        if (resultList.size < count) {
            val freeList = ArrayList<ImageInfoBean>()
            for (imgInfo in list) {
                if (imgInfo.unlock || imgInfo.adState == 0) {
                    if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) freeList.add(imgInfo)
                }
            }
            for (imgInfo in freeList.shuffled()) {
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size == count) break
            }
        }

        if (resultList.size < count) {
            val unPlayList = ArrayList<ImageInfoBean>()
            for (imgInfo in list) {
                if (SPConfig.getImagePlayCount(imgInfo.imageId) == 0) unPlayList.add(imgInfo)
            }
            for (imgInfo in unPlayList.shuffled()) {
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size == count) break
            }
        }

        if (resultList.size < count) {
            for (imgInfo in list) {
                if (countMap.containsKey(imgInfo.imageId)) continue
                resultList.add(imgInfo)
                countMap[imgInfo.imageId] = ""
                if (resultList.size == count) break
            }
        }
        return resultList
    }

    /**
     * Makes fl_fame a square that fits both the width and the height left after the other bars.
     * That height is the frame list, the image list with padding, the status bar, the menu and 90
     * dp more. On phones the side is the screen width minus 20 dp, capped by that height; for
     * example min(1080 − 60, 900) = 900 px. On large screens the width term is min(width − 30 dp,
     * height × 2/3).
     */
    private fun layoutFrame() {

        val cvUp = findViewById<View>(R.id.rl_menu)
        val cvUpLocation = IntArray(2)
        cvUp.getLocationOnScreen(cvUpLocation)

        val height = itemSizeFrame() + ScreenUtil.dpToPx(20F) + (itemSize() + ScreenUtil.dpToPx(30F)) +
                (StatusBarHelper.getStatusBarHeight() + resources.getDimensionPixelSize(R.dimen.jig_menu_height)) +
                ScreenUtil.dpToPx(50F) + ScreenUtil.dpToPx(40F)
        val contentH = (ScreenUtil.getScreenHeight() - height).toInt()

        val flFameFL = findViewById<View>(R.id.fl_fame)
        flFameFL.visibility = View.INVISIBLE

        if (ScreenUtil.isLargeScreen()) {
            val gridW = min(ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(30F), ScreenUtil.getScreenHeight() * 2 / 3.0F).toInt()
            val imgParam = flFameFL.layoutParams
            imgParam.height = min(gridW, contentH)
            imgParam.width = imgParam.height
            flFameFL.layoutParams = imgParam
        } else {
            val padding = ScreenUtil.dpToPx(10F)
            val imgParam = flFameFL.layoutParams
            imgParam.height = min((ScreenUtil.getScreenWidth() - padding * 2).toInt(), contentH)
            imgParam.width = imgParam.height
            flFameFL.layoutParams = imgParam
        }

        flFameFL.visibility = View.VISIBLE
    }

    /**
     * Puts the watermark and save buttons midway in the gap between the bottom of fl_fame and the
     * top of ll_next. With fl_fame at y 300 and 900 px tall, ll_next at y 1400 and a 100 px
     * button, the margin is (1400 − 300 − 900 − 100) / 2 = 50. Both buttons use the watermark
     * button's height. It needs laid-out views, so it runs after the animations or from later
     * events.
     */
    fun layoutSaveContainer() {
        val llSaveImg = findViewById<View>(R.id.ll_save_img)
        val llRemoveWatermark = findViewById<View>(R.id.ll_remove_watermark)
        val fl_fame = findViewById<View>(R.id.fl_fame)
        val ll_next = findViewById<View>(R.id.ll_next)
        val cvUpLocation = IntArray(2)
        fl_fame.getLocationInWindow(cvUpLocation)
        val cvUpLocation2 = IntArray(2)
        ll_next.getLocationInWindow(cvUpLocation2)
        val lp = llRemoveWatermark.layoutParams as MarginLayoutParams
        lp.bottomMargin = (cvUpLocation2[1] - cvUpLocation[1] - fl_fame.height - llRemoveWatermark.height) / 2
        llRemoveWatermark.layoutParams = lp

        val lp2 = llSaveImg.layoutParams as MarginLayoutParams
        lp2.bottomMargin = (cvUpLocation2[1] - cvUpLocation[1] - fl_fame.height - llRemoveWatermark.height) / 2
        llSaveImg.layoutParams = lp2

        val gridInfo = currImgBean?.gird ?: 0
        // The watermark button is offered only for grids of at least Grid_36, and only while
        // neither the ad reward nor a subscription has removed the logo; in every other case the
        // save button takes its place.
        val isShowRemoveWatermark = gridInfo >= PuzzleView.PuzzleType.Grid_36.value
        llRemoveWatermark.clearAnimation()
        llRemoveWatermark.visibility = if (!adRemove && !ImageUtils.isSubscribed() && isShowRemoveWatermark) View.VISIBLE else View.GONE
        llSaveImg.visibility = if (llRemoveWatermark.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        findViewById<View>(R.id.ic_logo).visibility = if (adRemove || ImageUtils.isSubscribed()) View.GONE else View.VISIBLE
    }

    /**
     * Side of one square image cell. With a 1080 px screen and 7 dp = 21 px margins: (1080 − 42) /
     * 3 = 346 px.
     */
    fun itemSize(): Int {
        return (ScreenUtil.getScreenWidth() - itemGridDecoration * 2) / colCount
    }

    /**
     * Side of one frame cell, taking half a spacing per cell off the width. For 1080 px width, 21
     * px spacing and 5.5 cells: (1080 − 57.75) / 5.5 ≈ 185 px.
     */
    private fun itemSizeFrame(): Int {
        return ((ScreenUtil.getScreenWidth() - itemSpacing * frameCount / 2) / frameCount).toInt()
    }

    /**
     * The list is 20 dp taller than a cell so the focus marker has room. Items get half a spacing
     * on the left, a full spacing at the first item's left and the last item's right, so the edges
     * match the gaps. Missing icons start downloading once scrolling settles.
     */
    private fun initFameRecycler() {
        val imgLayoutParams = skinView.layoutParams
        imgLayoutParams.height = (itemSizeFrame() + ScreenUtil.dpToPx(20F)).toInt()
        skinView.layoutParams = imgLayoutParams
        skinAdapter = object : BannerAdapter<SkinBean>(skinList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<SkinBean> {
                val holder = SkinHolder(parent, R.layout.item_skin_frame,
                    BannerClickListener<SkinBean> { item, index -> onSkinClick(item, index) })
                val param = holder.itemView.layoutParams
                val cl = itemSizeFrame()
                param.width = cl
                param.height = cl
                holder.itemView.layoutParams = param
                return holder
            }
        }
        skinView.adapter = skinAdapter
        skinView.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        skinView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                outRect.left = if (position == 0) {
                    itemSpacing
                } else {
                    itemSpacing / 2
                }
                outRect.right = if (position == skinList.size - 1) {
                    itemSpacing
                } else {
                    0
                }
            }
        })
        skinView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    readSkinConfigScroll(skinView, skinList)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Slow movement also triggers a check, so icons load during a gentle drag while a
                // fast fling does not request every item passing by.
                if (abs(dx) < 3) readSkinConfigScroll(skinView, skinList)
            }
        })
    }

    /**
     * Ignores taps in guide mode and on items whose icon has not arrived. After the unlock step
     * and a check that the skin file exists, it saves the choice and moves the focus marker. It
     * then redraws the frame; a failed download changes nothing.
     */
    private fun onSkinClick(itemBase: SkinBean, index: Int) {
        if (guideModel || !itemBase.isExistImg) return
        unlockSkinThen(itemBase, index) { position ->
            checkSkinFile(itemBase) { success ->
                if (success) {
                    SPConfig.SKIN_FAME_FILE_NAME.value = itemBase.useName
                    setGridIndex(position)
                    loadFlame()
                }
            }
        }
    }

    /**
     * Clears the marker on the old position before setting the new one; positions not on screen
     * pick up the marker when bound, since SkinHolder.bind compares against selectedIndex.
     */
    fun setGridIndex(index: Int) {
        setFocusVisible(skinView, selectedIndex, false)
        selectedIndex = index
        setFocusVisible(skinView, selectedIndex, true)
    }

    // 下载可见范围内缺失的边框图标
    private fun readSkinConfigScroll(scrollView: RecyclerView, list: List<SkinBean>) {
        val layoutManager = scrollView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            for (index in last downTo first) {
                if (index > -1 && index < list.size) {
                    val item = list[index]
                    if (!item.isExistImg) {
                        ImageDownloadManager.download(
                            ImageDownloadManager.skinTag(item.id.toString()),
                            GameRules.getSkinFrameUrl(item.showIcon),
                            FilePathHelper.skinFramePath(item.showIcon)
                        )
                    }
                }
            }
        }
    }

    /**
     * Only affects a row that is currently laid out; findViewByPosition returns null for
     * off-screen positions, and those are left alone.
     */
    private fun setFocusVisible(scrollView: RecyclerView, position: Int, visible: Boolean) {
        val view = scrollView.layoutManager?.findViewByPosition(position)
        if (view != null) {
            val holder = scrollView.getChildViewHolder(view)
            if (holder != null) {
                (holder as SkinHolder).setFocusVisible(visible)
            }
        }
    }

    /**
     * Goes straight on when the skin is free, already unlocked, or covered by a subscription; a
     * subscription covers every unlock type except 4. Types 1 and 3 open the unlock dialog and
     * continue after success. Type 2 opens the subscription screen without continuing. Type 4
     * shows the rate dialog and only refreshes the row. Other types are logged and ignored.
     */
    private fun unlockSkinThen(itemBase: SkinBean, index: Int, l: (Int) -> Unit) {
        if (itemBase.unlockType == 0
            || SPConfig.isSkinUnLock(itemBase.type, itemBase.id)
            || (itemBase.unlockType != 4 && ImageUtils.isSubscribed())) {
            l(index)
            return
        }
        when (itemBase.unlockType) {
            1 -> {
                val purchaseDialog = UnlockSkinDialog(mContext)
                purchaseDialog.open(childFragmentManager, itemBase, {
                    skinAdapter?.notifyItemChanged(index)
                    l(index)
                })
            }
            2 -> SubActivity.start(mContext)
            3 -> {
                val unlockSkinDialog = UnlockSkinDialog(mContext)
                unlockSkinDialog.open(childFragmentManager, itemBase, {
                    skinAdapter?.notifyItemChanged(index)
                    l(index)
                })
            }
            4 -> {
                RateDialog.showRate(mContext) {
                    skinAdapter?.notifyItemChanged(index)
                }
            }
            else -> LogUtil.logInfo("low skin", itemBase.id, itemBase.useName)
        }
    }

    /**
     * An empty useName is the "no frame" entry and succeeds at once, so choosing it stores an
     * empty name and loadFlame() hides the frame. Otherwise it checks the file for the skin type
     * and downloads it behind a wait dialog if missing.
     */
    fun checkSkinFile(bean: SkinBean, callback: (Boolean) -> Unit) {
        if (TextUtils.isEmpty(bean.useName)) {
            callback(true)
            return
        }
        val path = when (bean.type) {
            1 -> FilePathHelper.skinFramePath(bean.useName)
            2 -> FilePathHelper.skinBgPath(bean.useName)
            else -> FilePathHelper.skinEffectPath(bean.useName)
        }
        if (File(path).exists()) {
            callback(true)
        } else {
            val waitDialog = WaitDialog(mContext)
            waitDialog.showWithMessage(getString(R.string.title_downloading))
            downloadSkin(bean) { success ->
                waitDialog.dismiss()
                callback(success)
            }
        }
    }

    /**
     * The type picks both the local path and the URL, using the same mapping as checkSkinFile().
     * The download runs at high priority and overwrites any partial file. The callback reports
     * true on completion and false on error.
     */
    private fun downloadSkin(bean: SkinBean, callback: (Boolean) -> Unit) {
        val path = when (bean.type) {
            1 -> FilePathHelper.skinFramePath(bean.useName)
            2 -> FilePathHelper.skinBgPath(bean.useName)
            else -> FilePathHelper.skinEffectPath(bean.useName)
        }
        val url = when (bean.type) {
            1 -> GameRules.getSkinFrameUrl(bean.useName)
            2 -> GameRules.getSkinBgUrl(bean.useName)
            else -> GameRules.getSkinEffectUrl(bean.useName)
        }
        DownloadTask.with(MainApplication.getContext()).url(url).level(DownloadBean.LEVEL.HIGH).savePath(path)
            .override(true).build().listener(object : DownloadListener {
                override fun onComplete(name: String?, savePath: String?, tag: Any?) {
                    callback(true)
                }

                override fun onError(name: String?, savePath: String?, throwable: Throwable?, tag: Any?) {
                    callback(false)
                }
            }).start()
    }

    /**
     * Frames of imgType 0 match the picture container; other types are 20 dp wider so the border
     * sits outside the picture. Setting layout params is skipped when the width is already right.
     */
    private fun setFrameItemSize(imgType: Int) {
        val imgSize = if (imgType == 0) {
            imgContainer.width
        } else {
            (imgContainer.width + ScreenUtil.dpToPx(20F)).toInt()
        }
        if (imgSize == frameView.width) return
        val imgParam = frameView.layoutParams
        imgParam.width = imgSize
        imgParam.height = imgSize
        frameView.layoutParams = imgParam
    }

    /**
     * Decodes the saved background on the io thread. On the main thread it recycles the previously
     * held bitmap and shows the new one. If the dialog is no longer attached, the new bitmap is
     * recycled instead of shown.
     */
    private fun loadBg() {
        val r: Observable<Bitmap> = Observable.create<Bitmap> { emitter ->
            val skinBgName = SPConfig.SKIN_BG_FILE_NAME.value as String?
            val path = FilePathHelper.skinBgPath(skinBgName!!)
            val bitmap = BitmapFactory.decodeFile(path)
            emitter.onNext(bitmap)
            emitter.onComplete()
        }
        val disposable = r.compose(RxSchedulers.ioToMain<Bitmap>()).doOnNext { bitmap ->
            val oldBitmap = this@PlayDoneDialog.bitmap
            if (oldBitmap != null) {
                BitmapRecycler.recycle(oldBitmap)
            }
            if (!isAdded) {
                BitmapRecycler.recycle(bitmap)
                return@doOnNext
            }
            this@PlayDoneDialog.bitmap = bitmap
            bgView.setImageBitmap(bitmap)
        }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Guide mode always uses its fixed frame name; with no saved frame the frame view is hidden
     * and nothing loads. The skin list is searched off the main thread. If no type-1 entry
     * matches, onComplete fires without onNext and the view is left as it was.
     */
    private fun loadFlame(animation: Boolean = true) {
        val skinName = if (guideModel) "kuang1" else SPConfig.SKIN_FAME_FILE_NAME.value as String?
        if (TextUtils.isEmpty(skinName)) {
            frameView.visibility = View.INVISIBLE
            return
        }
        val r: Observable<SkinBean> = Observable.create<SkinBean> { emitter ->
            val jsonString = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")
            val skinList: List<SkinBean> = Gson().fromJson(
                jsonString, object : TypeToken<List<SkinBean?>?>() {}.type
            )
            for (item in skinList) {
                if (item.type == 1 && item.useName == skinName) {
                    emitter.onNext(item)
                    break
                }
            }
            emitter.onComplete()
        }
        val disposable = r.compose(RxSchedulers.ioToMain<SkinBean>()).doOnNext { item ->
            val useName = SPConfig.SKIN_FAME_FILE_NAME.value as String?
            // 显示内框
            if (guideModel || !TextUtils.isEmpty(useName)) {
                // With animation false (the first call from initListeners) the frame is set up but
                // stays invisible until setAnim() fades it in.
                frameView.visibility = if (animation) View.VISIBLE else View.INVISIBLE
                val imgPath = FilePathHelper.skinFramePath(skinName!!)
                // Frames of imgType 0 get path type 1 and the others path type 0, the same imgType
                // split that setFrameItemSize() uses.
                val bitmapPathType = if (item.imgType == 0) 1 else 0
                setFrameItemSize(item.imgType)
                frameView.setFrameBitmapPath(1, bitmapPathType, 1f, imgPath)
            } else {
                frameView.visibility = View.INVISIBLE
            }
        }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Runs when the fly-in starts. Over 800 ms it fades in the logo (only without a subscription)
     * and the menu (only outside guide mode). The light layer flashes: it peaks at 0.25 alpha a
     * third of the way through and is back to 0 by two thirds. Background and mask fade in over
     * the first 400 ms.
     */
    private fun showFrameView() {
        val interpolator = LinearInterpolator()
        if (!ImageUtils.isSubscribed()) {
            val logoAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.ic_logo), "alpha", 0f, 1f)
            logoAnim.duration = 800
            logoAnim.interpolator = interpolator
            logoAnim.start()
        }
        if (!guideModel) {
            val menuAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.rl_menu), "alpha", 0f, 1f)
            menuAnim.duration = 800
            menuAnim.interpolator = interpolator
            menuAnim.start()
        }
        val lightAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.view_img_light), "alpha", 0f, 0.25f, 0f, 0f)
        lightAnim.duration = 800
        lightAnim.interpolator = interpolator
        lightAnim.start()
        val halfDuration = 800L / 2
        val bgAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.iv_bg), "alpha", 0f, 1f)
        bgAnim.duration = halfDuration
        bgAnim.interpolator = interpolator
        bgAnim.start()
        val maskAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.view_mask), "alpha", 0f, 1f)
        maskAnim.duration = halfDuration
        maskAnim.interpolator = interpolator
        maskAnim.start()
    }

    // 从游戏中图片的位置缩放移动到弹框中
    fun setAnim(floatArray: FloatArray, l: () -> Unit) {
        val cvFame = findViewById<View>(R.id.fl_fame)
        val cldBg = findViewById<View>(R.id.fl_content)
        val location = IntArray(2)
        cldBg.getLocationOnScreen(location)
        val w = cvFame.width
        val h = cvFame.height
        val endXY = floatArrayOf(cvFame.x, cvFame.y)
        // Scale is the in-game width over the frame width less 5 dp on each side; for a 600 px
        // puzzle in a 1000 px frame at density 3 that is 600 / 970 ≈ 0.62.
        val scaleValue = floatArray[2] / (w - ScreenUtil.dpToPx(5f) * 2)
        cvFame.scaleX = scaleValue
        cvFame.scaleY = scaleValue
        cvFame.x = floatArray[0] - floatArray[2] / 2 - location[0] - (w - floatArray[2]) / 2
        cvFame.y = floatArray[1] - floatArray[3] / 2 - location[1] - (h - floatArray[3]) / 2

        val interpolator: Interpolator = LinearInterpolator()
        val moveX = ObjectAnimator.ofFloat(cvFame, "x", cvFame.x, endXY[0])
        moveX.interpolator = interpolator
        val moveY = ObjectAnimator.ofFloat(cvFame, "y", cvFame.y, endXY[1])
        moveY.interpolator = interpolator

        val factor = if (ScreenUtil.isLargeScreen()) 30f else 70f
        // Growing from a smaller start uses a strong overshoot (tension 30 on large screens, 70
        // otherwise) for a bounce; shrinking from a larger start uses a mild tension of 4.
        val scaleInterpolator = if (1f < cvFame.scaleX) OvershootInterpolator(4f) else OvershootInterpolator(factor)
        val scaleX = ObjectAnimator.ofFloat(cvFame, "scaleX", cvFame.scaleX, 1f)
        scaleX.interpolator = scaleInterpolator
        val scaleY = ObjectAnimator.ofFloat(cvFame, "scaleY", cvFame.scaleY, 1f)
        scaleY.interpolator = scaleInterpolator
        val set = AnimatorSet()
        set.playTogether(moveX, moveY, scaleX, scaleY)
        set.startDelay = 300
        set.duration = 800
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(arg0: Animator) {
                showFrameView()
            }

            override fun onAnimationEnd(arg0: Animator) {
                val cvOption = findViewById<View>(R.id.ll_next)
                cvOption.visibility = View.VISIBLE
                val aniEnter = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_bottom)
                aniEnter.duration = 300
                aniEnter.setAnimationListener(object : AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        super.onAnimationEnd(animation)
                        hideGridIcon()
                        l()
                    }
                })
                cvOption.animation = aniEnter
            }

            override fun onAnimationCancel(arg0: Animator) {}
            override fun onAnimationRepeat(arg0: Animator) {}
        })
        set.start()

        ivImg.visibility = View.VISIBLE
        val flameName = if (guideModel) "kuang1" else SPConfig.SKIN_FAME_FILE_NAME.value as String?
        if (!TextUtils.isEmpty(flameName)) {
            val ivFlame = frameView
            ivFlame.visibility = View.VISIBLE
            val aniIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            aniIn.duration = 300
            ivFlame.animation = aniIn
        } else {
            frameView.visibility = View.INVISIBLE
        }
    }

    /**
     * Fades the grid icon out and then removes it from layout, so it does not reappear after the
     * animation ends.
     */
    private fun hideGridIcon() {
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
        animation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                ivGrid.visibility = View.GONE
            }
        })
        ivGrid.startAnimation(animation)
    }

    /**
     * Opening hides the root, sizes the frame and posts the callback, which therefore runs after
     * the next layout pass, when sizes are known. Closing unregisters the ad listener, sets
     * dispose and calls back at once. A detached dialog just calls back.
     */
    private fun startAnim(isShow: Boolean, end: (() -> Unit)?) {
        if (!isAdded) {
            end?.invoke()
            return
        }
        val flView = findViewById<View>(R.id.fl)
        if (isShow) {
            flView.visibility = View.INVISIBLE
            layoutFrame()
            flView.post {
                flView.visibility = View.VISIBLE
                end?.invoke()
            }
        } else {
            AdManager.removeListener(this)
            dispose = true
            end?.invoke()
        }
    }

    /**
     * The guide always shows the bundled image and the Grid_64 icon.
     */
    private fun showGuide() {
        ImageUtils.loadImageFitCenter(ivImg.context, "file:///android_asset/guide.webp", ivImg)
        ivGrid.setImageResource(PuzzleStyle.getGridIcon(PuzzleView.PuzzleType.Grid_64.value))
    }

    /**
     * Grants 100 of prop 10001 before the dialog opens, so the reward stands even if the dialog is
     * closed early. Closing the dialog re-enables input and fades in the guide overlay, the only
     * way out of guide mode's locked state.
     */
    fun showPropReward() {
        val mItemProp11 = PropItem()
        mItemProp11.propId = 10001
        mItemProp11.count = 100
        val propList = arrayListOf(mItemProp11)

        // 增加100点数
        GameRules.applyReward(10001, 100, 0, false)
        RewardDialog2.create(mContext, "ad_play_done_guide", false, 1f, propList, {
            isInteractive = true
            val flGuide = findViewById<View>(R.id.fl_guide)
            flGuide.visibility = View.VISIBLE
            val aniIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            aniIn.duration = 300
            flGuide.animation = aniIn
        })
    }

    /**
     * Reward chain for a normal finish: grid reward dialog, then theme reward, then badge reward,
     * and finally the save-button layout, an optional rating prompt and end. currImgBean must
     * already be loaded.
     */
    fun showGridReward(end: (() -> Unit)?) {
        val coinCount = GameRules.getGridDifficulty(currImgBean!!.gird)
        val propItem = PropItem()
        propItem.propId = 10001
        propItem.count = coinCount
        val propList = arrayListOf(propItem)
        PlayDoneRewardDialog.showDialog(mContext, currImgBean!!.gird, propList) {
            checkThemeReward { checkBadge(end) }
        }
    }

    // 整个图集都玩过后发放主题奖励
    private fun checkThemeReward(end: () -> Unit) {
        val disposable = Observable.create<ThemeInfoBean> { emitter ->
            val atlasId = currImgBean!!.atlasId
            var allPlayed = false
            if (atlasId != "0" && atlasId != "-1" && atlasId != "-2" && !SPConfig.getThemeRewardState(atlasId)) {
                val themeInfoBean = ThemeInfoDao.getInstance().queryByAtlasId(atlasId)
                if (themeInfoBean != null) {
                    allPlayed = ImageInfoDao.getInstance().queryByAtlasId(atlasId)
                        .all { SPConfig.getImagePlayCount(it.imageId) != 0 }
                    if (allPlayed) {
                        emitter.onNext(themeInfoBean)
                    }
                }
            }
            if (!allPlayed) {
                val emptyTheme = ThemeInfoBean()
                emptyTheme.atlasId = ""
                emitter.onNext(emptyTheme)
            }
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<ThemeInfoBean>()).doOnNext { bean ->
            if (!TextUtils.isEmpty(bean.atlasId) && bean.rewardNum > 0) {
                GameRules.applyReward(10001, bean.rewardNum, 0, false)
                SPConfig.setThemeRewardState(bean.atlasId, true)
                RewardRecorder.recordThemeReward(bean.atlasId)
                AtlasRewardDialog.show10(mContext, bean.rewardNum, end)
                return@doOnNext
            }
            end()
        }.doOnError { it.printStackTrace() }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Grants 100 of prop 10001 for a newly earned badge and shows its dialog. Either way it lays
     * out the save buttons, may prompt for a rating, calls end and only then re-enables input.
     */
    fun checkBadge(end: (() -> Unit)?) {
        readBadge { bean ->
            if (bean != null) {
                RewardRecorder.recordBadgeUnlock(bean.id)
                EventTracker.logEvent("unlock", "badge_unlock", bean.id.toString())
                GameRules.applyReward(10001, 100, 0, false)
                BadgeRewardDialog.show(mContext, bean, 100) {
                    layoutSaveContainer()
                    checkRate()
                    end?.invoke()
                    isInteractive = true
                }
            } else {
                layoutSaveContainer()
                checkRate()
                end?.invoke()
                isInteractive = true
            }
        }
    }

    /**
     * Looks up the theme of the current image. For type 3 it takes the badge tied directly to that
     * atlas. For type 4 it finds the activity containing the atlas, gathers all of that activity's
     * atlas ids and takes the badge whose atlasId equals the activity id. A badge counts only if
     * not yet unlocked and all those atlases are fully played. Id −1 is the "no badge" marker that
     * becomes null.
     */
    private fun readBadge(callback: (BadgeBean?) -> Unit) {
        val disposable = Observable.create<BadgeBean> { emitter ->
            val imageInfoBean = ImageInfoDao.getInstance().query(currImgBean!!.imageId)
            val themeInfoBean = ThemeInfoDao.getInstance().queryByAtlasId(imageInfoBean.atlasId)!!
            val atlasIds = ArrayList<String>()
            var badge: BadgeBean? = null
            if (themeInfoBean.type == 3) {
                badge = ContentRepository.getBadgeData().firstOrNull { it.openType == 1 && it.atlasId == themeInfoBean.atlasId }
                if (badge != null) {
                    atlasIds.add(badge.atlasId)
                }
            } else if (themeInfoBean.type == 4) {
                for (activityBean in ContentRepository.getActivityData()) {
                    for (id in activityBean.atlasIds) {
                        if (id.toString() == themeInfoBean.atlasId) {
                            for (atlasId in activityBean.atlasIds) {
                                atlasIds.add(atlasId.toString())
                            }
                            badge = ContentRepository.getBadgeData().firstOrNull { it.atlasId.toString() == activityBean.id }
                        }
                        if (badge != null) break
                    }
                    if (badge != null) break
                }
            }
            if (badge != null && !SPConfig.isBadgeUnLock(badge.id)) {
                if (JigDataUtils.isAllImagesPlayed(atlasIds)) {
                    badge.isExistImg = File(FilePathHelper.badgePath(badge.icon)).exists()
                    emitter.onNext(badge)
                } else {
                    val emptyBadge = BadgeBean()
                    emptyBadge.id = -1
                    emitter.onNext(emptyBadge)
                }
                emitter.onComplete()
                return@create
            }
            val emptyBadge = BadgeBean()
            emptyBadge.id = -1
            emitter.onNext(emptyBadge)
        }.compose(RxSchedulers.ioToMain<BadgeBean>()).doOnNext { bean ->
            callback(if (bean.id == -1) null else bean)
        }.doOnError { it.printStackTrace() }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Shows the rating prompt once: the flag is cleared before the dialog opens, and only after
     * more than one finished game. In every other case end runs immediately.
     */
    fun checkRate(end: (() -> Unit)? = null) {
        val config = SPConfig.IS_AUTO_SHOW_RATE
        if (config.value as Boolean) {
            if ((SPConfig.EVENT_PLAY_DONE_SUM.value as Number).toInt() > 1) {
                config.value = false
                RateDialog.showRate(mContext, end)
                return
            }
        }
        end?.invoke()
    }

    /**
     * Reads the image and its play record off the main thread and copies the played grid onto the
     * image. On the main thread it loads the play file (source 0 at original layout, source 1
     * fit-centre) and sets the matching grid icon. Other sources load nothing.
     */
    private fun loadImage(imageId: String, playCode: String, end: () -> Unit) {
        val disposable = Observable.create<ImageInfoBean> { emitter ->
            val imageInfoBean = ImageInfoDao.getInstance().query(imageId)
            val playInfoBean = PlayInfoDao.getInstance().query(playCode)
            imageInfoBean.gird = playInfoBean.grid
            playTime = playInfoBean.playTime
            emitter.onNext(imageInfoBean)
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<ImageInfoBean>()).doOnNext { bean ->
            currImgBean = bean
            if (bean.source == 0) {
                ImageUtils.loadImage(ivImg.context, FilePathHelper.playPath(bean.playImage), ivImg)
            } else if (bean.source == 1) {
                ImageUtils.loadImageFitCenter(ivImg.context, FilePathHelper.importPlayPath(bean.playImage), ivImg)
            }
            ivGrid.setImageResource(PuzzleStyle.getGridIcon(bean.gird))
            end()
        }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Builds the frame list from the bundled config: stable sort with free skins first and
     * unlocked skins next, keep frames with display above −1, and put a "no frame" item at
     * position 0. It then rebuilds skinMap, focuses the saved frame (an empty saved name matches
     * the "no frame" item) and queues icon downloads 200 ms later, after the rows are laid out.
     */
    fun readSkinData() {
        val disposable = Observable.create<ArrayList<SkinBean>> { emitter ->
            val jsonString = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")
            val skins: List<SkinBean> = Gson().fromJson(
                jsonString, object : TypeToken<List<SkinBean?>?>() {}.type
            )
            val sortedSkins = skins.sortedWith(Comparator { bean, other -> compareSkin(bean, other) })
            val frameList = ArrayList<SkinBean>()
            for (bean in sortedSkins) {
                if (bean.display > -1 && bean.type == 1) {
                    bean.isExistImg = File(FilePathHelper.skinFramePath(bean.showIcon)).exists()
                    frameList.add(bean)
                }
            }
            // 第一项为无边框
            val emptySkin = SkinBean()
            emptySkin.id = -1
            emptySkin.type = 1
            emptySkin.showIcon = ""
            emptySkin.useName = ""
            emptySkin.unlockType = 0
            emptySkin.price = 0
            emptySkin.isExistImg = true
            frameList.add(0, emptySkin)
            emitter.onNext(frameList)
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<ArrayList<SkinBean>>()).doOnNext { list ->
            skinList.clear()
            skinList.addAll(list)
            skinMap.clear()
            val useName = SPConfig.SKIN_FAME_FILE_NAME.value as String?
            skinList.forEachIndexed { index, bean ->
                skinMap[bean.id.toString()] = index
                if (bean.useName == useName) {
                    selectedIndex = index
                }
            }
            skinAdapter?.notifyDataSetChanged()
            skinView.postDelayed({ readSkinConfigScroll(skinView, skinList) }, 200L)
        }.subscribe()
        disposeList.add(disposable)
    }

    // 免费的排前，已解锁的排前
    private fun compareSkin(bean: SkinBean, other: SkinBean): Int {
        if (bean.unlockType == 0 && other.unlockType != 0) return -1
        if (bean.unlockType != 0 && other.unlockType == 0) return 1
        val skinUnLock = SPConfig.isSkinUnLock(bean.type, bean.id)
        val otherSkinUnLock = SPConfig.isSkinUnLock(other.type, other.id)
        return if (skinUnLock && !otherSkinUnLock) -1 else if (!skinUnLock && otherSkinUnLock) 1 else 0
    }

    /**
     * Chooses count images to suggest next, by group key. An empty key, "-2" or "0" draws randomly
     * from the discover set. "-1" draws from the daily set with randomDailyImg(). Any other key
     * continues the atlas or activity via findNextAtlasImages(), falling back to a random discover
     * draw when that returns null. On the main thread the list replaces imageList and each bean's
     * position is recorded for bus updates.
     */
    fun readNextImages(groupKey: String) {
        val count = if (ScreenUtil.isLargeScreen()) 4 else 3
        val disposable = Observable.create<List<ImageInfoBean>> { emitter ->
            val playInfoList = PlayInfoDao.getInstance().getAll()
            val preInfoMap = HashMap<String, PlayInfoBean>()
            for (bean in playInfoList) {
                preInfoMap[bean.code] = bean
            }
            val resultList = ArrayList<ImageInfoBean>()
            val discoverList = readDiscoverConfig(preInfoMap)
            if (!TextUtils.isEmpty(groupKey) && groupKey != "-2" && groupKey != "0") {
                if (groupKey == "-1") {
                    resultList.addAll(randomDailyImg(readImgConfig(preInfoMap), count))
                } else {
                    val atlasList = findNextAtlasImages(groupKey, preInfoMap)
                    if (atlasList != null) {
                        resultList.addAll(atlasList.subList(0, min(count, atlasList.size)))
                    } else {
                        resultList.addAll(randomPlayImg(discoverList, count))
                    }
                }
            } else {
                resultList.addAll(randomPlayImg(discoverList, count))
            }
            emitter.onNext(resultList)
            emitter.onComplete()
        }.compose(RxSchedulers.ioToMain<List<ImageInfoBean>>()).doOnNext { list ->
            imageList.clear()
            imageList.addAll(list)
            imageMap.clear()
            imageList.forEachIndexed { index, bean ->
                bean.viewIndex = index
                imageMap[bean.imageId] = bean
            }
            imageAdapter?.notifyDataSetChanged()
            val badge = badgeBean
            if (badge != null) {
                ImageUtils.cacheBadgeImage(badge)
            }
        }.subscribe()
        disposeList.add(disposable)
    }

    /**
     * Takes the images in atlas "0" whose displayIndex does not exceed the stored index and
     * refreshes each as readImgConfig() does. The new flag is kept only on the image whose
     * displayIndex equals that index. The result is sorted highest index first.
     */
    private fun readDiscoverConfig(preInfoMap: Map<String, PlayInfoBean>): List<ImageInfoBean> {
        val upIndex = SPConfig.DISCOVER_UP_INDEX.value as Int
        val list = ImageInfoDao.getInstance().queryByAtlasId("0")
        val resultList = ArrayList<ImageInfoBean>()
        for (bean in list) {
            if (bean.displayIndex <= upIndex) {
                bean.isExistImg = File(FilePathHelper.previewPath(bean.previewImage)).exists()
                resultList.add(bean)
                bean.unlock = bean.adState == 0
                if (!bean.unlock) {
                    bean.unlock = SPConfig.isBuyImage(bean.imageId)
                }
                bean.playCode = SPConfig.getImageConnectPlayCode(bean.imageId)
                if (!TextUtils.isEmpty(bean.playCode) && preInfoMap.containsKey(bean.playCode)) {
                    val playInfoBean = preInfoMap[bean.playCode]
                    bean.progress = playInfoBean!!.progress
                    bean.gird = playInfoBean.grid
                }
                bean.isNew = if (bean.isNew == 1 && bean.displayIndex == upIndex) 1 else 0
            }
        }
        Collections.sort(resultList, Comparator<ImageInfoBean> { o1, o2 -> o2.displayIndex - o1.displayIndex })
        return resultList
    }

    /**
     * Walks the activities other than activityId whose badge is not yet unlocked, and returns the
     * first atlas whose top image has never been played; null if none qualifies.
     */
    private fun findActivityImages(activityId: String, preInfoMap: Map<String, PlayInfoBean>): List<ImageInfoBean>? {
        for (bean in ContentRepository.getActivityData()) {
            if (bean.id != activityId && !SPConfig.isBadgeUnLock(bean.id.toInt())) {
                for (atlasId in bean.atlasIds) {
                    val list = readAtlasImages(atlasId.toString(), preInfoMap)
                    if (list.isNotEmpty() && SPConfig.getImagePlayCount(list[0].imageId) == 0) {
                        return list
                    }
                }
            }
        }
        return null
    }

    /**
     * Finds the activity that contains atlasId and the atlas's index in it. Inside an activity it
     * returns this atlas while its first image is unplayed; failing that, the next atlas (played
     * or not), or, for the last atlas, another activity's atlas. For types 1 and 2 the target
     * image is dropped while other unplayed images remain. Outside any activity it returns the
     * atlas only while unplayed, else null. Both paths set badgeBean via findBadge().
     */
    private fun findNextAtlasImages(atlasId: String, preInfoMap: Map<String, PlayInfoBean>): List<ImageInfoBean>? {
        var activityBean: ActivityBean? = null
        var index = 0
        for (item in ContentRepository.getActivityData()) {
            index = 0
            for (id in item.atlasIds) {
                if (id.toString() == atlasId) {
                    activityBean = item
                    break
                }
                index++
            }
            if (activityBean != null) break
        }
        val activity = activityBean
        if (activity != null) {
            findBadge(activity.id)
            var list = readAtlasImages(atlasId, preInfoMap)
            if ((activity.type == 1 || activity.type == 2) && list.isNotEmpty()) {
                // 还有未玩过的非目标图时，去掉目标图
                if (list.any { it.imageId != activity.target && SPConfig.getImagePlayCount(it.imageId) == 0 }) {
                    list = list.filter { it.imageId != activity.target }
                }
            }
            if (list.isNotEmpty() && SPConfig.getImagePlayCount(list[0].imageId) <= 0) {
                return list
            }
            if (index == activity.atlasIds.size - 1) {
                return findActivityImages(activity.id.toString(), preInfoMap)
            }
            return readAtlasImages(activity.atlasIds[index + 1].toString(), preInfoMap)
        }
        findBadge(atlasId)
        val list = readAtlasImages(atlasId, preInfoMap)
        if (list.isNotEmpty() && SPConfig.getImagePlayCount(list[0].imageId) == 0) {
            return list
        }
        return null
    }

    /**
     * Loads one atlas and refreshes each bean: preview presence, unlock by being free or bought,
     * linked play code, and progress and grid from the play record. Sorted by displayIndex,
     * highest first.
     */
    private fun readAtlasImages(atlasId: String, preInfoMap: Map<String, PlayInfoBean>): List<ImageInfoBean> {
        val list = ImageInfoDao.getInstance().queryByAtlasId(atlasId)
        for (bean in list) {
            bean.isExistImg = File(FilePathHelper.previewPath(bean.previewImage)).exists()
            bean.unlock = bean.adState == 0
            if (!bean.unlock) {
                bean.unlock = SPConfig.isBuyImage(bean.imageId)
            }
            bean.playCode = SPConfig.getImageConnectPlayCode(bean.imageId)
            if (!TextUtils.isEmpty(bean.playCode) && preInfoMap.containsKey(bean.playCode)) {
                val playInfoBean = preInfoMap[bean.playCode]
                bean.progress = playInfoBean!!.progress
                bean.gird = playInfoBean.grid
            }
        }
        Collections.sort(list, Comparator<ImageInfoBean> { o1, o2 -> o2.displayIndex - o1.displayIndex })
        return list
    }

    /**
     * Stores the badge whose atlasId equals the given key, or null. The file check runs only while
     * the bean is not yet marked present.
     */
    private fun findBadge(atlasId: String) {
        val bean = ContentRepository.getBadgeData().firstOrNull { it.atlasId == atlasId }
        badgeBean = bean
        if (bean != null && !bean.isExistImg) {
            bean.isExistImg = File(FilePathHelper.badgePath(bean.icon)).exists()
        }
    }

    /**
     * Covers teardown that does not go through dismiss(): listener and subscriptions are released
     * before the views go.
     */
    override fun onDestroyView() {
        AdManager.removeListener(this)
        for (item in disposeList) {
            if (!item.isDisposed) {
                item.dispose()
            }
        }
        super.onDestroyView()
    }

    /**
     * Every show makes the dialog non-cancelable, so it closes only through the back buttons, a
     * game_open event or code.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        isCancelable = false
        super.show(manager, tag)
    }

    /**
     * Reward callbacks may arrive off the main thread, so the button refresh is posted to the main
     * looper.
     */
    override fun onRewarded(info: AdInfo?) {
        handler.post {
            setupViews()
        }
    }

    /**
     * Must be called instead of the plain show(), since onShow() reads the fields set here. Input
     * stays disabled until the reward chain or guide reward finishes.
     */
    fun show(
        manager: FragmentManager, isGuide: Boolean, imgKey: String, playKey: String, imgInfo: FloatArray,
        onShow: (() -> Unit)?, onEnd: (() -> Unit)?
    ) {
        this.imgKey = imgKey
        this.playKey = playKey
        this.imgInfo = imgInfo
        this.guideModel = isGuide
        this.onShow = onShow
        this.onEnd = onEnd
        this.isInteractive = false
        show(manager, null)
    }

    companion object {

        /**
         * The context must be a FragmentActivity; any other context fails the cast.
         */
        fun show(
            context: Context, isGuide: Boolean, imgKey: String, playKey: String, imgInfo: FloatArray,
            onShow: (() -> Unit)?, onEnd: (() -> Unit)?
        ) {
            val dialog = PlayDoneDialog(context)
            val manager = (context as FragmentActivity).supportFragmentManager
            dialog.show(manager, isGuide, imgKey, playKey, imgInfo, onShow, onEnd)
        }

        /**
         * A null intent is ignored; otherwise the activity starts from the given context.
         */
        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    /**
     * Row in the next-image list: lock tag, unlock-type badge, progress or done state, and the
     * preview or a loading spinner.
     */
    private inner class ImageHolder(
        group: ViewGroup,
        layoutId: Int,
        private val onItemClickListener: BannerClickListener<ImageInfoBean>,
    ) : BannerAdapter.BaseItemHolder<ImageInfoBean>(group, layoutId) {

        private var item: ImageInfoBean? = null
        private val flTag: View = itemView.findViewById(R.id.fl_tag)
        private val ivAd: View = itemView.findViewById(R.id.iv_ad)
        private val ivCoin: View = itemView.findViewById(R.id.iv_coin)
        private val ivVip: View = itemView.findViewById(R.id.iv_vip)
        private val ivImage: GirdMaskImageView = itemView.findViewById(R.id.iv_image)
        private val flProgress: View = itemView.findViewById(R.id.fl_progress)
        private val tvProgress: AppCompatTextView = itemView.findViewById(R.id.tv_progress)
        private val ivLoad: View = itemView.findViewById(R.id.iv_load)
        private val ivLock: View = itemView.findViewById(R.id.iv_lock)
        private val flDone: View = itemView.findViewById(R.id.fl_done)

        /**
         * The tag shows under the same lock rule as onImageClick(). A play record with progress
         * below 1 shows a percentage, e.g. 0.456 → "45%"; progress of 1 or more shows the done
         * mark. A missing preview shows the spinner and queues its download; the bus handler later
         * marks it present and rebinds this row.
         */
        override fun bind(t: ImageInfoBean) {
            item = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95F)
            val isSubscribed = ImageUtils.isSubscribed()
            flTag.visibility = if (!t.unlock && (!isSubscribed || !ImageInfoBean.isVipUnlockState(t.adState))) View.VISIBLE else View.GONE
            ivAd.visibility = if (t.adState != 2 && t.adState != 3) View.GONE else View.VISIBLE
            ivCoin.visibility = if (t.adState == 1) View.VISIBLE else View.GONE
            ivVip.visibility = if (t.adState == 5) View.VISIBLE else View.GONE
            ivLock.visibility = if (t.adState == 4) View.VISIBLE else View.GONE
            flProgress.visibility = if (!TextUtils.isEmpty(t.playCode) && t.progress < 1.0F) View.VISIBLE else View.GONE
            tvProgress.text = "${(t.progress * 100).toInt()}%"
            val isPlaying = t.isExistImg && !TextUtils.isEmpty(t.playCode) && t.progress < 1.0F
            flDone.visibility = if (!TextUtils.isEmpty(t.playCode) && !(t.progress < 1.0F)) View.VISIBLE else View.GONE
            ivImage.playState = isPlaying
            if (t.isExistImg) {
                ivLoad.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                ImageUtils.loadImage(ivImage.context, FilePathHelper.previewPath(t.previewImage), ivImage)
            } else {
                ivLoad.visibility = View.VISIBLE
                ivImage.visibility = View.GONE
                ImageDownloadManager.download(
                    ImageDownloadManager.imageTag(t.imageId),
                    GameRules.getPreviewUrl(t.previewImage),
                    FilePathHelper.previewPath(t.previewImage)
                )
            }
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            // Passes the adapter position read at click time, which can differ from the bind-time
            // position after list changes.
            onItemClickListener.onItemClick(item, absoluteAdapterPosition)
        }
    }

    /**
     * Row in the frame list: lock, VIP or rating sign by unlock type, the skin icon or a spinner,
     * and a focus marker.
     */
    private inner class SkinHolder(
        group: ViewGroup,
        layoutId: Int,
        private val onItemClickListener: BannerClickListener<SkinBean>,
    ) : BannerAdapter.BaseItemHolder<SkinBean>(group, layoutId) {

        private var item: SkinBean? = null
        private val ivLock: View = itemView.findViewById(R.id.iv_lock)
        private val ivVip: View = itemView.findViewById(R.id.iv_vip)
        private val ivSign: View = itemView.findViewById(R.id.iv_sign)
        private val viewFocus: View = itemView.findViewById(R.id.view_focus)
        private val ivSkin: AppCompatImageView = itemView.findViewById(R.id.iv_skin)
        private val ivLoad: View = itemView.findViewById(R.id.iv_load)

        init {
            ScaleTouchEffect.attachTouchScale(itemView, 0.95F)
        }

        /**
         * The icon is 1.5 times the cell with a 1/12 inset; for a 185 px cell that is 277 px with
         * a 23 px margin. An empty showIcon (the "no frame" item) shows neither icon nor spinner.
         * The focus marker shows when this position equals selectedIndex.
         */
        override fun bind(t: SkinBean) {
            item = t
            updateLockState()
            val path = when (t.type) {
                1 -> FilePathHelper.skinFramePath(t.showIcon)
                2 -> FilePathHelper.skinBgPath(t.showIcon)
                else -> FilePathHelper.skinEffectPath(t.showIcon)
            }
            val params = ivSkin.layoutParams as FrameLayout.LayoutParams
            val size = (itemSizeFrame() * 1.5F).toInt()
            params.width = size
            params.height = size
            params.setMargins(size / 12, size / 12, 0, 0)
            ivSkin.layoutParams = params
            if (!TextUtils.isEmpty(t.showIcon)) {
                if (t.isExistImg) {
                    ivSkin.visibility = View.VISIBLE
                    ivLoad.visibility = View.GONE
                    ImageUtils.loadImageFitCenter(ivSkin.context, path, ivSkin)
                } else {
                    ivSkin.visibility = View.GONE
                    ivLoad.visibility = View.VISIBLE
                }
            } else {
                ivSkin.visibility = View.GONE
                ivLoad.visibility = View.GONE
            }
            setFocusVisible(t.type == 1 && absoluteAdapterPosition == selectedIndex)
        }

        /**
         * Uses the same locked rule as unlockSkinThen(): not free, not unlocked, and either unlock
         * type 4 or no subscription. One marker per unlock type: the lock for 1 and 3, the VIP
         * mark for 2, the sign for 4.
         */
        fun updateLockState() {
            val bean = item!!
            val isLocked = bean.unlockType != 0 && !SPConfig.isSkinUnLock(bean.type, bean.id) &&
                    (bean.unlockType == 4 || !ImageUtils.isSubscribed())
            ivLock.visibility = if (isLocked && (bean.unlockType == 1 || bean.unlockType == 3)) View.VISIBLE else View.GONE
            ivVip.visibility = if (isLocked && bean.unlockType == 2) View.VISIBLE else View.GONE
            ivSign.visibility = if (isLocked && bean.unlockType == 4) View.VISIBLE else View.GONE
        }

        fun setFocusVisible(visible: Boolean) {
            viewFocus.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            onItemClickListener.onItemClick(item, absoluteAdapterPosition)
        }
    }
}
