/*
 * Shows one event's themes as a pager of fragment cards above a horizontal theme list, where each
 * theme opens only once every image of the theme before it has been played. The launcher passes an
 * event key, and initData loads the matching activity, its badge and its themes off the main
 * thread. Then themes, themesById, atlasIdByImageId and fragments are filled in one pass, so pager
 * page, list position and viewIndex all share the same index. RxBus play and download events
 * update a theme's doneCount or the badge flag, and the list item, the lock/unlock buttons and the
 * gift button are then refreshed. Layout listeners on the pager and list re-center the pager once
 * both have real sizes.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import app.config.FilePathHelper
import app.config.PuzzleExtra
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.ui.base.JigRxBaseActivity
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.fragment.EventDetailsFragment
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import ads.manager.BannerAdHelper
import ads.manager.EventLogger
import com.zaldelia.rxlife.rxbus.RxBus
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.Observable
import adapter.FragmentTitlePagerAdapter
import pager.ScalePageTransformer
import adapter.BannerAdapter
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import java.io.File

class EventDetailsActivity : JigRxBaseActivity<EventDetailsPresenter>() , LifecycleListener {
    companion object Launcher {
        /**
         * An empty key logs nothing and starts nothing; otherwise the key travels under
         * "eventKey", which initData reads back.
         */
        fun start(context: Context, groupKey: String) {
            groupKey.takeIf { it.isNotEmpty() }?.let {
                EventLogger.logEvent("event_click", "event_click", it)
                val intent = Intent(context, EventDetailsActivity::class.java)
                intent.putExtra("eventKey", groupKey)
                context.startActivity(intent)
            }
        }
    }

    override fun createPresenter(): EventDetailsPresenter {
        return EventDetailsPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_event_details
    }

    private var adapter: BannerAdapter<ThemeInfoBean>? = null
    private var badge: BadgeBean? = null
    private val viewPager by lazy {
        findViewById<ViewPager>(R.id.viewPager)
    }
    private val rewardsView by lazy {
        findViewById<View>(R.id.fl_rewards)
    }
    private val fragments = arrayListOf<EventDetailsFragment>()

    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.rv)
    }
    private val themes = arrayListOf<ThemeInfoBean>()
    /**
     * Keyed by theme atlasId so a played image can be traced to its theme and that theme's list
     * position.
     */
    private val themesById = hashMapOf<String, ThemeInfoBean>()
    /**
     * Maps every image id in the event to its theme's atlasId; image_play_change looks it up by
     * the settings title.
     */
    private val atlasIdByImageId = hashMapOf<String, String>()
    /**
     * The last applied margin. Assigning layoutParams triggers another layout pass, which calls
     * updatePagerMargin again, so the params are only rewritten when the value changes.
     */
    private var lastTopMargin = 0

    /**
     * With no themes this is false. Page 0 is always open. Otherwise the previous theme must have
     * every image played: on page 2, if theme 1 has 4 images and doneCount 3, it stays locked.
     */
    private fun isCurrentThemeUnlocked(): Boolean {
        val theme = themes.firstOrNull() ?: return false
        if (viewPager.currentItem == 0) {
            return true
        }
        val theme2 = themes[viewPager.currentItem - 1]
        return theme2.doneCount == theme2.list.size
    }


    // Places the pager in the middle of the space below the top bar, leaving room for the theme list.
    private fun updatePagerMargin() {
        // Layout listeners can fire before measurement, so this waits until the window, pager and
        // list all report non-zero heights. The views are only made invisible, not gone, so they
        // are still measured.
        if (viewPager.height > 0 && window.decorView.height > 0 && recyclerView.height > 0) {
            val topView = findViewById<View>(R.id.fl_top)
            // Space from the bottom of the top bar to the bottom of the window.
            val deta =
                window.decorView.height.toFloat() - topView.y - topView.height
            val lp = viewPager.layoutParams as MarginLayoutParams
            // Example: window 2000, top bar at y 0 with height 200 gives 1800; with a pager of
            // 1000 the margin is 400, and a list of height 150 brings it to 100. The result can go
            // negative.
            var min = ((deta - viewPager.height) / 2.0f).toInt()
            min -= recyclerView.height * 2
            if (lastTopMargin != min) {
                lastTopMargin = min
                lp.topMargin = min
                viewPager.layoutParams = lp
            }
            // The pager was hidden in initListeners and is first revealed here, after it has been
            // placed.
            viewPager.isVisible = true
        }
    }

    private fun subscribeRxBus() {
        // Only these three event types pass, and the subscription ends when the activity is
        // destroyed; errors are only printed.
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter {
            it.event == "image_play_change"
                    || it.event == "sub_change"
                    || it.event == "image_download_done_change"
        }.compose(this.bindUntilDestroy()).subscribe({
            val eventType = it.event
            val payload = it.data           // RxBusEvent 内携带的任意数据
            when (eventType) {
                "sub_change" -> {
                    if (ImageUtils.isSubscribed()) {
                        setBannerVisible(false)
                    }
                }

                "image_download_done_change" -> {
                    // For this event the payload must be a PuzzleExtra whose tag is a String.
                    payload as PuzzleExtra
                    val event = payload.tag as String
                    // Only badge tags matter, and only when the id matches the badge of this
                    // event; the badge is then marked as having its image on disk.
                    if (ImageDownloadManager.isBadgeTag(event)) {
                        val badgeId: String = ImageDownloadManager.idOf(event)
                        badge?.let { currentBadge ->
                            if (currentBadge.id.toString() == badgeId) {
                                currentBadge.isExistImg = true
                                downloadBadgeImage()
                            }
                        }
                    }
                }

                "image_play_change" -> {
                    val settings = payload as PuzzleSettings
                    // Only plays whose title is an image of this event and whose ratio is exactly
                    // 1f count. The count is rebuilt from stored play counts instead of being
                    // incremented, so repeated events cannot count twice.
                    if (atlasIdByImageId.containsKey(settings.title) && settings.ratio == 1f) {
                        val atlasId = atlasIdByImageId[settings.title]!!
                        val theme = themesById[atlasId]!!
                        var count = 0
                        for (image in theme.list) {
                            if (SPConfig.getImagePlayCount(image.imageId) > 0) {
                                count++
                            }
                        }
                        theme.doneCount = count
                        // viewIndex is the list position set in loadEventData.
                        adapter?.notifyItemChanged(themesById[atlasId]!!.viewIndex)
                        updateLockButtons()
                        updateGiftView(false)
                    }
                }
            }
        }) { it.printStackTrace() }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch anywhere hides the reward tip before normal dispatch; a tap on the gift shows
        // it again through the click handler.
        if (rewardsView.isVisible) {
            rewardsView.isVisible = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        val atlasId = intent.getStringExtra("eventKey") ?: ""
        // A missing or empty key loads nothing, so the loading view stays up.
        if (TextUtils.isEmpty(atlasId)) {
            return
        }
        loadEventData(atlasId)
    }

    override fun afterInit() {
        super.afterInit()
        setOnClickListeners(
            R.id.iv_close,
            R.id.tv_btn_lock,
            R.id.tv_btn_unlock,
            R.id.iv_gift,
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f);
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_btn_lock), 0.95f);
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_btn_unlock), 0.95f);
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_gift), 0.95f);
        subscribeRxBus()
        // Touches on the container around the narrower pager are forwarded to it, so swipes on the
        // visible edges of neighbouring pages also turn the page.
        findViewById<ViewGroup>(R.id.fl_viewpaper).setOnTouchListener { _, event ->
            viewPager.onTouchEvent(event)
        }
    }

    override fun initListeners() {
        super.initListeners()
        val topView = findViewById<View>(R.id.fl_top)
        StatusBarHelper.fitStatusBar(topView)
        findViewById<View>(R.id.rl_btns).isVisible = false
        recyclerView.isInvisible = true
        // Two thirds of the screen width on large screens, otherwise the full width minus 25dp on
        // each side; for example 1080px with 25dp at 75px gives 930.
        val viewPageWidth = (if (ScreenUtil.isLargeScreen()) ScreenUtil.getScreenWidth() * 2f / 3
        else ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(25f) * 2).toInt()
        val lp = viewPager.layoutParams as MarginLayoutParams
        lp.width = viewPageWidth
        viewPager.layoutParams = lp
        setupThemeList()
        setupPager()
        ImageUtils.startRotation(findViewById<View>(R.id.iv_load))
        // Kept hidden until updatePagerMargin has set its position.
        viewPager.isInvisible = true
        viewPager.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updatePagerMargin()
        }
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updatePagerMargin()
        }
    }

    private fun setupPager() {
        viewPager.adapter =
            FragmentTitlePagerAdapter(supportFragmentManager, null, fragments)
        viewPager.setPageTransformer(true, ScalePageTransformer(0.93f, 0.93f))
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageSelected(p0: Int) {
                // Rebinding every item moves the full-opacity highlight to the new page, and the
                // buttons follow the lock state of that page.
                adapter?.notifyDataSetChanged()
                updateLockButtons()
            }
        })
    }

    private fun setupThemeList() {
        adapter = object : BannerAdapter<ThemeInfoBean>(themes) {
            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int,
            ): BannerAdapter.BaseItemHolder<ThemeInfoBean> {
                return ThemeViewHolder(parent, R.layout.item_event_details_child)
            }
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

    private inner class ThemeViewHolder(parent: ViewGroup, layoutId: Int) :
        BannerAdapter.BaseItemHolder<ThemeInfoBean>(parent, layoutId) {
        private val lockIcon = itemView.findViewById<AppCompatImageView>(R.id.iv_lock)
        private val unlockIcon = itemView.findViewById<AppCompatImageView>(R.id.iv_unlock)
        private var theme: ThemeInfoBean? = null

        /**
         * Uses the same rule as isCurrentThemeUnlocked, but for this item's position. The first
         * theme, or one whose previous theme is fully played, shows the unlock icon and hides the
         * lock icon. The item for the current page is drawn at alpha 1 and all others at 0.6.
         */
        override fun bind(data: ThemeInfoBean) {
            theme = data
            val preTheme = if (absoluteAdapterPosition == 0) null
            else themes[absoluteAdapterPosition - 1]
            unlockIcon.isInvisible =
                !(preTheme == null || preTheme.doneCount == preTheme.list.size)
            lockIcon.isInvisible = unlockIcon.isVisible
            itemView.alpha = if (viewPager.currentItem == absoluteAdapterPosition) 1f else 0.6f
        }
    }

    private fun loadEventData(atlasId: String) {
        var eventName = ""
        var localBadge: BadgeBean? = null
        // Runs on the io scheduler and emits the filtered theme list once; results are applied on
        // the main thread in doOnNext.
        Observable.create<List<ThemeInfoBean>> { it ->
            val activity =
                ContentRepository.getActivityData().firstOrNull { it.id == atlasId }
                    ?.also { eventName = it.name }
            activity?.let {
                // The badge is matched by its atlasId against the activity id, and its file is
                // only checked on disk when it is not already marked present.
                localBadge = ContentRepository.getBadgeData().firstOrNull { it.atlasId == activity.id }
                if (localBadge != null && !localBadge!!.isExistImg) {
                    localBadge!!.isExistImg =
                        File(FilePathHelper.badgePath(localBadge!!.icon)).exists()
                }
            }
            val allImages = ImageInfoDao.getInstance().queryAll()
            // Groups images by atlasId so each theme can take its own list.
            val imagesByAtlas = allImages.groupBy { it!!.atlasId }
            val imageToTheme = hashMapOf<String, String>()
            // Used only as a set of this event's atlas ids; with no matching activity it stays
            // empty, so no theme passes the filter.
            activity?.atlasIds?.forEach {
                imageToTheme[it.toString()] = it.toString()
            }
            val allThemes = ThemeInfoDao.getInstance().queryAll()
            val filteredThemes = arrayListOf<ThemeInfoBean>()
            allThemes.forEach { theme ->
                if (imageToTheme.containsKey(theme.atlasId) && imagesByAtlas.containsKey(theme.atlasId)) {
                    theme.list = imagesByAtlas[theme.atlasId]!!
                    theme.isExistImg =
                        File(FilePathHelper.previewPath(theme.previewImage)).exists()
                    // doneCount is the number of images with a play count above zero.
                    var doneCount = 0
                    theme.list.forEach {
                        if (SPConfig.getImagePlayCount(it.imageId) > 0) {
                            doneCount++
                        }
                    }
                    theme.doneCount = doneCount
                    filteredThemes.add(theme)
                }
            }
            it.onNext(filteredThemes)
        }.compose(this.bindUntilDestroy()).compose(RxSchedulers.ioToMain())
            .doOnNext { loadedThemes ->
                findViewById<View>(R.id.ll_loading).isVisible = false
                findViewById<View>(R.id.rl_btns).isVisible = true
                recyclerView.isVisible = true
                themes.clear()
                themes.addAll(loadedThemes)
                themesById.clear()
                // The index is the theme's viewIndex, its pager page and its list position at
                // once. Each fragment also gets the previous theme so it can judge its own lock
                // state.
                themes.forEachIndexed { index, theme ->
                    theme.viewIndex = index
                    themesById[theme.atlasId] = theme
                    theme.list.forEach {
                        atlasIdByImageId[it.imageId] = theme.atlasId
                    }
                    val previous =
                        if (index != 0) themes[index - 1] else null
                    fragments.add(
                        EventDetailsFragment.newInstance(
                            previous, theme
                        )
                    )
                }
                adapter?.notifyDataSetChanged()
                viewPager.adapter?.notifyDataSetChanged()
                // A limit equal to the theme count keeps every page's fragment alive.
                viewPager.offscreenPageLimit = themes.size
                findViewById<AppCompatTextView>(R.id.tv_title).text = eventName
                updateLockButtons()
                // The badge is set only after the themes, then its image is cached if absent, and
                // the gift button is refreshed with its intro animation.
                badge = localBadge
                downloadBadgeImage()
                updateGiftView(true)
            }.subscribe()
    }

    private fun downloadBadgeImage() {
        badge?.let {
            if (!it.isExistImg) {
                ImageUtils.cacheBadgeImage(it)
            }
        }
    }

    /**
     * Running animations are cleared first, then exactly one of the two buttons is shown to match
     * the current page.
     */
    private fun updateLockButtons() {
        val unlocked = isCurrentThemeUnlocked()
        val lockButton = findViewById<View>(R.id.tv_btn_lock)
        lockButton.clearAnimation()
        lockButton.isVisible = !unlocked
        val unlockButton = findViewById<View>(R.id.tv_btn_unlock)
        unlockButton.clearAnimation()
        unlockButton.isVisible = unlocked
    }

    /**
     * The gift stays visible only while the badge is not yet unlocked. The pulse runs only when
     * checkUnlock is true, which is the case only on the initial load: 200ms played 6 times, about
     * 1.2 seconds.
     */
    private fun updateGiftView(checkUnlock: Boolean) {
        badge?.run {
            val coinView = findViewById<AppCompatTextView>(R.id.tv_gift_coin)
            coinView.text = "+100"
            val giftButton = findViewById<View>(R.id.iv_gift)
            val show = !SPConfig.isBadgeUnLock(this.id)
            giftButton.isVisible = show
            if (show && checkUnlock) {
                val animation =
                    AnimationUtils.loadAnimation(mContext, R.anim.scale_loop)
                animation.duration = 200
                animation.repeatCount = 5
                giftButton.animation = animation
            }
        }
    }

    private fun showRewardTip(anchor: View) {
        // INVISIBLE instead of GONE so the tip still gets measured; the post waits for that layout
        // so its width is known before it is positioned.
        rewardsView.visibility = View.INVISIBLE
        rewardsView.post {
            attachRewardTip(anchor, this)
        }
    }

    private fun attachRewardTip(
        anchor: View,
        activity: EventDetailsActivity,
    ) {
        val targetY = IntArray(2)
        anchor.getLocationOnScreen(targetY)
        // The tip sits 10dp below the anchor, with its right edge aligned to the anchor's right
        // edge: an anchor at x 900 with width 100 and a tip of width 400 gives x 600.
        val y = targetY[1] + anchor.height + ScreenUtil.dpToPx(10F)
        val x = targetY[0] * 1F - activity.rewardsView.width + anchor.width
        activity.rewardsView.y = y
        activity.rewardsView.x = x
        activity.rewardsView.visibility = View.VISIBLE
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.iv_gift -> {
                showRewardTip(v)
            }

            R.id.iv_close -> {
                finish()
            }

            R.id.tv_btn_lock -> {
                // The locked button only shows a tip dialog with an empty callback.
                TipDialog.create(
                    mContext,
                    true,
                    getString(R.string.jig_event_tip)
                ) { }
            }

            R.id.tv_btn_unlock -> {
                // The check is repeated here so a locked page never opens; the current page index
                // is the theme index, so the matching atlasId is passed on.
                if (isCurrentThemeUnlocked()) {
                    val atlasId = themes[viewPager.currentItem].atlasId
                    PictureActivity.start(this, atlasId)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        setBannerVisible(false)
    }

    override fun onResume() {
        super.onResume()
        setBannerVisible(true)
    }

    private fun setBannerVisible(visible: Boolean) {
        BannerAdHelper.setBannerVisible(findViewById<ViewGroup>(R.id.id_banner), false)
    }
}
