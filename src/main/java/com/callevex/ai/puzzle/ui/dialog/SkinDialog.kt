/*
 * Shows a full-screen dialog with two horizontal skin pickers, one for backgrounds and one for
 * effects, built from a JSON list in the app's assets. initViews builds both adapters, then
 * loadSkinData parses and sorts the list off the adapters, fills bgSkins/effectSkins, the
 * id-to-index maps and the selected indices, and notifies the adapters. Thumbnails for visible
 * rows are fetched on load and on scroll, and RxBus events mark each one as ready once it lands. A
 * tap passes through checkUnlockAndUse, then ensureDownloaded, then persists the choice in
 * SPConfig and signals ConfigUpdater. Every Rx subscription goes into disposables, which are
 * released only after the exit animation finishes in dismiss.
 */
package com.callevex.ai.puzzle.ui.dialog

import adapter.BannerAdapter
import adapter.BannerAdapter.BaseItemHolder
import adapter.BannerClickListener
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationListener
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.SkinBean
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.view.ParticleView
import com.callevex.ai.puzzle.ui.view.ScrollRecyclerView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.download.ImageDownloadManager
import app.download.DownloadTask
import io.reactivex.disposables.Disposable
import app.download.SimpleDownloadListener
import io.reactivex.ObservableEmitter as TaskEmitter
import com.zaldelia.rxlife.rx.SafeObserver
import com.zaldelia.rxlife.rx.RxTask
import app.util.BitmapHelper
import app.util.FileUtil
import app.util.LogUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import animation.AnimUtils
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.abs

/**
 * 皮肤选择对话框
 * 用于选择游戏背景皮肤和特效皮肤
 */
class SkinDialog(context: Context)
    : BaseDialog(context, R.layout.dialog_skin) {

    // ==================== 常量 ====================

    /** 屏幕宽度可容纳的列表项数量 */
    private val cardRatio = if (ScreenUtil.isLargeScreen()) 6.8 else 4.8

    /** 列表项间距(px) */
    private val itemSpacing = ScreenUtil.dpToPx(7f).toInt()

    // ==================== 视图组件 ====================

    /** 背景皮肤列表 */
    private val rvBg by lazy { findViewById<ScrollRecyclerView>(R.id.rv_bg) }

    /** 特效皮肤列表 */
    private val rvEffect by lazy { findViewById<ScrollRecyclerView>(R.id.rv_effect) }

    /** 粒子特效视图 */
    private val particleView by lazy { findViewById<ParticleView>(R.id.view_item_click) }

    // ==================== 状态数据 ====================

    /** RxJava可释放列表 */
    private val disposables = ArrayList<Disposable>()

    /** 是否正在显示 */
    private var isShown = false

    /** 背景皮肤列表 */
    private val bgSkins = ArrayList<SkinBean>()

    /** 特效皮肤列表 */
    private val effectSkins = ArrayList<SkinBean>()

    /** 背景皮肤适配器 */
    private var bgAdapter: BannerAdapter<SkinBean>? = null

    /** 特效皮肤适配器 */
    private var effectAdapter: BannerAdapter<SkinBean>? = null

    /** 背景皮肤当前选中索引 */
    private var bgSelectedIndex = 0

    /** 特效皮肤当前选中索引 */
    private var effectSelectedIndex = 0

    /** 背景皮肤ID与索引映射 */
    private val bgIndexMap = HashMap<String, Int>()

    /** 特效皮肤ID与索引映射 */
    private val effectIndexMap = HashMap<String, Int>()

    /** 关闭回调 */
    private var onDismissed: (() -> Unit)? = null

    /** 开始关闭回调 */
    private var onHideStart: (() -> Unit)? = null

    // ==================== 显示/隐藏动画 ====================

    /**
     * 显示带回调的对话框
     */
    fun showWithCallbacks(
        manager: FragmentManager,
        onHideStartCallback: (() -> Unit)?,
        onDismissedCallback: (() -> Unit)?
    ) {
        // Both callbacks are stored before show so that animateVisibility can call them:
        // onHideStart when the exit animation begins and onDismissed when it ends.
        this.onHideStart = onHideStartCallback
        this.onDismissed = onDismissedCallback
        show(manager, null)
    }

    /**
     * 执行显示/隐藏动画
     * @param visible true显示，false隐藏
     * @param callback 动画结束回调
     */
    private fun animateVisibility(visible: Boolean, callback: (() -> Unit)? = null) {
        // If the dialog is not added there is nothing to animate, so the callback runs at once;
        // dismiss still reaches super.dismiss this way.
        if (!isAdded) {
            callback?.invoke()
            return
        }
        val container = findViewById<View>(R.id.fl_root)
        if (visible) {
            // isShown goes true as soon as the enter animation starts, so a dismiss during the
            // enter animation still passes the check in the hide branch.
            isShown = true
            val anim = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
            anim.duration = 800
            anim.interpolator = DecelerateInterpolator()
            anim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    callback?.invoke()
                }
            })
            container.startAnimation(anim)
        } else {
            // This returns only when the container is animating and isShown is already false,
            // which means an exit is in progress; a second dismiss then does nothing, so the exit
            // callback and super.dismiss run once.
            if (AnimUtils.isAnimating(container) && !isShown) return
            // Clearing cuts short an enter animation that is still running so the exit starts from
            // the current state.
            container.clearAnimation()
            isShown = false
            val anim = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
            anim.duration = 300
            anim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    callback?.invoke()
                    // onDismissed runs after callback, and in dismiss that callback has already
                    // called super.dismiss.
                    onDismissed?.invoke()
                }
            })
            container.startAnimation(anim)
            // onHideStart fires as the exit begins, 300 ms before onDismissed.
            onHideStart?.invoke()
        }
    }

    // ==================== 数据加载 ====================

    /**
     * 下载可见列表项的图片
     */
    private fun downloadVisibleImages(recyclerView: RecyclerView, list: List<SkinBean>) {
        val layoutManager = recyclerView.layoutManager
        // Positions come from LinearLayoutManager queries, so any other layout manager skips the
        // pass.
        if (layoutManager !is LinearLayoutManager) return
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        val lastPos = layoutManager.findLastVisibleItemPosition()
        // An empty list reports -1 for both ends, so the loop below runs once with i = -1 and the
        // bounds check skips it.
        if (firstPos > lastPos) return
        // Positions outside the current list, for example after the list shrank, are skipped
        // rather than indexed.
        for (i in lastPos downTo firstPos) {
            if (i <= -1 || i >= list.size) continue
            val item = list[i]
            // Only thumbnails missing on disk are requested; the tag is built from the skin id so
            // the "image_download_done_change" handler can map it back through the index maps.
            // Type 2 uses the background URL and path, every other type the effect ones, keyed by
            // showIcon.
            if (!item.isExistImg) {
                ImageDownloadManager.download(
                    ImageDownloadManager.skinTag(item.id.toString()),
                    if (item.type == 2) {
                        GameRules.getSkinBgUrl(item.showIcon)
                    } else {
                        GameRules.getSkinEffectUrl(item.showIcon)
                    },
                    if (item.type == 2) {
                        FilePathHelper.skinBgPath(item.showIcon)
                    } else {
                        FilePathHelper.skinEffectPath(item.showIcon)
                    }
                )
            }
        }
    }

    /**
     * 监听RX事件
     */
    private fun observeRxEvents() {
        // The subscription's Disposable is kept in disposables so dismiss can end it.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                val event = (it as RxBusEvent<*>).event
                // Only the subscription-change and thumbnail-done events pass; every other bus
                // event is dropped before onNext.
                event == "sub_change" || event == "image_download_done_change"
            }
            .safeSubscribe(object : SafeObserver<Any>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables.add(d)
                }

                override fun onNext(obj: Any) {
                    super.onNext(obj)
                    val event = obj as RxBusEvent<*>
                    when (event.event) {
                        "sub_change" -> {
                            // Subscription state feeds the lock check in updateBadges, so every
                            // row in both lists is rebound.
                            bgAdapter?.notifyDataSetChanged()
                            effectAdapter?.notifyDataSetChanged()
                        }
                        "image_download_done_change" -> {
                            val downloadData = event.data as PuzzleExtra
                            val tag = downloadData.tag as String
                            // Only skin tags are handled. The id is checked in the background map
                            // first, so an id present in both maps only updates the background
                            // row.
                            if (ImageDownloadManager.isSkinTag(tag)) {
                                val skinId = ImageDownloadManager.idOf(tag)
                                if (bgIndexMap.containsKey(skinId)) {
                                    val idx = bgIndexMap[skinId]
                                    if (idx != null) {
                                        // Setting isExistImg makes bindSkin show the image instead
                                        // of the loading icon and lets onItemClick accept taps on
                                        // that row.
                                        bgSkins[idx].isExistImg = true
                                        bgAdapter?.notifyItemChanged(idx)
                                    }
                                } else if (effectIndexMap.containsKey(skinId)) {
                                    val idx = effectIndexMap[skinId]
                                    if (idx != null) {
                                        effectSkins[idx].isExistImg = true
                                        effectAdapter?.notifyItemChanged(idx)
                                    }
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * 确保皮肤已下载
     */
    private fun ensureDownloaded(skin: SkinBean, callback: (Boolean) -> Unit) {
        // With no useName there is no file to fetch, so the skin counts as ready; the built-in
        // first effect entry takes this path.
        if (TextUtils.isEmpty(skin.useName)) {
            callback(true)
            return
        }
        // The full skin file is keyed by useName, while thumbnails elsewhere use showIcon; type 1
        // maps to the frame path, 2 to background, anything else to effect.
        val path = when (skin.type) {
            1 -> FilePathHelper.skinFramePath(skin.useName)
            2 -> FilePathHelper.skinBgPath(skin.useName)
            else -> FilePathHelper.skinEffectPath(skin.useName)
        }
        if (File(path).exists()) {
            callback(true)
        } else {
            // A wait dialog covers the download. On failure a TipDialog offers retry, which calls
            // ensureDownloaded again and so re-checks the file before downloading. The callback is
            // not called with false here; it is only called once a later attempt succeeds.
            val dialog = WaitDialog(mContext)
            dialog.showWithMessage(getString(R.string.title_downloading))
            downloadSkinFile(skin) { success ->
                dialog.dismissThen {
                    if (success) {
                        callback(true)
                    } else {
                        val tipDialog = TipDialog.create(mContext, false,
                            getString(R.string.title_download_fail)) {
                            ensureDownloaded(skin, callback)
                        }
                        tipDialog.setOkText(getString(R.string.jig_retry))
                    }
                }
            }
        }
    }

    /**
     * 检查解锁状态并使用皮肤
     */
    private fun checkUnlockAndUse(adapter: BannerAdapter<SkinBean>?, skin: SkinBean, position: Int,
                                   action: (Int) -> Unit) {
        // A skin is locked when unlockType is non-zero, SPConfig has no unlock record, and either
        // unlockType is 4 or the user is not subscribed. So a subscription lifts types 1 to 3 but
        // never type 4. Example: unlockType 2 while subscribed applies the skin at once.
        if (skin.unlockType != 0 &&
            !SPConfig.isSkinUnLock(skin.type, skin.id) &&
            (skin.unlockType == 4 || !ImageUtils.isSubscribed())) {
            // Types 1 and 3 open UnlockSkinDialog and apply the skin plus redraw the row from its
            // callback. Type 2 only opens SubActivity, and type 4 opens CheckInDialog and only
            // redraws the row; neither applies the skin here.
            when (skin.unlockType) {
                1 -> {
                    val dialog = UnlockSkinDialog(mContext)
                    dialog.open(childFragmentManager, skin, {
                        action(position)
                        adapter?.notifyItemChanged(position)
                    })
                }
                2 -> {
                    SubActivity.start(mContext)
                }
                3 -> {
                    val dialog = UnlockSkinDialog(mContext)
                    dialog.open(childFragmentManager, skin, {
                        action(position)
                        adapter?.notifyItemChanged(position)
                    })
                }
                4 -> {
                    CheckInDialog.showDialog(mContext, {
                        adapter?.notifyItemChanged(position)
                    })
                }
                else -> {
                    // Unknown unlock types are logged and the tap does nothing else.
                    LogUtil.logError("low skin", skin.id, skin.useName)
                }
            }
        } else {
            action(position)
        }
    }

    /**
     * 下载皮肤文件
     */
    private fun downloadSkinFile(skin: SkinBean, callback: (Boolean) -> Unit) {
        val savePath = when (skin.type) {
            1 -> FilePathHelper.skinFramePath(skin.useName)
            2 -> FilePathHelper.skinBgPath(skin.useName)
            else -> FilePathHelper.skinEffectPath(skin.useName)
        }
        val downloadUrl = when (skin.type) {
            1 -> GameRules.getSkinFrameUrl(skin.useName)
            2 -> GameRules.getSkinBgUrl(skin.useName)
            else -> GameRules.getSkinEffectUrl(skin.useName)
        }
        // The task uses the application context rather than the dialog's, runs at high priority,
        // and overwrites any file already at savePath.
        DownloadTask.with(MainApplication.getContext()).url(downloadUrl).level(DownloadBean.LEVEL.HIGH)
            .savePath(savePath).override(true).build().listener(object : SimpleDownloadListener() {
                override fun onComplete(tag: String?, savePath: String?, taskData: Any?) {
                    super.onComplete(tag, savePath, taskData)
                    callback(true)
                }

                override fun onError(tag: String?, savePath: String?, throwable: Throwable?,
                                     taskData: Any?) {
                    super.onError(tag, savePath, throwable, taskData)
                    callback(false)
                }
            }).start()
    }

    /**
     * 初始化背景皮肤列表
     */
    private fun setupBgList() {
        // The adapter is given bgSkins itself, so loadSkinData can clear and refill that list and
        // only needs to notify.
        bgAdapter = object : BannerAdapter<SkinBean>(bgSkins) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<SkinBean> {
                val holder = SkinViewHolder(parent, R.layout.item_skin, object : BannerClickListener<SkinBean> {
                    override fun onItemClick(bean: SkinBean?, position: Int) {
                        val skin = bean!!
                        // Taps are ignored until the row's thumbnail is on disk.
                        if (skin.isExistImg) {
                            checkUnlockAndUse(bgAdapter, skin, position, action = { newIndex ->
                                ensureDownloaded(skin) { success ->
                                    if (success) {
                                        // Only the old and new holders are toggled directly. Rows
                                        // that are off screen take their state from
                                        // bgSelectedIndex when bindSkin next runs.
                                        setItemSelected(rvBg, bgSelectedIndex, false)
                                        bgSelectedIndex = newIndex
                                        setItemSelected(rvBg, bgSelectedIndex, true)
                                        // The stored file name is what loadSkinData matches
                                        // against useName to restore the selection next time.
                                        SPConfig.SKIN_BG_FILE_NAME.value = skin.useName
                                        ConfigUpdater.notifySkinBg()
                                    }
                                }
                            })
                        }
                    }
                })
                val screenWidth = ScreenUtil.getScreenWidth()
                // Cells are square and sized so about cardRatio of them fit across the screen.
                // Example: width 1080, itemSpacing 20, cardRatio 4.8 gives 20 * 4.8 / 2 = 48, and
                // (1080 - 48) / 4.8 = 215 px.
                val size = ((screenWidth - itemSpacing * cardRatio / 2) / cardRatio).toInt()
                val params = holder.itemView.layoutParams
                params.width = size
                params.height = size
                holder.itemView.layoutParams = params
                return holder
            }
        }
        rvBg.adapter = bgAdapter
        rvBg.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        rvBg.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                         state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                // The first item gets a full gap on the left and the others half, and the last
                // item also gets a full gap on the right. With itemSpacing 20 this gives a first
                // left of 20, middle lefts of 10, and a last item with left 10 and right 20.
                outRect.left = if (position != 0) itemSpacing / 2 else itemSpacing
                outRect.right = if (position == bgSkins.size - 1) itemSpacing else 0
            }
        })
    }

    /**
     * 初始化特效皮肤列表
     */
    private fun setupEffectList() {
        // Same pattern as the background list, but a selection also reloads the particle preview
        // through loadEffectBitmap.
        effectAdapter = object : BannerAdapter<SkinBean>(effectSkins) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<SkinBean> {
                val holder = SkinViewHolder(parent, R.layout.item_skin, object : BannerClickListener<SkinBean> {
                    override fun onItemClick(bean: SkinBean?, position: Int) {
                        val skin = bean!!
                        if (skin.isExistImg) {
                            checkUnlockAndUse(effectAdapter, skin, position, action = { newIndex ->
                                ensureDownloaded(skin) { success ->
                                    if (success) {
                                        setItemSelected(rvEffect, effectSelectedIndex, false)
                                        effectSelectedIndex = newIndex
                                        setItemSelected(rvEffect, effectSelectedIndex, true)
                                        SPConfig.SKIN_EFFECT_FILE_NAME.value = skin.useName
                                        ConfigUpdater.notifySkinEffect()
                                        loadEffectBitmap()
                                    }
                                }
                            })
                        }
                    }
                })
                val screenWidth = ScreenUtil.getScreenWidth()
                val size = ((screenWidth - itemSpacing * cardRatio / 2) / cardRatio).toInt()
                val params = holder.itemView.layoutParams
                params.width = size
                params.height = size
                holder.itemView.layoutParams = params
                return holder
            }
        }
        rvEffect.adapter = effectAdapter
        rvEffect.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        rvEffect.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                         state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                outRect.left = if (position != 0) itemSpacing / 2 else itemSpacing
                outRect.right = if (position == effectSkins.size - 1) itemSpacing else 0
            }
        })
    }

    /**
     * 加载皮肤列表数据
     */
    private fun loadSkinData() {
        // The JSON parsing and sorting happen in subscribe, and the results reach the lists in
        // onNext. The Disposable is kept so dismiss can cancel a load that has not finished.
        object : RxTask<Array<ArrayList<SkinBean>>>() {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                disposables.add(d)
            }

            override fun onNext(arrays: Array<ArrayList<SkinBean>>) {
                super.onNext(arrays)
                // Both lists are refilled in place because the adapters hold these same list
                // objects.
                bgSkins.clear()
                effectSkins.clear()
                bgSkins.addAll(arrays[0])
                effectSkins.addAll(arrays[1])
                bgIndexMap.clear()
                effectIndexMap.clear()

                // The selected index becomes the last entry whose useName matches the stored name.
                // If none matches, the index keeps its earlier value, which starts at 0.
                val bgSkinName = SPConfig.SKIN_BG_FILE_NAME.value as String
                val effectSkinName = SPConfig.SKIN_EFFECT_FILE_NAME.value as String
                for (i in bgSkins.indices) {
                    val skin = bgSkins[i]
                    bgIndexMap[skin.id.toString()] = i
                    if (skin.useName == bgSkinName) {
                        bgSelectedIndex = i
                    }
                }
                for (i in effectSkins.indices) {
                    val skin = effectSkins[i]
                    effectIndexMap[skin.id.toString()] = i
                    if (skin.useName == effectSkinName) {
                        effectSelectedIndex = i
                    }
                }
                bgAdapter?.notifyDataSetChanged()
                effectAdapter?.notifyDataSetChanged()
                // Thumbnail fetching is posted 200 ms after the notifications, so the
                // visible-position queries run after the new rows have been laid out.
                rvBg.postDelayed({ downloadVisibleImages(rvBg, bgSkins) }, 200L)
                rvEffect.postDelayed({ downloadVisibleImages(rvEffect, effectSkins) }, 200L)
            }

            override fun subscribe(emitter: TaskEmitter<Array<ArrayList<SkinBean>>>) {
                super.subscribe(emitter)
                // The asset at config/Skin is read as UTF-8 and parsed as a JSON array of
                // SkinBean.
                val content = FileUtil.readAssetTextWithCharset(mContext, "config/Skin", "UTF-8")
                val skinList = Gson().fromJson<List<SkinBean>>(
                    content, object : TypeToken<List<SkinBean>>() {}.type)!!
                // Free skins (unlockType 0) come first; within each group, skins already unlocked
                // in SPConfig come before locked ones. sortedWith is stable, so ties keep file
                // order. Example: [A locked type 1, B free, C unlocked type 3] becomes B, C, A.
                val sorted = skinList.sortedWith(Comparator { bean1, bean2 ->
                    if (bean1.unlockType == 0 &&
                        bean2.unlockType != 0) {
                        -1
                    } else if (bean1.unlockType != 0 &&
                        bean2.unlockType == 0) {
                        1
                    } else {
                        val unlocked1 = SPConfig.isSkinUnLock(bean1.type, bean1.id)
                        val unlocked2 = SPConfig.isSkinUnLock(bean2.type, bean2.id)
                        if (unlocked1 && !unlocked2) -1
                        else if (!unlocked1 && unlocked2) 1
                        else 0
                    }
                })
                val bgList = ArrayList<SkinBean>()
                val effectList = ArrayList<SkinBean>()
                for (skin in sorted) {
                    // Entries with display -1 or below are dropped, type 2 goes to backgrounds,
                    // type 3 to effects, and any other type is left out. isExistImg records
                    // whether the thumbnail file is already present.
                    if (skin.display > -1 && skin.type == 2) {
                        val iconPath = FilePathHelper.skinBgPath(skin.showIcon)
                        skin.isExistImg = File(iconPath).exists()
                        bgList.add(skin)
                    } else if (skin.display > -1 && skin.type == 3) {
                        val iconPath = FilePathHelper.skinEffectPath(skin.showIcon)
                        skin.isExistImg = File(iconPath).exists()
                        effectList.add(skin)
                    }
                }
                // A built-in entry with id -1 and empty names is put at effect index 0. bindSkin
                // hides both of its icons, ensureDownloaded treats it as ready, and picking it
                // stores an empty effect name, which makes loadEffectBitmap clear the particle
                // bitmap.
                val defaultSkin = SkinBean()
                defaultSkin.id = -1
                defaultSkin.type = 3
                defaultSkin.showIcon = ""
                defaultSkin.useName = ""
                defaultSkin.unlockType = 0
                defaultSkin.price = 0
                defaultSkin.isExistImg = true
                effectList.add(0, defaultSkin)
                emitter.onNext(arrayOf(bgList, effectList))
                emitter.onComplete()
            }
        }
    }

    /**
     * 加载特效位图
     */
    private fun loadEffectBitmap() {
        // The name is captured now so onNext can tell whether the selection changed while the file
        // was decoding.
        val effectSkinName = SPConfig.SKIN_EFFECT_FILE_NAME.value as String
        if (TextUtils.isEmpty(effectSkinName)) {
            particleView.setEffectBitmap(null)
        } else {
            object : RxTask<Bitmap>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables.add(d)
                }

                override fun onNext(bitmap: Bitmap) {
                    super.onNext(bitmap)
                    val currentSkinName = SPConfig.SKIN_EFFECT_FILE_NAME.value as String
                    // If another effect was picked meanwhile, this bitmap is stale, so it is
                    // recycled and the newer task's result is left to apply.
                    if (currentSkinName != effectSkinName) {
                        BitmapHelper.recycleAll(bitmap)
                        return
                    }
                    if (TextUtils.isEmpty(currentSkinName)) {
                        BitmapHelper.recycleAll(bitmap)
                        particleView.setEffectBitmap(null)
                    } else {
                        particleView.setEffectBitmap(bitmap)
                        // A burst is emitted at the screen center as a preview of the chosen
                        // effect.
                        particleView.emit(
                            ScreenUtil.getScreenWidth() / 2.0f,
                            ScreenUtil.getScreenHeight() / 2.0f,
                            ScreenUtil.getScreenWidth() / 4, 10)
                    }
                }

                override fun subscribe(emitter: TaskEmitter<Bitmap>) {
                    super.subscribe(emitter)
                    // The bitmap is decoded from the effect path keyed by the stored name, not by
                    // showIcon.
                    emitter.onNext(BitmapFactory.decodeFile(
                        FilePathHelper.skinEffectPath(effectSkinName)))
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * 设置列表项选中状态
     */
    private fun setItemSelected(recyclerView: RecyclerView, position: Int, selected: Boolean) {
        // findViewByPosition returns null for rows that are off screen, and those rows are
        // skipped.
        val itemView = recyclerView.layoutManager?.findViewByPosition(position)
        if (itemView != null) {
            val viewHolder = recyclerView.getChildViewHolder(itemView)
            if (viewHolder != null) {
                (viewHolder as SkinViewHolder).setFocusVisible(selected)
            }
        }
    }

    // ==================== ViewHolder ====================

    /**
     * 皮肤列表项ViewHolder
     */
    private inner class SkinViewHolder(parent: ViewGroup, resId: Int,
                                        private val listener: BannerClickListener<SkinBean>)
        : BaseItemHolder<SkinBean>(parent, resId) {

        private val vipIcon: View
        private val lockIcon: View
        private val signIcon: View
        private val focusView: View
        private val skinIcon: AppCompatImageView
        private val loadIcon: View
        private var bean: SkinBean? = null

        init {
            // The whole cell shrinks to 95% while pressed.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            lockIcon = itemView.findViewById(R.id.iv_lock)
            vipIcon = itemView.findViewById(R.id.iv_vip)
            signIcon = itemView.findViewById(R.id.iv_sign)
            focusView = itemView.findViewById(R.id.view_focus)
            skinIcon = itemView.findViewById(R.id.iv_skin)
            loadIcon = itemView.findViewById(R.id.iv_load)
        }

        override fun bind(data: SkinBean) {
            bindSkin(data)
        }

        /**
         * 绑定皮肤数据
         */
        fun bindSkin(bean: SkinBean) {
            this.bean = bean
            updateBadges()
            // The thumbnail path follows the same type mapping as the download code, keyed by
            // showIcon.
            val iconPath = when (bean.type) {
                1 -> FilePathHelper.skinFramePath(bean.showIcon)
                2 -> FilePathHelper.skinBgPath(bean.showIcon)
                else -> FilePathHelper.skinEffectPath(bean.showIcon)
            }
            // There are three states: the image when its file exists, the loading icon while it is
            // missing, and nothing when showIcon is empty, as for the built-in effect entry.
            if (!TextUtils.isEmpty(bean.showIcon)) {
                if (bean.isExistImg) {
                    skinIcon.visibility = View.VISIBLE
                    loadIcon.visibility = View.GONE
                    ImageUtils.loadImageFitCenter(skinIcon.context, iconPath, skinIcon)
                } else {
                    skinIcon.visibility = View.GONE
                    loadIcon.visibility = View.VISIBLE
                }
            } else {
                skinIcon.visibility = View.GONE
                loadIcon.visibility = View.GONE
            }
            // Each list holds one type, so a row is focused when its adapter position equals the
            // selected index for its type.
            val position = absoluteAdapterPosition
            val isBgSelected = if (bean.type == 2) {
                position == bgSelectedIndex
            } else {
                false
            }
            val isEffectSelected = if (bean.type == 3) {
                position == effectSelectedIndex
            } else {
                false
            }
            setFocusVisible(isBgSelected || isEffectSelected)
        }

        /**
         * 更新锁定徽章状态
         */
        fun updateBadges() {
            // The lock test is the same one checkUnlockAndUse applies. The badge then follows the
            // type: a lock for 1 and 3, VIP for 2, sign-in for 4. Example: a subscribed user sees
            // no badge on a type 2 skin.
            val bean = this.bean!!
            val isLocking = bean.unlockType != 0 &&
                    (!SPConfig.isSkinUnLock(bean.type, bean.id) &&
                            (bean.unlockType == 4 || !ImageUtils.isSubscribed()))
            lockIcon.visibility = if (isLocking && (bean.unlockType == 1 ||
                    bean.unlockType == 3)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            vipIcon.visibility = if (isLocking && bean.unlockType == 2) {
                View.VISIBLE
            } else {
                View.GONE
            }
            signIcon.visibility = if (isLocking && bean.unlockType == 4) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        /**
         * 设置选中状态
         */
        fun setFocusVisible(visible: Boolean) {
            focusView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * The click sound plays first, then the bound bean and its current adapter position go to
         * the list's click handler.
         */
        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            listener.onItemClick(bean, absoluteAdapterPosition)
        }
    }

    // ==================== 其他方法 ====================

    /**
     * 初始化监听
     */
    override fun initListeners() {
        super.initListeners()
        observeRxEvents()
        // Both the backdrop and the close button route to onViewClick, which dismisses the dialog.
        setClickListeners(R.id.iv_close, R.id.view_bg)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)

        rvBg.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Fetches run only when a scroll step moves less than 3 px, or when scrolling
                // stops (state 0 is idle). This avoids requesting every thumbnail passed during a
                // fast fling.
                if (abs(dx) < 3) {
                    downloadVisibleImages(rvBg, bgSkins)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == 0) {
                    downloadVisibleImages(rvBg, bgSkins)
                }
            }
        })

        rvEffect.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (abs(dx) < 3) {
                    downloadVisibleImages(rvEffect, effectSkins)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == 0) {
                    downloadVisibleImages(rvEffect, effectSkins)
                }
            }
        })
    }

    /**
     * 初始化视图与数据
     */
    override fun initViews() {
        super.initViews()
        StatusBarHelper.fitStatusBar(findViewById(R.id.ll_content))
        // The adapters are created before loadSkinData so that its onNext notifications reach
        // them.
        setupBgList()
        setupEffectList()
        loadSkinData()
    }

    /**
     * 对话框显示时播放进入动画
     */
    override fun onShow() {
        super.onShow()
        // The enter animation starts each time the dialog is shown.
        animateVisibility(true)
    }

    /**
     * 点击事件
     */
    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        val id = v?.id
        if (id == R.id.view_bg || id == R.id.iv_close) {
            dismiss()
        }
    }

    /**
     * 关闭对话框
     */
    override fun dismiss() {
        // The exit animation runs first. After it ends, the subscriptions are disposed, the
        // particle view applies its effect, and the real dismissal happens.
        animateVisibility(false) {
            disposables.filter { !it.isDisposed }.forEach { it.dispose() }
            particleView.applyEffect()
            super.dismiss()
        }
    }

    // ==================== 静态方法 ====================

    /**
     * 显示对话框（带回调）
     */
    companion object {
        fun showDialog(context: Context,
                       onHideStart: (() -> Unit)?,
                       onDismissed: (() -> Unit)?) {
            val dialog = SkinDialog(context)
            // The context must be a FragmentActivity; any other context fails this cast.
            val manager = (context as FragmentActivity).supportFragmentManager
            dialog.showWithCallbacks(manager, onHideStart, onDismissed)
        }
    }
}
