/*
 * Builds an events screen from ContentRepository's activity list. The first two entries become
 * full-width banner views inflated into a vertical layout, the next five fill an auto-advancing
 * recommend carousel, and the rest are sorted by type code 0, 1 or 2 into theme, card and puzzle
 * rows of at most five each. Each section keeps a list field refilled in place plus an
 * id-to-position map, so an RxBus download-done event carrying an activity tag can flip that
 * bean's isExistImg flag and refresh only its row or banner view. Beans without a local image show
 * a loading view and queue a download when they are built or scroll into view. A main-thread
 * Handler advances the carousel every four seconds; it is paused in onPause and during loading,
 * and pushed back to eight seconds on touch.
 */
package com.callevex.ai.puzzle.ui.fragment

import adapter.BannerClickListener
import adapter.BannerAdapter as BaseRecyclerAdapter
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.lib.ui.view.indicator.PagerLinearManager
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.ui.activity.EventAllActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.mvp.LifecycleListener
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

class EventsFragment : BaseMvpFragment<FragmentStubK1>(), LifecycleListener {
    /**
     * Starts downloads for visible beans that lack images once scrolling settles. It holds the
     * same list instance that updateIndexMap later clears and refills, so each check sees the
     * current contents.
     */
    private inner class ImageLoadScrollListener(private val items: List<ActivityBean>) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            super.onScrollStateChanged(rv, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                checkVisibleItems(rv, items)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Also checks during slow horizontal movement of under 3 px per callback. For example,
            // a dx of 2 triggers a check, while a fling step of 40 does not.
            if (Math.abs(dx) < 3) checkVisibleItems(recyclerView, items);
        }
    }

    /**
     * Adapter for the four horizontal rows. showTitle comes from setupRecyclerView's infinite
     * flag, so only the recommend carousel shows type badges. Every item click opens the bean
     * through ImageUtils.openActivityBean.
     */
    private inner class BannerAdapter(list: MutableList<ActivityBean>, private val showTitle: Boolean) : BaseRecyclerAdapter<ActivityBean>(list) {
        public override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BaseRecyclerAdapter.BaseItemHolder<ActivityBean> {
            return BannerViewHolder(
                parent,
                R.layout.item_events2_banner,
                showTitle,
                object : BannerClickListener<ActivityBean> {
                    override fun onItemClick(bean: ActivityBean?, position: Int) {
                        ImageUtils.openActivityBean(requireContext(), bean!!)
                    }
                }
            )
        }
    }

    private inner class BannerViewHolder(
        group: ViewGroup,
        layoutRes: Int,
        private val showTitle: Boolean,
        private val listener: BannerClickListener<ActivityBean>
    ) : BaseRecyclerAdapter.BaseItemHolder<ActivityBean>(group, layoutRes) {
        private val imageView: AppCompatImageView
        private val loadingView: View
        private val titleView: AppCompatTextView
        private var bean: ActivityBean? = null

        init {
            this.imageView = itemView.findViewById<AppCompatImageView>(R.id.iv_image)
            this.loadingView = itemView.findViewById<View>(R.id.iv_load)
            this.titleView = itemView.findViewById<AppCompatTextView>(R.id.tv_flag)
            // Height keeps a 1004:467 ratio to the fragment-wide bannerWidth. For example, with a
            // 1080 px screen and a 33 px padding, the width is (1080-33)*7/8 = 916 and the height
            // is 916*467/1004 = 426 after truncation.
            val h = (bannerWidth * 467 / 1004.0f).toInt()
            val params: ViewGroup.LayoutParams = this.itemView.layoutParams
            params.width = bannerWidth
            params.height = h
            itemView.layoutParams = params
        }

        override fun bind(item: ActivityBean?) {
            bindBanner(item as ActivityBean)
        }

        /**
         * 绑定数据到ViewHolder
         */
        fun bindBanner(bean: ActivityBean) {
            this.bean = bean
            // Runs on each bind, so a recycled holder gets the press-scale effect with its new
            // item.
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            if (showTitle) {
                titleView.visibility = View.VISIBLE
                bindTitle(bean, titleView)
            } else {
                titleView.visibility = View.GONE
            }
            // isExistImg decides between the local banner file and the loading placeholder.
            // markImageReady sets it to true when the download event arrives and then calls
            // notifyItemChanged, which rebinds this holder.
            if (bean.isExistImg) {
                loadingView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                ImageUtils.loadImage(imageView.context, FilePathHelper.bannerPath(bean.smallIcon), imageView)
            } else {
                loadingView.visibility = View.VISIBLE
                imageView.visibility = View.GONE
            }
        }

        /**
         * Plays the sound effect, then reports the bean last bound to this holder together with
         * its absolute adapter position.
         */
        override fun onClick(view: View) {
            super.onClick(view)
            MusicController.playSoundEffect()
            // 调用外部传入的点击监听器，传递点击的事件对象
            listener.onItemClick(bean, this.absoluteAdapterPosition)
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView(
        recyclerView: RecyclerView,
        list: MutableList<ActivityBean>,
        infinite: Boolean = false
    ): BaseRecyclerAdapter<ActivityBean> {
        // The infinite flag doubles as the adapter's showTitle argument.
        val adapter = BannerAdapter(list, infinite)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(this.requireContext(), RecyclerView.HORIZONTAL, false))
        // The first item gets a full bannerPadding on its left and every item gets half a padding
        // on each other side. For example, a padding of 33 gives 33 px before the first item and
        // 16+16 = 32 px between neighbours.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                outRect.left = if (position == 0) bannerPadding else bannerPadding / 2
                outRect.right = bannerPadding / 2
            }
        } )
        return adapter
    }

    // 推荐活动列表
    private val recommendList: MutableList<ActivityBean> = ArrayList<ActivityBean>()

    // 拼图主题列表
    private val themeList: MutableList<ActivityBean> = ArrayList<ActivityBean>()

    // 拼图活动列表
    private val puzzleList: MutableList<ActivityBean> = ArrayList<ActivityBean>()

    // 卡片活动列表
    private val cardList: MutableList<ActivityBean> = ArrayList<ActivityBean>()


    /**
     * Each view reference is resolved lazily on first access, then cached for the fragment's
     * lifetime.
     */
    private val recommendRecycler: RecyclerView by lazy{
        findViewById(R.id.rv_recommend) as RecyclerView
    }

    private val themeRecycler: RecyclerView by lazy {
        findViewById(R.id.rv_theme) as RecyclerView
    }

    private val cardRecycler: RecyclerView by lazy {
        findViewById(R.id.rv_card) as RecyclerView
    }

    private val puzzleRecycler: RecyclerView by lazy {
        findViewById(R.id.rv_puzzle) as RecyclerView
    }

    private val newEventLayout: LinearLayoutCompat by lazy {
        findViewById(R.id.ll_new_event) as LinearLayoutCompat
    }

    /**
     * initViews installs this in place of the LinearLayoutManager that setupRecyclerView set on
     * the recommend row. scrollToNextItem reads its first fully visible position.
     */
    private val pagerManager: PagerLinearManager by lazy {
        PagerLinearManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }

    /**
     * Assigned in initViews. markImageReady accepts them being null.
     */
    private var recommendAdapter: BaseRecyclerAdapter<ActivityBean>? = null
    private var themeAdapter: BaseRecyclerAdapter<ActivityBean>? = null
    private var cardAdapter: BaseRecyclerAdapter<ActivityBean>? = null
    private var puzzleAdapter: BaseRecyclerAdapter<ActivityBean>? = null

    /**
     * Beans for the two banners inflated into newEventLayout. This list is refilled in place by
     * fillBannerList.
     */
    private val bannerList: MutableList<ActivityBean> = ArrayList<ActivityBean>()

    // 索引映射
    private val recommendIndexMap: HashMap<String, Int> = HashMap<String, Int>()
    private val themeIndexMap: HashMap<String, Int> = HashMap<String, Int>()
    private val puzzleIndexMap: HashMap<String, Int> = HashMap<String, Int>()
    private val cardIndexMap: HashMap<String, Int> = HashMap<String, Int>()

    /**
     * Maps a banner id to its position in bannerList. Together with bannerViews, it lets a
     * download event find the bean and the view to rebind.
     */
    private val bannerIndexMap: HashMap<String, Int> = HashMap<String, Int>()

    private val bannerPadding = ScreenUtil.dpToPx(11f).toInt()
    /**
     * Item width for the horizontal rows: seven eighths of the screen width after one padding is
     * taken off, which leaves about an eighth of the row for the neighbouring item.
     */
    private val bannerWidth = (ScreenUtil.getScreenWidth() - bannerPadding) * 7 / 8
    /**
     * Maps a banner id to its inflated view. fillBannerList clears and rebuilds it together with
     * newEventLayout's children.
     */
    private val bannerViews: HashMap<String, View> = HashMap<String, View>()

    private val AUTO_SCROLL_DELAY: Long = 4000
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Runs scrollToNextItem and then re-posts itself, so one posted tick keeps the carousel
     * advancing every AUTO_SCROLL_DELAY until removeCallbacks cancels it.
     */
    private val autoScrollTask: Runnable = object : Runnable {
        override fun run() {
            scrollToNextItem()
            scheduleAutoScroll()
        }
    }

    // 增加手动滑动后的暂停时间
    private val MANUAL_SCROLL_DELAY: Long = AUTO_SCROLL_DELAY * 2

    private fun scrollToNextItem() {
        if (recommendList.size == 0) return

        // When no item is fully visible this returns -1, which makes the next position 0.
        val currentPosition = pagerManager.findFirstCompletelyVisibleItemPosition()
        var nextPosition = currentPosition + 1

        // Wraps back to 0 once the next position reaches Int.MAX_VALUE.
        if (nextPosition >= Int.MAX_VALUE) nextPosition = 0

        recommendRecycler.smoothScrollToPosition(nextPosition)
    }

    private fun scheduleAutoScroll(delayMillis: Long = AUTO_SCROLL_DELAY) {
        // Removing first keeps at most one pending tick, so repeated touches or resumes only move
        // the deadline and never stack scrolls.
        handler.removeCallbacks(autoScrollTask)
        handler.postDelayed(autoScrollTask, delayMillis)
    }

    private fun setAutoScrollEnabled(enabled: Boolean) {
        if (enabled) {
            scheduleAutoScroll() // 启动自动滚动
        } else {
            handler.removeCallbacks(autoScrollTask) // 停止自动滚动
        }
    }

    /**
     * 重置活动
     */
    private fun loadEvents() {
        // 每次加载活动都编辑暂时停止自动滚动
        setAutoScrollEnabled(false)

        val activities = ContentRepository.getActivityData()
        // Hides the loading block once the repository data is in hand, even if the list is empty.
        findViewById(R.id.ll_loading).setVisibility(View.GONE)
        // Consumes the list front to back. With 20 activities, indices 0-1 go to the banners, 2-6
        // go to the carousel, and doneIndex ends at 7. With 3 activities, the carousel gets only
        // index 2 and doneIndex ends at 3.
        var  doneIndex = 0
        // 分组活动
        val actQu = ArrayList<ActivityBean>()
        for (index in 0..1) {
            if (index < activities.size) {
                actQu.add(activities[index])
                doneIndex += 1
            }
        }

        // 推荐活动列表
        val rec = ArrayList<ActivityBean>()
        for (index in doneIndex..doneIndex + 4) {
            if (index < activities.size) {
                rec.add(activities[index])
                doneIndex += 1
            }
        }

        // Theme, card and puzzle each scan the remainder from doneIndex on, keeping only their own
        // type code (0, 1 or 2). The three scans are independent, while banner and carousel
        // entries never reappear in them.
        val themeList = ArrayList<ActivityBean>()
        for (i in doneIndex..<activities.size) {
            if (i < activities.size && activities[i].type == 0) {
                themeList.add(activities[i])
            }

            // The size check runs after the add, so the loop stops only once the fifth match has
            // been collected.
            if (themeList.size > 4) break
        }

        val cardList = ArrayList<ActivityBean>()
        for (i in doneIndex..<activities.size) {
            if (i < activities.size && activities[i].type == 1) {
                cardList.add(activities[i])
            }
            if (cardList.size > 4) break
        }

        val puzzleList = ArrayList<ActivityBean>()
        for (i in doneIndex..<activities.size) {
            if (i < activities.size && activities[i].type == 2) {
                puzzleList.add(activities[i])
            }
            if (puzzleList.size > 4) break
        }

        // 更新列表和适配器
        updateListAndAdapter(
            recommendRecycler, rec,
            this.recommendList, recommendIndexMap
        )

        // 填充活动列表
        fillBannerList(actQu, bannerList, this.bannerIndexMap)

        updateListAndAdapter(
            themeRecycler, themeList, this.themeList, themeIndexMap
        )

        updateListAndAdapter(
            cardRecycler, cardList, this.cardList,
            cardIndexMap
        )

        updateListAndAdapter(
            puzzleRecycler, puzzleList, this.puzzleList,
            puzzleIndexMap
        )

        // 更新可见性
        themeRecycler.setVisibility(if (this.themeList.isEmpty()) View.GONE else View.VISIBLE)
        // Each section header copies its row's visibility, so an empty category hides both. The
        // recommend row is never hidden here.
        findViewById(R.id.ll_history_theme).setVisibility(themeRecycler.getVisibility())

        cardRecycler.setVisibility(if (this.cardList.isEmpty()) View.GONE else View.VISIBLE)
        findViewById(R.id.ll_history_card).setVisibility(cardRecycler.getVisibility())

        puzzleRecycler.setVisibility(if (this.puzzleList.isEmpty()) View.GONE else View.VISIBLE)
        findViewById(R.id.ll_history_puzzle).setVisibility(
            puzzleRecycler.getVisibility()
        )

        // 启动自动滚动
        setAutoScrollEnabled(true)
    }

    private fun fillBannerList(
        act: MutableList<ActivityBean>,
        bannerList: MutableList<ActivityBean>,
        indexMap: HashMap<String, Int>
    ) {
        // Refills bannerList and bannerIndexMap first, then discards the old banner views and
        // builds one new view per bean.
        updateIndexMap(act, bannerList, indexMap)

        newEventLayout.removeAllViews()

        bannerViews.clear()
        // This local value shadows the field: the full screen width minus padding on both sides.
        // For example, 1080 - 2*33 = 1014 px wide and 1014*467/1004 = 471 px tall.
        val bannerWidth = ScreenUtil.getScreenWidth() - this.bannerPadding * 2

        for (bean in bannerList) {
            val bannerView: View =
                layoutInflater.inflate(R.layout.item_events2_banner, null)
            // The view is added before its params are read. Inflating with a null parent leaves
            // layoutParams unset, and addView supplies the parent's default margin params that the
            // cast below needs.
            newEventLayout.addView(bannerView)
            bannerViews.put(bean.id, bannerView)
            val params = bannerView.layoutParams as ViewGroup.MarginLayoutParams
            params.width = bannerWidth
            val h = (bannerWidth * 467 / 1004.0f).toInt()
            params.height = h
            // Sets a left margin of one bannerPadding and places each banner 15 dp below the view
            // before it.
            params.setMargins(this.bannerPadding, ScreenUtil.dpToPx(15f).toInt(), 0, 0)
            bannerView.setLayoutParams(params)

            val textView =
                bannerView.findViewById<AppCompatTextView>(R.id.tv_flag)
            // Banners always show the type badge, unlike the horizontal rows.
            bindTitle(bean, textView)

            bindBannerImage(bean, bannerView)

            // Banners have no scroll listener, so a missing image is requested here when the view
            // is built.
            if (!bean.isExistImg) {
                val manager = ImageDownloadManager
                val path =
                    ImageDownloadManager.activityTag(bean.id)
                val url = GameRules.getBannerUrl(bean.smallIcon)
                manager.download(path, url, FilePathHelper.bannerPath(bean.smallIcon))
            }

            bannerView.setOnClickListener(View.OnClickListener {
                ImageUtils.openActivityBean(
                    requireContext(),
                    bean
                )
            })
            ScaleTouchEffect.attachTouchScale(bannerView, 0.95f)
        }
    }

    private fun updateListAndAdapter(
        recyclerView: RecyclerView,
        newData: MutableList<ActivityBean>,
        oldData: MutableList<ActivityBean>,
        indexMap: HashMap<String, Int>
    ) {
        // Refills the caller's list and id map in place, then redraws the whole row.
        updateIndexMap(newData, oldData, indexMap)

        val adapter = recyclerView.getAdapter()
        adapter?.notifyDataSetChanged()

        // The 100 ms delay means visible positions are read after the refreshed row is laid out,
        // so downloads start only for on-screen beans that still lack images.
        recyclerView.postDelayed(Runnable { checkVisibleItems(recyclerView, oldData) }, 100)
    }


    /**
     * Performs the same image-or-placeholder toggle as bindBanner, for banner views that download
     * events rebind directly.
     */
    private fun bindBannerImage(bean: ActivityBean, bannerView: View) {
        val imageView = bannerView.findViewById<AppCompatImageView>(R.id.iv_image)
        val loadingView = bannerView.findViewById<View>(R.id.iv_load)

        if (bean.isExistImg) {
            loadingView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            ImageUtils.loadImage(
                imageView.context,
                FilePathHelper.bannerPath(bean.smallIcon),
                imageView
            )
        } else {
            loadingView.visibility = View.VISIBLE
            imageView.visibility = View.GONE
        }
    }

    /**
     * Type codes 0, 1 and 2 choose the theme, card or puzzle badge. Any other type leaves the
     * badge's current background and text unchanged.
     */
    private fun bindTitle(bean: ActivityBean, titleView: AppCompatTextView) {
        when (bean.type) {
            0 -> {
                titleView.setBackgroundResource(R.drawable.ic_event_album_title_bg)
                titleView.text = getString(R.string.jig_event_title_theme)
            }

            1 -> {
                titleView.setBackgroundResource(R.drawable.ic_event_card_title_bg)
                titleView.text = getString(R.string.jig_event_title_card)
            }

            2 -> {
                titleView.setBackgroundResource(R.drawable.ic_event_puzzle_title_bg)
                titleView.text = getString(R.string.jig_event_title_puzzle)
            }
        }
    }

    private fun checkVisibleItems(
        recyclerView: RecyclerView,
        dataList: List<ActivityBean>
    ) {
        val layoutManager = recyclerView.getLayoutManager()
        if (layoutManager is LinearLayoutManager) {
            val lmManager = layoutManager
            val firstVisible = lmManager.findFirstVisibleItemPosition()
            val lastVisible = lmManager.findLastVisibleItemPosition()
            // Walks visible positions from last to first. It skips -1, which means nothing is
            // visible, and any position at or beyond the list size.
            for (i in lastVisible downTo firstVisible) {
                if (i <= -1 || i >= dataList.size) continue

                val bean: ActivityBean = dataList.get(i)
                if (bean.isExistImg) continue

                // The download tag is built from the bean id, and the download-done handler
                // recovers that id with idOf.
                val manager = ImageDownloadManager
                val path =
                    ImageDownloadManager.activityTag(bean.id)
                val url = GameRules.getBannerUrl(bean.smallIcon)
                manager.download(path, url, FilePathHelper.bannerPath(bean.smallIcon))
            }
        }
    }

    private fun updateIndexMap(
        list: MutableList<ActivityBean>,
        actList: MutableList<ActivityBean>,
        indexMap: HashMap<String, Int>
    ) {
        // Clears and refills the target list instead of replacing it, so the instance handed to
        // the adapters and scroll listeners stays current.
        actList.clear()
        indexMap.clear()
        actList.addAll(list)
        var i = 0
        // Positions follow the new order. If ids repeat, the later position wins; for example, ids
        // [a, b, a] map a to 2 and b to 1.
        for (bean in actList) {
            indexMap.put(bean.id, i++)
        }
    }

    private fun markImageReady(
        id: String,
        adapter: BaseRecyclerAdapter<ActivityBean>?,
        dataList: MutableList<ActivityBean>,
        indexMap: HashMap<String, Int>
    ) {
        // Ids not in this section are ignored, so each download event can be offered to every
        // section.
        if (indexMap.containsKey(id)) {
            val i: Int = indexMap.get(id)!!
            val act: ActivityBean = dataList.get(i)
            act.isExistImg = true
            // Only the changed row is rebound, and bindBanner then swaps the placeholder for the
            // image.
            adapter?.notifyItemChanged(i)
        }
    }


    private object EventFilter {
        /**
         * Passes only the three event names that subscribeEvents handles.
         */
        operator fun invoke(o: RxBusEvent<*>): Boolean {
            return o.event == "gold_change"
                    || o.event == "image_download_done_change"
                    || o.event == "on_resources_refresh"
        }
    }

    private fun subscribeEvents() {
        // Listens to every RxBus event, filtered by EventFilter and composed with
        // bindUntilDestroy. initListeners sets this up once.
        RxBus.getInstance()
            .toObservable(RxBusEvent::class.java)
            .filter { EventFilter(it) }
            .compose<RxBusEvent<*>>(bindUntilDestroy())
            .subscribe(
                { event ->
                    when (event.event) {
                        "gold_change" -> {
                        }

                        "on_resources_refresh" -> {
                            // Refreshes whenever the repository holds events, so a first load
                            // that found none, or no theme activities, is filled in too.
                            if (ContentRepository.getActivityData().isNotEmpty()) {
                                loadEvents()
                            }
                        }

                        "image_download_done_change" -> {
                            // The payload's tag is a download path. Only paths built by
                            // ImageDownloadManager.activityTag pass the check below.
                            val extra = event.data as PuzzleExtra
                            val path = extra.tag as String
                            if (ImageDownloadManager.isActivityTag(path)) {
                                val id = ImageDownloadManager.idOf(path)
                                // Only the carousel update is posted to the RecyclerView's queue.
                                // The other rows and the banner are updated directly inside this
                                // callback.
                                recommendRecycler.post(Runnable {
                                    markImageReady(
                                        id, recommendAdapter,
                                        recommendList, recommendIndexMap
                                    )
                                })
                                markImageReady(id, themeAdapter, themeList, themeIndexMap)
                                markImageReady(id, cardAdapter, cardList, cardIndexMap)
                                markImageReady(id, puzzleAdapter, puzzleList, puzzleIndexMap)

                                // Banners are plain views, so the bean is flagged and its stored
                                // view rebound instead of notifying an adapter.
                                if (bannerIndexMap.containsKey(id)) {
                                    val index = bannerIndexMap.get(id)
                                    val act = bannerList[index!!]
                                    act.isExistImg = true
                                    if (bannerViews.containsKey(id)) {
                                        val bannerView = bannerViews[id]
                                        bindBannerImage(act, bannerView!!)
                                    }
                                }
                            }
                        }
                    }
                },
                { ErrorLogger(it) }
            )
    }

    private object ErrorLogger {
        operator fun invoke(throwable: Throwable) {
            // Errors from the RxBus subscription are only printed.
            throwable.printStackTrace()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fgm_events2
    }

    override fun createPresenter(): FragmentStubK1? {
        return FragmentStubK1()
    }

    override fun initListeners() {
        super.initListeners()
        // The scroll listeners each hold their section's list instance, which loadEvents later
        // refills in place.
        subscribeEvents()

        // 添加图片加载监听
        recommendRecycler.addOnScrollListener(
            ImageLoadScrollListener(
                recommendList
            )
        )
        themeRecycler.addOnScrollListener(
            ImageLoadScrollListener(
                themeList
            )
        )
        cardRecycler.addOnScrollListener(
            ImageLoadScrollListener(
                cardList
            )
        )
        puzzleRecycler.addOnScrollListener(
            ImageLoadScrollListener(
                puzzleList
            )
        )

        // The three "more" buttons are handled in onViewClick.
        setOnClickListeners(
            R.id.tv_card_more, R.id.tv_theme_more,
            R.id.tv_puzzle_more
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_theme_more), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_card_more), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_puzzle_more), 0.95f)
    }

    override fun initViews() {
        super.initViews()
        val loadingView = findViewById(R.id.iv_load)
        ImageUtils.startRotation(loadingView)

        // Passing true makes this the titled row. Its LinearLayoutManager is then replaced by
        // pagerManager, which scrollToNextItem reads.
        recommendAdapter = setupRecyclerView(recommendRecycler, recommendList, true)
        recommendRecycler.setLayoutManager(pagerManager)
        recommendAdapter!!.setInfinite(true)
        // PagerSnapHelper settles each row on a single item after a drag or fling.
        val recommendSnap = PagerSnapHelper()
        recommendSnap.attachToRecyclerView(recommendRecycler)

        themeAdapter = setupRecyclerView(themeRecycler, themeList)

        val themeSnap = PagerSnapHelper()
        themeSnap.attachToRecyclerView(themeRecycler)

        cardAdapter = setupRecyclerView(cardRecycler, cardList)
        val cardSnap = PagerSnapHelper()
        cardSnap.attachToRecyclerView(cardRecycler)
        puzzleAdapter = setupRecyclerView(puzzleRecycler, puzzleList)
        val puzzleSnap = PagerSnapHelper()
        puzzleSnap.attachToRecyclerView(puzzleRecycler)

        // 添加触摸监听，用户触摸时暂停自动滚动
        recommendRecycler.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // 用户触摸时延长自动滚动的暂停时间
                scheduleAutoScroll(MANUAL_SCROLL_DELAY)
                // Every touch pushes the next tick out to MANUAL_SCROLL_DELAY. The event is then
                // forwarded to the RecyclerView's own handling and its result returned, so
                // dragging still works.
                return recommendRecycler.onTouchEvent(event)
            }
        })
    }

    override fun loadData() {
        super.loadData()
        // Builds every section from the repository. The on_resources_refresh event runs the same
        // path again.
        loadEvents()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        val id = view?.id
        when (id) {
            // These codes match the type codes that fill the theme (0), card (1) and puzzle (2)
            // rows.
            R.id.tv_theme_more -> EventAllActivity.start(view!!.context, 0)

            R.id.tv_card_more -> EventAllActivity.start(view!!.context, 1)

            R.id.tv_puzzle_more -> EventAllActivity.start(view!!.context, 2)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the carousel timer while the fragment is not resumed.
        setAutoScrollEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        // Re-posts the carousel tick with the normal delay.
        setAutoScrollEnabled(true)
    }

}
