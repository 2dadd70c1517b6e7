/*
 * Runs the settings screen: music, sound and vibration switches, a VIP banner, help, feedback,
 * rating and privacy entries, and two debug-only rows. afterInit subscribes to bus events, wires
 * clicks and touch scaling, and draws each switch from its stored SPConfig flag. initListeners
 * then sizes the banner, sets its label and reveals the debug rows. A click reads the current
 * flag, draws the opposite icon, stores the negated value and applies any side effect such as
 * music playback. The VIP label is set once at start and again whenever a "sub_change" bus event
 * arrives.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import ads.manager.EventLogger
import app.config.ConfigUpdater
import app.config.GameRules
import app.util.AppInfoUtil
import app.util.AppRateUtils
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import app.vibration.VibrationHelper
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.AdStateDialog
import com.callevex.ai.puzzle.ui.dialog.RateDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.rxbus.RxBus

class SetActivity : JigTemplateActivity() {

    /**
     * Opens the screen with no extras; all state comes from stored preferences.
     */
    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, SetActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_set

    override fun afterInit() {
        super.afterInit()
        subscribeVipChanges()
        setOnClickListeners(
            R.id.iv_close, R.id.fl_vip, R.id.rl_music, R.id.rl_sound, R.id.rl_help,
            R.id.rl_vib, R.id.rl_contact, R.id.rl_rate, R.id.rl_privacy,
            R.id.rl_ads, R.id.rl_all_img
        )
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_vip), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_music), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_sound), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_vib), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_contact), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_rate), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_privacy), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_help), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_ads), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_all_img), 0.95f)

        // Switch icons start from the stored flags; later clicks update icon and flag together.
        setSwitchImage(R.id.iv_music_switch, SPConfig.IS_MUSIC_STATE.value)
        setSwitchImage(R.id.iv_sound_switch, SPConfig.IS_SOUND_STATE.value)
        setSwitchImage(R.id.iv_vib_switch, SPConfig.IS_VIBRATION_STATE.value)
    }

    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))

        val ivVip = findViewById<View>(R.id.iv_vip)
        val layoutParams = ivVip.layoutParams
        // Banner spans the screen minus 40dp margins, keeping a 1010x359 aspect ratio
        layoutParams.width = (ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(40.0f) * 2.0f).toInt()
        // The width is the screen width minus twice the 40dp margin, and the height keeps a
        // 1010:359 ratio; if the screen is 1080px and dpToPx(40) is 110, the width is 860 and the
        // height is 860 * 359 / 1010 ≈ 305.
        layoutParams.height = (layoutParams.width * 359 / 1010f).toInt()
        ivVip.layoutParams = layoutParams
        updateVipText()
        // Debug-only entries
        if (BuildConfig.APP_DEBUG) {
            findViewById<View>(R.id.rl_ads).visibility = View.VISIBLE
            findViewById<View>(R.id.rl_all_img).visibility = View.VISIBLE
            // The all-images switch is drawn from GameRules rather than SPConfig, and only in
            // debug builds.
            setSwitchImage(R.id.iv_all_img_switch, GameRules.isFlagEnabled())
        }
    }

    override fun onViewClick(view: View) {
        super.onViewClick(view)
        val musicController = MusicController
        musicController.playSoundEffect()
        val id = view.id
        if (id == R.id.iv_close) {
            finish()
        } else if (id == R.id.rl_help) {
            GuideActivity.start(mContext, PuzzleView.PuzzleType.Grid_64)
        } else if (id == R.id.fl_vip) {
            // Subscribers get a tip dialog instead of the subscription screen.
            if (!ImageUtils.isSubscribed()) {
                SubActivity.start(this)
            } else {
                TipDialog.create(mContext, true, getString(R.string.jig_vip_user))
            }
        } else if (id == R.id.rl_music) {
            val s = SPConfig.IS_MUSIC_STATE
            val checked = s.value
            setSwitchImage(R.id.iv_music_switch, !checked)
            // The icon is drawn from the negated old value before the write, so icon and flag end
            // in the same state.
            s.value = !checked
            // Playback follows the newly stored value: resume when on, stop when off.
            if (s.value) musicController.resumeMusic() else musicController.stopMusic()
            // !checked is the new state, so "bgm_on" is logged when music is switched on.
            EventLogger.logEvent("click_other", "click_other", if (!checked) "bgm_on" else "bgm_off")
        } else if (id == R.id.rl_sound) {
            val s = SPConfig.IS_SOUND_STATE
            val checked = s.value
            setSwitchImage(R.id.iv_sound_switch, !checked)
            s.value = !checked
            EventLogger.logEvent("click_other", "click_other", if (!checked) "sound_on" else "sound_off")
        } else if (id == R.id.rl_vib) {
            val s = SPConfig.IS_VIBRATION_STATE
            val checked = s.value
            setSwitchImage(R.id.iv_vib_switch, !checked)
            s.value = !checked
            if (s.value()) {
                // A short 50 ms vibration confirms the switch only when vibration has just been
                // turned on.
                VibrationHelper.vibrate(mContext, 50L)
            }
        } else if (id == R.id.rl_contact) {
            // Prefix naming the app and its version, passed with the feedback address to the email
            // helper.
            val version = "(App :" + mContext.getString(R.string.app_name) + ", Version: " + AppInfoUtil.getAppVersion() + ", "
            AppRateUtils.sendFeedbackEmail(mContext, mContext.getString(R.string.feedback_email), version)
        } else if (id == R.id.rl_rate) {
            RateDialog.showRate(mContext)
        } else if (id == R.id.rl_privacy) {
            ImageUtils.openUrl(mContext, "https://studio.example/PrivacyAgreement/")
        } else if (id == R.id.rl_ads) {
            // The debug check repeats here even though the row is only made visible in debug
            // builds.
            if (BuildConfig.APP_DEBUG) {
                AdStateDialog.show(mContext)
            }
        } else if (id == R.id.rl_all_img) {
            // After flipping the flag and notifying material listeners, the icon re-reads the flag
            // instead of assuming the flip.
            GameRules.setFlag(!GameRules.isFlagEnabled())
            ConfigUpdater.notifyMaterial()
            setSwitchImage(R.id.iv_all_img_switch, GameRules.isFlagEnabled())
        }
    }

    private fun updateVipText() {
        val tvVip = findViewById<AppCompatTextView>(R.id.tv_vip)
        tvVip.setText(
            getString(
                if (ImageUtils.isSubscribed()) { R.string.jig_vip_user }
                else { R.string.jig_vip_sub_title }
            )
        )
    }

    private fun setSwitchImage(viewId: Int, isEnabled: Boolean) {
        val iv = findViewById<AppCompatImageView>(viewId)
        // zt_kg1 marks the enabled state and zt_kg2 the disabled one for every switch on this
        // screen.
        iv.setImageResource(if (isEnabled) R.drawable.zt_kg1 else R.drawable.zt_kg2)
    }

    // Refreshes the VIP label when the subscription state changes
    private fun subscribeVipChanges() {
        // The filter also passes "gold_change", but the success handler acts only on "sub_change",
        // so gold events do nothing here.
        val condition = { rxBusEvent: RxBusEvent<*> -> rxBusEvent.event == "gold_change" || rxBusEvent.event == "sub_change" }
        val success = { event: RxBusEvent<*> -> if (event.event == "sub_change") updateVipText() }
        val throwable: (Throwable) -> Unit = { it.printStackTrace() }
        val c2 = condition
        val s2 = success
        val t2 = throwable
        val wrappedSuccess: (RxBusEvent<*>) -> Unit = { s2(it) }
        val wrappedError: (Throwable) -> Unit = { t2(it) }
        val preBus = RxBus.getInstance().toObservable(RxBusEvent::class.java)
        val filtered = preBus.filter { c2(it) }
        // The stream is composed with the base activity's bindUntilDestroy() before subscribing;
        // errors only print a stack trace.
        val composed = filtered.compose(bindUntilDestroy())
        composed.subscribe({ wrappedSuccess(it) }, { wrappedError(it) })
    }
}
