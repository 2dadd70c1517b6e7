/*
 * Shows the collection grid of puzzle themes, with each cell showing its preview, name, completion
 * progress and lock badges. loadData calls loadThemes. loadThemes has queryThemes group every
 * stored image by atlasId and keep only the themes that own images, then fills themeList (which
 * the BannerAdapter renders) and two lookup maps. Visible cells start preview downloads when
 * scrolling settles and shortly after each load. RxBus events then patch single themes through
 * those maps and viewIndex, so the maps must be rebuilt whenever themeList changes.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import java.io.File
import kotlin.math.abs
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

class CollectFragment : BaseMvpFragment<CollectPresenter>(), LifecycleListener {
    /**
     * Backing list handed to the adapter in setupRecyclerView; it is cleared and refilled in
     * place, so the adapter keeps the same instance.
     */
    private val themeList = ArrayList<ThemeInfoBean>()

    /**
     * Keyed by atlasId; the values are the same objects held in themeList, so a flag changed
     * through this map shows when that cell is rebound.
     */
    private val themesByAtlasId = HashMap<String, ThemeInfoBean>() // 所有主题

    /**
     * Lets image_play_change resolve an imageId, which arrives as the settings title, back to its
     * theme.
     */
    private val atlasIdByImageId =
        HashMap<String, String>() // 所有图片绑定到哪个主题
    private var adapter: BannerAdapter<Any>? = null

    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.rv) as RecyclerView
    }

    override fun initListeners() {
        super.initListeners()
        subscribeRxBus()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The idle state catches the end of a fling, when the visible positions have
                // stopped changing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    downloadImagesInView()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A small vertical delta covers slow drags and the zero-delta callback
                // RecyclerView sends after layout, so downloads can start without waiting for
                // idle.
                if (abs(dy) < 3) {
                    downloadImagesInView()
                }
            }
        })
    }

    override fun initViews() {
        super.initViews()
        val progressBar = findViewById(R.id.iv_load)
        ImageUtils.startRotation(progressBar)

        setupRecyclerView()
    }

    override fun loadData() {
        super.loadData()
        loadThemes()
    }

    override fun createPresenter(): CollectPresenter {
        return CollectPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fgm_collect
    }

    /**
     * Starts preview downloads for on-screen themes that have no local preview file; completion
     * comes back as an image_download_done_change event carrying the atlas tag. Positions map
     * straight onto themeList because the adapter is built on that list.
     */
    private fun downloadImagesInView() {
        recyclerView.layoutManager?.let { layoutManager ->
            if (layoutManager is GridLayoutManager) {
                val first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()

                for (index in last downTo first) {
                    // Skips -1, which the layout manager returns when nothing is visible, and any
                    // position beyond the current list size.
                    if (index > -1 && index < themeList.size) {
                        themeList[index].let {
                            if (!it.isExistImg) {
                                ImageDownloadManager.download(
                                    ImageDownloadManager.atlasTag(it.atlasId),
                                    GameRules.getPreviewUrl(it.previewImage),
                                    FilePathHelper.previewPath(it.previewImage)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the five events below pass the filter, and the subscription lasts until the fragment is
     * destroyed; an exception thrown in a handler goes to the error callback and ends the stream.
     */
    private fun subscribeRxBus() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { o: RxBusEvent<*> ->
                return@filter when (o.event) {
                    "sub_change",
                    "image_download_done_change",
                    "on_resources_refresh",
                    "image_play_change",
                    "theme_buy" -> true

                    else -> false
                }
            }
            .compose(bindUntilDestroy())
            .subscribe({ o: RxBusEvent<*> ->
                when (o.event) {
                    // 订阅变化
                    "sub_change" -> {
                        // Full refresh, because the VIP badge on every locked VIP cell depends on
                        // the subscription state read in bindTheme.
                        adapter?.notifyDataSetChanged()
                    }
                    // 图集下载完成
                    "image_download_done_change" -> {
                        val extra = o.data as PuzzleExtra
                        val tag = (extra.tag as String)

                        // Only atlas-tagged downloads concern this screen, and ids not found in
                        // themesByAtlasId are ignored.
                        if (ImageDownloadManager.isAtlasTag(tag)) {
                            val atlasId = ImageDownloadManager.idOf(tag)
                            if (themesByAtlasId.containsKey(atlasId)) {
                                val theme = themesByAtlasId[atlasId]!!
                                // Marks the preview as present so bindTheme loads it instead of
                                // the spinner; viewIndex is the adapter position assigned in
                                // loadThemes.
                                theme.isExistImg = true
                                adapter?.notifyItemChanged(theme.viewIndex)
                            }
                        }
                    }
                    // 资源刷新
                    "on_resources_refresh" -> {
                        // Reloads whenever the repository holds themes, so a first load that
                        // ran before they arrived is filled in.
                        if (ContentRepository.getThemes().isNotEmpty()) loadThemes()
                    }

                    "image_play_change" -> {
                        val settings = o.data as PuzzleSettings
                        // Acts only when the played image belongs to a listed theme and ratio
                        // equals 1f. The done count is recomputed from stored play counts rather
                        // than incremented, so replaying an image does not count it twice.
                        if (atlasIdByImageId.containsKey(settings.title) && settings.ratio == 1f) {
                            val atlasId = atlasIdByImageId[settings.title]!!
                            val theme = themesByAtlasId[atlasId]!!
                            val items = theme.list
                            var doneCount = 0
                            for (item in items) {
                                if (SPConfig.getImagePlayCount(item.imageId) > 0) {
                                    doneCount++
                                }
                            }
                            theme.doneCount = doneCount
                            adapter?.notifyItemChanged(themesByAtlasId[atlasId]!!.viewIndex)
                        }
                    }

                    "theme_buy" -> {
                        // The payload is the bought atlasId; setting unLock hides both the coin
                        // and VIP badges on rebind.
                        val atlasId = o.data as String
                        if (themesByAtlasId.containsKey(atlasId)) {
                            val theme = themesByAtlasId[atlasId]!!
                            theme.unLock = true
                            adapter?.notifyItemChanged(theme.viewIndex)
                        }
                    }
                }
            }) { it: Throwable -> it.printStackTrace() }
    }

    private fun setupRecyclerView() {
        // A click opens PictureActivity for the bound theme's atlasId; the position argument is
        // not used.
        adapter = object : BannerAdapter<Any>(themeList) {

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int,
            ): BannerAdapter.BaseItemHolder<Any> {
                return ThemeViewHolder(
                    parent, R.layout.item_collect
                ) { bean, _ ->
                    PictureActivity.start(
                        requireContext(),
                        (bean as ThemeInfoBean).atlasId
                    )
                }
            }
        }
        recyclerView.adapter = adapter

        // The column count is DiscoverFragment.spanCount, the same value used for the cell width
        // and by GridSpacingDecoration, so the cells fill each row.
        val gridLayoutManager =
            GridLayoutManager(
                requireContext(),
                DiscoverFragment.spanCount,
                RecyclerView.VERTICAL,
                false
            )
        recyclerView.layoutManager = gridLayoutManager

        recyclerView.addItemDecoration(
            GridSpacingDecoration()
        )
    }

    private fun loadThemes(){
        // Copies the repository's themes into a new list before the query. The bean objects
        // themselves are shared, so queryThemes sets its flags on the repository's objects.
        val allThemes = ArrayList<ThemeInfoBean>()
        allThemes.addAll(ContentRepository.getThemes())

        Observable.create<List<ThemeInfoBean>> {
            queryThemes(allThemes, it)
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext { its ->
                findViewById(R.id.ll_loading).visibility = View.GONE

                // Refills the list in place, then renumbers viewIndex and rebuilds both maps so
                // later events find the right cell.
                themeList.clear()
                themeList.addAll(its)

                themesByAtlasId.clear()
                atlasIdByImageId.clear()
                themeList.forEachIndexed { index, themeInfoBean ->
                    themeInfoBean.viewIndex = index
                    themesByAtlasId[themeInfoBean.atlasId] = themeInfoBean

                    themeInfoBean.list.forEach {
                        atlasIdByImageId[it.imageId] = themeInfoBean.atlasId
                    }
                }
                adapter?.notifyDataSetChanged()

                //init download
                recyclerView.postDelayed({
                    // The 100 ms delay lets the grid lay out the new items, so the visible
                    // positions are valid when downloads start.
                    downloadImagesInView()
                }, 100)
            }.subscribe()
    }

    /**
     * Groups all stored images by atlasId and keeps only the themes with at least one image, so
     * every emitted theme's list is non-empty. For example, images x and y in atlas a and none in
     * atlas b emit theme a with two items and drop b. Each kept theme also gets its purchase
     * state, whether its preview file exists, and how many of its images have a play count above
     * zero.
     */
    private fun queryThemes(
        allThemes: ArrayList<ThemeInfoBean>,
        obs: ObservableEmitter<List<ThemeInfoBean>>,
    ) {
        val list = ImageInfoDao.getInstance().queryAll()

        val cacheTemp = HashMap<String, ArrayList<ImageInfoBean>>()

        list.forEach {
            if (!cacheTemp.containsKey(it.atlasId)) {
                cacheTemp[it.atlasId] = ArrayList()
            }
            cacheTemp[it.atlasId]!!.add(it)
        }

        val themeList = ArrayList<ThemeInfoBean>()
        allThemes.forEach {
            if (cacheTemp.containsKey(it.atlasId)) {
                it.unLock = SPConfig.isBuyTheme(it.atlasId)
                it.list = cacheTemp[it.atlasId]
                val newImgPath = FilePathHelper.previewPath(it.previewImage)
                it.isExistImg = File(newImgPath).exists()

                var doneCount = 0
                it.list.forEach { item ->
                    if (SPConfig.getImagePlayCount(item.imageId) > 0) {
                        doneCount++
                    }
                }
                it.doneCount = doneCount

                themeList.add(it)
            }
        }
        obs.onNext(themeList)
    }

    private inner class ThemeViewHolder(
        group: ViewGroup,
        layoutId: Int,
        onItemClickListener: BannerClickListener<Any>,
    ) :
        BannerAdapter.BaseItemHolder<Any>(group, layoutId) {

        /**
         * Set on each bind, so onClick reports the theme currently shown in this cell.
         */
        private var theme: ThemeInfoBean? = null
        private val itemClickListener: BannerClickListener<Any> = onItemClickListener
        private val newTagView: AppCompatImageView = itemView.findViewById(R.id.iv_new_tag)
        private val imageView: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val nameView: AppCompatTextView = itemView.findViewById(R.id.tv_name)
        private val countView: AppCompatTextView = itemView.findViewById(R.id.tv_num)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        private val loadView = itemView.findViewById<View>(R.id.iv_load)
        private val coinView = itemView.findViewById<View>(R.id.iv_coin)
        private val vipView = itemView.findViewById<View>(R.id.iv_vip)

        init {
            val screenWidth = ScreenUtil.getScreenWidth()

            // Cells are square: the screen width minus two gaps, split across the columns. For
            // example, 1080 px with a gap of 12 and three columns gives (1080 - 24) / 3 = 352 px.
            val itemWidth = (screenWidth - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount

            itemView.layoutParams.let {
                it.width = itemWidth
                it.height = itemWidth
                itemView.layoutParams = it
            }
        }

        override fun bind(`object`: Any?) {
            bindTheme(`object` as ThemeInfoBean)
        }

        fun bindTheme(item: ThemeInfoBean) {
            theme = item
            ScaleTouchEffect.attachTouchScale(itemView, 0.95F)
            newTagView.visibility = if (item.isNew) View.VISIBLE else View.GONE

            // Integer percent; 2 of 3 done gives 200 / 3 = 66. Themes reaching the grid come from
            // queryThemes, so their list is non-empty.
            progressBar.progress = item.doneCount * 100 / item.list.size
            countView.text = "${item.doneCount}/${item.list.size}"

            nameView.text = item.name
            // The coin badge marks locked non-VIP themes. The VIP badge marks locked themes with
            // isVip 1, but only while the user is not subscribed, so a subscriber sees neither
            // badge.
            coinView.visibility =
                if (!item.unLock && item.isVip == 0) View.VISIBLE else View.GONE
            vipView.visibility =
                if (!item.unLock && item.isVip == 1 && !ImageUtils.isSubscribed()) View.VISIBLE else View.GONE
            // Without a local preview the spinner shows until image_download_done_change sets
            // isExistImg and rebinds the cell.
            if (item.isExistImg) {
                loadView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(
                    imageView.context,
                    FilePathHelper.previewPath(item.previewImage),
                    imageView,
                    false,
                    item.pixelpic
                )
            } else {
                loadView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            super.onClick(v)
            MusicController.playSoundEffect()
            itemClickListener.onItemClick(theme, absoluteAdapterPosition)
        }
    }
}
