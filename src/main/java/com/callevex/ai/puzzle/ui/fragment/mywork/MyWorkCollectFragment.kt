/*
 * Shows the user's collected puzzle themes in a grid and, when nothing is collected, one row of
 * recommended themes instead. Loading runs queryThemes inside an Observable, which joins images to
 * themes and computes completion state; loadThemes then splits the result into the collected and
 * recommended lists on the main thread and rebuilds two lookup maps. Preview images missing on
 * disk are requested for visible cells shortly after each load and again when the collected grid's
 * scrolling settles. RxBus events change the shared theme objects in place and refresh single
 * items, or rerun the whole load when the collection changes, so the maps must be filled before
 * events can find anything.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import com.zaldelia.rxlife.rx.RxSchedulers
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.rxbus.RxBus
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.mvp.LifecycleListener
import java.io.File
import kotlin.math.abs

class MyWorkCollectFragment : BaseMvpFragment<MyWorkFragmentStubP2>(), LifecycleListener {
    /**
     * Lazy lookups; the first access happens in initViews, after the layout is inflated.
     */
    private val collectRv by lazy { findViewById(R.id.rv) as RecyclerView }
    private val recommendRv by lazy { findViewById(R.id.rv_recommend) as RecyclerView }

    /**
     * Null until initViews runs, which is why later callers use ?. on it and on adapter2.
     */
    private var adapter: BannerAdapter<ThemeInfoBean>? = null
    private var adapter2: BannerAdapter<ThemeInfoBean>? = null

    /**
     * Both lists are val and are only cleared and refilled in loadThemes, so each adapter keeps
     * working from the same list object.
     */
    private val collectThemeList = ArrayList<ThemeInfoBean>()
    private val recommendThemeList = ArrayList<ThemeInfoBean>()

    //相册id和主题的map集合
    private val atlasThemeInfoMap = HashMap<String, ThemeInfoBean>()
    /**
     * Maps image id to atlas id, so an image_play_change event can find the theme that owns the
     * played image.
     */
    private val imageAtlasMap = HashMap<String, String>()

    override fun getLayoutId(): Int = R.layout.fgm_my_work_collect

    override fun initViews() {
        super.initViews()
        setupAdapter()
        setupAdapter2()

        // The spinner inside ll_loading keeps turning until loadThemes hides that container.
        ImageUtils.startRotation(findViewById(R.id.iv_load))
    }

    private fun setupAdapter() {
        adapter = object : BannerAdapter<ThemeInfoBean>(collectThemeList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<ThemeInfoBean> {
                return ThemeViewHolder(parent, R.layout.item_collect) { v, _ ->
                    PictureActivity.start(requireContext(), v.atlasId)
                }
            }
        }
        // Both grids open PictureActivity with the theme's atlasId and ignore the click position.
        collectRv.adapter = adapter

        val layoutManage = GridLayoutManager(requireContext(), DiscoverFragment.spanCount, RecyclerView.VERTICAL, false)
        collectRv.layoutManager = layoutManage

        // Outer columns get a full gap on their outside edge and middle columns split it; with
        // spanCount 3 and gap 30, column 0 gets left 30, column 1 gets left and right 15, and
        // column 2 gets right 30. Every cell gets a top gap.
        collectRv.addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildLayoutPosition(view)
                outRect.top = DiscoverFragment.bannerGap
                if (position % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                    outRect.right = DiscoverFragment.bannerGap
                } else if (position % DiscoverFragment.spanCount == 0) {
                    outRect.left = DiscoverFragment.bannerGap
                } else {
                    outRect.right = DiscoverFragment.bannerGap / 2
                    outRect.left = DiscoverFragment.bannerGap / 2
                }
            }
        })
    }

    private fun setupAdapter2() {
        //推荐列表高度为一行
        val imgSize = (ScreenUtil.getScreenWidth() - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
        val layoutParams = recommendRv.layoutParams
        // The extra bannerGap makes room for the top offset that the item decoration adds.
        layoutParams.height = imgSize + DiscoverFragment.bannerGap
        recommendRv.layoutParams = layoutParams

        adapter2 = object : BannerAdapter<ThemeInfoBean>(recommendThemeList) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<ThemeInfoBean> {
                return ThemeViewHolder(parent, R.layout.item_collect) { v, _ ->
                    PictureActivity.start(requireContext(), v.atlasId)
                }
            }
        }
        recommendRv.adapter = adapter2

        val layoutManage = GridLayoutManager(requireContext(), DiscoverFragment.spanCount, RecyclerView.VERTICAL, false)
        recommendRv.layoutManager = layoutManage

        recommendRv.addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildLayoutPosition(view)
                outRect.top = DiscoverFragment.bannerGap
                if (position % DiscoverFragment.spanCount == DiscoverFragment.spanCount - 1) {
                    outRect.right = DiscoverFragment.bannerGap
                } else if (position % DiscoverFragment.spanCount == 0) {
                    outRect.left = DiscoverFragment.bannerGap
                } else {
                    outRect.right = DiscoverFragment.bannerGap / 2
                    outRect.left = DiscoverFragment.bannerGap / 2
                }
            }
        })
    }


    override fun initListeners() {
        super.initListeners()

        subscribeRxEvents()

        setOnClickListeners(R.id.tv_play)

        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_play), 0.9f)

        // Only the collected grid refetches on scroll; the recommended row is fetched only by the
        // delayed call after loading.
        collectRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    downloadImages(collectRv, collectThemeList)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A per-frame movement under 3 pixels counts as nearly stopped, so downloads start
                // before the idle state arrives.
                if (abs(dy) < 3) {
                    downloadImages(collectRv, collectThemeList)
                }
            }
        })
    }

    override fun loadData() {
        super.loadData()

        loadThemes()
    }


    override fun onViewClick(v: View?) {
        super.onViewClick(v)

        if (v?.id == R.id.tv_play) {
            // Only posts the event with empty data; this fragment does nothing else on the click.
            RxBus.getInstance().post(RxBusEvent("go_collect", ""))
        }
    }

    private fun loadThemes() {
        // queryThemes runs in the create block; after ioToMain the doOnNext block runs on the main
        // thread, so it can touch views.
        Observable.create<List<ThemeInfoBean>> { emitter ->
            queryThemes(emitter)
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                // The collected set is whatever SPConfig reports for each atlasId, so themes
                // uncollected elsewhere drop out on the next load.
                val list = it.filter {t -> SPConfig.isCollectTheme(t.atlasId) }
                findViewById(R.id.ll_loading).visibility = View.GONE
                // Exactly one of fl_empty and ll_recommend is visible: empty state plus
                // recommendations when nothing is collected, neither otherwise.
                findViewById(R.id.fl_empty).visibility = if (list.isNotEmpty()) View.GONE else View.VISIBLE
                findViewById(R.id.ll_recommend).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE

                collectThemeList.clear()
                collectThemeList.addAll(list)

                recommendThemeList.clear()
                // Recommendations are the first themes in query order, capped at spanCount; with 2
                // themes and spanCount 3, subList(0, 2) takes both.
                if (list.isEmpty()) {
                    val listAll = it.toList()
                    recommendThemeList.addAll(listAll.subList(0, minOf(DiscoverFragment.spanCount, listAll.size)))
                }

                atlasThemeInfoMap.clear()
                imageAtlasMap.clear()
                // Both maps and viewIndex cover every loaded theme, not only the displayed ones,
                // so viewIndex is a position in the full list rather than in either grid.
                it.forEachIndexed { j, themeInfoBean ->
                    themeInfoBean.viewIndex = j
                    atlasThemeInfoMap[themeInfoBean.atlasId] = themeInfoBean
                    themeInfoBean.list.forEach { imgInfoBean ->
                        imageAtlasMap[imgInfoBean.imageId] = themeInfoBean.atlasId
                    }
                }

                adapter2?.notifyDataSetChanged()
                adapter?.notifyDataSetChanged()

                // The 800 ms delay lets the grids lay out the new items before downloadImages
                // reads their visible positions.
                getContentView().postDelayed({
                    downloadImages(collectRv, collectThemeList)
                    downloadImages(recommendRv, recommendThemeList)
                }, 800)
            }.subscribe()
    }

    private fun queryThemes(emitter: ObservableEmitter<List<ThemeInfoBean>>) {
        val imageList = ImageInfoDao.getInstance()
            .queryAll()

        // Groups images by atlasId; images whose atlas has no matching theme are never shown.
        val imageMap = HashMap<String, ArrayList<ImageInfoBean>>()
        imageList.forEach {
            if (!imageMap.containsKey(it.atlasId)) {
                imageMap[it.atlasId] = ArrayList()
            }
            imageMap[it.atlasId]?.add(it)
        }

        val list = ArrayList<ThemeInfoBean>()
        val themeList = ThemeInfoDao.getInstance()
            .queryAll()

        themeList.forEach {
            // A theme is kept only with type 3 and at least one image, so its list is never empty;
            // bindTheme divides by that size.
            if (it.type == 3 && imageMap.containsKey(it.atlasId)) {
                it.list = imageMap[it.atlasId]

                // isExistImg decides whether a cell shows the preview or the spinner, and whether
                // downloadImages requests the file.
                it.isExistImg = File(FilePathHelper.previewPath(it.previewImage)).exists()
                var done = 0
                // Counts images played at least once; a theme with 5 images, 2 of them played,
                // gets doneCount 2.
                it.list.forEach { imgInfoBean ->
                    done += if (SPConfig.getImagePlayCount(imgInfoBean.imageId) > 0) 1 else 0
                }
                it.doneCount = done

                list.add(it)

                // An existing unLock stays true; otherwise the purchase record in SPConfig
                // decides.
                if (!it.unLock) {
                    it.unLock = SPConfig.isBuyTheme(it.atlasId)
                }
            }
        }

        // A single emission per load, so doOnNext runs once per call to loadThemes.
        emitter.onNext(list)
        emitter.onComplete()
    }

    /**
     * Both adapters pass R.layout.item_collect in the viewType slot.
     */
    private inner class ThemeViewHolder(parent: ViewGroup,
                                  viewType: Int,
                                  private val listener: BannerClickListener<ThemeInfoBean>
    ) : BannerAdapter.BaseItemHolder<ThemeInfoBean>(parent, viewType) {
        private val imageView: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val nameView: AppCompatTextView = itemView.findViewById(R.id.tv_name)
        private val numView: AppCompatTextView = itemView.findViewById(R.id.tv_num)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        private val loadingView: View = itemView.findViewById(R.id.iv_load)
        private val coinView: View = itemView.findViewById(R.id.iv_coin)
        private val vipView: View = itemView.findViewById(R.id.iv_vip)

        private var theme: ThemeInfoBean? = null

        init {
            // Same formula as the recommendation row height, which adds the top gap, so a single
            // row of cells exactly fills that row.
            val imgSize = (ScreenUtil.getScreenWidth() - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val layoutParams = itemView.layoutParams
            layoutParams.width = imgSize
            layoutParams.height = imgSize
            itemView.layoutParams = layoutParams
        }

        override fun bind(item: ThemeInfoBean?) {
            // The cast fails on a null item.
            bindTheme(item as ThemeInfoBean)
        }

        fun bindTheme(theme: ThemeInfoBean) {
            this.theme = theme

            // Runs on every bind, including rebinds from notifyItemChanged.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)

            // Integer percent; 2 of 3 done gives 200 / 3 = 66.
            progressBar.progress = theme.doneCount * 100 / theme.list.size
            numView.text = "${theme.doneCount}/${theme.list.size}"
            nameView.text = theme.name
            // The coin shows only on locked themes with isVip 0; the VIP badge only on locked
            // themes with isVip 1 while not subscribed. Unlocking hides both.
            coinView.visibility = if (theme.unLock || theme.isVip != 0) View.GONE else View.VISIBLE
            vipView.visibility = if (theme.unLock || theme.isVip != 1 || ImageUtils.isSubscribed()) View.GONE else View.VISIBLE

            // When the file is missing, the spinner stays until image_download_done_change sets
            // isExistImg and rebinds this item.
            if (theme.isExistImg) {
                loadingView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(imageView.context, FilePathHelper.previewPath(theme.previewImage), imageView, false, theme.pixelpic)
            } else {
                loadingView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            super.onClick(v)

            MusicController.playSoundEffect()

            // Sends the theme bound last, which is null only if bind has not run.
            listener.onItemClick(theme, absoluteAdapterPosition)
        }
    }

    /**
     * Requests previews for visible cells from last to first. The bounds check skips -1, returned
     * when nothing is visible, and positions beyond the list. Each download is tagged with
     * atlasTag so its completion event can be mapped back to a theme.
     */
    private fun downloadImages(rv: RecyclerView, list: List<ThemeInfoBean>) {
        if (list.isEmpty()) return
        val manager = (rv.layoutManager as? GridLayoutManager) ?: return
        val firstPosition = manager.findFirstVisibleItemPosition()
        val lastPosition = manager.findLastVisibleItemPosition()
        for (j in lastPosition downTo firstPosition) {
            if (j > -1 && j < list.size) {
                val theme = list[j]
                if (!theme.isExistImg) {
                    ImageDownloadManager.download(ImageDownloadManager.atlasTag(theme.atlasId), GameRules.getPreviewUrl(theme.previewImage), FilePathHelper.previewPath(theme.previewImage))
                }
            }
        }
    }

    private fun subscribeRxEvents() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                it.event == "sub_change"
                        || it.event == "image_download_done_change"
                        || it.event == "image_play_change"
                        || it.event == "theme_buy"
                        || it.event == "theme_collect"
            }
            .compose(bindUntilDestroy())
            .subscribe({
                when (it.event) {
                    "sub_change" -> {
                        // A subscription change can only flip the VIP badge, which depends on
                        // ImageUtils.isSubscribed at bind time, so both grids rebind fully.
                        adapter?.notifyDataSetChanged()
                        adapter2?.notifyDataSetChanged()
                    }
                    "image_download_done_change" -> {
                        val puzzleExtra = it.data as PuzzleExtra
                        val imageId = puzzleExtra.tag as String
                        // Only tags built by atlasTag pass, so downloads started elsewhere are
                        // ignored here.
                        if (ImageDownloadManager.isAtlasTag(imageId)) {
                            val atlasId = ImageDownloadManager.idOf(imageId)
                            if (atlasThemeInfoMap.containsKey(atlasId)) {
                                val themeInfoBean = atlasThemeInfoMap[atlasId]!!
                                themeInfoBean.isExistImg = true
                                notifyAtlasItemChanged(atlasId)
                            }
                        }
                    }
                    "image_play_change" -> {
                        val playSettings = it.data as PuzzleSettings
                        // The event's title is looked up as an image id; ids not loaded here are
                        // skipped.
                        if (imageAtlasMap.containsKey(playSettings.title) && playSettings.ratio == 1f) {
                            //完整游戏的
                            val atlasId = imageAtlasMap[playSettings.title]!!
                            val themeInfoBean = atlasThemeInfoMap[atlasId]!!
                            // Recounted from SPConfig rather than incremented, so replaying an
                            // already played image does not raise the count.
                            themeInfoBean.doneCount = 0
                            themeInfoBean.list.forEach { imgInfoBean ->
                                if (SPConfig.getImagePlayCount(imgInfoBean.imageId) > 0) themeInfoBean.doneCount += 1
                            }
                            notifyAtlasItemChanged(atlasId)
                        }
                    }
                    "theme_buy" -> {
                        val atlasId = it.data as String
                        if (atlasThemeInfoMap.containsKey(atlasId)) {
                            val themeInfoBean = atlasThemeInfoMap[atlasId]!!
                            // Setting unLock hides both the coin and the VIP badge on the next
                            // bind.
                            themeInfoBean.unLock = true
                            notifyAtlasItemChanged(atlasId)
                        }
                    }
                    "theme_collect" -> {
                        // Collecting or uncollecting changes which themes belong in each list, so
                        // everything is queried again.
                        loadThemes()
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Finds the theme's position in each displayed list by atlasId and rebinds the first match;
     * viewIndex cannot be used because it indexes the full list. Themes shown in neither grid
     * cause no refresh.
     */
    private fun notifyAtlasItemChanged(atlasId: String) {
        var index = 0
        for (t in collectThemeList) {
            if (t.atlasId == atlasId) {
                adapter?.notifyItemChanged(index)
                break
            }

            index += 1
        }

        var index2 = 0
        for (t in recommendThemeList) {
            if (t.atlasId == atlasId) {
                adapter2?.notifyItemChanged(index2)
                break
            }

            index2 += 1
        }
    }

    override fun createPresenter(): MyWorkFragmentStubP2 {
        return MyWorkFragmentStubP2()
    }
}
