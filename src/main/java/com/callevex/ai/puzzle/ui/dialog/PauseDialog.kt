/*
 * Shows the in-game pause panel: music, sound and vibration switches, the remaining time, and
 * exit, restart and continue buttons. create or showDialog stores the time, PvP flag and three
 * callbacks, then shows the dialog; initData draws the switch icons from SPConfig and hides the
 * timer and restart button in PvP. onShow drops the panel in from the top. The exit, restart,
 * continue and close buttons all slide it up first; when that animation ends, AnimationEndListener
 * runs the step's callback and then closeCall. Switch taps flip the stored preference, update the
 * icon, and apply or log the change.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.util.ScreenUtil
import app.util.ScaleTouchEffect
import app.vibration.VibrationHelper
import ads.manager.EventLogger
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.utils.MusicController
import kotlin.math.min

class PauseDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_pause)

    constructor() : super()

    companion object {
        fun create(
            context: Context,
            remainingTime: Long,
            isPvp: Boolean,
            closeCall: () -> Unit,
            exitCall: () -> Unit,
            restartCall: () -> Unit
        ): PauseDialog {
            // The context must be a FragmentActivity, because the cast to reach its
            // supportFragmentManager throws otherwise.
            return PauseDialog(context).apply {
                this.showDialog(
                    (context as FragmentActivity).supportFragmentManager,
                    remainingTime, isPvp, closeCall, exitCall, restartCall
                )
            }
        }

        // Called from a posted runnable, so fl_root has been measured and its width and height are
        // usable. The callback runs at once, not when the animation finishes.
        private fun playEnterAnimation(flView: View, dialog: PauseDialog, callback: (() -> Unit)?) {
            flView.visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.view_bg).animation = AnimationUtils.loadAnimation(
                dialog.mContext,
                R.anim.alpha_enter_anim
            )
            val loadAnimation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.enter_from_top).apply {
                duration = 600L
                interpolator = AnimUtils.getInterpolator()
            }
            val view = dialog.findViewById<View>(R.id.fl_root)
            // On large screens the panel is scaled down to fit within half the screen size
            if (ScreenUtil.isLargeScreen()) {
                // Example: a 2000x1600 screen and a 1200x1000 panel give ratioW 1000/1200 ≈ 0.83
                // and ratioH 800/1000 = 0.8, so both axes scale by 0.8.
                val ratioW: Float = ScreenUtil.getScreenWidth() / 2f / view.width
                val ratioH: Float = ScreenUtil.getScreenHeight() / 2f / view.height
                val scale = min(ratioW, ratioH)
                view.scaleX = scale
                view.scaleY = scale
            }
            view.animation = loadAnimation
            callback?.invoke()
        }
    }

    /**
     * Milliseconds. initData formats it once, and it does not change while the dialog is open.
     */
    private var remainingTime: Long = 0
    private var isPvp: Boolean = false
    /**
     * Runs after every exit animation, so after exit or restart it fires too, following exitCall
     * or restartCall.
     */
    private var closeCall: (() -> Unit)? = null
    private var exitCall: (() -> Unit)? = null
    private var restartCall: (() -> Unit)? = null

    override fun initListeners() {
        super.initListeners()
        setClickListeners(
            R.id.iv_close,
            R.id.rl_music,
            R.id.rl_sound,
            R.id.rl_vib,
            R.id.iv_exit,
            R.id.iv_restart,
            R.id.iv_continue,
            R.id.tv_ad
        )
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.rl_music), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.rl_sound), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.rl_vib), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_exit), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_restart), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.iv_continue), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_ad), 0.95f)
    }

    override fun initData() {
        super.initData()
        // The icons mirror the stored preferences each time the dialog's data is set up.
        setSwitchIcon(R.id.iv_music_switch, SPConfig.IS_MUSIC_STATE.getValue())
        setSwitchIcon(R.id.iv_sound_switch, SPConfig.IS_SOUND_STATE.getValue())
        setSwitchIcon(R.id.iv_vib_switch, SPConfig.IS_VIBRATION_STATE.getValue())
        updateTimeText(remainingTime)
        if (BuildConfig.APP_DEBUG) {
            findViewById<View>(R.id.tv_ad).visibility = View.VISIBLE
        }
        findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(if (isPvp) R.string.jis_pvp_pause_title else R.string.jig_pause)

        // PvP shows the PvP title and hides both the timer and the restart button.
        findViewById<View>(R.id.tv_time).visibility = if (isPvp) View.GONE else View.VISIBLE

        findViewById<View>(R.id.iv_restart).visibility = if (isPvp) View.GONE else View.VISIBLE
    }

    private fun setSwitchIcon(id: Int, on: Boolean) {
        findViewById<AppCompatImageView>(id).setImageResource(
            if (on) R.drawable.zt_kg1 else R.drawable.zt_kg2
        )
    }

    fun showDialog(
        manager: FragmentManager,
        remainingTime: Long,
        isPvp: Boolean,
        closeCall: () -> Unit,
        exitCall: () -> Unit,
        restartCall: () -> Unit
    ) {
        this.isPvp = isPvp
        this.remainingTime = remainingTime
        this.closeCall = closeCall
        this.exitCall = exitCall
        this.restartCall = restartCall
        show(manager, null)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        val controller = MusicController
        // The click sound is requested before any branch runs, so it comes before a switch changes
        // state.
        controller.playSoundEffect()
        when (v?.id) {
            R.id.rl_music -> {
                // The new value is the stored value negated; the icon is updated first, then the
                // value is saved.
                val newValue = !SPConfig.IS_MUSIC_STATE.getValue<Boolean>()
                setSwitchIcon(R.id.iv_music_switch, newValue)
                SPConfig.IS_MUSIC_STATE.setValue(newValue)
                // The value is read again after saving, so music is resumed or stopped to match
                // the stored preference.
                if (SPConfig.IS_MUSIC_STATE.getValue<Boolean>()) controller.resumeMusic() else controller.stopMusic()
                EventLogger.logEvent("click_other", "click_other", if (newValue) "bgm_on" else "bgm_off")
            }

            R.id.rl_sound -> {
                val newValue = !SPConfig.IS_SOUND_STATE.getValue<Boolean>()
                setSwitchIcon(R.id.iv_sound_switch, newValue)
                SPConfig.IS_SOUND_STATE.setValue(newValue)
                EventLogger.logEvent("click_other", "click_other", if (newValue) "sound_on" else "sound_off")
            }

            R.id.rl_vib -> {
                val newValue = !SPConfig.IS_VIBRATION_STATE.getValue<Boolean>()
                setSwitchIcon(R.id.iv_vib_switch, newValue)
                SPConfig.IS_VIBRATION_STATE.setValue(newValue)
                if (SPConfig.IS_VIBRATION_STATE.value<Boolean>()) {
                    // A 50 ms buzz is given only when vibration has just been turned on.
                    VibrationHelper.vibrate(mContext, 50L)
                }
            }

            R.id.iv_exit -> {
                // super.dismiss() is BaseDialog's version; calling the overridden dismiss here
                // would start a second exit animation. AnimationEndListener then also calls
                // closeCall after exitCall.
                dismissWithAnimation(false, {
                    super.dismiss()
                    exitCall?.invoke()
                })
            }

            R.id.iv_restart -> {
                dismissWithAnimation(false, {
                    super.dismiss()
                    restartCall?.invoke()
                })
            }

            R.id.iv_continue,
            R.id.iv_close -> {
                // Goes through the overridden dismiss: exit animation, BaseDialog's dismiss, then
                // closeCall.
                dismiss()
            }

            R.id.tv_ad -> {
                if (BuildConfig.APP_DEBUG) AdStateDialog.show(mContext)
            }
        }
    }

    class AnimationEndListener(
        private val callback: (() -> Unit)?,
        private val dialog: PauseDialog
    ) : AnimationListener {
        /**
         * The step's own callback runs first, then closeCall, so the dialog is removed before the
         * caller is told it closed.
         */
        override fun onAnimationEnd(animation: Animation?) {
            super.onAnimationEnd(animation)
            callback?.invoke()
            dialog.closeCall?.invoke()
        }
    }

    override fun onShow() {
        super.onShow()
        // true selects the enter branch, so this plays the drop-in animation rather than closing.
        dismissWithAnimation(true, null)
    }


    private fun updateTimeText(time: Long) {
        // Example: 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "02:05".
        // Times of 100 minutes or more show three minute digits.
        val totalSeconds = time / 1000
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds - minutes * 60).toInt()
        val minStr = if (minutes < 10) "0$minutes" else minutes.toString()
        val secStr = if (seconds < 10) "0$seconds" else seconds.toString()
        findViewById<AppCompatTextView>(R.id.tv_time).text = "$minStr:$secStr"
    }

    fun closeDialog(animated: Boolean) {
        // With animated false the dialog is removed at once through BaseDialog, with no animation
        // and no closeCall.
        if (!isAdded) return
        if (animated) dismiss() else super.dismiss()
    }

    override fun dismiss() {
        dismissWithAnimation(false) {
            super.dismiss()
        }
    }

    // animated = true plays the enter animation; false plays the exit animation,
    // then runs the callback and closeCall when it ends.
    private fun dismissWithAnimation(animated: Boolean, callback: (() -> Unit)? = null) {
        // When the dialog is not attached, the callback runs immediately and closeCall is skipped.
        if (!isAdded) {
            callback?.invoke()
            return
        }
        if (animated) {
            val flView = findViewById<View>(R.id.fl)
            // The frame stays invisible until the enter animation makes it visible, so it does not
            // flash at its final spot first.
            flView.visibility = View.INVISIBLE
            flView.post { playEnterAnimation(flView, this, callback) }
        } else {
            val layout = findViewById<View>(R.id.fl_root)
            // A tap while the panel is still animating is ignored, and its callback is not run.
            if (AnimUtils.isAnimating(layout)) return
            findViewById<View>(R.id.view_bg).startAnimation(
                AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim).apply {
                    duration = 600; }
            )
            val exit = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top).apply {
                duration = 600; interpolator = AnimUtils.getInterpolator()
            }
            // The listener is set on the panel's animation only; the background fade uses the same
            // 600 ms but has no listener.
            exit.setAnimationListener(AnimationEndListener(callback, this))
            layout.startAnimation(exit)
        }
    }
}
