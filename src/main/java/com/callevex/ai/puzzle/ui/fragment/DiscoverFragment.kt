/*
 * Builds the discover screen: an auto-scrolling, endlessly looping banner carousel, a tab pager
 * with one DiscoverClassifyFragment per classification, a card for resuming the last played image,
 * and a one-hour remove-ad offer with a countdown. Banner data is read and assembled on an IO
 * thread inside an Observable, then copied into bannerData on the main thread so the shared
 * adapter picks it up. RxBus events, lifecycle callbacks and clicks all feed the same few view
 * updaters, which read shared state: the persisted CURRENT_PLAY_IMAGE_ID and
 * REMOVE_AD_EVENT_START_TIME, the lastPlayEnabled flag and the current tab. initViews must run
 * before loadData, because it resets the offer start time and creates the adapter and the pager
 * adapter that loadData fills.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.database.DataSetObserver
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.lib.ui.view.indicator.MaskIndicator
import com.zaldelia.lib.ui.view.indicator.PagerLinearManager
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.ClassifyBean
import com.callevex.ai.puzzle.model.ConfigVerBean
import com.callevex.ai.puzzle.model.DailyBean
import com.callevex.ai.puzzle.model.HomeBannerBean
import com.callevex.ai.puzzle.ui.activity.DailyActivity
import com.callevex.ai.puzzle.ui.activity.GameActivity
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.activity.SubActivity
import com.callevex.ai.puzzle.ui.dialog.ClassifyAllDialog
import com.callevex.ai.puzzle.ui.dialog.RemoveAdDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.view.TabPaper
import com.callevex.ai.puzzle.ui.view.TextTabHelper
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.ImageUtils
import adapter.BannerAdapter
import adapter.BannerAdapter.BaseItemHolder
import adapter.BannerClickListener
import ads.manager.AdRemoveManager
import ads.manager.AdManager
import ads.manager.EventLogger
import animation.AnimUtils
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import animation.AnimationListener
import app.util.FileUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.zaldelia.lib.ad.listener.AdListener
import app.config.PuzzleExtra
import app.config.FilePathHelper
import app.config.PuzzleSettings
import app.config.GameRules
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import adapter.FragmentTitlePagerAdapter
import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.rx.RxSchedulers
import app.timer.CountdownCallback
import app.timer.RepeatingTimer
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * The presenter is an InterstitialTimer: it is paused and resumed with the fragment and reset by
 * refreshPresenter on every click and on several bus events.
 */
class DiscoverFragment :
    BaseMvpFragment<InterstitialTimer>(),
    OnFragmentActionListener {

	/**
	 * Created once in initBanner and put in infinite mode, so adapter positions run past
	 * bannerData.size and are reduced modulo the list size in BannerHolder.onClick.
	 */
	private var adapter: BannerAdapter<Any>? = null
	private val bannerRecycler: RecyclerView by lazy {
		findViewById(R.id.rv_banner) as RecyclerView
	}
	private val bannerIndicator: MaskIndicator by lazy {
		findViewById(R.id.indicator) as MaskIndicator
	}
	private val bannerLayoutManager by lazy {
		PagerLinearManager(requireContext(), RecyclerView.HORIZONTAL, false)
	}
	/**
	 * The adapter holds this exact list, so loadBanners refills it in place with clear and addAll
	 * on the main thread rather than replacing it.
	 */
	private val bannerData = ArrayList<HomeBannerBean>()
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Reposts itself after each scroll, which makes a single removeCallbacks enough to stop the
	 * loop; postAutoScroll removes any pending run first, so at most one is ever queued.
	 */
	private val autoScrollTask = Runnable {
		scrollToNextBanner()
		postAutoScroll()
	}

	/**
	 * Both lists are shared by reference with TextTabHelper and FragmentTitlePagerAdapter, and
	 * loadClassifyTabs mutates them in place.
	 */
	private val classifyTitles by lazy {
		ArrayList<String>()
	}
	private val classifyFragments by lazy {
		ArrayList<Fragment>()
	}
	private val tabPaperHelper by lazy {
		TextTabHelper(requireContext(), classifyTitles)
	}

	private val tabLayout: TabLayout by lazy {
		findViewById(R.id.tab_layout) as TabLayout
	}

	private val tabPaper: TabPaper by lazy {
		findViewById(R.id.tab_paper) as TabPaper
	}

	private val removeTimeText: AppCompatTextView by lazy {
		findViewById(R.id.tv_remove_time) as AppCompatTextView
	}

	/**
	 * Drives the remove-ad countdown label; when it finishes, checkRemoveAd runs again, finds the
	 * window expired, resets the start time to -1 and hides the offer.
	 */
	private val countdownTimer by lazy {
		RepeatingTimer(object : CountdownCallback {
			override fun onFinish(time: Long) {
				runRemoveAdCheck()
			}

			override fun onTick(totalTime: Long, passTime: Long) {
				// Splits the remaining milliseconds into zero-padded fields, e.g. 3,725,000 ms
				// gives hours 1, minutes 125,000/60,000 = 2 and seconds 5,000/1000 = 5, shown as
				// "01:02:05"; hours are not capped, so 100 hours prints "100".
				val countTime = totalTime - passTime
				val hours = (countTime / 60 / 60 / 1000)
				val minutes = (countTime - hours * 60 * 60 * 1000) / 60 / 1000
				val seconds =
					(countTime - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000
				var hourStr = hours.toString()
				var minutesStr = minutes.toString()
				var secondsStr = seconds.toString()
				if (hours < 10) {
					hourStr = "0$hours"
				}
				if (minutes < 10) {
					minutesStr = "0$minutes"
				}
				if (seconds < 10) {
					secondsStr = "0$seconds"
				}
				removeTimeText.text = "$hourStr:$minutesStr:$secondsStr"
			}
		})
	}

	/**
	 * Starts true; nothing in this class sets it back to true, so once the card is opened, closed
	 * or hidden by an event, "show_current_play" and page changes can no longer bring it back.
	 */
	private var lastPlayEnabled = true

	override fun createPresenter(): InterstitialTimer {
		return InterstitialTimer()
	}

	override fun initListeners() {
		super.initListeners()
		subscribeRxBus()

		// All five views are routed to onViewClick.
		setOnClickListeners(
			R.id.fl_remove_ad,
			R.id.fl_last_play,
			R.id.iv_close,
			R.id.tv_last_more,
			R.id.iv_classify_more
		)
		ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_remove_ad), 0.9f)
		ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_last_play), 0.95f)
		ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)
		ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_last_more), 0.9f)
		ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_classify_more), 0.9f)
	}

	override fun initViews() {
		super.initViews()
		// Clears any running remove-ad window each time the views are built, and leaves a non-null
		// value for updateRemoveAdView to read.
		SPConfig.REMOVE_AD_EVENT_START_TIME.value = -1L
		initBanner()
		initTabs()
	}

	override fun loadData() {
		super.loadData()
		// Banners load asynchronously while the tabs, the last-play card and the offer view update
		// straight from stored state.
		loadBanners()
		loadClassifyTabs()
		loadCurrentPlay()
		updateRemoveAdView()
	}

	override fun onViewClick(v: View?) {
		super.onViewClick(v)
		MusicController.playSoundEffect()
		// Any click resets the interstitial timer before the click is handled.
		refreshPresenter()
		when (v?.id) {
			R.id.iv_classify_more -> {
				ClassifyAllDialog.show(requireContext(), {
					// The dialog callback receives the index of the chosen classification, which
					// is also the pager page index.
					if (tabPaper.currentItem != it) {
						tabPaper.currentItem = it
					}
				})
			}
			R.id.fl_remove_ad -> {
				// Together with the next check, the dialog opens only when the banner ad is not
				// hidden and the user is not subscribed.
				if (ImageUtils.shouldHideBannerAd()) {
					return
				}

				if (ImageUtils.isSubscribed()) {
					return
				}
				EventLogger.logEvent(
					"click_other",
					"click_other",
					"removeadevent_click"
				)
				RemoveAdDialog.show(requireContext())
			}
			R.id.fl_last_play -> {
				// The flag is cleared before updateLastPlay, so the card animates out and stays
				// hidden after returning from the game.
				lastPlayEnabled = false
				updateLastPlay(false)
				// Assumes a String is stored; openLastPlay returns without doing anything when it
				// is empty.
				openLastPlay(SPConfig.CURRENT_PLAY_IMAGE_ID.value as String)
			}
			R.id.iv_close -> {
				lastPlayEnabled = false
				// Clearing the persisted id keeps loadCurrentPlay from showing the card on the
				// next load.
				SPConfig.CURRENT_PLAY_IMAGE_ID.value = ""
				updateLastPlay(false)
			}
			R.id.tv_last_more -> {
				// This fragment only posts the event; other subscribers to "more_play" handle it.
				RxBus.getInstance().post(RxBusEvent("more_play", ""))
			}
		}
	}

	override fun onFragmentAction() {
		if (AdRemoveManager.isAdRemoved()) {
			return
		}
		if (AdManager.shouldShowInterstitial()) {
			if (ImageUtils.isInterstitialAdEnabled() && AdManager.isInterstitialLoaded()) {
				// An interstitial is requested only when ads are not removed, the manager allows
				// one now, interstitials are enabled and one is already loaded.
				ImageUtils.loadInterstitial(object : AdListener() {
					override fun onAdLoaded(adInfo: AdInfo?) {
						super.onAdLoaded(adInfo)
						// The listener is called later, when the fragment may already be detached,
						// and requireContext would throw in that case; ads are checked again
						// because removal may have happened meanwhile.
						if (!isAdded) {
							return
						}
						if (AdRemoveManager.isAdRemoved()) {
							return
						}
						ImageUtils.showInterstitial(requireContext())
					}
				})
			}
		}
	}

	override fun onPause() {
		super.onPause()
		presenter?.pause()
		// The countdown stops while paused; onResume calls checkRemoveAd, which restarts it from
		// the stored start time, so no time is lost.
		if (countdownTimer.isRunning()) {
			countdownTimer.stop()
		}
		setAutoScrollEnabled(false)
	}

	override fun onResume() {
		super.onResume()
		presenter?.resume()
		setAutoScrollEnabled(true)
		checkRemoveAd()
	}

	override fun getLayoutId(): Int {
		return R.layout.fgm_discover
	}

	private fun subscribeRxBus() {
		// Only the listed event names pass the filter, and bindUntilDestroy ends the subscription
		// when the fragment is destroyed.
		RxBus.getInstance()
			.toObservable(RxBusEvent::class.java)
			.filter { event ->
				when (event.event) {
					"remove_ad_change",
					"sub_change",
					"image_download_done_change",
					"show_current_play",
					"on_resources_refresh",
					"image_delete",
					"import_image_delete",
					"game_open",
					"on_last_play_view_change",
					"on_touch_main_view",
					"hide_current_play",
					-> true
					else -> false
				}
			}.compose(bindUntilDestroy())
			.subscribe({
				onBusEvent(it)
			}, {
				it.printStackTrace()
			})
	}

	private fun onBusEvent(event: RxBusEvent<*>) {
		when (event.event) {
			"remove_ad_change" -> {
				refreshPresenter()
				updateRemoveAdView()
				if (countdownTimer.isRunning()) {
					countdownTimer.stop()
				}
			}
			"sub_change" -> {
				updateRemoveAdView()
				refreshPresenter()
				reloadBanners()
				adapter?.notifyDataSetChanged()
			}
			"image_download_done_change" -> {
				// The event data must be a PuzzleExtra whose tag is a String; image tags are
				// matched against the first image of daily banners (openType 0), and activity tags
				// against the ids of banners with openType 1 to 3.
				val key = (event.data as PuzzleExtra).tag as String
				if (ImageDownloadManager.isImageTag(key)) {
					val imageId = ImageDownloadManager.idOf(key)
					bannerData.forEachIndexed { index, homeBannerBean ->
						if (homeBannerBean.openType == 0) {
							val daily = (homeBannerBean.bean as DailyBean)
							val image = daily.list[0]
							if (image.imageId == imageId) {
								// Setting the flag lets the rebind triggered by notifyItemChanged
								// load the downloaded file instead of starting another download.
								image.isExistImg = true
								adapter?.notifyItemChanged(index)
							}
						}
					}
				} else if (ImageDownloadManager.isActivityTag(key)) {
					val actId = ImageDownloadManager.idOf(key)
					bannerData.forEachIndexed { index, homeBannerBean ->
						if (homeBannerBean.openType == 1 || homeBannerBean.openType == 2 || homeBannerBean.openType == 3) {
							val act = homeBannerBean.bean as ActivityBean
							if (act.id == actId) {
								act.isExistImg = true
								adapter?.notifyItemChanged(index)
							}
						}
					}
				}
			}
			"show_current_play" -> {
				if (!lastPlayEnabled) {
					return
				}
				setLastPlayVisible(true)
			}

			"on_resources_refresh" -> {
				reloadBanners()
				reloadClassify()
			}

			"image_delete", "import_image_delete" -> {
				// The title field is compared with the stored current-play id, and the card is
				// cleared only when they match.
				val data = (event.data as PuzzleSettings).title
				if (data == SPConfig.CURRENT_PLAY_IMAGE_ID.value) {
					SPConfig.CURRENT_PLAY_IMAGE_ID.value = ""
					setLastPlayVisible(false)
				}
			}

			"game_open" -> {
				SPConfig.CURRENT_PLAY_IMAGE_ID.value = ""
				lastPlayEnabled = false
				setLastPlayVisible(false)
			}

			"on_last_play_view_change" -> {
				// The card belongs to the first tab only, so the request is ignored on any other
				// page.
				if (tabPaper.currentItem != 0) {
					return
				}
				val show = event.data as Boolean
				setLastPlayVisible(show)
			}
			"on_touch_main_view" -> {
				refreshPresenter()
			}
			"hide_current_play" -> {
				lastPlayEnabled = false
				setLastPlayVisible(false)
			}
		}
	}

	private fun loadCurrentPlay() {
		// Reads the image and its play progress off the main thread, then fills the card, e.g. a
		// progress of 0.456 shows as the progress text followed by "45%".
		val imageId = SPConfig.CURRENT_PLAY_IMAGE_ID.value as String?
		if (!TextUtils.isEmpty(imageId)) {
			Observable.create<ImageInfoBean> { emitter: ObservableEmitter<ImageInfoBean> ->
				fetchImageInfo(imageId, emitter)
			}.compose(bindUntilDestroy<ImageInfoBean>())
				.compose(RxSchedulers.ioToMain<ImageInfoBean>())
				.doOnNext { bean: ImageInfoBean ->
					if (!isAdded) {
						return@doOnNext
					}
					(findViewById(R.id.tv_last_progress) as AppCompatTextView).text =
						(getString(R.string.jig_in_progress) + "\n" + (bean.progress * 100).toInt() + "%")
					val ivLastProgress =
						findViewById(R.id.iv_last_progress) as AppCompatImageView
					// Source 0 loads from the preview path and passes pixelpic; any other source
					// loads the imported preview, fitted to the center.
					if (bean.source == 0) {
						val previewIcon = bean.previewImage
						ImageUtils.loadImage(
							ivLastProgress.context,
							FilePathHelper.previewPath(previewIcon),
							ivLastProgress,
							false,
							bean.pixelpic
						)
					} else {
						ImageUtils.loadImageFitCenter(
							ivLastProgress.context,
							FilePathHelper.importPreviewPath(bean.previewImage),
							ivLastProgress
						)
					}
					setLastPlayVisible(true)
				}
				.subscribe()
		}
	}

	private fun updateLastPlay(show: Boolean) {
		// The card shows only when asked, on the first tab, while still enabled, and only with a
		// non-empty stored id.
		val lastShow = show && tabPaper.currentItem == 0 && lastPlayEnabled
		val flLastPlay = findViewById(R.id.fl_last_play)
		val flRemoveAd = findViewById(R.id.fl_remove_ad)
		val removeAdParams = flRemoveAd.layoutParams as ViewGroup.MarginLayoutParams
		if (lastShow && !TextUtils.isEmpty(SPConfig.CURRENT_PLAY_IMAGE_ID.value as String?)) {
			// INVISIBLE keeps the card laid out, so it gets a top coordinate without being seen,
			// and animateLastPlay treats INVISIBLE as a state to animate in from.
			if (flLastPlay.visibility != View.VISIBLE) {
				flLastPlay.visibility = View.INVISIBLE
			}
			contentView.post {
				// Posted so the layout is done first; the remove-ad button then sits gap pixels
				// above the card, e.g. height 2000, card top 1700 and gap 11 give a bottom margin
				// of 311.
				removeAdParams.bottomMargin = contentView.height - flLastPlay.top + gap
				flRemoveAd.layoutParams = removeAdParams
			}
			animateLastPlay(true)
		} else {
			removeAdParams.bottomMargin = gap
			flRemoveAd.layoutParams = removeAdParams
			animateLastPlay(false)
		}
	}

	private fun setLastPlayVisible(show: Boolean) {
		updateLastPlay(show)
	}


	private fun animateLastPlay(show: Boolean) {
		val flLastPlay = findViewById(R.id.fl_last_play)
		// The tag records the last requested direction and starts as false; a repeated request for
		// the same state returns here, so a running animation is not restarted and a hide before
		// any show does nothing.
		val fromBottom = ((flLastPlay.tag) as? Boolean) ?: false
		if (show == fromBottom) {
			return
		}
		// If an animation was cancelled, the opposite one starts whatever the current visibility
		// is, so a reversal in mid-animation still plays.
		val cleared = AnimUtils.cancelAnimation(flLastPlay)
		flLastPlay.tag = show
		if (show && (cleared || flLastPlay.visibility == View.GONE || flLastPlay.visibility == View.INVISIBLE)) {
			flLastPlay.visibility = View.VISIBLE
			val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.enter_from_bottom)
			anim.duration = 380
			anim.interpolator = DecelerateInterpolator()
			flLastPlay.startAnimation(anim)
		} else if (!show && (cleared || flLastPlay.visibility == View.VISIBLE)) {
			val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.exit_from_bottom)
			anim.duration = 380
			anim.interpolator = AccelerateInterpolator()
			anim.setAnimationListener(object : AnimationListener {
				override fun onAnimationEnd(animation: Animation?) {
					super.onAnimationEnd(animation)
					// Visibility becomes GONE only at the end, so the exit animation stays visible
					// while it plays.
					flLastPlay.visibility = View.GONE
				}
			})
			flLastPlay.startAnimation(anim)
		}
	}

	private fun updateRemoveAdView() {
		val startTime = SPConfig.REMOVE_AD_EVENT_START_TIME.value as Long?
		val flRemoveAd = findViewById(R.id.fl_remove_ad)
		// The offer is hidden when the banner ad is hidden; otherwise it depends on the start time
		// and the current tab.
		var gone = ImageUtils.shouldHideBannerAd()
		if (!gone) {
			// The !! relies on the start time having been set, as initViews does. The banner
			// shows only during a running window and only on the first tab.
			gone = !(startTime!! > 0 && tabPaper.currentItem == 0)
		}
		flRemoveAd.visibility = if (gone) View.GONE else View.VISIBLE
		if (gone) {
			flRemoveAd.clearAnimation()
			findViewById(R.id.view_remove_ad_light).clearAnimation()
		} else {
			val flLastPlay = findViewById(R.id.fl_last_play)
			val viewLight = findViewById(R.id.view_remove_ad_light)
			ImageUtils.startRotation(viewLight, 8000L)
			// Kept INVISIBLE until layoutRemoveAdLight has sized it after layout, so it never
			// shows at a stale size.
			flRemoveAd.visibility = View.INVISIBLE
			flRemoveAd.post {
				layoutRemoveAdLight(flLastPlay, flRemoveAd)
			}
		}
	}

	private fun layoutRemoveAdLight(flLastPlay: View, flRemoveAd: View) {
		val flRemoveAdContent = findViewById(R.id.fl_remove_ad_content)
		// Uses the same formula as updateLastPlay; when the card is not visible the bottom margin
		// falls back to the 10 dp right margin.
		val flRemoveAdBottomMargin = contentView.height - flLastPlay.top + gap
		val removeAdParams = flRemoveAd.layoutParams as ViewGroup.MarginLayoutParams
		removeAdParams.rightMargin = ScreenUtil.dpToPx(10f).toInt()
		removeAdParams.bottomMargin = if (flLastPlay.visibility == View.VISIBLE) {
			flRemoveAdBottomMargin
		} else {
			removeAdParams.rightMargin
		}
		removeAdParams.width = flRemoveAdContent.width
		removeAdParams.height = flRemoveAdContent.height
		flRemoveAd.layoutParams = removeAdParams
		val viewLight = findViewById(R.id.view_remove_ad_light)
		val lightParams = viewLight.layoutParams
		// The rotating light is 60 dp larger than the button content in each dimension, so it
		// extends past the content on every side.
		lightParams.width = flRemoveAdContent.width + ScreenUtil.dpToPx(60f).toInt()
		lightParams.height = flRemoveAdContent.height + ScreenUtil.dpToPx(60f).toInt()
		viewLight.layoutParams = lightParams
		flRemoveAd.visibility = View.VISIBLE
	}

	private fun initBanner() {
		adapter = object : BannerAdapter<Any>(bannerData) {
			override fun onCreateViewHolder(
				parent: ViewGroup,
				viewType: Int
			): BaseItemHolder<Any> {
				return BannerHolder(parent, R.layout.item_home_banner) { item,
					_ ->
					openBanner(
						item as HomeBannerBean
					)
				}
			}
		}
		// Infinite mode is why scrollToNextBanner can keep adding one to the position and why
		// clicks reduce it modulo the list size.
		adapter!!.setInfinite(true)
		val rlBanner = findViewById(R.id.rl_banner)
		val bannerLayoutParams =
			rlBanner.layoutParams as ViewGroup.MarginLayoutParams
		// Because contentWidth is the screen width minus 4 gaps, this margin always equals one
		// gap; e.g. a 1080 px screen and gap 11 give content 1036, width 1058 and a left margin of
		// 11.
		bannerLayoutParams.leftMargin =
			(ScreenUtil.getScreenWidth() - contentWidth - gap * 2) / 2
		bannerLayoutParams.width = contentWidth + gap * 2
		// With content 1036 px, itemHeight is 1036 * 467 / 1004 = 481 after truncation, so the
		// container is 503 px tall.
		bannerLayoutParams.height = itemHeight + gap * 2
		rlBanner.layoutParams = bannerLayoutParams
		bannerRecycler.adapter = adapter
		PagerSnapHelper().attachToRecyclerView(bannerRecycler)
		bannerRecycler.layoutManager = bannerLayoutManager
		bannerIndicator.setReallyCount(bannerData.size)
		bannerLayoutManager.setupWithRecyclerView(bannerRecycler)
		bannerIndicator.setIndicatorColor(Color.WHITE)
		bannerIndicator.setupWidthCanScrollView(bannerRecycler)
		// Any touch pushes the next auto-scroll 8 s away; returning the recycler's own
		// onTouchEvent result keeps manual swiping working.
		bannerRecycler.setOnTouchListener { _, event ->
			postAutoScroll(8000L)
			bannerRecycler.onTouchEvent(event)
		}
	}

	private fun openBanner(item: HomeBannerBean) {
		// openType 0 opens the daily screen, 1 a picture screen, 2 goes through
		// ImageUtils.openActivityBean, and 3 is the subscription banner; other values do nothing.
		when (item.openType) {
			0 -> {
				val daily = item.bean as DailyBean
				DailyActivity.start(requireContext(), daily.key)
			}
			1 -> {
				val act = item.bean as ActivityBean
				PictureActivity.start(requireContext(), act.id)
			}
			2 -> {
				val bean = item.bean as ActivityBean
				ImageUtils.openActivityBean(requireContext(), bean)
			}
			3 -> {
				// Already subscribed users get a tip dialog instead of the subscription screen.
				if (!ImageUtils.isSubscribed()) {
					SubActivity.start(requireContext())
				} else {
					TipDialog.create(requireContext(), true, getString(R.string.jig_vip_user))
				}
			}
		}
	}

	private fun initTabs() {
		tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
		tabPaperHelper.bind(tabLayout, tabPaper)
		tabPaperHelper.setDefaultTextColor(Color.GRAY)
		tabPaperHelper.setSelectedTextColor(Color.WHITE)
		tabPaperHelper.setColors(
			intArrayOf(Color.parseColor("#CA3F8D"), Color.parseColor("#A203E6"))
		)
		// Maximum and minimum sizes are equal, so tab text keeps one size whether selected or not.
		tabPaperHelper.setMaxTextSize(ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 16f else 14f))
		tabPaperHelper.setMinTextSize(ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 16f else 14f))
		tabPaperHelper.setMsgStyle(Color.RED, ScreenUtil.dpToPx(6f))
		tabPaper.adapter = FragmentTitlePagerAdapter(
			childFragmentManager, null, classifyFragments
		)
		tabPaper.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
			// Both the offer and the card depend on the first tab being selected, so both are
			// re-evaluated on every page change.
			override fun onPageSelected(position: Int) {
				updateRemoveAdView()
				setLastPlayVisible(true)
			}
			override fun onPageScrollStateChanged(state: Int) {}
		})
		// One-shot observer: on the first data change it refreshes the tab helper on the next
		// frame and then unregisters itself.
		tabPaper.adapter!!
			.registerDataSetObserver(object : DataSetObserver() {
				override fun onChanged() {
					super.onChanged()
					tabPaper.post { tabPaperHelper.refresh() }
					tabPaper.adapter!!.unregisterDataSetObserver(this)
				}
			})
		tabLayout.setupWithViewPager(tabPaper)
	}

	private fun openLastPlay(imageId: String) {
		if (TextUtils.isEmpty(imageId)) {
			return
		}
		// Reads the image on an IO thread and starts the game with its id, its play code and the
		// puzzle type mapped from its grid; nothing opens if no row is found.
		Observable.create<ImageInfoBean> { it: ObservableEmitter<ImageInfoBean> ->
			fetchGameImage(
				imageId,
				it
			)
		}
			.compose(bindUntilDestroy<ImageInfoBean>())
			.compose(RxSchedulers.ioToMain<ImageInfoBean>())
			.doOnNext { bean: ImageInfoBean ->
				GameActivity.start2(
					requireContext(),
					bean.imageId,
					bean.playCode,
					GameRules.getPuzzleTypeForValue(bean.gird)
				)
			}
			.subscribe()
	}

	@Throws(Exception::class)
	private fun fetchGameImage(
		imageId: String,
		it: ObservableEmitter<ImageInfoBean>
	) {
		// Unlike fetchImageInfo, this also copies the grid from the play record, which
		// openLastPlay needs to choose the puzzle type.
		var bean: ImageInfoBean? = ImageInfoDao.getInstance().query(imageId)
		if (bean != null) {
			bean.playCode = SPConfig.getImageConnectPlayCode(imageId)
			if (!TextUtils.isEmpty(bean.playCode)) {
				val playInfoBean: PlayInfoBean? =
					PlayInfoDao.getInstance().query(bean.playCode)
				if (playInfoBean != null) {
					bean.progress = playInfoBean.progress
					bean.gird = playInfoBean.grid
				}
			}
			it.onNext(bean!!)
		}
		it.onComplete()
	}

	/**
	 * Default interval is 4 s; touches pass 8 s.
	 */
	private fun postAutoScroll(delay: Long = 4000L) {
		handler.removeCallbacks(autoScrollTask)
		handler.postDelayed(autoScrollTask, delay)
	}

	private fun setAutoScrollEnabled(enabled: Boolean) {
		if (enabled) {
			postAutoScroll()
		} else {
			handler.removeCallbacks(autoScrollTask)
		}
	}

	private fun loadBanners() {
		// Auto-scroll pauses while the list is rebuilt and resumes once the new data is in the
		// adapter.
		setAutoScrollEnabled(false)
		Observable.create<List<HomeBannerBean>> { emitter: ObservableEmitter<List<HomeBannerBean>> ->
			val version = SPConfig.VER_MAIN_CONFIG.value as Int
			var configVer: ConfigVerBean? = null
			if (version > 0) {
				val configJson =
					FileUtil.readFileText(FilePathHelper.configPath(GameRules.getConfigVersionKey(version)))
				configVer = Gson().fromJson(configJson, object : TypeToken<ConfigVerBean>() {}.type)
			}
			// A top banner file from the downloaded config wins over the bundled asset
			val bannerJson = if (TextUtils.isEmpty(configVer?.topBanner)) {
				FileUtil.readAssetTextWithCharset(requireContext(), "config/HomeBanner", "UTF-8")
			} else {
				FileUtil.readFileTextWithCharset(FilePathHelper.configPath(configVer!!.topBanner), "UTF-8")
			}
			val data: List<HomeBannerBean> =
				Gson().fromJson(bannerJson, object : TypeToken<List<HomeBannerBean>>() {}.type)
			// Maps activity id to its bean so openType 2 banners can copy the activity's type.
			val activities = ContentRepository.getActivityData()
			val activityMap = HashMap<String, ActivityBean>()
			for (act in activities) {
				act as ActivityBean
				activityMap[act.id] = act
			}
			val dailies = ContentRepository.getDailyData()
			val result = ArrayList<HomeBannerBean>()
			// Type 0 is kept only when dailies exist, and otherwise falls through and is dropped;
			// type 3 is kept only for non-subscribers; types 1 and 2 are always kept; any other
			// type is dropped.
			for (banner in data) {
				if (banner.openType == 0 && dailies.isNotEmpty()) {
					banner.bean = dailies[0]
					val image = (dailies[0] as DailyBean).list[0]
					// isExistImg records whether the preview file is already on disk, which tells
					// the holder to load it or to download it.
					image.isExistImg = File(FilePathHelper.previewPath(image.previewImage)).exists()
					result.add(banner)
					continue
				}
				val openType = banner.openType
				if (openType != 1 && openType != 2) {
					if (openType == 3 && !ImageUtils.isSubscribed()) {
						val act = ActivityBean()
						act.id = "vip_banner_key"
						act.smallIcon = banner.icon
						act.isExistImg = File(FilePathHelper.bannerPath(act.smallIcon)).exists()
						banner.bean = act
						result.add(banner)
					}
					continue
				}
				val act = ActivityBean()
				act.id = banner.openID
				act.smallIcon = banner.icon
				act.isExistImg = File(FilePathHelper.bannerPath(act.smallIcon)).exists()
				if (banner.openType == 2 && activityMap.containsKey(act.id)) {
					act.type = activityMap[act.id]!!.type
				}
				banner.bean = act
				result.add(banner)
			}
			emitter.onNext(result)
		}
			.compose(bindUntilDestroy<List<HomeBannerBean>>())
			.compose(RxSchedulers.ioToMain<List<HomeBannerBean>>())
			.doOnNext { list: List<HomeBannerBean> ->
				bannerData.clear()
				bannerData.addAll(list)
				bannerIndicator.setReallyCount(bannerData.size)
				adapter?.notifyDataSetChanged()
				setAutoScrollEnabled(true)
			}
			.subscribe()
	}

	private fun loadClassifyTabs() {
		// Old child fragments are removed from the fragment manager before the lists are cleared,
		// so no stale fragments remain behind the new pages.
		ImageUtils.removeFragments(childFragmentManager, classifyFragments)
		classifyTitles.clear()
		classifyFragments.clear()
		val list = ContentRepository.getClassifyData()
		for (bean: ClassifyBean in list) {
			classifyFragments.add(DiscoverClassifyFragment.newInstance(bean.id))
			classifyTitles.add(bean.name)
		}
		tabPaper.adapter?.notifyDataSetChanged()
		tabPaperHelper.refresh()
		// Every reload returns to the first tab.
		tabPaper.currentItem = 0
	}

	private inner class BannerHolder(
		group: ViewGroup,
		layoutId: Int,
		private val listener: BannerClickListener<Any>
	) : BaseItemHolder<Any>(group, layoutId) {

		private var item: HomeBannerBean? = null
		private val ivBg: AppCompatImageView = itemView.findViewById(R.id.iv_bg)
		private val ivImgDaily: AppCompatImageView = itemView.findViewById(R.id.iv_img_daily)
		private val viewMask: View = itemView.findViewById(R.id.view_mask)
		private val llDaily: View = itemView.findViewById(R.id.ll_daily)
		private val flDaily: View = itemView.findViewById(R.id.fl_daily)
		private val tvDay: AppCompatTextView = itemView.findViewById(R.id.tv_day)

		/**
		 * Each item is given the full content width; after layout, flDaily is made square by
		 * copying its height into its width.
		 */
		init {
			val lp = itemView.layoutParams
			lp.width = gridItemWidth
			itemView.layoutParams = lp
			flDaily.post {
				val lightLp = flDaily.layoutParams
				lightLp.width = lightLp.height
				flDaily.layoutParams = lightLp
			}
		}

		private val gridItemWidth: Int
			get() = itemWidth

		override fun bind(item: Any?) {
			setData(item as HomeBannerBean)
		}

		fun setData(obj: HomeBannerBean) {
			this.item = obj
			ScaleTouchEffect.attachTouchScale(this.itemView, 0.99f)
			// The mask and daily overlay are shown only for daily banners.
			viewMask.visibility = if (obj.openType == 0) View.VISIBLE else View.GONE
			llDaily.visibility = viewMask.visibility
			when (obj.openType) {
				0 -> {
					val daily = obj.bean as DailyBean
					val image = daily.list[0]
					// The day label shows the number of images in the daily list.
					tvDay.text = daily.list.size.toString()
					if (image.isExistImg) {
						ImageUtils.loadImage(
							ivBg.context,
							FilePathHelper.previewPath(image.previewImage),
							ivBg,
							false,
							image.pixelpic
						)
						ImageUtils.loadImage(
							ivImgDaily.context,
							FilePathHelper.previewPath(image.previewImage),
							ivImgDaily,
							false,
							image.pixelpic
						)
					} else {
						// Shows a placeholder and starts a download tagged with the image id; its
						// completion event sets isExistImg and rebinds this item.
						ImageUtils.loadImageFitCenter(ivBg.context, R.drawable.ic_wait_download, ivBg)
						ImageDownloadManager.download(
							ImageDownloadManager.imageTag(image.imageId),
							GameRules.getPreviewUrl(image.previewImage),
							FilePathHelper.previewPath(image.previewImage)
						)
					}
				}
				1, 2, 3 -> {
					viewMask.visibility = View.GONE
					llDaily.visibility = viewMask.visibility
					val act = obj.bean as ActivityBean
					if (act.isExistImg) {
						ImageUtils.loadImage(
							ivBg.context,
							FilePathHelper.bannerPath(act.smallIcon),
							ivBg
						)
					} else {
						ImageUtils.loadImageFitCenter(ivBg.context, R.drawable.ic_wait_download, ivBg)
						ImageDownloadManager.download(
							ImageDownloadManager.activityTag(act.id),
							GameRules.getBannerUrl(act.smallIcon),
							FilePathHelper.bannerPath(act.smallIcon)
						)
					}
				}
			}
		}

		override fun onClick(v: View?) {
			super.onClick(v)
			//点击声音
			MusicController.playSoundEffect()
			// Maps the infinite adapter position back into the list, e.g. with 3 banners, position
			// 7 becomes index 1.
			listener.onItemClick(item, absoluteAdapterPosition % bannerData.size)
		}
	}

	private fun refreshPresenter() {
		if (presenter != null) {
			presenter!!.reset()
		}
	}

	private fun scrollToNextBanner() {
		if (bannerData.size == 0) {
			return
		}
		// Moves one item past the first visible one; the PagerSnapHelper settles it on the page.
		var position = bannerLayoutManager.findFirstVisibleItemPosition() + 1
		if (position >= Int.MAX_VALUE) {
			position = 0
		}
		bannerRecycler.smoothScrollToPosition(position)
	}

	private fun reloadBanners() {
		loadBanners()
	}

	private fun reloadClassify() {
		loadClassifyTabs()
	}

	/**
	 * The offer window lasts one hour from the stored start time; e.g. 20 minutes in, the
	 * countdown restarts with 2,400,000 ms left and ticks every 1000 ms, while a start more than
	 * an hour ago is reset to -1.
	 */
	private fun checkRemoveAd() {
		if (ImageUtils.shouldHideBannerAd()) {
			return
		}
		if (ImageUtils.isSubscribed()) {
			return
		}
		val startTime = SPConfig.REMOVE_AD_EVENT_START_TIME
		val startTimeValue = startTime.value as Long
		if (startTimeValue > 0) {
			if (startTimeValue + 1000 * 60 * 60 < System.currentTimeMillis()) {
				startTime.value = -1L
			} else {
				countdownTimer.stop()
				countdownTimer.startWithInterval(
					startTimeValue + 1000 * 60 * 60 - System.currentTimeMillis(),
					1000L
				)
			}
			updateRemoveAdView()
		} else {
			// With no running window, the offer starts only on login days 1, 2, 3, 5 or 7, if that
			// day's flag is still set and its play time exceeds 1,200,000.
			val day = SPConfig.LOGIN_DAY_SUM.value as Int?
			if (day != null && (day == 1 || day == 2 || day == 3 || day == 5 || day == 7)) {
				if (SPConfig.isShowBuyRemoveAd(day) && SPConfig.getDayPlayTime(day) > 1200000L) {
					EventLogger.logEvent(
						"shop_count",
						"product_click",
						"pd_removeadevent_display"
					)
					removeAdShown = true
					// The day's flag is cleared so the offer starts once per qualifying day; the
					// recursive call then sees a positive start time and starts the one-hour
					// countdown, so it recurses only once.
					SPConfig.setShowBuyRemoveAd(day, false)
					startTime.value = System.currentTimeMillis()
					checkRemoveAd()
				}
			}
		}
	}

	/**
	 * Called from the countdown's onFinish, so the expiry check reuses checkRemoveAd.
	 */
	private fun runRemoveAdCheck() {
		checkRemoveAd()
	}

	@Throws(Exception::class)
	private fun fetchImageInfo(
		imageId: String?,
		it: ObservableEmitter<ImageInfoBean>
	) {
		// Like fetchGameImage, but only progress is copied; if no row exists it completes without
		// emitting, so the card stays as it was.
		var bean: ImageInfoBean? = ImageInfoDao.getInstance().query(imageId)
		if (bean != null) {
			bean.playCode = SPConfig.getImageConnectPlayCode(imageId)
			if (!TextUtils.isEmpty(bean.playCode)) {
				val playInfoBean: PlayInfoBean? =
					PlayInfoDao.getInstance().query(bean.playCode)
				if (playInfoBean != null) {
					bean.progress = playInfoBean.progress
				}
			}
			it.onNext(bean!!)
		}
		it.onComplete()
	}

	private var removeAdShown: Boolean = false

	companion object {
		/**
		 * Computed once when the class loads, from the screen width at that moment.
		 */
		private val gap = ScreenUtil.dpToPx(4f).toInt()
		private val contentWidth = ScreenUtil.getScreenWidth() - gap * 4
		private val itemWidth = contentWidth

		// Banner images keep a 1004:467 aspect ratio
		private val itemHeight = (itemWidth * 467 / 1004.0f).toInt()

		/**
		 * Three columns on large screens and two otherwise, exposed through spanCount together
		 * with the banner gap.
		 */
		private val gridSpan = if (ScreenUtil.isLargeScreen()) {
			3
		} else {
			2
		}

		val bannerGap: Int
			get() = gap

		val spanCount: Int
			get() = gridSpan
	}
}
