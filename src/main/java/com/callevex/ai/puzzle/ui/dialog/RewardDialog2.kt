/*
 * Runs a non-cancellable reward popup: setupAndShow stores the reward list, copies it into
 * pendingRewards and shows the dialog, then initData draws the items and decides whether the
 * rewarded-ad button appears. A rewarded ad watched to its reward multiplies some pendingRewards
 * counts and redraws them. Continue either passes the list and the screen centers that
 * renderRewards records in itemPositions to PropDialogs, or notifies GameRules of every item
 * directly. Either way it sets rewardsGranted and dismisses. Hiding plays a short exit fade before
 * the base dismiss and the dismiss callback, and the AdManager listener stays registered from
 * initViews until a hide starts or onDismissed runs.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.config.GameRules
import app.config.PuzzleStyle
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import ads.manager.AdManager
import ads.manager.EventLogger
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import io.reactivex.disposables.Disposable
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener

/**
 * Shows a reward list with an optional rewarded-ad multiplier. The dialog cannot be cancelled, so
 * rewards are granted only through the continue button or onDismissed.
 */
class RewardDialog2(context: Context) : BaseDialog(context, R.layout.dialog_reward), RewardListener {

    companion object {
        /**
         * Shows the dialog at once through the activity's support fragment manager; context must
         * be a FragmentActivity or the cast throws ClassCastException.
         */
        fun create(
            context: Context,
            eventName: String,
            adUsed: Boolean,
            rewardMultiplier: Float,
            rewards: List<PropItem>,
            onDismissCallback: (() -> Unit)? = null,
            onCompleteCallback: (() -> Unit)? = null
        ): RewardDialog2 {
            val dialog = RewardDialog2(context)
            val sId = (context as FragmentActivity).supportFragmentManager
            dialog.setupAndShow(sId, eventName, adUsed, rewardMultiplier, rewards, onDismissCallback, onCompleteCallback)
            return dialog
        }
    }

    private val disposables = mutableListOf<Disposable>()
    private var eventName = ""
    private var adUsed = false
    private var onDismissCallback: (() -> Unit)? = null
    private var rewardMultiplier = 1.0f
    private val rewards = mutableListOf<PropItem>()
    /**
     * pendingRewards is what gets multiplied and granted. rewards is only rendered in initData.
     */
    private val pendingRewards = mutableListOf<PropItem>()
    private var onCompleteCallback: (() -> Unit)? = null
    /**
     * Created on first use, by onRewarded, to post ad-state updates onto the main thread.
     */
    private val mainHandler = lazy { Handler(Looper.getMainLooper()) }
    private var title = ""
    /**
     * Screen-center [x, y] of each rendered reward view, in container order; refilled 100 ms after
     * every renderRewards call and handed to PropDialogs on continue.
     */
    private val itemPositions = mutableListOf<IntArray>()
    /**
     * Set by both continue paths just before dismiss so onDismissed does not notify GameRules a
     * second time.
     */
    private var rewardsGranted = false
    /**
     * Set by the first hide request and never cleared, so once the dialog is added, later hide
     * requests stop at the hiding check.
     */
    private var hiding = false


    override fun initViews() {
        super.initViews()
        // Both buttons route to onClick and shrink to 90% while pressed; the AdManager
        // registration is paired with removeListener in animateVisibility and onDismissed.
        setClickListeners(R.id.ll_ad, R.id.ll_continue)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_ad), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_continue), 0.9f)
        AdManager.addListener(this)
    }

    override fun initData() {
        super.initData()
        val view = findViewById<View>(R.id.ll_ad)
        // The ad button appears only when no ad was used yet and the multiplier is above 1; e.g.
        // adUsed=false with 2.0 shows it, while 1.0 or adUsed=true hides it.
        view.visibility = if (!adUsed && !(rewardMultiplier <= 1.0f)) View.VISIBLE else View.GONE
        // The label truncates the multiplier, so 2.5 reads "x2".
        findViewById<AppCompatTextView>(R.id.tv_ad).text = mContext.getString(R.string.receive) + " x" + rewardMultiplier.toInt()
        // Without the ad button, continue becomes the main action: purple background and text
        // color -0x1, which is 0xFFFFFFFF, opaque white.
        if (view.visibility != View.VISIBLE) {
            findViewById<View>(R.id.ll_continue).setBackgroundResource(R.drawable.btn_purple)
            findViewById<AppCompatTextView>(R.id.tv_continue).setTextColor(-0x1)
        }
        refreshTitle()
        // Draws the unmodified rewards list at factor 1; the ad-multiplied pendingRewards are
        // drawn only after a rewarded ad closes.
        renderRewards(1.0f, rewards)
        // Greys the ad button when no rewarded ad is loaded; onRewarded recolors it later.
        refreshAdButton()
    }

    override fun onShow() {
        super.onShow()
        // The title animation starts from the enter callback, which animateVisibility runs only
        // after the content frame has been made visible.
        animateVisibility(true) {
            val titleView = findViewById<View>(R.id.tv_title)
            // The title pops in over 800 ms after a 100 ms delay: width grows from 30% and height
            // from 90%, both overshooting with tension 6 before settling, while alpha fades from 0
            // to 1.
            val scaleY = ObjectAnimator.ofFloat(titleView, "scaleY", 0.9f, 1.0f)
            val scaleX = ObjectAnimator.ofFloat(titleView, "scaleX", 0.3f, 1.0f)
            val alpha = ObjectAnimator.ofFloat(titleView, "alpha", 0.0f, 1.0f, 1.0f)
            
            val interpolator = OvershootInterpolator(6.0f)
            scaleY.interpolator = interpolator
            scaleX.interpolator = interpolator
            
            val scaleSet = AnimatorSet().apply {
                playTogether(scaleX, scaleY, alpha)
                setStartDelay(100L)
                duration = 800L
            }
            scaleSet.start()
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        MusicController.playSoundEffect()
        when (v?.id) {
            R.id.ll_ad -> {
                // Without a loaded rewarded ad the remove-ad dialog is shown instead, and nothing
                // is logged or multiplied.
                if (!AdManager.isRewardedLoaded()) {
                    ImageUtils.showRemoveAdDialog(mContext)
                    return
                }
                // Captured by the listener: onAdRewarded marks it and onAdClosed acts only if it
                // was marked, so an ad closed before its reward changes nothing and leaves the
                // button for another try.
                var rewarded = false
                EventLogger.logEvent("ads", "ad_other", eventName)
                AdManager.showRewarded(object : AdListener() {
                    override fun onAdRewarded(info: AdInfo) {
                        super.onAdRewarded(info)
                        rewarded = true
                    }

                    override fun onAdClosed(info: AdInfo) {
                        super.onAdClosed(info)
                        if (rewarded) {
                            // 隐藏广告按钮
                            findViewById<View>(R.id.ll_ad).clearAnimation()
                            findViewById<View>(R.id.ll_ad).visibility = View.GONE
                            // 触发完成回调
                            onCompleteCallback?.invoke()
                            
                            // 重新计算奖励数量
                            for (item in pendingRewards) {
                                // Only prop ids 10001, 10002 and 10003 are scaled, truncated
                                // toward zero: count 3 at multiplier 1.5 becomes 4. Every other
                                // item keeps its count.
                                when (item.propId) {
                                    10001,
                                    10002,
                                    10003 -> {
                                        item.count = (item.count * rewardMultiplier).toInt()
                                    }
                                    else -> { }
                                }
                            }
                            // pendingRewards already hold the multiplied counts, so they are drawn
                            // at factor 1 rather than multiplied again.
                            renderRewards(1.0f, pendingRewards)
                        }
                    }
                })
            }
            R.id.ll_continue -> {
                // If any item passes GameRules.isPropId, the list goes to PropDialogs together
                // with itemPositions. Otherwise every item is notified at once.
                val hasItem = pendingRewards.any { GameRules.isPropId(it.propId) }
                if (hasItem) {
                    v?.clearAnimation()
                    // The reward panel is hidden while PropDialogs is shown; the dialog itself
                    // stays until that callback dismisses it.
                    findViewById<View>(R.id.rl_content).visibility = View.GONE
                    PropDialogs.showDialog(mContext, pendingRewards, itemPositions, null) {
                        // Runs when PropDialogs calls back; only items that isPropId rejects are
                        // notified here, and rewardsGranted is set before dismiss so onDismissed
                        // will not notify the list again.
                        for (item in pendingRewards) {
                            if (!GameRules.isPropId(item.propId)) {
                                GameRules.notifyPropChange(item.propId, item.count)
                            }
                        }
                        rewardsGranted = true
                        dismiss()
                    }
                } else {
                    for (item in pendingRewards) {
                        GameRules.notifyPropChange(item.propId, item.count)
                    }
                    rewardsGranted = true
                    dismiss()
                }
            }
        }
    }

    /**
     * Notifies every pending item, props included, unless the continue button already did.
     */
    override fun onDismissed() {
        super.onDismissed()
        // The listener is also dropped here, so a dialog closed without this class's dismiss()
        // still unregisters.
        AdManager.removeListener(this)
        if (rewardsGranted) return
        for (item in pendingRewards) {
            GameRules.notifyPropChange(item.propId, item.count)
        }
    }

    override fun dismiss() {
        // The base dismiss waits for the 100 ms exit fade; disposables are then disposed, skipping
        // ones already disposed, and onDismissCallback runs after the base dismiss.
        animateVisibility(false) {
            for (disposable in disposables) {
                if (!disposable.isDisposed) {
                    disposable.dispose()
                }
            }
            super@RewardDialog2.dismiss()
            onDismissCallback?.invoke()
        }
    }

    fun setTitle(title: String) {
        // If the dialog is not added yet, refreshTitle does nothing and initData applies the
        // stored title later.
        this.title = title
        refreshTitle()
    }

    fun setupAndShow(
        fragmentManager: FragmentManager,
        eventName: String,
        adUsed: Boolean,
        rewardMultiplier: Float,
        rewards: List<PropItem>,
        onDismissCallback: (() -> Unit)?,
        onCompleteCallback: (() -> Unit)?
    ) {
        this.adUsed = adUsed
        this.eventName = eventName
        this.onDismissCallback = onDismissCallback
        this.onCompleteCallback = onCompleteCallback
        this.rewardMultiplier = rewardMultiplier
        
        // Both lists are cleared first, so calling this again replaces the rewards rather than
        // appending to them.
        this.rewards.clear()
        this.pendingRewards.clear()
        
        this.rewards.addAll(rewards)
        // rewards keeps the caller's items, while pendingRewards gets copy() of each; the ad path
        // only changes counts on pendingRewards.
        for (reward in rewards) {
            pendingRewards.add(reward.copy())
        }
        
        show(fragmentManager, null)
    }

    override fun onRewarded(info: AdInfo) {
        // Posting to the main looper keeps the view update on the UI thread, whichever thread
        // delivers the callback.
        getMainHandler().post { refreshAdButton() }
    }

    override fun show(manager: FragmentManager, s: String?) {
        // Set on every show, so back presses and outside taps cannot close the dialog.
        setCancelable(false)
        super.show(manager, s)
    }

    private fun getMainHandler(): Handler {
        return mainHandler.value
    }

    private fun refreshTitle() {
        // An empty title leaves the layout's own text in tv_title.
        if (isAdded && !TextUtils.isEmpty(title)) {
            findViewById<AppCompatTextView>(R.id.tv_title).text = title
        }
    }

    private fun refreshAdButton() {
        // Skipped before the dialog is added; initData calls this again once the views exist.
        if (!isAdded) return
        findViewById<View>(R.id.ll_ad).setBackgroundResource(
            if (AdManager.isRewardedLoaded()) R.drawable.btn_purple else R.drawable.btn_grey
        )
    }

    private fun renderRewards(multiplier: Float, items: List<PropItem>) {
        val container = findViewById<View>(R.id.ll_rewards) as ViewGroup
        container.removeAllViews()
        
        // Side length in dp: 100 per item when there are several and 130 for a single one, each 30
        // larger on a large screen; e.g. two items on a normal screen become 100 dp squares.
        val dp = if (items.size > 1) {
            if (ScreenUtil.isLargeScreen()) 130f else 100f
        } else {
            if (ScreenUtil.isLargeScreen()) 160f else 130f
        }
        
        val size = ScreenUtil.dpToPx(dp).toInt()
        
        for (item in items) {
            // Inflated without a parent, so addView gives it the container's default layout
            // params, which are then resized to the square size.
            val itemView = layoutInflater.inflate(R.layout.item_dialog_reward, null)
            container.addView(itemView)
            
            var layoutParams = itemView.layoutParams
            layoutParams.width = size
            layoutParams.height = size
            itemView.layoutParams = layoutParams
            
            val iconView = itemView.findViewById<AppCompatImageView>(R.id.iv_icon)
            val iconResId = PuzzleStyle.getPropIcon(item.propId, 1, true)
            iconView.setImageResource(iconResId)
            
            layoutParams = iconView.layoutParams
            layoutParams.width = size
            layoutParams.height = size
            iconView.layoutParams = layoutParams
            
            // The shown count is count times multiplier truncated to Int, except a non-prop item
            // with propId 10004, which always shows 1.
            if (GameRules.isPropId(item.propId)) {
                val count = (item.count * multiplier).toInt()
                itemView.findViewById<AppCompatTextView>(R.id.tv_num).text = count.toString()
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_num).text = 
                    if (item.propId == 10004) "1" 
                    else (item.count * multiplier).toInt().toString()
            }
        }
        
        // Record the on-screen center of each reward item once laid out
        container.postDelayed({
            // The 100 ms delay lets the new children be laid out first; until it runs,
            // itemPositions still holds the previous positions, or is empty on the first render.
            val location = IntArray(2)
            itemPositions.clear()
            val childCount = container.childCount
            for (i in 0 until childCount) {
                val itemPos = IntArray(2)
                val child = container.getChildAt(i)
                child.getLocationOnScreen(location)
                // Center is the top-left screen position plus half the size: a 300 px wide item at
                // x=100 gives x=250.
                itemPos[0] = location[0] + child.width / 2
                itemPos[1] = location[1] + child.height / 2
                itemPositions.add(itemPos)
            }
        }, 100L)
    }

    private fun animateVisibility(visible: Boolean, onEnd: (() -> Unit)? = null) {
        // Before the dialog is added there are no views to animate, so onEnd runs immediately and
        // a dismiss proceeds without a fade.
        if (!isAdded) {
            onEnd?.invoke()
            return
        }
        val target = findViewById<View>(R.id.fl)
        if (visible) {
            // Starts iv_light rotating, with 8000 ms passed as the duration.
            ImageUtils.startRotation(findViewById(R.id.iv_light), 8000L)
            // fl is hidden first and revealed in a posted task, so the enter fade and onEnd run on
            // a later main-thread pass.
            target.visibility = View.INVISIBLE
            target.post {
                target.visibility = View.VISIBLE
                target.animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                onEnd?.invoke()
            }
        } else {
            // The ad listener is removed as soon as a hide is requested.
            AdManager.removeListener(this)
            // A hide already in progress blocks a second one. Any other running animation, the
            // enter fade included, is cleared so the hide still runs.
            if (hiding) return
            hiding = true
            target.clearAnimation()
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            // The exit fade is shortened to 100 ms; RewardEndAnimationListener runs onEnd when it
            // finishes.
            animation.setDuration(100)
            animation.setAnimationListener(RewardEndAnimationListener(onEnd))
            target.startAnimation(animation)
        }
    }

    /**
     * Connects the end of the exit animation to the dismiss work passed in; only the end event is
     * handled.
     */
    private class RewardEndAnimationListener(private val onEnd: (() -> Unit)?) : AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            super.onAnimationEnd(animation)
            onEnd?.invoke()
        }
    }
}
