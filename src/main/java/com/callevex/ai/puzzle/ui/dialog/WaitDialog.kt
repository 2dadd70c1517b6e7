/*
 * Shows a non-cancellable loading dialog with a spinning icon, a message and an optional subtitle.
 * Text set before the dialog is added is only stored, and initData applies it. Every close goes
 * through a 180 ms exit fade on fl before the base dismiss. Tapping the background closes the
 * dialog only when setClickCallback was called after show, because show turns tapping off.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener

class WaitDialog(context: Context) : BaseDialog(context, R.layout.dialog_wait) {

    /**
     * Reset to false by every show; only setClickCallback turns it on, so that call must come
     * after show.
     */
    private var clickable = false
    private var clickCallback: (() -> Unit)? = null
    private var message: String = ""
    private var subtitle: String? = null
    /**
     * True from the enter fade until a hide starts; a hide can interrupt the enter fade but not an
     * exit fade already running.
     */
    private var isShowing = false

    override fun initViews() {
        super.initViews()
        // The subtitle starts hidden; refreshViews shows it only when it is non-empty.
        findViewById<AppCompatTextView>(R.id.tv_warm).visibility = View.GONE
        setClickListeners(R.id.view_bg)
    }

    override fun initData() {
        super.initData()
        ImageUtils.startRotation(findViewById(R.id.iv_load))
        refreshViews()
    }

    override fun onShow() {
        super.onShow()
        animateVisibility(true)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        MusicController.playSoundEffect()
        if (v?.id == R.id.view_bg) {
            // Background taps are ignored until setClickCallback enables them; the callback then
            // runs after the base dismiss.
            if (!clickable) return
            animateVisibility(false) {
                super.dismiss()
                clickCallback?.invoke()
            }
        }
    }

    /**
     * Same fade-out as dismiss, with onEnd run after the base dismiss; before the dialog is added,
     * onEnd runs at once.
     */
    fun dismissThen(onEnd: (() -> Unit)?) {
        animateVisibility(false) {
            super.dismiss()
            onEnd?.invoke()
        }
    }

    fun setClickCallback(clickCall: () -> Unit) {
        clickable = true
        this.clickCallback = clickCall
    }

    fun setMessage(content: String, subtitle: String?) {
        this.message = content
        this.subtitle = subtitle
        refreshViews()
    }

    /**
     * Only the message is set, and subtitle keeps its previous value; context must be a
     * FragmentActivity or the cast throws.
     */
    fun showWithMessage(content: String) {
        message = content
        show((mContext as FragmentActivity).supportFragmentManager, null)
    }

    override fun dismiss() {
        animateVisibility(false) {
            super@WaitDialog.dismiss()
        }
    }

    override fun show(manager: FragmentManager, s: String?) {
        clickable = false
        setCancelable(false)
        super.show(manager, s)
    }

    private fun refreshViews() {
        // Before the dialog is added, only the fields are set. initData applies them once the
        // views exist.
        if (!isAdded) return
        
        findViewById<AppCompatTextView>(R.id.tv_load).text = message
        
        val subtitleView = findViewById<AppCompatTextView>(R.id.tv_warm)
        subtitleView.text = subtitle
        subtitleView.visibility = if (TextUtils.isEmpty(subtitle)) View.GONE else View.VISIBLE
    }

    private fun animateVisibility(
        visible: Boolean,
        onEnd: (() -> Unit)? = null
    ) {
        if (!isAdded) {
            onEnd?.invoke()
            return
        }
        
        val target: View = findViewById(R.id.fl)
        if (visible) {
            isShowing = true
            target.visibility = View.VISIBLE
            target.animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            // onEnd runs right away, while the enter fade is still playing.
            onEnd?.invoke()
        } else {
            // Returns when an animation is running and isShowing is false, which means an exit
            // fade has already started; during the enter fade isShowing is still true, so that
            // fade is cleared and the hide proceeds.
            if (AnimUtils.isAnimating(target) && !isShowing) {
                return
            }
            target.clearAnimation()
            isShowing = false
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            animation.setDuration(180)
            animation.setAnimationListener(EndAnimationListener(onEnd))
            target.startAnimation(animation)
        }
    }

    private class EndAnimationListener(private val onEnd: (() -> Unit)?) : AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            super.onAnimationEnd(animation)
            onEnd?.invoke()
        }
    }
}
