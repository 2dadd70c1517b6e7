/*
 * Shows a badge reward dialog that credits a fixed amount of one prop and animates the reveal.
 * showBadgeReward stores the badge, count and two callbacks; initData reads them to fill the coin
 * text and badge image and to record where the coin icon sits. onShow sizes the title, light and
 * badge views after a layout pass, then chains the badge pop-in, coin and subtitle fades and the
 * continue-button fade. Clicking continue hides the content and passes the reward items and coin
 * position to PropDialogs, which is handed dismiss as its lambda. An RxBus subscription swaps in
 * the local badge image when its download finishes, and both dismiss and onDestroyView dispose it.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import app.download.ImageDownloadManager
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.SafeObserver
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

/**
 * 勋章奖励弹窗
 */
class BadgeRewardDialog2 : BaseDialog {

    constructor(mContext: Context) : super(mContext, R.layout.dialog_badge_reward)

    constructor() : super()

    /**
     * Filled from onSubscribe. Both dismiss and onDestroyView dispose these, and the isDisposed
     * check makes running that loop twice harmless.
     */
    private val subscriptions = ArrayList<Disposable>()
    /**
     * Set to null after its first call, so it runs at most once across the click path and
     * onDismissed.
     */
    private var rewardCallback: (() -> Unit)? = null
    private var badgeBean: BadgeBean? = null
    private var rewardCount = 0
    private var closeCallback: (() -> Unit)? = null

    /**
     * Holds at most one entry, because recordCoinPosition clears the list before adding the
     * iv_coin centre.
     */
    private val coinPositions = ArrayList<IntArray>()
    private val rewardItems = ArrayList<PropItem>()

    companion object {
        fun show(
            context: Context,
            badgeBean: BadgeBean,
            rewardCount: Int,
            rewardCallback: () -> Unit,
            closeCallback: () -> Unit
        ) {
            val dialog = BadgeRewardDialog2(context)
            // The cast throws ClassCastException unless the context is a FragmentActivity.
            val fa = context as FragmentActivity
            dialog.showBadgeReward(fa.supportFragmentManager, badgeBean, rewardCount, rewardCallback, closeCallback)
        }
    }

    override fun initViews() {
        super.initViews()
        // Subscribing here lets a download that finishes while the dialog is open replace the
        // placeholder badge.
        subscribeRewardEvents()
        setClickListeners(R.id.ll_continue)
        // 点击缩放效果
        ScaleTouchEffect.attachTouchScale(findViewById<View>(R.id.ll_continue), 0.9f)
    }

    override fun initData() {
        super.initData()
        // With the no-arg constructor and no showBadgeReward call, badgeBean stays null and no
        // reward item or text is set.
        if (badgeBean != null) {
            updateRewardsAndUI(badgeBean!!, rewardCount)
            ImageUtils.cacheBadgeImage(badgeBean!!)
        }
    }

    override fun onShow() {
        super.onShow()
        // The animation lambda runs only after layoutBadgeViews has sized the views, so the badge
        // scales from its final size.
        runEnterOrExit(true) {
            // 执行勋章入场动画
            animateBadgeIn()
        }
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        when (view?.id) {
            R.id.ll_continue -> {
                // 清除动画
                view?.clearAnimation()
                rewardCallback?.invoke()
                // Clearing it stops onDismissed from granting the same reward again.
                rewardCallback = null

                hideContent()
                // rewardItems and coinPositions are passed as they stand.
                PropDialogs.showDialog(mContext, rewardItems, coinPositions, null) { dismiss() }
            }
        }
    }

    override fun onDismissed() {
        super.onDismissed()
        // Does something only when the dialog closes without a continue click, because the click
        // path nulls the callback.
        rewardCallback?.invoke()
        // Uses the same prop id as the item built in updateRewardsAndUI.
        GameRules.notifyPropChange(10001)
        closeCallback?.invoke()
    }

    override fun dismiss() {
        // With false the helper runs the block at once, so disposal and super.dismiss happen
        // without an exit animation.
        runEnterOrExit(false) {
            for (subscription in subscriptions) {
                if (!subscription.isDisposed) subscription.dispose()
            }
            // closeCallback runs from onDismissed (calling it here too ran it twice).
            super.dismiss()
        }
    }

    override fun onDestroyView() {
        for (subscription in subscriptions) {
            if (!subscription.isDisposed) subscription.dispose()
        }
        super.onDestroyView()
    }

    /**
     * 对外显示方法
     */
    fun showBadgeReward(
        manager: FragmentManager,
        badgeBean: BadgeBean,
        rewardCount: Int,
        rewardCallback: () -> Unit,
        closeCallback: () -> Unit
    ) {
        this.rewardCallback = rewardCallback
        this.badgeBean = badgeBean
        this.closeCallback = closeCallback
        this.rewardCount = rewardCount
        show(manager, null)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // 不允许点击外部、使用返回键关闭弹窗
        isCancelable = false
        super.show(manager, tag)
    }

    /**
     * 订阅图片下载事件
     */
    private fun subscribeRewardEvents() {
        val observable = RxBus.getInstance().toObservable(RxBusEvent::class.java)
        // The event name is checked again in onNext, together with a non-null badgeBean.
        observable.filter { event ->
            return@filter event.event == "image_download_done_change"
        }.safeSubscribe(object : SafeObserver<Any>() {
            override fun onNext(payload: Any) {
                super.onNext(payload)
                val event = payload as RxBusEvent<*>
                if (event.event == "image_download_done_change" && badgeBean != null) {
                    // Both casts assume the payload carries a PuzzleExtra whose tag is a String.
                    val data = event.data as PuzzleExtra
                    val tag = data.tag as String
                    if (ImageDownloadManager.isBadgeTag(tag)) {
                        // Compares as strings, so the badge id is converted with toString before
                        // matching.
                        if (ImageDownloadManager.idOf(tag) == badgeBean!!.id.toString()) {
                            // Setting the flag makes loadBadgeImage take the local-file branch
                            // instead of the placeholder.
                            badgeBean!!.isExistImg = true
                            loadBadgeImage(badgeBean!!)
                        }
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                subscriptions.add(d)
            }
        })
    }

    private fun hideContent() {
        val view: View = findViewById(R.id.rl_content)
        view.visibility = View.GONE
    }

    private fun updateRewardsAndUI(badge: BadgeBean, rewardCount: Int) {
        // Each call adds one item, e.g. rewardCount 50 gives an item with count 50 and the text
        // "+50".
        rewardItems.add(PropItem().apply {
            this.propId = 10001
            this.count = rewardCount
        })
        // 更新金币数量
        val tvCoin: AppCompatTextView = findViewById(R.id.tv_coin)
        tvCoin.text = "+${rewardCount}"
        loadBadgeImage(badge)
        // This first reading is replaced when the coin fade ends, because fadeInCoinView calls
        // recordCoinPosition again.
        recordCoinPosition()
    }

    private fun recordCoinPosition() {
        val coinPosition = IntArray(2)
        val view = findViewById<View>(R.id.iv_coin)
        val coinLoc = IntArray(2)
        view.getLocationOnScreen(coinLoc)
        coinPositions.clear()
        // Stores the view centre in screen pixels, e.g. location (100, 400) with size 80×80 gives
        // (140, 440).
        coinPosition[0] = coinLoc[0] + view.width / 2
        coinPosition[1] = coinLoc[1] + view.height / 2
        coinPositions.add(coinPosition)
    }

    private fun loadBadgeImage(badge: BadgeBean) {
        if (badge.isExistImg) {
            //加载本地图
            val ivSource: AppCompatImageView = findViewById(R.id.iv_badge)
            val context: Context = ivSource.context
            val localPath: String = FilePathHelper.badgePath(badge.icon)
            ImageUtils.loadImageFitCenter(context, localPath, ivSource)
        } else {
            val ivSource: AppCompatImageView = findViewById(R.id.iv_badge)
            ivSource.setImageResource(R.drawable.ic_badge_load)
        }
    }

    private fun animateBadgeIn() {
        val badgeView: View = findViewById(R.id.iv_badge)
        // Starting at zero with an OvershootInterpolator of tension 2 makes the badge grow past
        // full size and then settle at 1.
        badgeView.scaleY = 0f
        badgeView.scaleX = 0f
        val scaleAnim = ObjectAnimator.ofFloat(badgeView, "scaleY", 0f, 1f)
        val scaleXAnim = ObjectAnimator.ofFloat(badgeView, "scaleX", 0f, 1f)
        scaleAnim.interpolator = OvershootInterpolator(2f)
        scaleXAnim.interpolator = scaleAnim.interpolator
        val set = AnimatorSet()
        set.playTogether(scaleXAnim, scaleAnim)
        set.duration = 200L
        // The badge waits 200 ms and scales for 200 ms. Its end starts the 300 ms coin and
        // subtitle fades, and the subtitle's end starts the continue button.
        set.startDelay = 200
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                fadeInCoinView(300)
                fadeInSubTitleView(300)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        set.start()
    }

    private fun showContinueButtonAnim() {
        val continueButton = findViewById<View>(R.id.ll_continue)
        // Alpha is zeroed before the view is made visible, so the button cannot flash at full
        // opacity before the 500 ms delay and 800 ms fade.
        continueButton.alpha = 0f
        continueButton.visibility = View.VISIBLE
        val startAnim = ObjectAnimator.ofFloat(continueButton, "alpha", 0f, 1f)
        startAnim.setDuration(800L)
        startAnim.startDelay = 500L
        startAnim.start()
    }

    private fun fadeInCoinView(duration: Long) {
        val ll_coin = findViewById<View>(R.id.ll_coin)
        val anim = ObjectAnimator.ofFloat(ll_coin, "alpha", 0f, 1f)
        anim.interpolator = LinearInterpolator()
        anim.duration = duration
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Records the coin centre again once it has faded in, replacing the entry taken in
                // initData.
                recordCoinPosition()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

    private fun fadeInSubTitleView(duration: Long) {
        val subTitle = findViewById<View>(R.id.tv_sub_title)
        val anim = ObjectAnimator.ofFloat(subTitle, "alpha", 0f, 1f)
        anim.duration = duration
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                showContinueButtonAnim()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

    private fun runEnterOrExit(enterOrExit: Boolean, onComplete: (() -> Unit)?) {
        // If the fragment is not added, the callback runs at once and no layout or enter animation
        // happens.
        if (!isAdded) {
            onComplete?.invoke()
            return
        }
        val flView = findViewById<View>(R.id.fl)
        if (enterOrExit) {
            // fl stays INVISIBLE rather than GONE, so it still takes part in layout and post runs
            // after a measure pass.
            findViewById<View>(R.id.view_bg).visibility = View.GONE
            flView.visibility = View.INVISIBLE
            flView.post {
                layoutBadgeViews(flView, this, onComplete)
            }
        } else {
            onComplete?.invoke()
        }
    }

    private fun layoutBadgeViews(flView: View, dialog: BadgeRewardDialog2, onComplete: (() -> Unit)?) {
        flView.visibility = View.VISIBLE

        //title
        val titleWidth = if (ScreenUtil.isLargeScreen()) 320f else 260f
        val ivTitle: View = dialog.findViewById(R.id.iv_title)
        val titleLp = ivTitle.layoutParams
        // Width is 260 dp or 320 dp on large screens, with a 363:652 height ratio, e.g. 780 px
        // wide gives (780 × 363 / 652).toInt() = 434 px.
        titleLp.width = ScreenUtil.dpToPx(titleWidth).toInt()
        titleLp.height = (titleLp.width * 363f / 652f).toInt()
        ivTitle.layoutParams = titleLp
        // This scale is applied on top of the layout size and does not change the measured bounds.
        ivTitle.scaleX = 1.5f
        ivTitle.scaleY = ivTitle.scaleX

        // light
        val lightW = (if (ScreenUtil.isLargeScreen()) 280f else 220f)
        val light: View = dialog.findViewById(R.id.iv_light_1)
        val lightLp = light.layoutParams
        lightLp.width = ScreenUtil.dpToPx(lightW).toInt()
        // Keeps a 626:652 ratio, e.g. 660 px wide gives 633 px after toInt truncation.
        lightLp.height = (lightLp.width * 626f / 652f).toInt()
        light.layoutParams = lightLp
        light.scaleX = 2f
        light.scaleY = light.scaleX

        // badge
        val badge: View = dialog.findViewById(R.id.iv_badge)
        val badgeLp = badge.layoutParams
        // The badge is a square at 0.8 of the light's dp width: 176 dp, or 224 dp on large
        // screens.
        val badgeW = (ScreenUtil.dpToPx(lightW * 0.8f).toInt())
        badgeLp.width = badgeW
        badgeLp.height = badgeW
        badge.layoutParams = badgeLp

        // Called only after the three views are resized, which is when onShow's lambda starts
        // animateBadgeIn.
        onComplete?.invoke()
    }
}
