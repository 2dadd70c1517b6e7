/*
 * Asks the player for a one-to-five star rating and sends higher ratings to the app store. Tapping
 * a star calls updateRating, which stores a zero-based index, shows that many stars plus one and
 * swaps the header image. The OK button logs the rating and then either opens the store or
 * dismisses. showDialog turns off the application's time tick, and the exit animation in
 * hideWithAnimation turns it back on before the dialog is dismissed and the callback runs.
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
import app.util.AppRateUtils
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.utils.AnalyticsTracker
import com.callevex.ai.puzzle.utils.MusicController
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import kotlin.math.min

class RateDialog : BaseDialog {
    constructor(context: Context) : super(context, R.layout.dialog_rate)

    constructor() : super()
    /**
     * Zero-based star index from 0 to 4; the default of 4 shows all five stars.
     */
    private var rating = 4
    /**
     * starIds and starIcons are parallel arrays with one entry per star, indexed by rating.
     */
    private val starIds = intArrayOf(R.id.iv_star_1,R.id.iv_star_2,R.id.iv_star_3,R.id.iv_star_4,R.id.iv_star_5)
    private val starIcons = intArrayOf(R.drawable.ic_rate_1,R.drawable.ic_rate_2,R.drawable.ic_rate_3,R.drawable.ic_rate_4,R.drawable.ic_rate_5)
    /**
     * Lazy, so the lookup happens on first use, after the layout exists.
     */
    private val headView:AppCompatImageView by lazy { findViewById(R.id.iv_head_rate) }
    private var onDismiss:(() -> Unit)? = null
    /**
     * True from the start of the exit animation until its scale-out ends; any dismiss in that
     * window is ignored.
     */
    private var isExiting = false

    /**
     * Stars at indices up to value stay visible and later ones become invisible; e.g. value 2
     * shows stars 1 to 3, hides 4 and 5, and sets ic_rate_3. A value outside 0..4 would throw on
     * starIcons.
     */
    private fun updateRating(value:Int){
        rating=value
        for ((index,id) in starIds.withIndex()){
            findViewById<View>(id).visibility=if (index>rating) View.INVISIBLE else View.VISIBLE
        }
        headView.setImageResource(starIcons[rating])
    }

    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.iv_close,R.id.tv_ok)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_ok), 0.95f)
        findViewById<View>(R.id.fl_star_1).apply {
            setOnClickListener {
                updateRating(0)
            }
        }
        findViewById<View>(R.id.fl_star_2).apply {
            setOnClickListener {
                updateRating(1)
            }
        }
        findViewById<View>(R.id.fl_star_3).apply {
            setOnClickListener {
                updateRating(2)
            }

        }
        findViewById<View>(R.id.fl_star_4).apply {
            setOnClickListener {
                updateRating(3)
            }
        }
        findViewById<View>(R.id.fl_star_5).apply {
            setOnClickListener {
                updateRating(4)
            }
        }
        // Applies the default, so the stars and header match rating on first display.
        updateRating(rating)
    }

    override fun onShow() {
        super.onShow()
        hideWithAnimation(true)
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when(view?.id){
            R.id.iv_close ->{
                dismiss()
            }
            R.id.tv_ok ->{
                // Clears IS_AUTO_SHOW_RATE, then logs the one-based rating; e.g. index 3 is logged
                // as 4.
                SPConfig.IS_AUTO_SHOW_RATE.value=false
                AnalyticsTracker.logStageNine(rating+1)
                // Four or five stars open the store and leave the dialog open; one to three stars
                // close it.
                if (rating>2){
                    AppRateUtils.openStore(mContext,mContext.packageName)
                }else{
                    dismiss()
                }
            }
        }
    }

    /**
     * The time tick stays off while the dialog is up; hideWithAnimation turns it back on when the
     * dialog exits.
     */
    fun showDialog(manager: FragmentManager,onDismiss:(() -> Unit)?=null){
        this.onDismiss=onDismiss
        MainApplication.setTimeTickEnabled(false)
        show(manager,null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Not cancellable, so the dialog closes only through dismiss and its exit animation.
        this.setCancelable(false)
        super.show(manager, tag)
    }

    // true plays the enter animation, false plays the exit animation
    private fun hideWithAnimation(animated: Boolean, onFinish: (() -> Unit)? = null) {
        // With no attached views, onFinish runs at once.
        if (!isAdded) {
            onFinish?.invoke()
            return
        }

        if (animated) {
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE
            val dialog = this
            // Posted so that showEnterAnimation runs after layout, when fl_root has a measured
            // size.
            flView.post {
                showEnterAnimation(flView, dialog, onFinish)
            }
        } else {
            val flView = findViewById<View>(R.id.fl_root)
            // Ignores repeated dismiss calls while an exit animation is running.
            if (isExiting) {
                return
            }
            isExiting = true
            MainApplication.setTimeTickEnabled(true)

            val bgView = findViewById<View>(R.id.view_bg)
            val bgAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            bgAnim.duration = 180L
            bgView.startAnimation(bgAnim)

            val scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale_exit_anim)
            scaleAnim.duration = 180L
            scaleAnim.interpolator = LinearInterpolator()
            // onFinish waits for the 180 ms scale-out to end, and isExiting is reset at the same
            // point.
            scaleAnim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    isExiting = false
                    onFinish?.invoke()
                }
            })
            flView.startAnimation(scaleAnim)
        }
    }

    /**
     * Assigns the fade-in to the background and a 600 ms scale-in to fl_root. On large screens,
     * fl_root is first scaled to fit within half the screen width and height. onFinish is called
     * immediately, not after the animation.
     */
    private fun showEnterAnimation(flView: View, dialog: RateDialog, onFinish: (() -> Unit)?) {
        flView.visibility = View.VISIBLE
        val bgView = dialog.findViewById<View>(R.id.view_bg)
        bgView.animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)

        val enterAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.scale_enter_anim)
        enterAnim.duration = 600L
        enterAnim.interpolator = AnimUtils.getInterpolator()

        val flRootView = dialog.findViewById<View>(R.id.fl_root)
        if (ScreenUtil.isLargeScreen()) {
            // E.g. a 1200x1920 screen with a 600x800 panel gives min(1.0, 1.2) = 1.0.
            val scale = min(ScreenUtil.getScreenWidth() / 2f / flRootView.width, ScreenUtil.getScreenHeight() / 2f / flRootView.height)
            flRootView.scaleX = scale
            flRootView.scaleY = scale
        }
        flRootView.animation = enterAnim
        onFinish?.invoke()
    }

    /**
     * super.dismiss and onDismiss run only after the exit animation finishes.
     */
    override fun dismiss() {
        hideWithAnimation(false) {
            super.dismiss()
            onDismiss?.invoke()
        }
    }

    companion object {
        /**
         * context must be a FragmentActivity; any other Context fails the cast with a
         * ClassCastException.
         */
        fun showRate(context: Context, onDismiss: (() -> Unit)? = null) {
            val dialog = RateDialog(context)
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            dialog.showDialog(fragmentManager, onDismiss)
        }
    }
}
