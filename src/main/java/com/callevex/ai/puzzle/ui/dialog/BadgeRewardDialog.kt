package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.spine.SpineFragment
import app.spine.SpineHost
import app.spine.SpineView
import app.util.ScreenUtil
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.BadgeBean
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.callevex.ai.puzzle.utils.ImageUtils
import animation.AnimationListener

class BadgeRewardDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_badge_reward)

    /**
     * The no-argument constructor lets the framework re-create the fragment.
     */
    constructor() : super()

    companion object {
        /**
         * This method creates a new [BadgeRewardDialog], sets its data and shows it to the user.
         */
        fun show(context: Context, badgeBean: BadgeBean, position: Int, onDismiss: (() -> Unit)?) {
            // The context must be a FragmentActivity, or this cast throws ClassCastException.
            val dialog = BadgeRewardDialog(context)
            val manager = (context as FragmentActivity).supportFragmentManager
            dialog.bindAndShow(manager, badgeBean, position, onDismiss)
        }

        /**
         * This method makes the content view (`flView`) visible and sets an alpha enter
         * animation on it. It also resizes the light and badge image views based on the
         * screen size. Afterwards it executes the given callback if provided.
         */
        private fun revealAndResize(
            flView: View,
            dialog: BadgeRewardDialog,
            callback: (() -> Unit)?
        ) {
            flView.visibility = View.VISIBLE
            
            val anim: Animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
            flView.animation = anim

            // Resize the light and badge views
            val scale = if (ScreenUtil.isLargeScreen()) 280f else 220f
            val lightView = dialog.findViewById<View>(R.id.iv_light_1)
            val lp = lightView.layoutParams

            lp.width = ScreenUtil.dpToPx(scale).toInt()
            // Keeps the light image at 652:626. For example, 220dp at density 2 gives a width of
            // 440px and a height of 440 * 626 / 652 = 422px.
            lp.height = (lp.width * 626f / 652f).toInt()
            lightView.setLayoutParams(lp)

            val badgeView = dialog.findViewById<View>(R.id.iv_badge)
            val lp2 = badgeView.layoutParams

            // The badge is a square at 80% of the light width, so 220dp gives 176dp.
            val badgeSize: Int = ScreenUtil.dpToPx(scale * 0.8f).toInt()
            lp2.height = badgeSize
            lp2.width = badgeSize
            badgeView.setLayoutParams(lp2)

            // Execute the callback if it exists
            callback?.invoke()
        }
    }

    private var onDismissCallback: (() -> Unit)? = null

    private var badgeBean: BadgeBean? = null

    private var position: Int = 0

    /**
     * Removes all fragments managed by the `childFragmentManager`
     * and hides the views with IDs `R.id.fl_spine` and `R.id.rl_content`.
     */
    private fun hideSpine() {
        ImageUtils.removeAllFragments(childFragmentManager)
        findViewById<View>(R.id.fl_spine).visibility = View.GONE
        findViewById<View>(R.id.rl_content).visibility = View.GONE
    }

    /**
     * This function sets up and displays the Spine animation for a new badge.
     * It checks if Spine is available, calculates the scaling factor based on screen density,
     * and creates a `SpineFragment` with the appropriate atlas and animation files.
     * The fragment then replaces the content of `R.id.fl_spine` in the child fragment manager.
     */
    private fun playSpine() {
        if (!SpineFragment.isAvailable()) return

        // This makes the Spine scale base * density / 3. At density 3 a phone gets 1.8; at density
        // 2 it gets 1.8 / 1.5 = 1.2.
        val scale = 3f / mContext.resources.displayMetrics.density

        val fragment = SpineFragment.newInstance("spine/newbadge/newbadge.atlas",
            "spine/newbadge/newbadge.json",
            (if (ScreenUtil.isLargeScreen()) 2.3f else 1.8f) / scale)

        fragment.setHost(object : SpineHost {
            override fun isDebugEnabled(): Boolean {
                return false
            }

            /**
             * Centres the animation on the badge view, plays "start" once
             * and then loops "idle".
             */
            override fun registerView(control: SpineView) {
                val badgeView = findViewById<View>(R.id.iv_badge)

                val loc = IntArray(2)
                // Screen coordinates are used because the offset below is measured across the
                // whole screen, not within a parent.
                badgeView.getLocationOnScreen(loc)

                val adjustY = 0f

                val centerX: Float = ScreenUtil.getScreenWidth() / 2f
                // The Y offset counts up from the bottom of the screen, so the badge centre's
                // top-down position is subtracted from the screen height.
                val centerY: Float =
                    ScreenUtil.getScreenHeight() - loc[1] - badgeView.height / 2f - adjustY
                control.setOffset(centerX, centerY)
                control.playAnimation(0, "start", false) {
                    control.playAnimation(0, "idle", true, null)
                }
            }
        })

        childFragmentManager.beginTransaction()
            .replace(R.id.fl_spine, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Animates the `fl` view in or out.
     *
     * @param reveal Determines if the view should be revealed or faded out.
     * @param callback Optional callback to execute afterwards.
     */
    private fun animateFlashView(reveal: Boolean, callback: (() -> Unit)?) {
        // If the fragment is not added, directly execute the callback and exit
        if (!isAdded) {
            callback?.invoke()
            return
        }
        
        val view = findViewById<View>(R.id.fl)
        
        if (reveal) {
            // First hide the view immediately without animation
            view.visibility = View.INVISIBLE
            
            // Post the reveal operation to the next frame to ensure layout is complete
            view.post {
                revealAndResize(view, this, callback)
            }
        } else {
            // While the exit fade is already running, a repeated dismiss returns here without its
            // callback, so finishDismiss is not queued twice.
            if (AnimUtils.isAnimating(view)) {
                return
            }

            val anim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            // Overrides the duration from the animation resource with 100 ms.
            anim.duration = 100
            anim.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    if (callback != null) {
                        callback()
                    }
                }
            })
            view.startAnimation(anim)
        }
    }

    private fun finishDismiss() {
        // The Spine fragment is removed before the dialog itself goes away.
        ImageUtils.removeAllFragments(childFragmentManager)

        // onDismissCallback runs from onDismissed (calling it here too ran it twice).
        super.dismiss()
    }

    override fun initViews() {
        super.initViews()

        findViewById<View>(R.id.iv_badge).visibility = View.INVISIBLE
    }

    override fun onShow() {
        super.onShow()

        // A dialog re-created by the framework has no badge data, so it closes at once.
        val bean = badgeBean
        if (bean == null) {
            finishDismiss()
            return
        }

        // Reveal the view first, then execute the remaining operations
        animateFlashView(true) {
            // Play the Spine animation once the view is revealed
            playSpine()

            // Needs bindAndShow to have set badgeBean before onShow runs. BadgeInfoDialog gets
            // two actions: one hides the Spine layer, the other dismisses this dialog.
            BadgeRewardDialog2.show(mContext, bean, position, { hideSpine() }, { dismiss() })
        }
    }

    override fun onDismissed() {
        super.onDismissed()

        onDismissCallback?.invoke()
    }

    /**
     * The function binds data to a BadgeRewardDialog and shows it using the provided
     * FragmentManager.
     * @param manager The FragmentManager used to show the dialog.
     * @param badgeBean The badge shown by the dialog.
     * @param position The position passed on with the badge.
     * @param onDismiss Called when the `BadgeRewardDialog` is dismissed.
     */
    fun bindAndShow(manager: FragmentManager, badgeBean: BadgeBean, position: Int, onDismiss: (() -> Unit)?) {
        this.position = position
        this.badgeBean = badgeBean
        onDismissCallback = onDismiss
        show(manager, null)
    }

    override fun dismiss() {
        animateFlashView(false) { finishDismiss() }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Back and outside touches cannot close the dialog, so closing always goes through
        // dismiss() and its fade.
        setCancelable(false)
        super.show(manager, tag)
    }
}
