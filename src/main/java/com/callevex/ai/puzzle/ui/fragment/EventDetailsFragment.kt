/*
 * Shows one puzzle event as a card with the theme's name, how many of its images have been played,
 * a progress bar, lock and done badges, and a preview image. The current and previous themes
 * arrive as serializable arguments built by newInstance and are read in loadData, which sets the
 * progress and schedules the preview load. A bus subscription set up in initViews recounts played
 * images for both themes and reloads the preview when its download completes, sharing the theme
 * and prevTheme fields with the click handler. The card opens the picture screen only when the
 * previous theme is absent or fully played; otherwise it shows a tip dialog.
 */
package com.callevex.ai.puzzle.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.utils.ImageUtils
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.download.ImageDownloadManager
import com.zaldelia.rxlife.mvp.LifecycleListener

/**
 * 活动详情 fragment
 */
class EventDetailsFragment : BaseMvpFragment<EventDetailsPresenter>(), LifecycleListener {

    companion object {
        /**
         * Argument keys; newInstance and loadData must use the same pair for the themes to
         * round-trip.
         */
        private const val THEME_KEY = "1000"
        private const val PREV_THEME_KEY = "1001"

        /**
         * A null prevTheme means there is no earlier theme to finish, so isUnlocked treats the
         * card as open.
         */
        fun newInstance(prevTheme: ThemeInfoBean?, theme: ThemeInfoBean): EventDetailsFragment {
            val bundle = Bundle().apply {
                putSerializable(PREV_THEME_KEY, prevTheme)
                putSerializable(THEME_KEY, theme)
            }
            return EventDetailsFragment().apply {
                arguments = bundle
            }
        }
    }

    private var prevTheme: ThemeInfoBean? = null
    private var theme: ThemeInfoBean? = null

    private val imageView by lazy { findViewById(R.id.iv_image) as AppCompatImageView }
    private val coverView by lazy { findViewById(R.id.cv_img) as View }
    private val nameText by lazy { findViewById(R.id.tv_name) as AppCompatTextView }
    private val numText by lazy { findViewById(R.id.tv_num) as AppCompatTextView }
    private val progressBar by lazy { findViewById(R.id.progress_bar) as ProgressBar }

    override fun loadData() {
        super.loadData()
        arguments?.let {
            // API 33 and above use the typed getSerializable overload; older releases use the
            // untyped call with a nullable cast.
            theme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializable(THEME_KEY, ThemeInfoBean::class.java) else it.getSerializable(
                THEME_KEY
            ) as ThemeInfoBean?
            prevTheme =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializable(PREV_THEME_KEY, ThemeInfoBean::class.java) else it.getSerializable(
                    PREV_THEME_KEY
                ) as ThemeInfoBean?

            theme?.let { theme ->
                nameText.text = theme.name
                // refreshProgress dereferences theme with !!, so it is only reached here after
                // theme has been checked non-null.
                refreshProgress()
                // The preview load is posted 100 ms later on the main handler, after the name and
                // progress are already set.
                getMainHandler().postDelayed({
                    loadPreview()
                }, 100L)
            }
        }
    }

    override fun initViews() {
        super.initViews()
        setOnClickListeners(R.id.cardView)
        subscribeToEvents()
    }

    /**
     * 订阅事件
     */
    private fun subscribeToEvents() {
        // 监听图片通关和图片下载完成的变化通知
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                it.event == "image_play_change" || it.event == "image_download_done_change"
            }
            .compose(bindUntilDestroy())
            .subscribe({
                when (it.event) {
                    "image_play_change" -> {
                        // A theme's done count is how many of its images have a stored play count
                        // above zero; for example, 3 played out of 5 gives 3. The previous theme
                        // is recounted too because its count decides the lock.
                        val doneCount =
                            theme?.list?.filter { bean -> SPConfig.getImagePlayCount(bean.imageId) > 0 }?.size ?: 0
                        theme?.doneCount = doneCount
                        val prevDoneCount =
                            prevTheme?.list?.filter { bean -> SPConfig.getImagePlayCount(bean.imageId) > 0 }?.size ?: 0
                        prevTheme?.doneCount = prevDoneCount
                        refreshProgress()
                    }
                    "image_download_done_change" -> {
                        val data = it.data as PuzzleExtra
                        val tag = data.tag as String
                        // Only atlas-tagged downloads count, and the id parsed from the tag must
                        // equal this theme's atlasId before the preview is marked present and
                        // loaded from disk.
                        val succeed = ImageDownloadManager.isAtlasTag(tag)
                        if (succeed) {
                            val atlasId = ImageDownloadManager.idOf(tag)
                            if (theme?.atlasId == atlasId) {
                                theme!!.isExistImg = true
                                loadPreview()
                            }
                        }
                    }
                }
            }, {
                it.printStackTrace()
            })
    }

    private fun isUnlocked(): Boolean {
        // Open when prevTheme is null, or when its done count equals its image count, meaning
        // every image in it has been played.
        return prevTheme?.let { it.doneCount == it.list.size } ?: true
    }

    override fun createPresenter(): EventDetailsPresenter = EventDetailsPresenter()

    override fun getLayoutId(): Int = R.layout.fgm_event_details

    override fun afterInit() {
        super.afterInit()
        setCoverSquare()
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        when (view?.id) {
            R.id.cardView -> {
                if (isUnlocked()) {
                    // Only the atlas id is passed on; the picture screen works from that id.
                    PictureActivity.start(requireContext(), theme!!.atlasId)
                } else {
                    TipDialog.create(requireContext(), true, getString(R.string.jig_event_tip)) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * 刷新进度
     */
    private fun refreshProgress() {
        // For example, a doneCount of 3 with 4 images shows "3/4", gives a progress of 0.75 and
        // sets the bar to 75.
        numText.text = "${theme!!.doneCount}/${theme!!.list.size}"
        val progress = theme!!.doneCount * 1f / theme!!.list.size
        progressBar.progress = (progress * 100).toInt()
        findViewById(R.id.iv_lock).let {
            val unlocked = isUnlocked()
            // The mask always takes the same visibility as the lock icon.
            it.visibility = if (unlocked) View.GONE else View.VISIBLE
            findViewById(R.id.view_mask).visibility = it.visibility
        }
        // The done badge shows only when the ratio is exactly 1, meaning every image is played.
        findViewById(R.id.iv_done).visibility = if (progress == 1f) View.VISIBLE else View.GONE
    }

    /**
     * 设置预览图片
     */
    private fun loadPreview() {
        theme?.let {
            // When the file is missing, a download is started under the atlas tag; its completion
            // event sets isExistImg and calls this method again, so the second pass loads the
            // local file.
            if (it.isExistImg) {
                val url = FilePathHelper.previewPath(it.previewImage)
                ImageUtils.loadImage(imageView.context, url, imageView, false, it.pixelpic)
            } else {
                // 下载
                ImageDownloadManager.download(
                    ImageDownloadManager.atlasTag(it.atlasId),
                    GameRules.getPreviewUrl(it.previewImage),
                    FilePathHelper.previewPath(it.previewImage)
                )
            }
        }
    }

    /**
     * 设置cover正方形
     */
    private fun setCoverSquare() {
        coverView.apply {
            // The width is only known after layout, so the height is set to it in a posted
            // runnable to make the cover square.
            post {
                val lp = layoutParams
                lp.height = width
                layoutParams = lp
            }
        }
    }

}
