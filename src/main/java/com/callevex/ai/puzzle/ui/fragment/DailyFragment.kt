/*
 * Shows a vertical list of daily puzzle banners read from ContentRepository and downloads each
 * banner's preview image only once its row is on screen. populateList refills dailyList and
 * rebuilds the key-to-bean map. Scroll callbacks and a delayed post then call
 * downloadVisiblePreviews, which enqueues downloads tagged with each bean's key. When an RxBus
 * download-done event arrives, its tag is mapped back through beanByKey to a bean. That bean is
 * marked present and its row is redrawn by viewIndex, and the view holder then swaps the loading
 * view for the image read from the banner path.
 */
package com.callevex.ai.puzzle.ui.fragment

import adapter.BannerAdapter
import adapter.BannerClickListener
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.DailyBean
import com.callevex.ai.puzzle.ui.activity.DailyActivity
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
import java.util.Calendar
import java.util.TimeZone

class DailyFragment : BaseMvpFragment<DailyPresenter>(), LifecycleListener {

    // Item width: screen width minus the horizontal margins
    private val spacing = ScreenUtil.dpToPx(4f).toInt()
    /**
     * With spacing of 8 px and a 1080 px screen, itemWidth is 1080 - 32 = 1048 px. DailyViewHolder
     * uses it as the fixed row width.
     */
    private val itemWidth = ScreenUtil.getScreenWidth() - (spacing * 4)
    /**
     * Lazy, so the lookup happens on first use, after the fragment layout exists, rather than at
     * construction.
     */
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.rv) as RecyclerView }

    /**
     * The adapter is built over this same instance, so populateList mutates it in place instead of
     * handing the adapter a new list.
     */
    private val dailyList = ArrayList<DailyBean>()
    // Beans by key, for download-done events
    private val beanByKey = HashMap<String, DailyBean>()
    /**
     * Stays null until setupRecycler runs. Every use goes through ?., so notifications before then
     * are skipped.
     */
    private var adapter: BannerAdapter<Any>? = null

    // ── Preview download ─────────────────────────────────────────────────────

    /** Enqueues preview downloads for every visible item that isn't yet on disk, last to first. */
    private fun downloadVisiblePreviews() {
        // Returns quietly if no LinearLayoutManager has been set yet.
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Both positions are NO_POSITION (-1) when nothing is laid out. The index check below then
        // skips that single iteration.
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        for (i in last downTo first) {
            if (i !in dailyList.indices) continue
            val item = dailyList[i]
            // Rows whose preview is already on disk are not enqueued again.
            if (item.isExistImg) continue
            val downloadManager = ImageDownloadManager
            // The tag encodes the bean key. The done event echoes it back, and isDailyTag and idOf
            // recover the key from it.
            val imageUrl = ImageDownloadManager.dailyTag(item.key)
            val previewUrl = GameRules.getBannerUrl(item.previewName)
            downloadManager.download(imageUrl, previewUrl, FilePathHelper.bannerPath(item.previewName))
        }
    }

    // ── Event subscriptions ───────────────────────────────────────────────────

    private fun subscribeToRxBus() {
        // Only these four event names pass. gold_change is accepted but does nothing, and
        // bindUntilDestroy ends the subscription with the fragment.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { e ->
                e.event == "gold_change" ||
                        e.event == "image_download_done_change" ||
                        e.event == "red_point_change" ||
                        e.event == "on_resources_refresh"
            }
            .compose(bindUntilDestroy())
            .subscribe(
                { event ->
                    when (event.event) {
                        "gold_change" -> {
                        }
                        "red_point_change" -> {
                            // The red dot is only drawn on adapter position 0, so only that row
                            // needs rebinding.
                            adapter?.notifyItemChanged(0)
                        }
                        "on_resources_refresh" -> {
                            // Resources were refreshed — re-read beans from the repository so
                            // updated key/time values are reflected in the UI.
                            if (ContentRepository.getDailyData().isNotEmpty()) populateList()
                        }
                        "image_download_done_change" -> {
                            // Assumes every done event carries a PuzzleExtra whose tag is
                            // the URL string.
                            val url = (event.data as PuzzleExtra).tag as String
                            // Done events for downloads that are not daily tags are ignored here.
                            if (ImageDownloadManager.isDailyTag(url)) {
                                val key = ImageDownloadManager.idOf(url)
                                // A key with no bean, for example one dropped by a later
                                // populateList, is silently ignored.
                                beanByKey[key]?.let { bean ->
                                    bean.isExistImg = true
                                    // viewIndex was assigned in populateList to match the adapter
                                    // position, so only the finished row rebinds.
                                    adapter?.notifyItemChanged(bean.viewIndex)
                                }
                            }
                        }
                    }
                },
                { error -> error.printStackTrace() }
            )
    }

    // ── Data loading ─────────────────────────────────────────────────────────

    /**
     * Reads the daily list from [ContentRepository], wires up view indices and the
     * key→bean map, refreshes the adapter, and schedules a check for preview downloads.
     */
    private fun populateList() {
        val items = ContentRepository.getDailyData()
        // The spinner is hidden even when the repository returns an empty list.
        findViewById(R.id.ll_loading).visibility = View.GONE
        dailyList.clear()
        dailyList.addAll(items)
        beanByKey.clear()
        // Indices and the map are rebuilt together so later done events hit the right row. With a
        // duplicate key, the map keeps only the last bean, so only that row updates.
        dailyList.forEachIndexed { i, bean ->
            bean.viewIndex = i
            beanByKey[bean.key] = bean
        }
        adapter?.notifyDataSetChanged()
        // The 100 ms delay lets the list lay out after notifyDataSetChanged. Without it, the
        // visible positions could still be stale or -1.
        recyclerView.postDelayed({ downloadVisiblePreviews() }, 100)
    }

    // ── Lifecycle listeners ───────────────────────────────────────────────────

    override fun initListeners() {
        super.initListeners()
        subscribeToRxBus()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Only actually download when scrolling has completely stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    downloadVisiblePreviews()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Also download while scrolling slowly
                if (kotlin.math.abs(dy) < 3) { 
                    downloadVisiblePreviews()
                }
            }
        })
    }

    override fun initViews() {
        super.initViews()
        // Starts the spinner that stays visible until populateList hides ll_loading.
        ImageUtils.startRotation(findViewById(R.id.iv_load))
        setupRecycler()
    }

    override fun loadData() {
        super.loadData()
        populateList()
    }


    override fun createPresenter(): DailyPresenter = DailyPresenter()
    override fun getLayoutId(): Int = R.layout.fgm_daily

    private fun setupRecycler() {
        // Tapping a row opens DailyActivity for that bean's key.
        adapter = object : BannerAdapter<Any>(dailyList) {

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): BannerAdapter.BaseItemHolder<Any> = DailyViewHolder(
                parent, R.layout.item_daily_banner
            ) { bean, _ ->
                DailyActivity.start(requireContext(), (bean as DailyBean).key)
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.VERTICAL, false
        )
        // Adds spacing on the left and right of every row only; no vertical gap is set.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                outRect.left = spacing
                outRect.right = spacing
            }
        })
    }

    private inner class DailyViewHolder(
        group: ViewGroup,
        layoutId: Int,
        private val onItemClickListener: BannerClickListener<Any>
    ) : BannerAdapter.BaseItemHolder<Any>(group, layoutId) {
        private val ivImage = itemView.findViewById<AppCompatImageView>(R.id.iv_image)
        private val tvTime = itemView.findViewById<AppCompatTextView>(R.id.tv_time)
        private val ivLoad = itemView.findViewById<View>(R.id.iv_load)
        private val ivNew = itemView.findViewById<View>(R.id.iv_new)
        /**
         * UTC keeps the year and month derived from t.time independent of the device time zone.
         * One instance is reused across binds of this holder.
         */
        private val calendar = Calendar.getInstance().apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private var bean: DailyBean? = null

        init {
            val width = itemWidth
            // Rows keep a 1004:467 aspect ratio, so a 1048 px width gives 1048 * 467 / 1004f =
            // 487.47, truncated to 487 px height.
            val height = (width * 467 / 1004f).toInt()
            val lp = itemView.layoutParams
            lp.width = width
            lp.height = height
            itemView.layoutParams = lp
        }

        override fun bind(item: Any) {
            bindBean(item as DailyBean)
        }

        fun bindBean(t: DailyBean) {
            bean = t
            // 1. Apply Scale Effect to itemView
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)
            // Red dot only on the first item when pref is true
            ivNew.visibility = if (absoluteAdapterPosition == 0
                && (SPConfig.RED_DAILY_IMG.value as Boolean)
            ) View.VISIBLE else View.GONE
            
            calendar.timeInMillis = t.time
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, hence the +1. The label is the four-digit year
            // followed by a two-digit month, so month 3 becomes "03" and month 11 stays "11".
            val month = calendar.get(Calendar.MONTH) + 1
            tvTime.text = buildString {
                append(year)
                append(if (month < 10) "0$month" else month.toString())
            }

            // Without the image, the loader stays until a done event sets isExistImg and the row
            // is rebound.
            if (t.isExistImg) {
                ivLoad.visibility = View.GONE
                ivImage.visibility = View.VISIBLE
                ImageUtils.loadImage(ivImage.context, FilePathHelper.bannerPath(t.previewName), ivImage)
            } else {
                ivLoad.visibility = View.VISIBLE
                ivImage.visibility = View.GONE
            }
        }

        /**
         * bean is null until the first bindBean, and that null is passed to the listener as is.
         */
        override fun onClick(view: View) {
            super.onClick(view)
            MusicController.playSoundEffect()
            // 2. Handle Click
            onItemClickListener.onItemClick(bean, absoluteAdapterPosition)
        }
    }
}
