/*
 * Shows a two-column grid of classify entries inside an animated dialog: the first cell shows a
 * fixed drawable and every other cell shows the preview of its entry's last image, or a loading
 * view until that preview file exists. showWithCallbacks stores the click and dismiss callbacks
 * and shows the dialog as non-cancelable. onShow plays the enter animation and then reloadData,
 * which reads the repository through an RxTask, records which preview files exist, rebuilds the
 * imageId maps and refreshes the grid. Visible cells without a file start downloads, and RxBus
 * completion events mark the image present and refresh its cell. Every dismissal runs the exit
 * animation first, then disposes the subscriptions and runs the callbacks.
 */
package com.callevex.ai.puzzle.ui.dialog

import adapter.BannerAdapter
import adapter.BannerClickListener
import animation.AnimUtils
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.ClassifyBean
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.SafeObserver
import io.reactivex.ObservableEmitter as RxEmitter
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rx.RxTask
import animation.AnimationListener
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil

class ClassifyAllDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_classify_all)

    /**
     * The callback fields are set only by showWithCallbacks, so an instance built with this
     * constructor has no callbacks until that method is called.
     */
    constructor() : super()

    /**
     * Set in showWithCallbacks. It receives the adapter position of the tapped cell and runs after
     * the exit animation has finished.
     */
    private var itemClickListener: ((Int) -> Unit)? = null
    /**
     * Runs after every animated dismissal that reaches its end, before any per-call callback
     * passed to dismissWithCallback.
     */
    private var dismissCallback: (() -> Unit)? = null
    private var adapter: BannerAdapter<ClassifyBean>? = null
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.rv) }
    /**
     * Holds both the RxBus subscription and the reload task's subscription. dismissWithCallback
     * disposes them without removing them, and only onDestroyView clears the list.
     */
    private val disposables: MutableList<Disposable> = ArrayList()

    /**
     * The adapter is given this same list instance, so reloadData refills it in place rather than
     * replacing it.
     */
    private val classifies: MutableList<ClassifyBean> = ArrayList()
    /**
     * Both maps are keyed by the imageId of each classify's last image. If two classifies share
     * that id, the later index overwrites the earlier one.
     */
    private val imageIdToClassify = HashMap<String, ClassifyBean>()
    private val imageIdToPosition = HashMap<String, Int>()

    private inner class ClassifyViewHolder(
        parent: ViewGroup,
        @LayoutRes res: Int,
        private val onItemClickListener: BannerClickListener<ClassifyBean>
    ) : BannerAdapter.BaseItemHolder<ClassifyBean>(parent, res) {

        private var classifyBean: ClassifyBean? = null
        private val imageView: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val loadView: AppCompatImageView = itemView.findViewById(R.id.iv_load)
        private val tvName = itemView.findViewById<AppCompatTextView>(R.id.tv_name)

        // Fixes each cell to itemWidth by a 500:233 ratio using integer math; an itemWidth of 510
        // gives a height of 510 * 233 / 500 = 237.
        init {
            val layoutParams = itemView.layoutParams
            layoutParams.width = itemWidth
            layoutParams.height = itemWidth * 233 / 500
            itemView.layoutParams = layoutParams
        }

        // The listener passed in setupRecyclerView ignores the bean and uses only this position.
        override fun onClick(v: View?) {
            super.onClick(v)
            MusicController.playSoundEffect()
            onItemClickListener.onItemClick(classifyBean, absoluteAdapterPosition)
        }

        // Position 0 always gets the fixed drawable regardless of t. Other positions read the last
        // element of t.list, so a classify with an empty list would throw here.
        override fun bind(t: ClassifyBean) {
            classifyBean = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            tvName.text = t.name
            if (absoluteAdapterPosition == 0) {
                loadView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImageFitCenter(
                    imageView.context,
                    R.drawable.ic_classify_all,
                    imageView
                )
            } else {
                // The last image is the one that reloadData, checkVisibleImages and the download
                // handler also use, so all four agree on which file a cell stands for.
                val imageInfoBean = t.list[t.list.size - 1]
                if (imageInfoBean.isExistImg) {
                    loadView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    ImageUtils.loadImage(
                        imageView.context,
                        FilePathHelper.previewPath(imageInfoBean.previewImage),
                        imageView
                    )
                } else {
                    loadView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * The context is cast to FragmentActivity, so any other kind of context throws
         * ClassCastException.
         */
        fun show(
            context: Context,
            clickCall: (Int) -> Unit,
            dismissCall: (() -> Unit)? = null
        ) {
            val dialog = ClassifyAllDialog(context)
            val fragmentManager =
                (context as FragmentActivity).supportFragmentManager
            dialog.showWithCallbacks(fragmentManager, clickCall, dismissCall)
        }
    }

    /**
     * Walks the visible range from bottom to top and starts a preview download for each cell whose
     * file was not found. When the grid is empty, both positions are -1
     * (RecyclerView.NO_POSITION), so the loop runs once with -1 and the position check skips it.
     * The check also always skips cell 0 and positions past the end of classifies.
     */
    private fun checkVisibleImages() {
        val layoutManager = recyclerView.layoutManager ?: return
        if (layoutManager is GridLayoutManager) {
            val start = layoutManager.findFirstVisibleItemPosition()
            val end = layoutManager.findLastVisibleItemPosition()
            for (position in end downTo start) {
                if (position > 0 && position < classifies.size) {
                    val classifyBean = classifies[position]
                    val imageInfoBean = classifyBean.list[classifyBean.list.size - 1]

                    // 检查是否需要开始下载
                    if (!imageInfoBean.isExistImg) {
                        ImageDownloadManager.download(
                            ImageDownloadManager.imageTag(imageInfoBean.imageId),
                            GameRules.getPreviewUrl(imageInfoBean.previewImage),
                            FilePathHelper.previewPath(imageInfoBean.previewImage)
                        )
                    }
                }
            }
        }
    }


    /**
     * Subscribed once, from initListeners. Events that arrive before reloadData fills the maps
     * find no key and are ignored.
     */
    private fun subscribeImageDownloadEvents() {
        val imageDownloadEventSubscriber =
            object : SafeObserver<Any>() {
                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    disposables.add(d)
                }

                override fun onNext(o: Any) {
                    super.onNext(o)
                    val rxBusEvent = o as RxBusEvent<*>
                    if (rxBusEvent.event == "image_download_done_change") {
                        val extra = rxBusEvent.data as PuzzleExtra
                        val tag = extra.tag as String

                        if (ImageDownloadManager.isImageTag(tag)) {
                            val imageId = ImageDownloadManager.idOf(tag)
                            // The map lookup is followed by an id check on the classify's current
                            // last image, so the flag is only set when that image is still the one
                            // that was downloaded.
                            if (imageIdToClassify.containsKey(imageId)) {
                                val classifyBean = imageIdToClassify[imageId]
                                val imageInfoBean = classifyBean!!.list[classifyBean.list.size - 1]

                                if (imageInfoBean.imageId == imageId) {
                                    imageInfoBean.isExistImg = true
                                    val position = imageIdToPosition[imageId]
                                    if (position != null) {
                                        // Rebinding the cell lets bind see isExistImg as true and
                                        // load the preview from disk.
                                        adapter?.notifyItemChanged(position)
                                    }
                                }
                            }
                        }
                    }
                }
            }

        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { rxBusEvent -> rxBusEvent.event == "image_download_done_change" }
            .safeSubscribe(imageDownloadEventSubscriber)
    }

    override fun initListeners() {
        super.initListeners()
        // 订阅图片下载事件
        subscribeImageDownloadEvents()
        // A click on fl_root only plays the sound effect, because onViewClick has no branch for
        // that id.
        setClickListeners(R.id.iv_close, R.id.fl_root, R.id.view_bg)
        val ivClose = findViewById<View>(R.id.iv_close)
        ScaleTouchEffect.attachTouchScale(ivClose, 0.95f)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // An idle scroll state always triggers a check, so a fling that stops still starts
                // downloads for the cells where it comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkVisibleImages()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Also checks during slow drags. A dy of 2 px triggers a check, while a dy of 10
                // px does not.
                val intercept = abs(dy) < 3
                if (intercept) {
                    checkVisibleImages()
                }
            }
        })
    }

    /**
     * The exit animation runs first. In its end callback the subscriptions are disposed, the
     * dialog is dismissed, then dismissCallback runs and onDismissCallback runs last. If fl_root
     * is already animating, animateVisibility returns without calling back, so a second request is
     * dropped together with its onDismissCallback.
     */
    private fun dismissWithCallback(onDismissCallback: (() -> Unit)? = null) {
        animateVisibility(false) {
            // 释放订阅
            for (subscription in disposables) {
                if (!subscription.isDisposed) {
                    subscription.dispose()
                }
            }
            // Calls the base dismiss directly, because the override below would restart the exit
            // animation.
            super.dismiss()
            dismissCallback?.invoke()
            onDismissCallback?.invoke()
        }
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.view_bg, R.id.iv_close -> {
                // Goes through the overridden dismiss, which animates before closing.
                dismiss()
            }
        }
    }

    private val spanCount = 2

    /**
     * The grid uses five spacings of horizontal padding in total.
     */
    private val spacing = ScreenUtil.dpToPx(4F).toInt()

    /**
     * On a 1080 px screen where 4 dp is 12 px, this gives (1080 - 60) / 2 = 510 px per cell.
     */
    private val itemWidth = (ScreenUtil.getScreenWidth() - spacing * 5) / 2

    override fun initViews() {
        super.initViews()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Extra bottom offset, applied only to cells in the last row.
        val i = ScreenUtil.dpToPx(20f)
        adapter = object : BannerAdapter<ClassifyBean>(classifies) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<ClassifyBean> {
                return ClassifyViewHolder(
                    parent, R.layout.item_classify_all
                ) { data, position ->
                    dismissWithCallback {
                        itemClickListener?.invoke(position)
                    }
                }
            }
        }
        recyclerView.adapter = adapter

        recyclerView.layoutManager = GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildLayoutPosition(view)
                when {
                    // With two columns, odd positions are in the right column and get half a
                    // spacing on the right. Even positions get half a spacing on the left.
                    position % spanCount == spanCount - 1 -> {
                        outRect.right = spacing / 2
                    }

                    position % spanCount == 0 -> {
                        outRect.left = spacing / 2
                    }
                }
                // 最后一行
                val rows = ceil(state.itemCount.toDouble() / spanCount).toInt()
                // A cell is in the last row when its 1-based row index equals the row count. With
                // 5 items there are 3 rows, so only position 4 qualifies. With 6 items, positions
                // 4 and 5 both qualify.
                if (ceil((position + 1).toDouble() / spanCount).toInt() == rows) {
                    outRect.bottom = i.toInt()
                }
            }
        })
    }

    private fun reloadData() {
        // subscribe produces the list and onNext applies it to the views. Only one list is emitted
        // per reload.
        object : RxTask<List<ClassifyBean>>() {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                disposables.add(d)
            }

            override fun onNext(o: List<ClassifyBean>) {
                super.onNext(o)
                // The list and both maps are rebuilt from scratch, so cell positions and map
                // indexes match the new data.
                classifies.clear()
                classifies.addAll(o)

                // 重建索引映射
                imageIdToClassify.clear()
                imageIdToPosition.clear()
                classifies.forEachIndexed { index, classifyBean ->
                    val imageInfoBean = classifyBean.list[classifyBean.list.size - 1]
                    imageIdToClassify[imageInfoBean.imageId]=classifyBean
                    imageIdToPosition[imageInfoBean.imageId] = index
                }

                adapter?.notifyDataSetChanged()

                // The 200 ms delay gives the grid time to lay out the new rows before visible
                // positions are read; reading them sooner could return stale or no positions.
                recyclerView.postDelayed({ checkVisibleImages() }, 200)
            }

            override fun subscribe(emitter: RxEmitter<List<ClassifyBean>>) {
                super.subscribe(emitter)
                // A null result from getClassifyData throws NullPointerException here, and nothing
                // is emitted.
                val list = ContentRepository.getClassifyData()!!
                for (classifyBean in list) {
                    val imageInfoBean = classifyBean.list[classifyBean.list.size - 1]
                    val path = FilePathHelper.previewPath(imageInfoBean.previewImage)
                    val file = File(path)
                    // Marks each entry's last image present only if its preview file already
                    // exists on disk. bind and checkVisibleImages decide from this flag.
                    imageInfoBean.isExistImg = file.exists()
                }
                emitter.onNext(list)
                emitter.onComplete()
            }
        }
    }

    override fun onShow() {
        super.onShow()

        // The reload starts as soon as playEnterAnimation has attached its animations, not when
        // they finish.
        animateVisibility(true) {
            reloadData()
        }
    }

    private fun animateVisibility(visible: Boolean, endCall: (() -> Unit)?) {
        // When the dialog is not added, the animation is skipped and endCall runs at once, so
        // reloads and dismiss callbacks still happen.
        if (!isAdded) {
            endCall?.invoke()
            return
        }
        if (visible) {
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE
            val layoutParams = recyclerView.layoutParams
            // The grid height is 2/5 of the screen; a 2400 px screen gives 960 px.
            layoutParams.height = (ScreenUtil.getScreenHeight() * 2F / 5F).toInt()
            recyclerView.layoutParams = layoutParams
            // Posting delays the enter animation until fl has been laid out. fl stays invisible
            // until then.
            flView.post { playEnterAnimation(flView, this, endCall) }
        } else {
            val flView = findViewById<View>(R.id.fl_root)
            // Returning here skips endCall, so an exit already in progress is neither restarted
            // nor run twice.
            if (AnimUtils.isAnimating(flView)) {
                return
            }

            val viewBg = findViewById<View>(R.id.view_bg)
            // 初始化动画
            val alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            alphaAnimation.duration = 380
            viewBg.startAnimation(alphaAnimation)
            val translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.exit_from_bottom)
            translateAnimation.duration = 380
            translateAnimation.interpolator = LinearInterpolator()
            // The slide animation's end drives endCall; the background fade has the same duration
            // but no listener.
            translateAnimation.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    endCall?.invoke()
                }
            })
            flView.startAnimation(translateAnimation)
        }
    }

    /**
     * The animations are attached through View.animation instead of startAnimation. endCall runs
     * right after they are set, without waiting for them to end.
     */
    private fun playEnterAnimation(
        flView: View,
        dialog: ClassifyAllDialog,
        endCall: (() -> Unit)?
    ) {
        flView.visibility = View.VISIBLE

        val viewBg = dialog.findViewById<View>(R.id.view_bg)
        // 初始化动画
        val alphaAnimation =
            AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        alphaAnimation.duration = 380
        viewBg.animation = alphaAnimation
        val translateAnimation =
            AnimationUtils.loadAnimation(dialog.mContext, R.anim.enter_from_bottom)
        translateAnimation.duration = 380
        translateAnimation.interpolator = DecelerateInterpolator()
        dialog.findViewById<View>(R.id.fl_root).animation = translateAnimation
        endCall?.invoke()
    }

    /**
     * Every dismiss request, including those from onViewClick, goes through the animated path.
     */
    override fun dismiss() {
        dismissWithCallback()
    }

    override fun onDestroyView() {
        // 释放订阅
        for (subscription in disposables) {
            if (!subscription.isDisposed) {
                subscription.dispose()
            }
        }
        // This is the only place the list is emptied, so disposed entries from an animated
        // dismissal stay in it until here.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * The callbacks must be stored before show, because item clicks and dismissals read these
     * fields.
     */
    fun showWithCallbacks(
        manager: FragmentManager,
        clickCall: (Int) -> Unit,
        dismissCallback: (() -> Unit)?
    ) {
        this.dismissCallback = dismissCallback
        this.itemClickListener = clickCall
        show(manager, null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Cancel is turned off before showing, so closing goes through onViewClick or an item
        // click.
        this.setCancelable(false)
        super.show(manager, tag)
    }
}
