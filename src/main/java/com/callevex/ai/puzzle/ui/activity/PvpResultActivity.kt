/*
 * Shows the result screen after a PVP puzzle round: it reads the outcome from intent extras, fills
 * in the win or lose visuals, exp gain, time taken and overall win rate, then plays a chain of
 * reveal animations. Each step starts the next from its end callback: animateTitle, showExpPanel,
 * showTimePanel, showRatePanel, animateExp (which repeats once per level gained),
 * showRewardDialog, and finally showPlayAgain with an interstitial ad. The fields addExp, srcExp
 * and srcLevel start from the extras and are changed by animateExp as the bar fills. Until
 * showPlayAgain sets isFinished, clicks and the back button are ignored, so the sequence can't be
 * cut short.
 */
package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.lib.ad.listener.AdListener
import animation.AnimationListener
import animation.AnimatorAdapter
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleBalance
import app.util.ScaleTouchEffect
import app.util.StatusBarHelper
import com.zaldelia.lib.ad.model.AdInfo
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.ui.dialog.PlayDoneRewardDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import kotlin.math.abs
import kotlin.math.min

class PvpResultActivity : JigTemplateActivity() {

    companion object Launcher {
        /**
         * Packs the round result into extras and starts the screen; the extra keys must match the
         * ones read in initData.
         */
        fun start(
            context: Context, grid: Int, isSuccess: Boolean, starAmount: Int,
            addExp: Int, srcLv: Int, srcExp: Int, timeCost: Long
        ) {
            Intent(context, PvpResultActivity::class.java).run {
                putExtra("pvp_grid", grid)
                putExtra("pvp_result", isSuccess)
                putExtra("pvp_add_exp", addExp)
                putExtra("pvp_src_level", srcLv)
                putExtra("pvp_src_exp", srcExp)
                putExtra("pvp_time", timeCost)
                putExtra("pvp_reward", starAmount)
                context.startActivity(this)
            }
        }
    }

    /**
     * Stays false until showPlayAgain runs at the end of the animation chain; onViewClick and
     * onBackPressed check it.
     */
    private var isFinished = false
    /**
     * Exp still to be shown on the bar; animateExp uses it up across one or more level-ups and
     * leaves it at 0.
     */
    private var addExp = 0
    /**
     * Exp within srcLevel before the gain; animateExp resets it to 0 on each level-up.
     */
    private var srcExp = 0
    private var starAmount = 0
    private var gridType = 0
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_lv) }
    private val tvLevel by lazy { findViewById<AppCompatTextView>(R.id.tv_lv) }
    private val tvProgress by lazy { findViewById<AppCompatTextView>(R.id.tv_progress_exp) }
    /**
     * Level shown on the label; animateExp increments it once for each level crossed.
     */
    private var srcLevel = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_pvp_result
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // Missing extras fall back to these defaults; the reward count defaults to 1, and every
        // other number defaults to 0 or level 1.
        gridType = intent.getIntExtra("pvp_grid", PuzzleView.PuzzleType.Grid_36.value)
        val isWin = intent.getBooleanExtra("pvp_result", false)
        addExp = intent.getIntExtra("pvp_add_exp", 0)
        srcLevel = intent.getIntExtra("pvp_src_level", 1)
        srcExp = intent.getIntExtra("pvp_src_exp", 0)
        val timeCost = intent.getLongExtra("pvp_time", 0)
        starAmount = intent.getIntExtra("pvp_reward", 1)
        findViewById<View>(R.id.iv_win).visibility = if (isWin) View.VISIBLE else View.GONE
        findViewById<View>(R.id.iv_lose).visibility = if (isWin) View.GONE else View.VISIBLE
        findViewById<View>(R.id.fl_exp).setBackgroundResource(
            if (isWin) R.drawable.ic_pvp_result_bg_1 else R.drawable.ic_pvp_result_bg_3
        )
        findViewById<View>(R.id.fl_time).setBackgroundResource(
            if (isWin) R.drawable.ic_pvp_result_bg_2 else R.drawable.ic_pvp_result_bg_3
        )
        findViewById<TextView>(R.id.tv_exp).apply {
            setTextColor(Color.parseColor(if (isWin) "#50D32E" else "#7196D3"))
            text = "+${addExp}"
        }
        findViewById<TextView>(R.id.tv_time).apply {
            setTextColor(Color.parseColor(if (isWin) "#63B0FF" else "#7196D3"))
            // The second argument is true only when the time is at least one hour, e.g. 3,600,000
            // ms / 1000 / 60 / 60 = 1 > 0, while 59 minutes gives 0.
            text = ImageUtils.formatDuration(
                timeCost,
                timeCost / 1000 / 60 / 60 > 0
            )
        }
        run {
            val totalCount = SPConfig.USER_PVP_PLAY_SUM.value
            val winCount = SPConfig.USER_PVP_PLAY_WIN_SUM.value
            // With no recorded games the rate shows 100% instead of dividing by zero; otherwise it
            // is wins over total, e.g. 3 of 4 gives 0.75.
            val percentage = if (totalCount == 0) {
                1f
            } else {
                winCount.toFloat() / totalCount
            }
            findViewById<AppCompatTextView>(R.id.tv_rate).run {
                // toInt truncates, so 2 wins of 3 (66.67) shows as 66%.
                text = "${(percentage * 100).toInt()}%"
            }
        }
        findViewById<AppCompatImageView>(R.id.iv_head).run {
            ImageUtils.loadImageFitCenter(
                context, FilePathHelper.headUri(SPConfig.USER_HEAD_IMAGE_NAME.value), this
            )
        }
        findViewById<AppCompatTextView>(R.id.tv_name).run {
            text = SPConfig.USER_NAME.value
        }
        tvLevel.text = "Lv.$srcLevel"
        val maxProgress = PuzzleBalance.getTimeLimit(srcLevel)
        // The bar works in percent of the level's maximum, using integer division, e.g. 30 exp of
        // 120 gives 25.
        progressBar.progress = srcExp * 100 / maxProgress
        tvProgress.text = "$srcExp/$maxProgress"
        // Starts the reveal chain; everything after the title is triggered from animation end
        // callbacks.
        animateTitle(isWin)
    }

    override fun afterInit() {
        super.afterInit()
        setOnClickListeners(R.id.tv_play_again, R.id.ll_close)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.tv_play_again), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_close), 0.95f)
    }

    override fun initListeners() {
        super.initListeners()
        val topView = findViewById<View>(R.id.ll_top)
        StatusBarHelper.fitStatusBar(topView)
    }

    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        // Clicks during the animation chain are ignored, though the sound effect has already
        // played.
        if (isFinished.not()) {
            return
        }
        when (v?.id) {
            R.id.tv_play_again -> {
                // The screen closes first, then the play-again notification goes out.
                finish()
                ConfigUpdater.notifyPvpPlayAgain()
            }

            R.id.ll_close -> finish()
        }
    }

    override fun onBackPressed() {
        // Back is swallowed until the result sequence has finished.
        if (isFinished.not()) {
            return
        }
        super.onBackPressed()
    }

    private fun animateTitle(isWin: Boolean) {
        val view = findViewById<View>(R.id.ll_title)
        view.visibility = View.VISIBLE
        val duration: Long
        // A win gets a scale-and-fade AnimatorSet with overshoot, while a loss gets a plain fade
        // view animation; both continue with showExpPanel when they end.
        if (isWin) {
            duration = 800
            val animYScale = ObjectAnimator.ofFloat(view, "scaleY", .9f, 1f)
            val animXScale = ObjectAnimator.ofFloat(view, "scaleX", .3f, 1f)
            // With three keyframes the title is fully opaque by the halfway point and then stays
            // opaque.
            val animAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 1f)
            animYScale.interpolator = OvershootInterpolator(6f)
            animXScale.interpolator = OvershootInterpolator(6f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(animXScale, animYScale, animAlpha)
            animatorSet.duration = duration
            animatorSet.addListener(object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    showExpPanel(isWin)
                }
            })
            animatorSet.start()
        } else {
            duration = 680
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
            animation.duration = duration
            animation.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    showExpPanel(isWin)
                }
            })
            view.startAnimation(animation)
        }
    }

    private fun showExpPanel(isWin: Boolean) {
        findViewById<View>(R.id.iv_light).apply {
            // The light behind the panel is only shown and rotated for a win; INVISIBLE keeps its
            // layout space on a loss.
            visibility = if (isWin) View.VISIBLE else View.INVISIBLE
            if (isWin) {
                ImageUtils.startRotation(this, 8000)
            }
        }
        val duration: Long
        val container = findViewById<View>(R.id.fl_exp)
        container.visibility = View.VISIBLE
        duration = 500
        // Fades in the exp panel over 500 ms and then moves on to the time panel.
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = duration
        animation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                showTimePanel()
            }
        })
        container.startAnimation(animation)
    }

    private fun showTimePanel() {
        val duration: Long
        val container = findViewById<View>(R.id.fl_time)
        container.visibility = View.VISIBLE
        duration = 500
        // Same 500 ms fade as the exp panel, then continues with the win-rate panel.
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = duration
        animation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                showRatePanel()
            }
        })
        container.startAnimation(animation)
    }

    private fun showRatePanel() {
        val duration: Long
        val container = findViewById<View>(R.id.fl_rate)
        container.visibility = View.VISIBLE
        duration = 500
        val animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = duration
        animation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                // Once the rate panel is in, the exp bar fills, then the reward dialog appears;
                // the block handed to it reveals the buttons and requests an interstitial ad.
                animateExp {
                    showRewardDialog {
                        showPlayAgain()
                        ImageUtils.showInterstitialAd(object : AdListener() {
                            override fun onAdClosed(ad: AdInfo?) {
                                super.onAdClosed(ad)
                                // Skips the follow-up interstitial check if the screen is already
                                // closing when the ad is dismissed.
                                if (isFinishing) {
                                    return
                                }
                                ImageUtils.checkShowInterstitial(mContext)
                            }
                        })
                    }
                }
            }
        })
        container.startAnimation(animation)
    }

    // Fills the exp bar up to the level cap, carrying remaining exp over into the next level.
    private fun animateExp(block: () -> Unit) {
        // Each call animates one level at most. For example, with srcExp 80, addExp 50 and a
        // maximum of 100, it animates 80 to 100, leaves addExp at 30 and flags a level-up; the
        // next call then animates 0 to 30 against the new level's maximum.
        val textView = tvProgress
        val orgExp = srcExp
        val maxExp = PuzzleBalance.getTimeLimit(srcLevel)
        var isNextLv = false
        // Reaching exactly the maximum also counts as a level-up, leaving addExp at 0, so the bar
        // resets to the new level and the block runs right away.
        val dst = if (srcExp + addExp >= maxExp) {
            isNextLv = true
            val dst = maxExp
            addExp = srcExp + addExp - maxExp
            dst
        } else {
            val dst = srcExp + addExp
            addExp = 0
            dst
        }
        val animator = ObjectAnimator.ofInt(0, "value", orgExp, dst)
        // The listener moves the label and the bar on each frame, using the same percent rule as
        // initData.
        animator.addUpdateListener {
            val value = it.animatedValue as Int
            textView.text = "$value/$maxExp"
            progressBar.progress = value * 100 / maxExp
        }
        // Runs 100 ms per exp point, capped at 1.5 s: 5 points take 500 ms, while 30 points would
        // take 3000 ms and are cut to 1500.
        animator.duration = min(abs(dst - orgExp) * 100L, 1500)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator)
        animatorSet.addListener(object : AnimatorAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // On a level-up the bar and label restart at zero for the next level before any
                // leftover exp is animated.
                if (isNextLv) {
                    srcLevel += 1
                    srcExp = 0
                    progressBar.progress = 0
                    tvLevel.text = "Lv.${srcLevel}"
                    textView.text = "0/${PuzzleBalance.getTimeLimit(srcLevel)}"
                }
                // Repeats until the gain is used up, and only then runs the caller's block, so the
                // reward dialog waits for the last level's fill.
                if (addExp > 0) {
                    animateExp(block)
                } else {
                    block.invoke()
                }
            }
        })
        animatorSet.start()
    }

    private fun showRewardDialog(block: () -> Unit) {
        // Builds a single reward item whose count is the star amount from the extras, with prop id
        // 10001, and passes the caller's block to the dialog.
        val reward = PropItem()
        reward.propId = 10001
        reward.count = starAmount
        PlayDoneRewardDialog.showDialog(
            mContext,
            gridType,
            arrayListOf(reward),
            block
        )
    }

    private fun showPlayAgain() {
        // Set before the buttons appear, so they respond as soon as they become visible.
        isFinished = true
        val container = findViewById<View>(R.id.tv_play_again)
        container.visibility = View.VISIBLE
        // Both buttons fade in together over 300 ms; neither waits for the other.
        var duration: Long = 300
        var animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = duration
        container.startAnimation(animation)

        val container1 = findViewById<View>(R.id.ll_close)
        container1.visibility = View.VISIBLE
        duration = 300
        animation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        animation.duration = duration
        container1.startAnimation(animation)
    }

}
