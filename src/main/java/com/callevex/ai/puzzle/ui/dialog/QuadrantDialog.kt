/*
 * A dialog for picking one section of a puzzle image, laid out for 2, 4, 6 or 8 sections.
 * showWithState stores the image, layout and per-section state, then shows the dialog. initData
 * fills in the preview image and the visibility of labels, done icons and the target icon from
 * that state. If the preview file is not cached yet, initData starts a download and an RxBus
 * subscription draws the image when it finishes. Every exit path goes through
 * dismissAfterDisposing, which plays the exit animation, disposes that subscription, dismisses,
 * and only then runs the caller's callbacks.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.download.ImageDownloadManager
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.SafeObserver
import animation.AnimationListener
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import java.io.File

class QuadrantDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_quadrant)

    constructor() : super()

    /**
     * Used in the download tag, and compared with the id in download-done events so that only this
     * image's event triggers a reload.
     */
    private var imageId = ""
    /**
     * When true, the preview comes from the import path and no download is ever started.
     */
    private var fromLocal = false
    private var preName = ""
    /**
     * Number of sections. Only 2, 4, 6 or 8 match a layout, so the default 1 leaves every layout
     * hidden.
     */
    private var sizeValue = 1
    /**
     * Per-section status, read by index. 0 shows the section's label, and 1 shows its done icon
     * and blocks picking it. Other values, or indexes past the end of a null or shorter array,
     * hide both.
     */
    private var states: IntArray? = null
    /**
     * Section whose target icon is shown. Any value of -1 or less shows no target and also hides
     * the button row.
     */
    private var selectedIndex = -1
    private var selectCallback: ((Int) -> Unit)? = null
    private var confirmCallback: ((Boolean) -> Unit)? = null
    /**
     * Holds the bus subscription so dismissAfterDisposing can end it; without that, a download
     * event could reach a dismissed dialog.
     */
    private val disposables = ArrayList<Disposable>()

    /**
     * Layouts in order of 2, 4, 6 and 8 sections, so index i belongs to the count i * 2 + 2.
     */
    private val sizeButtonIds = intArrayOf(
        R.id.ll_size_2, R.id.ll_size_4, R.id.ll_size_6, R.id.ll_size_8
    )

    /**
     * Row i holds section i's frame in every layout that has at least i + 1 sections. That is why
     * rows shrink: index 6 exists only in the 8-section layout. Clicks are mapped back to this row
     * index.
     */
    private val frameIds = arrayListOf(
        intArrayOf(R.id.fl_size_2_1, R.id.fl_size_4_1, R.id.fl_size_6_1, R.id.fl_size_8_1),
        intArrayOf(R.id.fl_size_2_2, R.id.fl_size_4_2, R.id.fl_size_6_2, R.id.fl_size_8_2),
        intArrayOf(R.id.fl_size_4_3, R.id.fl_size_6_3, R.id.fl_size_8_3),
        intArrayOf(R.id.fl_size_4_4, R.id.fl_size_6_4, R.id.fl_size_8_4),
        intArrayOf(R.id.fl_size_6_5, R.id.fl_size_8_5),
        intArrayOf(R.id.fl_size_6_6, R.id.fl_size_8_6),
        intArrayOf(R.id.fl_size_8_7),
        intArrayOf(R.id.fl_size_8_8)
    )

    /**
     * Same row-per-section layout as frameIds, holding each section's label.
     */
    private val textIds = arrayListOf(
        intArrayOf(R.id.tv_2_1, R.id.tv_4_1, R.id.tv_6_1, R.id.tv_8_1),
        intArrayOf(R.id.tv_2_2, R.id.tv_4_2, R.id.tv_6_2, R.id.tv_8_2),
        intArrayOf(R.id.tv_4_3, R.id.tv_6_3, R.id.tv_8_3),
        intArrayOf(R.id.tv_4_4, R.id.tv_6_4, R.id.tv_8_4),
        intArrayOf(R.id.tv_6_5, R.id.tv_8_5),
        intArrayOf(R.id.tv_6_6, R.id.tv_8_6),
        intArrayOf(R.id.tv_8_7),
        intArrayOf(R.id.tv_8_8)
    )

    /**
     * Same row-per-section layout as frameIds, holding the icon shown when a section's state is 1.
     */
    private val doneIconIds = arrayListOf(
        intArrayOf(R.id.iv_done_2_1, R.id.iv_done_4_1, R.id.iv_done_6_1, R.id.iv_done_8_1),
        intArrayOf(R.id.iv_done_2_2, R.id.iv_done_4_2, R.id.iv_done_6_2, R.id.iv_done_8_2),
        intArrayOf(R.id.iv_done_4_3, R.id.iv_done_6_3, R.id.iv_done_8_3),
        intArrayOf(R.id.iv_done_4_4, R.id.iv_done_6_4, R.id.iv_done_8_4),
        intArrayOf(R.id.iv_done_6_5, R.id.iv_done_8_5),
        intArrayOf(R.id.iv_done_6_6, R.id.iv_done_8_6),
        intArrayOf(R.id.iv_done_8_7),
        intArrayOf(R.id.iv_done_8_8)
    )

    /**
     * Same row-per-section layout as frameIds, holding the icon shown for selectedIndex.
     */
    private val targetIconIds = arrayListOf(
        intArrayOf(R.id.iv_target_2_1, R.id.iv_target_4_1, R.id.iv_target_6_1, R.id.iv_target_8_1),
        intArrayOf(R.id.iv_target_2_2, R.id.iv_target_4_2, R.id.iv_target_6_2, R.id.iv_target_8_2),
        intArrayOf(R.id.iv_target_4_3, R.id.iv_target_6_3, R.id.iv_target_8_3),
        intArrayOf(R.id.iv_target_4_4, R.id.iv_target_6_4, R.id.iv_target_8_4),
        intArrayOf(R.id.iv_target_6_5, R.id.iv_target_8_5),
        intArrayOf(R.id.iv_target_6_6, R.id.iv_target_8_6),
        intArrayOf(R.id.iv_target_8_7),
        intArrayOf(R.id.iv_target_8_8)
    )

    /**
     * Routes the close, continue and exit buttons and every section frame to onViewClick. The
     * three buttons also get a press-scale effect.
     */
    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.iv_close, R.id.tv_continue, R.id.tv_exit)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_continue), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_exit), 0.95f)
        for (ids in frameIds) {
            for (id in ids) {
                setClickListeners(id)
            }
        }
    }

    override fun initData() {
        super.initData()
        // The subscription is made before any download starts, so the completion event for this
        // image can reach the dialog.
        subscribeDownloadDone()
        val ivBg = findViewById<AppCompatImageView>(R.id.iv_bg)
        if (fromLocal) {
            val imagePath = FilePathHelper.importPreviewPath(preName)
            ImageUtils.loadImageFitCenter(ivBg.context, imagePath, ivBg)
        } else {
            val imagePath = FilePathHelper.previewPath(preName)
            val file = File(imagePath)
            // Only a missing cache file triggers a download; an existing file is drawn straight
            // away.
            if (!file.exists()) {
                // The image is shown once the download-done event arrives
                val url = GameRules.getPreviewUrl(preName)
                ImageDownloadManager.download(ImageDownloadManager.imageTag(imageId), url, imagePath)
            } else {
                ImageUtils.loadImage(ivBg.context, imagePath, ivBg)
            }
        }
        // Only the layout matching the current piece count is shown
        for ((i, id) in sizeButtonIds.withIndex()) {
            // For sizeValue 6, only i = 2 matches (2 * 2 + 2), so the 6-section layout shows and
            // the others are hidden.
            findViewById<View>(id).visibility = if (i * 2 + 2 == sizeValue) View.VISIBLE else View.GONE
        }
        for ((i, ids) in textIds.withIndex()) {
            for (id in ids) {
                // Sections beyond the end of states keep their label hidden instead of throwing.
                val visible = states != null && i < states!!.size && states!![i] == 0
                findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        for ((i, ids) in targetIconIds.withIndex()) {
            for (id in ids) {
                findViewById<View>(id).visibility = if (i == selectedIndex) View.VISIBLE else View.GONE
            }
        }
        for ((i, ids) in doneIconIds.withIndex()) {
            for (id in ids) {
                val done = states != null && i < states!!.size && states!![i] == 1
                findViewById<View>(id).visibility = if (done) View.VISIBLE else View.GONE
            }
        }
        // The continue and exit buttons appear only once a section has been selected.
        findViewById<View>(R.id.ll_btns).visibility = if (selectedIndex <= -1) View.GONE else View.VISIBLE
    }

    /**
     * Plays the enter animation with no follow-up callback.
     */
    override fun onShow() {
        super.onShow()
        animateDismiss(true, null)
    }

    /**
     * Every click plays the sound effect before it is dispatched, including taps on finished
     * sections that are then ignored.
     */
    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.iv_close, R.id.tv_continue -> {
                // Close and continue both report false, and only after the exit animation and
                // dismissal finish.
                dismissAfterDisposing { confirmCallback?.invoke(false) }
            }
            R.id.tv_exit -> {
                // Asks for confirmation first; ConfirmCallback is what later reports true and
                // closes this dialog.
                TipDialog.create(
                    mContext,
                    false,
                    getString(R.string.jig_turn_off_tip),
                    ConfirmCallback()
                ).apply {
                    setOkText(this@QuadrantDialog.getString(R.string.jig_confirm))
                }
            }
            else -> {
                // Finds which section row the clicked frame belongs to by scanning every layout's
                // ids.
                for ((i, ids) in frameIds.withIndex()) {
                    for (id in ids) {
                        if (view != null && id == view.id) {
                            // A finished quadrant cannot be picked again
                            if (states != null && i < states!!.size && states!![i] == 1) {
                                return
                            }
                            // After the dialog has closed, the selection is reported before the
                            // confirm callback gets false.
                            dismissAfterDisposing {
                                selectCallback?.invoke(i)
                                confirmCallback?.invoke(false)
                            }
                            return
                        }
                    }
                }
            }
        }
    }

    private fun subscribeDownloadDone() {
        // Events are filtered by name here, and onNext then also requires the tag to be an image
        // tag whose id equals imageId.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { DownloadDoneFilter(it) }
            .safeSubscribe(object : SafeObserver<RxBusEvent<*>>() {
                override fun onNext(value: RxBusEvent<*>) {
                    super.onNext(value)
                    if (value.event == "image_download_done_change") {
                        val tag = (value.`data` as PuzzleExtra).tag as String
                        if (ImageDownloadManager.isImageTag(tag) && ImageDownloadManager.idOf(tag) == imageId) {
                            val ivBg = findViewById<AppCompatImageView>(R.id.iv_bg)
                            // Always reloads from the preview path, because downloads are only
                            // started when fromLocal is false.
                            val imagePath = FilePathHelper.previewPath(preName)
                            ImageUtils.loadImage(ivBg.context, imagePath, ivBg)
                        }
                    }
                }

                override fun onSubscribe(disposable: Disposable) {
                    super.onSubscribe(disposable)
                    disposables.add(disposable)
                }
            })
    }

    /**
     * The end block runs only after the exit animation ends, or at once if the dialog is not
     * attached. Disposing here stops later download events from touching the closed dialog.
     */
    private fun dismissAfterDisposing(end: (() -> Unit)?) {
        animateDismiss(false) {
            for (disposable in disposables) {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            }
            dismissBase()
            end?.invoke()
        }
    }

    /**
     * enter chooses the entrance animation; otherwise the exit animation plays and callback runs
     * when it ends.
     */
    private fun animateDismiss(enter: Boolean, callback: (() -> Unit)? = null) {
        // If the dialog is not attached, there are no views to animate, so callback runs at once.
        if (!isAdded) {
            callback?.invoke()
            return
        }
        if (enter) {
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE
            // Posting waits for layout, so rootView has a measured width and height before
            // startEnterAnimation divides by them.
            flView.post { startEnterAnimation(flView, callback) }
        } else {
            val rootView = findViewById<View>(R.id.fl_root)
            // A second dismiss request during the exit animation is dropped, callback included, so
            // the dialog cannot close twice.
            if (AnimUtils.isAnimating(rootView)) {
                return
            }
            val bgView = findViewById<View>(R.id.view_bg)
            // The background fades and the panel slides to the top together, both over 180 ms;
            // only the panel's animation reports the end.
            val outAlpha = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            outAlpha.duration = 180L
            bgView.startAnimation(outAlpha)

            val outExit = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
            outExit.duration = 180L
            outExit.interpolator = LinearInterpolator()
            outExit.setAnimationListener(ExitAnimationListener(callback))
            rootView.startAnimation(outExit)
        }
    }

    /**
     * Reveals the panel hidden in animateDismiss and attaches a 380 ms fade and slide from the
     * top.
     */
    private fun startEnterAnimation(flView: View, callback: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val bgView = findViewById<View>(R.id.view_bg)
        val inAlpha = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        inAlpha.duration = 380L
        bgView.animation = inAlpha

        val inEntrance = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
        inEntrance.duration = 380L
        inEntrance.interpolator = AnimUtils.getInterpolator()
        val rootView = findViewById<View>(R.id.fl_root)
        // On large screens the dialog is scaled to fit within half the screen
        if (ScreenUtil.isLargeScreen()) {
            // For example, a 1600 x 2560 screen and a 1000 x 1200 panel give scaleX 0.8 and scaleY
            // about 1.07, so both axes use 0.8.
            val scaleX = ScreenUtil.getScreenWidth() / 2f / rootView.width
            val scaleY = ScreenUtil.getScreenHeight() / 2f / rootView.height
            val finalScale = minOf(scaleX, scaleY)
            rootView.scaleX = finalScale
            rootView.scaleY = finalScale
        }
        rootView.animation = inEntrance
        // The callback runs as soon as the animations are attached, not when they finish.
        callback?.invoke()
    }

    /**
     * Gives the exit-animation callback a way to reach the base dismiss.
     */
    private fun dismissBase() {
        super.dismiss()
    }

    /**
     * Forwards only the end of the animation, which is when the dialog may actually close.
     */
    private class ExitAnimationListener(
        private val callback: (() -> Unit)?
    ) : AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            super.onAnimationEnd(animation)
            callback?.invoke()
        }
    }

    /**
     * Used as the confirm action of the exit tip. It closes this dialog and then reports true.
     */
    private inner class ConfirmCallback : () -> Unit {
        override fun invoke() {
            dismissAfterDisposing { confirmCallback?.invoke(true) }
        }
    }

    /**
     * Predicate for the bus filter, letting only download-done events through.
     */
    private object DownloadDoneFilter : kotlin.jvm.functions.Function1<RxBusEvent<*>, Boolean> {
        override fun invoke(input: RxBusEvent<*>): Boolean {
            return input.event == "image_download_done_change"
        }
    }

    companion object {
        /**
         * The context must be a FragmentActivity, or the cast throws. The returned dialog has
         * already been asked to show.
         */
        fun create(
            context: Context,
            imageId: String,
            preName: String,
            fromLocal: Boolean,
            sizeValue: Int,
            states: IntArray,
            selectedIndex: Int,
            selectCallback: (Int) -> Unit,
            confirmCallback: ((Boolean) -> Unit)?
        ): QuadrantDialog {
            return QuadrantDialog(context).apply {
                showWithState(
                    (context as FragmentActivity).supportFragmentManager,
                    imageId,
                    fromLocal,
                    preName,
                    sizeValue,
                    states,
                    selectedIndex,
                    selectCallback,
                    confirmCallback
                )
            }
        }
    }

    /**
     * Replaces any earlier state and callbacks before showing, so the dialog reflects only the
     * values passed here.
     */
    fun showWithState(
        manager: FragmentManager,
        imageId: String,
        fromLocal: Boolean,
        preName: String,
        sizeValue: Int,
        states: IntArray,
        selectedIndex: Int,
        selectCallback: (Int) -> Unit,
        confirmCallback: ((Boolean) -> Unit)?
    ) {
        // All fields are set before show so that initData sees them.
        this.imageId = imageId
        this.fromLocal = fromLocal
        this.preName = preName
        this.sizeValue = sizeValue
        this.states = states
        this.selectedIndex = selectedIndex
        this.selectCallback = selectCallback
        this.confirmCallback = confirmCallback
        show(manager, null)
    }
}
