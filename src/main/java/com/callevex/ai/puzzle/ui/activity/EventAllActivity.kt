/*
 * Shows a vertical list of event banners, filtered by the type passed in the intent, and fetches
 * each banner image only once its row is on screen. loadEvents fills items and indexById from
 * ContentRepository, then schedules downloadVisibleImages; the scroll listener calls it again when
 * scrolling stops or is slow. When the RxBus reports a finished download, its tag is mapped back
 * through indexById to a row, which is marked isExistImg and refreshed. BannerViewHolder.bind then
 * shows the image from the same local banner path the download wrote to. Tapping a row plays a
 * sound and opens the bean through ImageUtils.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BannerAdapter
import adapter.BannerClickListener
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.PuzzleExtra
import app.config.GameRules
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.util.ScaleTouchEffect
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager

class EventAllActivity : JigTemplateActivity() {

    private val recyclerViewLazy: Lazy<RecyclerView> = lazy { findViewById<RecyclerView>(R.id.rv)!! }
    private var adapter: BannerAdapter<ActivityBean>? = null

    private val items = arrayListOf<ActivityBean>()
    /**
     * Maps each bean id to its position in items, so a download-done event finds its row without a
     * scan. It is rebuilt whenever items is replaced; if two beans share an id, the later position
     * wins.
     */
    private val indexById = hashMapOf<String, Int>()

    private val spacing = ScreenUtil.dpToPx(4f).toInt()
    /**
     * For example, if spacing is 12px on a 1080px screen, contentWidth is 1080 - 48 = 1032.
     */
    private val contentWidth = ScreenUtil.getScreenWidth() - spacing * 4 //由于图片左右设置了边距所以宽度需要减去

    companion object {

        /**
         * The eventType extra is read back in initData, where it defaults to 0; only 0, 1 and 2
         * pick a title.
         */
        fun start(context: Context, eventType: Int) {
            val intent = Intent(context, EventAllActivity::class.java)
            intent.putExtra("eventType", eventType)
            context.startActivity(intent)
        }
    }

    private fun getRecyclerView(): RecyclerView {
        return recyclerViewLazy.value
    }

    private fun setupRecycler() {
        adapter = object : BannerAdapter<ActivityBean>(items) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerAdapter.BaseItemHolder<ActivityBean> {
                return BannerViewHolder(parent, R.layout.item_events_banner) { bean, position ->
                    ImageUtils.openActivityBean(this@EventAllActivity.mContext, bean!!)
                }
            }
        }
        getRecyclerView().adapter = adapter
        getRecyclerView().layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The first row gets the full spacing above it, and every other row gets half. Because
        // each row also has half below it, the gap between any two rows equals one full spacing.
        getRecyclerView().addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val pos = parent.getChildAdapterPosition(view)
                outRect.top = if (pos == 0) spacing else spacing / 2
                outRect.bottom = spacing / 2
                outRect.left = spacing
                outRect.right = spacing
            }
        })
    }

    /**
     * Keeps only the beans whose type matches, in repository order, then hides the loading view
     * and replaces the list contents in place, since the adapter holds this same items list.
     */
    private fun loadEvents(type: Int) {
        val list = ContentRepository.getActivityData()
        val filteredList = arrayListOf<ActivityBean>()
        for (bean in list!!) {
            if (bean.type == type) {
                filteredList.add(bean)
            }
        }
        findViewById<View>(R.id.ll_loading).visibility = View.GONE
        items.clear()
        items.addAll(filteredList)

        indexById.clear()
        // Positions must be re-indexed after every replacement, or download events would update
        // the wrong rows.
        for ((idx, bean) in items.withIndex()) {
            indexById[bean.id] = idx
        }

        adapter?.notifyDataSetChanged()

        // 首屏未滑动，onScrolled 收不到事件，延迟主动调一次。
        getRecyclerView().postDelayed({ downloadVisibleImages() }, 100)
    }

    /** Submit downloads for the currently-visible items only, from the last one up. */
    private fun downloadVisibleImages() {
        // If nothing is laid out, both positions come back as -1. The index check below then skips
        // that value, and also skips any position that is stale after items changed.
        val lm = getRecyclerView().layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        if (first > last) return
        for (i in last downTo first) {
            if (i !in items.indices) continue
            val bean = items[i]
            // Beans whose image is already on disk are skipped. The key built from bean.id is the
            // tag that subscribeRxBus later decodes with idOf.
            if (bean.isExistImg) continue
            val key = ImageDownloadManager.activityTag(bean.id)
            ImageDownloadManager.download(
                key,
                GameRules.getBannerUrl(bean.smallIcon),
                FilePathHelper.bannerPath(bean.smallIcon)
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_event_all
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // Any eventType other than 0, 1 or 2 loads that type's events but leaves the layout's
        // title text unchanged.
        val eventType = intent.getIntExtra("eventType", 0)
        loadEvents(eventType)

        val tvTitle = findViewById<AppCompatTextView>(R.id.tv_title)
        when (eventType) {
            0 -> tvTitle.text = getString(R.string.jig_event_title_theme)
            1 -> tvTitle.text = getString(R.string.jig_event_title_card)
            2 -> tvTitle.text = getString(R.string.jig_event_title_puzzle)
        }
    }

    override fun afterInit() {
        super.afterInit()
        subscribeRxBus()
        setOnClickListeners(R.id.iv_close)

        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_close), 0.95f)

        // Submit downloads as the user scrolls.
        getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Submits the visible rows once a fling or drag comes to rest.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    downloadVisibleImages()
                }
            }

            // A move of under 3px per callback counts as slow. For example, dy = 2 submits at
            // once, while dy = 10 waits for the idle state.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Slow scrolling also submits the visible items.
                if (kotlin.math.abs(dy) < 3) {
                    downloadVisibleImages()
                }
            }
        })
    }

    /**
     * Events are composed with bindUntilDestroy. gold_change passes the filter but falls into the
     * else branch, so only download completions change anything here.
     */
    private fun subscribeRxBus() {
        RxBus.getInstance()
            .toObservable(RxBusEvent::class.java)
            .filter {
                it.event == "gold_change"
                        || it.event == "image_download_done_change"
            }
            .compose(bindUntilDestroy())
            .subscribe(
                { event ->
                    when (event.event) {
                        "image_download_done_change" -> {
                            // Tags that are not activity tags, or ids not in the current filtered
                            // list, are ignored. Downloads belonging to other screens or other
                            // event types therefore never touch these rows.
                            val key = (event.data as PuzzleExtra).tag as String
                            if (!ImageDownloadManager.isActivityTag(key)) return@subscribe
                            val id = ImageDownloadManager.idOf(key)
                            if (!indexById.containsKey(id)) return@subscribe
                            items[indexById[id]!!].isExistImg = true
                            adapter?.notifyItemChanged(indexById[id]!!)
                        }

                        else -> Unit
                    }
                },
                { it.printStackTrace() }
            )
    }

    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById<View>(R.id.fl_top))
        ImageUtils.startRotation(findViewById<View>(R.id.iv_load))
        setupRecycler()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        when (view?.id) {
            R.id.iv_close -> {
                finish()
            }
        }
    }

    /**
     * Each row sizes itself once on creation and then only swaps between the loading view and the
     * image on bind.
     */
    private inner class BannerViewHolder(viewGroup: ViewGroup, @LayoutRes layoutRes: Int, val clickListener: BannerClickListener<ActivityBean>) : BannerAdapter.BaseItemHolder<ActivityBean>(viewGroup, layoutRes) {

        private val image: AppCompatImageView = itemView.findViewById(R.id.iv_image)
        private val loadingView: View = itemView.findViewById(R.id.iv_load)

        private var bean: ActivityBean? = null

        init {
            // 按比例设置条目宽高
            val imgHeight = ((contentWidth * 467) / 1004f).toInt()
            val params = itemView.layoutParams
            params.width = contentWidth
            params.height = imgHeight
            itemView.layoutParams = params
        }

        /**
         * Until isExistImg is set by the RxBus handler, the row shows only the loading view. After
         * that, it loads the file at bannerPath, the same path passed to the downloader.
         */
        override fun bind(t: ActivityBean) {
            this.bean = t
            ScaleTouchEffect.attachTouchScale(itemView, 0.95f)

            if (t.isExistImg) {
                loadingView.visibility = View.GONE
                image.visibility = View.VISIBLE
                ImageUtils.loadImage(image.context, FilePathHelper.bannerPath(t.smallIcon), image)
            } else {
                loadingView.visibility = View.VISIBLE
                image.visibility = View.GONE
            }
        }


        /**
         * The listener created in setupRecycler uses only the bean, so the position passed here
         * does not affect which event opens.
         */
        override fun onClick(view: View?) {
            super.onClick(view)
            MusicController.playSoundEffect()
            clickListener.onItemClick(bean, absoluteAdapterPosition)
        }

    }

}
