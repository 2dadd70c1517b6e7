/*
 * Shows a seven-day check-in board with two streak milestone gifts, and grants the reward for the
 * current day. The board is read from the SPConfig sign counters (SIGN_INDEX, SIGN_LAST_TIME,
 * CONTINUOUS_SIGN_INDEX) and from the reward tables in GameRules. initData draws the board through
 * refreshViews. onShow runs the enter animation, and onViewClick sends each tap to claiming, gift
 * granting, a tip or a preview popup. Claiming closes the dialog and advances the counters inside
 * a callback. dismiss() also fires the optional listener passed to display().
 */
package com.callevex.ai.puzzle.ui.dialog

import ads.manager.EventLogger
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.ConfigUpdater
import app.config.GameRules
import app.config.PuzzleStyle
import java.util.concurrent.TimeUnit
import animation.AnimationListener
import app.util.DateUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

/**
 * The secondary constructor with no arguments passes no layout, so only the Context constructor
 * gives initViews the views it looks up.
 */
class CheckInDialog : BaseDialog {
    constructor(context: Context) : super(context, R.layout.dialog_check_in)
    constructor() : super()

    /**
     * Every id array here is ordered day 1 to day 7, so array index i is the day slot i =
     * SIGN_INDEX % 7.
     */
    private val dayTextIds by lazy { arrayOf(R.id.tv_day1,R.id.tv_day2,R.id.tv_day3,R.id.tv_day4,R.id.tv_day5,R.id.tv_day6,R.id.tv_day7) }
    private val claimedIconIds by lazy { arrayOf(R.id.iv_get1,R.id.iv_get2,R.id.iv_get3,R.id.iv_get4,R.id.iv_get5,R.id.iv_get6,R.id.iv_get7) }
    private val focusIds by lazy { arrayOf(R.id.iv_focus1,R.id.iv_focus2,R.id.iv_focus3,R.id.iv_focus4,R.id.iv_focus5,R.id.iv_focus6,R.id.iv_focus7) }
    private val dayFrameIds by lazy { arrayOf(R.id.fl_day_1,R.id.fl_day_2,R.id.fl_day_3,R.id.fl_day_4,R.id.fl_day_5,R.id.fl_day_6,R.id.fl_day_7) }
    /**
     * Days 1 to 6 each have one count view, and day 7 has three. refreshViews reads
     * rewards[rewardIndex] for each view, so each stage's reward list must have at least that many
     * items.
     */
    private val sumGroups by lazy { arrayListOf(arrayOf(R.id.tv_sum1),arrayOf(R.id.tv_sum2),arrayOf(R.id.tv_sum3),arrayOf(R.id.tv_sum4),
        arrayOf(R.id.tv_sum5),arrayOf(R.id.tv_sum6),arrayOf(R.id.tv_sum7_1,R.id.tv_sum7_2,R.id.tv_sum7_3)) }
    private val iconGroups by lazy { arrayListOf(arrayOf(R.id.iv_icon_1),arrayOf(R.id.iv_icon_2),arrayOf(R.id.iv_icon_3),
        arrayOf(R.id.iv_icon_4),arrayOf(R.id.iv_icon_5),arrayOf(R.id.iv_icon_6),arrayOf(R.id.iv_icon_7_1,R.id.iv_icon_7_2,R.id.iv_icon_7_3)) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    /**
     * Set by display() and invoked on every dismiss() call, including the dismiss done inside
     * claimTodayReward.
     */
    private var onDismissListener: (() -> Unit)? = null
    /**
     * Set true when the enter animation starts. Until a close resets it, a close request is not
     * blocked by a running content animation.
     */
    private var animating = false
    override fun initViews() {
        super.initViews()
        setClickListeners(R.id.tv_sign, R.id.iv_close,R.id.fl_gift_1,R.id.fl_gift_2)
        dayFrameIds.forEach { setClickListeners(it)
            ScaleTouchEffect.attachTouchScale(findViewById(it), 0.95f) }
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_sign), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_gift_1), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.fl_gift_2), 0.95f)
        // Touching outside the reward popup hides it
        view?.setOnTouchListener { v, event ->
            var ll_gift = findViewById<View>(R.id.ll_gift)
            if (ll_gift.visibility ==VISIBLE)
                ll_gift.visibility = GONE
            // Returns the root view's own touch handling, so the popup-hiding step does not
            // swallow the event.
            v.onTouchEvent(event)
        }
    }
    override fun initData() {
        super.initData()
        refreshViews()
    }

    override fun onShow() {
        super.onShow()
        // The close button's click listener is registered again from the enter callback.
        // animateContentEnter invokes that callback right after it starts the animation, not when
        // the animation ends.
        animateToggle(true) {  setClickListeners(R.id.iv_close)
        }
    }

    override fun onViewClick(v: View) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v.id) {
            R.id.iv_close -> {
                // The close event is logged only when isSignedToday() is true.
                if (isSignedToday())
                    EventLogger.logEvent("click_other", "click_other","close_check_in")
                // The dialog is dismissed only after the background fade-out ends, or at once if
                // the fragment is not added.
                animateToggle(false) { dismiss() }
            }
            R.id.tv_sign -> {
                // Claims only when isSignedToday() returns true. Otherwise it shows a tip with the
                // jig_reward_today text.
                if (isSignedToday()) claimTodayReward()
                else TipDialog.create(mContext, true, mContext.getString(R.string.jig_reward_today))
            }
            R.id.fl_gift_1->{
                var continueDay = SPConfig.CONTINUOUS_SIGN_INDEX.value
                val list = GameRules.getRewardsForLevel(6)
                // continueDay > 6 means a streak of at least 7 days. The "gift_sign_7" flag lets
                // the gift be granted once, and every later tap only previews the rewards.
                if (continueDay>6&&!SPConfig.isGiveGift("gift_sign_7")){
                    list.forEach { GameRules.applyReward(it.propId, it.count, 0,false) }
                    SPConfig.setGiveGiftState("gift_sign_7",true)
                    RewardDialog2.create(mContext,"ad_todayreward_claim",false,0f,list,{ refreshViews() })
                }else showRewardPopup(v, list)
            }
            R.id.fl_gift_2->{
                var continueDay = SPConfig.CONTINUOUS_SIGN_INDEX.value
                val list = GameRules.getRewardsForLevel(13)
                // Same flow as the first gift, with a threshold of at least 14 days and the flag
                // "gift_sign_14".
                if (continueDay>13&&!SPConfig.isGiveGift("gift_sign_14")){
                    list.forEach { GameRules.applyReward(it.propId, it.count, 0,false) }
                    SPConfig.setGiveGiftState("gift_sign_14",true)
                    RewardDialog2.create(mContext,"ad_todayreward_claim",false,0f,list,{ refreshViews() })
                }else showRewardPopup(v, list)
            }
            R.id.fl_day_1 -> onDayClicked(0)
            R.id.fl_day_2 -> onDayClicked(1)
            R.id.fl_day_3 -> onDayClicked(2)
            R.id.fl_day_4 -> onDayClicked(3)
            R.id.fl_day_5 -> onDayClicked(4)
            R.id.fl_day_6 -> onDayClicked(5)
            R.id.fl_day_7 -> onDayClicked(6)
        }
    }

    /**
     * The day argument is a slot index from 0 to 6. Taps on earlier slots, and on today's slot
     * when no case matches, do nothing.
     */
    private fun onDayClicked(day: Int) {
        val lastTime = SPConfig.SIGN_LAST_TIME.value
        val lastDayState = DateUtil.relativeDayCategory(lastTime)
        val todayDay = SPConfig.SIGN_INDEX.value % 7 // (0~6)
        val isSignedToday = isSignedToday()
        // For example, with SIGN_INDEX 10 the today slot is 3. A tap on fl_day_4 claims if
        // isSignedToday() is true, and a tap on fl_day_5 or later shows a tip.
        if (todayDay == day && isSignedToday) claimTodayReward()
        else if (day > todayDay || (lastDayState == 1 && todayDay == day))
            // The tip text depends on isSignedToday(): jig_reward_today_first when it is true,
            // jig_reward_today otherwise.
            TipDialog.create(mContext, true,
                mContext.getString(if (isSignedToday) R.string.jig_reward_today_first else R.string.jig_reward_today))
    }

    /**
     * The reward stage is SIGN_INDEX % 7. The first-week table is used only while SIGN_INDEX is
     * below 7, e.g. index 9 gives stage 2 from the later table.
     */
    private fun claimTodayReward() {
        EventLogger.logEvent("click_other", "click_other","check_in_reward")
        val signIndex = SPConfig.SIGN_INDEX.value
        val day = signIndex % 7
        val isSevenDayFlow = signIndex < 7 // 0~6
        val rewards = GameRules.getPropsForStage(day, isSevenDayFlow)
        // Dismisses first, which also fires onDismissListener, before any reward dialog opens.
        dismiss()
        val propData = ArrayList<PropItem>()
        rewards.forEach {
            // A prop with a negative count is time-limited. Its duration (any, as a Long) is added
            // right away instead of being listed with the other rewards.
            if (GameRules.isPropId(it.propId) && it.count < 0) ImageUtils.addPropDuration(it.propId, it.any.toLong())
            else propData.add(it)
        }
        // Shows the first time-limited reward only
        val showLimit = {
            for (item in rewards) {
                if (GameRules.isPropId(item.propId) && item.count < 0) {
                    PropLimitRewardDialog.create(mContext, item.propId, item.any.toLong()); break
                }
            }
        }
        // The counters advance only when this runs, either directly or through
        // CheckInRewardDialog.show, which receives it.
        val signIn = {
            SPConfig.SIGN_INDEX.value = signIndex + 1
            val signLastTime = SPConfig.SIGN_LAST_TIME.value
            val lduration = SPConfig.CONTINUOUS_SIGN_INDEX.value
            val calendar = ImageUtils.getTodayStart().timeInMillis
            if (signLastTime < calendar - TimeUnit.DAYS.toMillis(1)) {
                // The last sign time is earlier than yesterday's start, so the streak restarts at
                // 1. For example, a sign two days ago resets the streak.
                SPConfig.CONTINUOUS_SIGN_INDEX.value = 1
            } else {
                // A sign at any time yesterday or today extends the streak. For example, a streak
                // of 5 becomes 6.
                SPConfig.CONTINUOUS_SIGN_INDEX.value = lduration + 1
            }
            SPConfig.SIGN_LAST_TIME.value = System.currentTimeMillis()
            ConfigUpdater.notifySign()
        }

        // Normal rewards go to CheckInRewardDialog along with the sign-in and limit callbacks.
        if (propData.isNotEmpty())
            CheckInRewardDialog.show(mContext, propData, signIn, showLimit)
        else {
            // With only time-limited rewards, the counters update at once and the first limit
            // dialog follows.
            signIn()
            showLimit()
        }
    }

    private fun animateToggle(show: Boolean, onEnd: (() -> Unit)?) {
        // When the fragment is not attached, the callback runs at once with no animation, so
        // dismiss still happens.
        if (!isAdded) {
            onEnd?.invoke()
            return
        }
        val fl = findViewById<View>(R.id.fl)
        // fl stays INVISIBLE and the enter step is posted, so rl_content has measured sizes when
        // the scale is computed.
        if (show) {
            animating = true
            fl.visibility = INVISIBLE
            fl.post { animateContentEnter(fl, onEnd) }
            return
        }
        val rlContent = findViewById<View>(R.id.rl_content)
        // A close request made while rl_content is still animating is ignored unless the enter
        // flag is set.
        if (AnimUtils.isAnimating(rlContent) && !animating) return
        findViewById<View>(R.id.ll_gift).visibility = GONE
        rlContent.clearAnimation()
        // Resetting the flag makes a second close during the exit animation return early at the
        // check above.
        animating = false
        val animationRlContent = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
        animationRlContent.duration = 300
        rlContent.setAnimation(animationRlContent)

        val viewBg = findViewById<View>(R.id.view_bg)
        val alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
        alphaAnimation.duration = 300
        // Completion is tied to the background fade. Both fades last 300 ms, so the content exit
        // finishes at the same time.
        alphaAnimation.setAnimationListener(object :AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                super.onAnimationEnd(animation)
                onEnd?.invoke()
            }
        })
        viewBg.startAnimation(alphaAnimation)
    }

    private fun animateContentEnter(flView: View, onEnd: (() -> Unit)?) {
        flView.visibility = VISIBLE
        val viewBg = findViewById<View>(R.id.view_bg)
        val alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
        alphaAnimation.duration = 300
        viewBg.setAnimation(alphaAnimation)
        val rlContent = findViewById<View>(R.id.rl_content)
        val padding = ScreenUtil.dpToPx(10f)
        // Available space is the screen size minus 10 dp on each side. If both sides overflow, the
        // smaller ratio is used so the content fits both ways; for example, height ratio 0.8 and
        // width ratio 0.9 give 0.8.
        if (rlContent.height > ScreenUtil.getScreenHeight() - padding * 2 && rlContent.width > ScreenUtil.getScreenWidth() - padding * 2) {// 屏幕很小或内容很大的情况
            rlContent.scaleX = minOf((ScreenUtil.getScreenHeight() - padding * 2) / rlContent.height, (ScreenUtil.getScreenWidth() - padding * 2) / rlContent.width)
            rlContent.scaleY = rlContent.scaleX
        } else if (rlContent.height > ScreenUtil.getScreenHeight() - padding * 2) {
            rlContent.scaleX = (ScreenUtil.getScreenHeight() - padding * 2) / rlContent.height
            rlContent.scaleY = rlContent.scaleX
        } else if (rlContent.width > ScreenUtil.getScreenWidth() - padding * 2) {
            rlContent.scaleX = (ScreenUtil.getScreenWidth() - padding * 2) / rlContent.width
            rlContent.scaleY = rlContent.scaleX
        }
        // A scale of exactly 1 means no fitting was applied. On a large screen the content is then
        // scaled to three quarters of the screen height; for example, screen 2000 and content 1000
        // give 1.5.
        if (rlContent.scaleX == 1f) {
            if (ScreenUtil.isLargeScreen()) {// 平板
                rlContent.scaleX = ScreenUtil.getScreenHeight() * 3 / 4f / rlContent.height
                rlContent.scaleY = rlContent.scaleX
            }
        }
        val animationRlContent = AnimationUtils.loadAnimation(mContext, R.anim.enter_from_top)
        animationRlContent.duration = 600
        animationRlContent.interpolator = AnimUtils.getInterpolator()
        rlContent.setAnimation(animationRlContent)
        // Runs right after the animations are set, without waiting for them to finish.
        onEnd?.invoke()
    }

    /**
     * Fills ll_rewards with one icon and count row per reward, then places the ll_gift popup next
     * to the tapped gift.
     */
    private fun showRewardPopup(anchor: View, list: List<PropItem>) {
        val viewGroup = findViewById<View>(R.id.ll_rewards)
        (viewGroup as ViewGroup).removeAllViews()
        list.forEach {
            var inflate = layoutInflater.inflate(R.layout.item_check_in_gif,null)
            viewGroup.addView(inflate)
            var iv_icon = inflate.findViewById<AppCompatImageView>(R.id.iv_icon)
            iv_icon.setImageResource(PuzzleStyle.getPropIcon(it.propId,1,true))
            var params = iv_icon.layoutParams
            // Icons are 60 dp on a large screen and 40 dp otherwise, and the text is 16 sp or 14
            // sp to match.
            params.width = ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 60f else 40f).toInt()
            params.height = ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 60f else 40f).toInt()
            iv_icon.layoutParams = params
            var tv_num = inflate.findViewById<AppCompatTextView>(R.id.tv_num)
            tv_num.setTextColor(Color.BLACK)
            tv_num.textSize = if (ScreenUtil.isLargeScreen()) 16f else 14f
            // Prop id 10004 shows no count, and every other prop shows its count as "x" followed
            // by the number.
            tv_num.text = if (it.propId == 10004) "" else "x${it.count}"
            val params1 = tv_num.layoutParams
            (params1 as ViewGroup.MarginLayoutParams).topMargin = 2
            tv_num.layoutParams = params1
        }
        val rl_content = findViewById<View>(R.id.rl_content)
        val ll_gift = findViewById<View>(R.id.ll_gift)
        // INVISIBLE keeps the popup in layout, so its width is measured before the posted
        // positioning reads it.
        ll_gift.visibility = View.INVISIBLE
        // Posted so that popup.width reflects the rows just added.
        ll_gift.post {
            positionRewardPopup(anchor, rl_content, ll_gift)
        }
    }



    private fun positionRewardPopup(anchor: View, rlContent: View, popup: View) {
        val anchorLoc = IntArray(2)
        anchor.getLocationOnScreen(anchorLoc)

        // Anchor sizes are unscaled layout sizes while its screen location is scaled, so height
        // and width are multiplied by rl_content's scale.
        val newY = anchorLoc[1] + anchor.height*rlContent.scaleX - ScreenUtil.dpToPx(10f)
        // Centers on the anchor, then shifts the popup left by its own width and right by 40 dp.
        val newX = anchorLoc[0] + anchor.width*rlContent.scaleX/2 -popup.width + ScreenUtil.dpToPx(40f)

        popup.y = newY
        popup.x = newX
        popup.visibility = View.VISIBLE
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Making the dialog not cancelable means back presses or outside touches cannot close it,
        // so only the close button and claiming can.
        isCancelable = false
        super.show(manager, tag)
    }
    fun display(manager: FragmentManager, onDismiss: (() -> Unit)?) {
        onDismissListener = onDismiss
        show(manager, null)
    }

    /**
     * The listener runs after every dismiss call and is never cleared, so a second dismiss would
     * call it again.
     */
    override fun dismiss() {
        super.dismiss()
        onDismissListener?.invoke()
    }
    private fun refreshViews() {
        val isSignedToday = isSignedToday()
        val signIndex = SPConfig.SIGN_INDEX.value
        val weekIndex = signIndex / 7
        var continuousDayCount = SPConfig.CONTINUOUS_SIGN_INDEX.value
        if (continuousDayCount>14) continuousDayCount = 14
        // The streak is capped at 14 for the bar; for example, 9 gives 9 × 100 / 14 = 64.
        progressBar.progress = continuousDayCount * 100 / 14

        // A gift shakes while its streak threshold is met and it has not been granted yet.
        if (continuousDayCount>6&&!SPConfig.isGiveGift("gift_sign_7")){
            findViewById<View>(R.id.fl_gift_1).setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake_anim))
        }else findViewById<View>(R.id.fl_gift_1).clearAnimation()
        if (continuousDayCount>13&&!SPConfig.isGiveGift("gift_sign_14")){
            findViewById<View>(R.id.fl_gift_2).setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake_anim))
        }else findViewById<View>(R.id.fl_gift_2).clearAnimation()
        dayTextIds.forEachIndexed { index, id ->
            val view = findViewById<AppCompatTextView>(id)
            // The labels follow the current week; for example, SIGN_INDEX 10 gives weekIndex 1 and
            // labels "8" to "14".
            view.text = "${mContext.getString(R.string.cs_day_sum)} ${weekIndex * 7 + index + 1}"
        }
        // Slots before the current one show the claimed mark; for example, index 10 gives 10 % 7 =
        // 3, so slots 0 to 2.
        claimedIconIds.forEachIndexed { index, id ->
            findViewById<View>(id).visibility = if (index < signIndex % 7) VISIBLE else GONE
        }
        // The focus marks the current slot when isSignedToday() is true and the previous slot when
        // it is false. When the slot is 0 and it is false, the target is -1, so no focus shows.
        focusIds.forEachIndexed { index, id ->
            findViewById<View>(id).visibility = if ((isSignedToday&&index == signIndex % 7)||(!isSignedToday&&index == signIndex % 7-1)) VISIBLE else GONE
        }

        // Unlike claimTodayReward, the first-week table is still shown at SIGN_INDEX 7 while
        // isSignedToday() is false.
        val isSevenDayFlow = signIndex < 7||(signIndex == 7&&!isSignedToday)

        // The index doubles as the stage, so day slot i shows stage i's rewards in both the count
        // and icon views.
        sumGroups.forEachIndexed { index, ids ->
            val rewards = GameRules.getPropsForStage(index, isSevenDayFlow)
            ids.forEachIndexed { rewardIndex, viewId ->
                val view = findViewById<View>(viewId)
                // Prop id 10004 drives the ll_skin view and the ll_day7 weights. For example, 3
                // rewards outside the first week give a weightSum of 2.
                if (rewards[rewardIndex].propId == 10004){
                    findViewById<View>(R.id.ll_skin).visibility = if (isSevenDayFlow)VISIBLE else GONE
                    findViewById<LinearLayoutCompat>(R.id.ll_day7).weightSum = rewards.size*1f-if (isSevenDayFlow)0f else 1f
                }
                // Time-limited props show "∞" plus their duration in minutes (any / 60 / 1000);
                // for example, 1,800,000 gives 30. Id 10004 always shows "+1".
                if (GameRules.isPropId(rewards[rewardIndex].propId)&&rewards[rewardIndex].count<0)
                    (view as AppCompatTextView).text = "∞${rewards[rewardIndex].any/60/1000}${getString(R.string.jig_minute)}"
                else
                    (view as AppCompatTextView).text = "+${if (rewards[rewardIndex].propId == 10004)1 else rewards[rewardIndex].count}"
            }
            iconGroups[index].forEachIndexed { rewardIndex, viewId ->
                (findViewById<AppCompatImageView>(viewId)).setImageResource(PuzzleStyle.getPropIcon(rewards[rewardIndex].propId,1,true))
            }
        }
        // The claim button is purple when isSignedToday() is true and grey otherwise.
        findViewById<View>(R.id.tv_sign).setBackgroundResource(if (isSignedToday) R.drawable.btn_purple else R.drawable.btn_grey)
    }


    companion object {
        fun showDialog(context: Context, onDismiss: (() -> Unit)? = null) {
            EventLogger.logEvent("click_other", "click_other","check_in_display")
            // The cast requires a FragmentActivity context, otherwise it throws
            // ClassCastException.
            CheckInDialog(context).display((context as FragmentActivity).supportFragmentManager, onDismiss)
        }
        fun isSignedToday():Boolean{
            val lastTime = SPConfig.SIGN_LAST_TIME.value
            val state = DateUtil.relativeDayCategory(lastTime)
            // The result depends only on DateUtil's category for the last sign time being 2.
            return state == 2
        }
    }
}
