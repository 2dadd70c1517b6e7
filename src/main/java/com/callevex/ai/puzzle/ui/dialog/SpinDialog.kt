/*
 * A daily prize wheel in a dialog. Its slots are built from the GameRules welcome bundle, and the
 * slots already won are restored from a JSON int array kept in SPConfig.LAST_SPIN_DATA. The first
 * spin is free; each later spin costs a rewarded ad, or 30 gold while one or two slots have been
 * won. SpinAnimator turns spinBgView and reports each sector passed and the final slot, which is
 * then dimmed, granted, appended to the stored array and reloaded through refreshData. spinLocked
 * gates every click, RxBus events keep four counters in step, and dismiss and onDestroyView
 * release the timer, the ad listener and every subscription.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.view.SpinAnimator
import com.callevex.ai.puzzle.ui.view.SpinView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.utils.TextAnimationHelper
import app.config.ConfigUpdater
import app.config.GameRules
import app.config.PuzzleStyle
import app.timer.CountdownCallback
import app.timer.RepeatingTimer
import app.util.DateUtil
import app.util.ScaleTouchEffect
import app.util.ScreenUtil
import app.util.StatusBarHelper
import ads.manager.AdManager
import ads.manager.EventLogger
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import animation.AnimUtils
import io.reactivex.ObservableEmitter as RxEmitter
import io.reactivex.Observable as RxObservable
import com.zaldelia.lib.ui.dialog.BaseDialog
import com.zaldelia.rxlife.rx.SafeObserver
import animation.AnimationListener
import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.listener.RewardListener
import kotlin.random.Random

/**
 * The dialog implements RewardListener so that AdManager can call onRewarded; it registers in
 * initListeners and unregisters in dismiss and onDestroyView.
 */
class SpinDialog : BaseDialog, RewardListener {

    constructor(context: Context) : super(context, R.layout.dialog_spin)

    /**
     * No-argument constructor for the fragment framework to use when it re-creates the dialog.
     */
    constructor() : super()

    companion object {
        // The dialog is shown at once. The context must be a FragmentActivity, or the cast throws
        // ClassCastException. onEnd runs only after the exit fade in dismiss has finished.
        fun create(context: Context, onEnd: (() -> Unit)? = null): SpinDialog {
            EventLogger.logEvent("click_other", "click_other", "spin_display")
            return SpinDialog(context).apply {
                val activity = context as FragmentActivity
                showSpin(activity.supportFragmentManager, onEnd)
            }
        }
    }

    /**
     * onRewarded posts through this handler, so refreshButtons always runs on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }


    private var onEnd: (() -> Unit)? = null
    /**
     * This list holds the RxBus subscription and one subscription from every refreshData call.
     * Entries are never removed before dismissal, so the list grows by one for each refresh.
     */
    private val disposables = ArrayList<Disposable>()
    private val coinText by lazy { findViewById<AppCompatTextView>(R.id.tv_coin) as AppCompatTextView }
    private val tipText by lazy { findViewById<AppCompatTextView>(R.id.tv_tip) as AppCompatTextView }
    private val alphaText by lazy { findViewById<AppCompatTextView>(R.id.tv_img) as AppCompatTextView }
    private val curTargetImage by lazy { findViewById<AppCompatImageView>(R.id.iv_cur_target) as AppCompatImageView }
    private val curTargetText by lazy { findViewById<AppCompatTextView>(R.id.tv_cur_target) as AppCompatTextView}
    private val timeDownText by lazy { findViewById<AppCompatTextView>(R.id.tv_time_down) as AppCompatTextView }
    private val quadrantText by lazy { findViewById<AppCompatTextView>(R.id.tv_quadrant) as AppCompatTextView }

    private val adView by lazy { findViewById<View>(R.id.iv_ad) }
    private val spinBgView by lazy { findViewById<View>(R.id.fl_spin_bg) }
    private val spinView by lazy { findViewById<SpinView>(R.id.spin_view) }
    private val smallLightImage by lazy { findViewById<AppCompatImageView>(R.id.iv_small_light) }
    /**
     * Slot i of the wheel is props[i]. selectedIndices, the stored JSON and SpinAnimator results
     * are all indices into this list.
     */
    private val spinItems = ArrayList<SpinView.SpinItem>()
    /**
     * The size of props is both the number of wheel slots and the win count at which
     * refreshButtons shows the completed state.
     */
    private val props = GameRules.getWelcomeBundle()


    /**
     * spinLocked starts true, so clicks are ignored until the first refreshData in initData has
     * run its callback. It is set again when each spin starts and cleared when the reward effect
     * ends.
     */
    private var spinLocked = true
    private val spinController = SpinAnimator(8)

    /**
     * These are the slots won so far, in winning order. The last entry is the slot bound as the
     * current target, and the size of the list drives every button state.
     */
    private val selectedIndices = ArrayList<Int>()

    /**
     * Each last value is the number on screen when the next pulse starts. Each animator is
     * cancelled before a new one replaces it.
     */
    private var lastGold = 0
    private var goldAnimator: AnimatorSet? = null

    private var lastTip = 0
    private var tipAnimator: AnimatorSet? = null

    private var lastAlphaTool = 0
    private var alphaAnimator: AnimatorSet? = null

    private var lastQuadrant = 0
    private var quadrantAnimator: AnimatorSet? = null


    private val countDownTimer: RepeatingTimer by lazy {
        RepeatingTimer(object : CountdownCallback {
            // When the countdown reaches zero, this callback reloads the stored wins without
            // turning the wheel, then redraws the buttons.
            override fun onFinish(timerId: Long) {
                ConfigUpdater.notifySpin()
                refreshData(false){
                    refreshButtons()
                }
            }


            override fun onTick(total: Long, now: Long) {
                // The remaining time is split with truncating Long division. For example,
                // 3,723,000 ms gives hours 1, minutes (3,723,000 - 3,600,000) / 60,000 = 2 and
                // seconds 3, which shows as "01:02:03". Hours are not capped, so 86,401,000 ms
                // shows as "24:00:01".
                val remaining = total - now
                val hours = remaining / 60 / 60 / 1000
                val minutes = (remaining - hours * 60 * 60 * 1000) / 60 / 1000
                val seconds = (remaining - 60 * minutes * 1000 - hours * 60 * 60 * 1000) / 1000
                val hourText = if (hours < 10) "0$hours" else hours.toString()
                val minuteText = if (minutes < 10) "0$minutes" else minutes.toString()
                val secondText = if (seconds < 10) "0$seconds" else seconds.toString()
                timeDownText.text =
                    getString(R.string.jis_spin_time_down, "$hourText:$minuteText:$secondText")
            }
        })
    }

    /**
     * The method returns -1 only when every slot is dimmed. Otherwise it picks uniformly from the
     * pool. For example, with no wins and code 0 only on slots 2 and 5, the first spin can land
     * only on 2 or 5.
     */
    private fun pickRandomIndex(): Int {
        val pool = ArrayList<Int>()
        // the first two spins only land on items whose any flag is 0
        spinItems.forEachIndexed { i, item ->
            if (!item.dimmed) {
                if (selectedIndices.size < 2) {
                    if (item.code == 0) pool.add(i)
                } else {
                    pool.add(i)
                }
            }
        }
        // If the first-two-spins rule leaves no candidates, every undimmed slot is allowed, so a
        // spin is still possible.
        if (pool.isEmpty()) {
            spinItems.forEachIndexed { i, item ->
                if (!item.dimmed) pool.add(i)
            }
        }
        return when {
            pool.isEmpty() -> -1
            pool.size == 1 -> pool[0]
            else -> pool[Random.nextInt(pool.size)]
        }
    }

    /**
     * The stored array is read on an IO thread and applied on the main thread. All dim flags are
     * reset before the stored ones are set, so a repeat call gives the same state. The end
     * callback runs last, after the buttons' countdown state is settled.
     */
    private fun refreshData(updateAngle: Boolean, end: (() -> Unit)? = null) {
        // If parsing fails, nothing is emitted, so doOnNext and end never run.
        val observable = RxObservable.create<IntArray> { emitter ->
            fetchLocalData(emitter)
        }.compose(RxSchedulers.ioToMain()).doOnNext { indices ->
            selectedIndices.clear()
            spinItems.forEach { it.dimmed = false }
            if (indices.isNotEmpty()) {
                selectedIndices.addAll(indices.toList())
                // Every stored index must be below spinItems.size, or this line throws.
                selectedIndices.forEach { spinItems[it].dimmed = true }
                bindProp(indices[indices.size - 1])
                if (updateAngle) {
                    // The rotation is 360 minus the last win's share of a full turn. With 8 slots
                    // and last win 3, that is 360 - 3 × 45 = 225 degrees.
                    spinBgView.rotation =
                        (360 - indices[indices.size - 1] * 360f / spinItems.size)
                }
            } else {
                bindProp(0)
                if (updateAngle) {
                    spinBgView.rotation = 0f
                }
            }
            spinView.refresh()
            // The countdown is shown only after at least one win. Any running timer is stopped
            // before checkCountDown starts a fresh one, so only one countdown ticks at a time.
            timeDownText.visibility = if (selectedIndices.isEmpty()) View.INVISIBLE else View.VISIBLE
            if (countDownTimer.isRunning()) countDownTimer.stop()
            if (timeDownText.visibility == View.VISIBLE) {
                checkCountDown()
            } else {
                timeDownText.text = ""
            }
            end?.invoke()
        }
        disposables.add(observable.subscribe())
    }

    /**
     * Null or empty stored text counts as no wins and emits an empty array. onSpinEnd writes the
     * text as Gson output of an ArrayList<Int>, such as "[2,5]", which is read back here as an
     * IntArray.
     */
    private fun fetchLocalData(emitter: RxEmitter<IntArray>) {
        val content = SPConfig.LAST_SPIN_DATA.value
        if (!TextUtils.isEmpty(content)) {
            try {
                val gson = Gson()
                val myTypeToken = IntArrayTypeToken().getType()
                emitter.onNext(gson.fromJson(content, myTypeToken))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            emitter.onNext(IntArray(0))
        }
    }


    /**
     * The icon variant comes from the prop's any flag: 0 stays 0 and every other value becomes 1.
     * The index must be valid in props.
     */
    private fun bindProp(index: Int) {
        val prop = props[index]
        val iconRes = PuzzleStyle.getPropIcon(prop.propId,if(prop.any == 0) 0 else 1,ScreenUtil.isLargeScreen())
        curTargetImage.setImageResource(iconRes)
        curTargetText.text = prop.count.toString()
    }


    /**
     * The reward is applied before any animation starts. One item then flies from the screen
     * centre to the matching top counter, and end is handed to PropDialogs.showDialog.
     */
    private fun playPropEffect(index: Int, end: (() -> Unit)?) {
        val prop = props[index]
        GameRules.applyReward(prop.propId, prop.count, 0, false)
        val propItem = PropItem().apply {
            propId = prop.propId
            count = prop.count
        }
        // From here on, this local list hides the props field.
        val props = arrayListOf<PropItem>()
        props.add(propItem)
        val positions = arrayListOf<IntArray>()
        val ints = intArrayOf(ScreenUtil.getScreenWidth() / 2, ScreenUtil.getScreenHeight() / 2)
        positions.add(ints)
        val targetPositions = arrayListOf<IntArray>()
        targetPositions.add(getTopIconLocation(prop.propId))
        PropDialogs.showDialog(mContext, props, positions, targetPositions, end)
    }
    /**
     * Any prop id other than the four listed falls back to the point (0, 0).
     */
    private fun getTopIconLocation(propId: Int): IntArray {
        return when (propId) {
            10003 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_alpha))
            10002 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_hit))
            10006 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_quadrant))
            10001 -> ImageUtils.getViewCenter(findViewById(R.id.iv_top_coin))
            else -> intArrayOf(0, 0)
        }
    }

    /**
     * If the dialog is not added, end runs at once. On enter, the root is hidden and the fade is
     * posted, so it starts after layout. end runs as soon as the fade starts, not when it
     * finishes.
     */
    private fun playFadeAnimation(enter: Boolean, end: (() -> Unit)?) {
        if (!isAdded) {
            end?.invoke()
            return
        }
        val flRoot = findViewById<View>(R.id.fl)
        if (enter) {
            flRoot.visibility = View.INVISIBLE
            flRoot.post {
                flRoot.visibility = View.VISIBLE
                val alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_enter_anim)
                alphaAnimation.duration = 380
                flRoot.animation = alphaAnimation
                end?.invoke()
                val flSpinContent = findViewById<View>(R.id.fl_spin_content)
                val scaleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_enter_anim)
                scaleAnimation.duration = 380
                flSpinContent.startAnimation(scaleAnimation)
            }
        } else {
            // While the root is already animating, the exit request returns without running end. A
            // second dismiss during the exit fade therefore does nothing.
            if (AnimUtils.isAnimating(flRoot)) return
            val exitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
            exitAnimation.duration = 180
            exitAnimation.setAnimationListener(object : AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    super.onAnimationEnd(animation)
                    end?.invoke()
                }
            })
            flRoot.startAnimation(exitAnimation)
        }
    }

    /**
     * The countdown ends one second after the next midnight. If it starts at 10:00, offset =
     * 36,000,000 ms and remaining = 86,401,000 - 36,000,000 = 50,401,000 ms.
     */
    private fun checkCountDown() {
        // Only a non-positive remaining time reaches the else branch. There, a relativeDayCategory
        // result of 2 for the last start time triggers a reload. The reload turns the wheel only
        // if no spin is locked.
        val todayStart = ImageUtils.getTodayStart()
        val lastStartime = SPConfig.LAST_SPIN_START_TIME.value
        val offset = System.currentTimeMillis() - todayStart.timeInMillis
        val nextDayMs = 86400000L + 1000L
        val remainingMs = nextDayMs - offset
        if (remainingMs > 0) {
            countDownTimer.startFrom(remainingMs)
        } else {
            if (DateUtil.relativeDayCategory(lastStartime) == 2) {
                ConfigUpdater.notifySpin()
                refreshData(!spinLocked) { refreshButtons() }
            }
        }
    }

    /**
     * There are three states. With no wins, the button offers a free spin and the ad icon is
     * hidden. With one or two wins, the coin button is shown as well as the ad option. With more
     * wins but not all, only the ad option remains. For example, 3 of 8 won hides the coin button
     * and shows jis_spin. The isAdded guard covers calls that arrive after the view is gone.
     */
    private fun refreshButtons() {
        if (!isAdded) return
        if (selectedIndices.size == props.size) {
            findViewById<View>(R.id.ll_btn_coin).apply {
                clearAnimation()
                visibility = View.INVISIBLE
            }
            adView.visibility = View.GONE
            findViewById<View>(R.id.ll_play).setBackgroundResource(R.drawable.btn_grey)
            findViewById<AppCompatTextView>(R.id.tv_start).text = getString(R.string.jig_complete)
        } else {
            findViewById<View>(R.id.ll_btn_coin).apply {
                clearAnimation()
                visibility = if (selectedIndices.size in 1..2) View.VISIBLE else View.INVISIBLE
            }
            adView.visibility = if (selectedIndices.isEmpty()) View.GONE else View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_start).text =
                if (selectedIndices.isEmpty()) getString(R.string.home_free) else getString(R.string.jis_spin)
            findViewById<AppCompatImageView>(R.id.iv_state).setImageResource(
                if (selectedIndices.isEmpty()) R.drawable.ic_spin_gl else R.drawable.ic_ads_big
            )
            // The play button turns purple only when a free spin is available or a rewarded ad is
            // loaded. Otherwise it turns grey, but it can still be clicked.
            findViewById<View>(R.id.ll_play).setBackgroundResource(
                if (AdManager.isRewardedLoaded() || selectedIndices.isEmpty()) R.drawable.btn_purple else R.drawable.btn_grey
            )
        }
    }

    private fun subscribeRxBus() {
        // Only the four counter events pass this filter. Each handler reads the current value from
        // SPConfig rather than from the event.
        RxBus.getInstance().toObservable(RxBusEvent::class.java).filter {
            it.event == "gold_change" || it.event == "image_alpha_tool_change" || it.event == "hint_change" || it.event == "quadrant_change"
        }.safeSubscribe(object : SafeObserver<RxBusEvent<*>>() {
            override fun onNext(event: RxBusEvent<*>) {
                super.onNext(event)
                when (event.event) {
                    "gold_change" -> updateGold()
                    "hint_change" -> updateTip()
                    "image_alpha_tool_change" -> updateAlphaTool()
                    "quadrant_change" -> updateQuadrant()
                }
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                // The subscription is kept so dismiss or onDestroyView can dispose it.
                disposables.add(d)
            }
        })
    }

    /**
     * Each counter update follows the same order: cancel the running pulse, size the text for the
     * new value, pulse from the previous value, then store the new value as the base for the next
     * pulse.
     */
    private fun updateAlphaTool() {
        alphaAnimator?.cancel()
        val targetValue = SPConfig.getGameAlphaTool()
        ImageUtils.adjustTextSize(alphaText, targetValue)
        alphaAnimator = TextAnimationHelper.buildPulseAnimator(alphaText, lastAlphaTool, targetValue)
        lastAlphaTool = targetValue
    }

    private fun updateGold() {
        goldAnimator?.cancel()
        val targetValue = SPConfig.getGold()
        ImageUtils.adjustTextSize(coinText, targetValue)
        goldAnimator = TextAnimationHelper.buildPulseAnimator(coinText, lastGold, targetValue)
        lastGold = targetValue
    }

    private fun updateTip() {
        tipAnimator?.cancel()
        val targetValue = SPConfig.getTip()
        ImageUtils.adjustTextSize(tipText, targetValue)
        tipAnimator = TextAnimationHelper.buildPulseAnimator(tipText, lastTip, targetValue)
        lastTip = targetValue
    }

    private fun updateQuadrant() {
        quadrantAnimator?.cancel()
        val targetValue = SPConfig.getQuadrant()
        ImageUtils.adjustTextSize(quadrantText, targetValue)
        quadrantAnimator = TextAnimationHelper.buildPulseAnimator(quadrantText, lastQuadrant, targetValue)
        lastQuadrant = targetValue
    }

    fun showSpin(fragmentManager: FragmentManager, end: (() -> Unit)?) {
        // onEnd must be stored before show, so that dismiss can run it.
        onEnd = end
        // Back and outside taps cannot close it, so the countdown always stops in dismiss.
        isCancelable = false
        show(fragmentManager, null)
    }

    /**
     * Slots are added in props order, so wheel positions match prop indices. The large icon
     * variant is always used. code copies the any flag that pickRandomIndex filters on. Only the
     * refreshData callback unlocks spinning.
     */
    override fun initData() {
        super.initData()
        props.forEach {
            spinItems.add(SpinView.SpinItem().also { item ->
                item.label = it.count
                item.resId = PuzzleStyle.getPropIcon(it.propId,if(it.any == 0) 0 else 1,true)
                item.code = it.any
            })
        }
        spinView.setSpins(spinItems)
        refreshData(true){
            spinLocked = false
            refreshButtons()
        }
    }

    /**
     * The local counters below are captured by the spin listener and keep their values across
     * spins.
     */
    override fun initListeners() {
        super.initListeners()
        subscribeRxBus()
        AdManager.addListener(this)
        setClickListeners(R.id.iv_close, R.id.ll_play, R.id.ll_btn_coin)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_play), 0.95f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.ll_btn_coin), 0.95f)
        var animChanged = 0
        var lightIndex = 0
        spinController.setListener(object : SpinAnimator.SpinListener {
            // The win is added and saved before the reward dialog finishes. refreshButtons then
            // sees the new count, and refreshData(false) reloads the same list from storage. After
            // the first win, the stored text is "[i]" for the winning slot i.
            override fun onSpinEnd(selectedIndex: Int) {
                spinItems[selectedIndex].dimmed = true
                playPropEffect(selectedIndex) {
                    spinView.refresh()
                    spinLocked = false
                }
                selectedIndices.add(selectedIndex)
                val result = Gson().toJson(selectedIndices)
                SPConfig.LAST_SPIN_DATA.value = result
                refreshButtons()
                ConfigUpdater.notifySpin()
                refreshData(false)
            }

            // The light image flips on every seventh call. Calls 1 to 6 only count, and the
            // seventh resets the count and swaps the drawable. Each sector change also previews
            // the prop under it.
            override fun onSectorChanged(index: Int) {
                animChanged++
                if (animChanged > 6) {
                    animChanged = 0
                    lightIndex = if (lightIndex == 0) 1 else 0
                    smallLightImage.setImageResource(if (lightIndex == 0) R.drawable.ic_spin_g2_1 else R.drawable.ic_spin_g2_2)
                }
                bindProp(index)
            }
        })
    }

    /**
     * The counters are written without animation, and their values are seeded into the last fields
     * so that later pulses start from them. The "30" shown here must match the 30 gold checked and
     * deducted in onViewClick.
     */
    override fun initViews() {
        super.initViews()
        StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))
        ImageUtils.startRotation(findViewById(R.id.iv_light), 12000L)

        refreshButtons()
        lastGold = SPConfig.getGold()
        coinText.text = "$lastGold"
        ImageUtils.adjustTextSize(coinText, lastGold)
        lastTip = SPConfig.getTip()
        tipText.text = lastTip.toString()
        ImageUtils.adjustTextSize(tipText, lastTip)
        lastAlphaTool = SPConfig.getGameAlphaTool()
        alphaText.text = lastAlphaTool.toString()
        ImageUtils.adjustTextSize(alphaText, lastAlphaTool)
        lastQuadrant = SPConfig.getQuadrant()
        quadrantText.text = lastQuadrant.toString()
        ImageUtils.adjustTextSize(quadrantText, lastQuadrant)
        findViewById<AppCompatTextView>(R.id.tv_speed_coin).text = "30"

        val ivFront = findViewById<View>(R.id.iv_front)
        val ivSpinBigBg = findViewById<View>(R.id.iv_spin_big_bg)
        val flTarget = findViewById<View>(R.id.fl_target)
        // The post runs after measurement, so the widths are real. Large screens scale by 1.5.
        // spinView is sized to ivFront's unscaled size and then scaled through scaleX and scaleY,
        // while the other views are resized through their layout params.
        ivFront.post {
            val scale = if(ScreenUtil.isLargeScreen()) 1.5F else 1F
            val ivLight = findViewById<View>(R.id.iv_light)
            ivLight.scaleX *= scale
            ivLight.scaleY = ivLight.scaleX
            var layoutParams = ivSpinBigBg.layoutParams
            layoutParams.width = (ivSpinBigBg.width * scale).toInt()
            layoutParams.height = (ivSpinBigBg.height * scale).toInt()
            ivSpinBigBg.layoutParams = layoutParams

            layoutParams = spinView.layoutParams
            layoutParams.width = ivFront.width
            layoutParams.height = ivFront.height
            spinView.layoutParams = layoutParams
            spinView.scaleX = scale
            spinView.scaleY = scale

            layoutParams = ivFront.layoutParams
            layoutParams.width = (ivFront.width * scale).toInt()
            layoutParams.height = (ivFront.height * scale).toInt()
            ivFront.layoutParams = layoutParams


            var layoutParams2 = flTarget.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams2.width = (flTarget.width * scale).toInt()
            layoutParams2.height = (flTarget.height * scale).toInt()
            // For example, with a 600 px background, a 100 px target and a scale of 1.5: height =
            // 150 and topMargin = 450 - 150 + 10 = 310.
            layoutParams2.topMargin = (ivSpinBigBg.height * scale / 2).toInt()  - layoutParams2.height + 10
            flTarget.layoutParams = layoutParams2

            layoutParams = smallLightImage.layoutParams
            layoutParams.width = (smallLightImage.width * scale).toInt()
            layoutParams.height = (smallLightImage.height * scale).toInt()
            smallLightImage.layoutParams = layoutParams


        }

    }

    override fun onShow() {
        super.onShow()
        playFadeAnimation(true, null)
    }

    /**
     * The sound plays even while clicks are locked. While locked, every button, including close,
     * is ignored.
     */
    override fun onViewClick(v: View?) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        if (spinLocked) return
        when (v?.id) {
            R.id.iv_close -> dismiss()
            R.id.ll_btn_coin -> {
                // The coin button works only while it is visible, which refreshButtons allows only
                // with one or two wins.
                if (v?.visibility != View.VISIBLE) return
                // The slot is chosen before payment, so the result is fixed before the gold is
                // spent.
                val slot = pickRandomIndex()

                if (slot == -1) {
                    TipDialog.create(mContext, true, getString(R.string.jig_quadrant_done_tip))
                    return
                }
                // With less than 30 gold, the coin dialog opens and no spin starts.
                if (30 > SPConfig.getGold()) {
                    CoinDialogs.show(mContext)
                } else {
                    EventLogger.logEvent("click_other", "click_other", "click_coin_spin_play")
                    EventLogger.logEvent("click_other", "click_other", "click_spin_play")
                    SPConfig.addGold(-30, true)
                    spinLocked = true
                    spinController.spin(spinBgView, slot, 5000)
                }
            }
            R.id.ll_play -> {
                // On this path, the slot is also fixed before any ad is shown.
                val slot = pickRandomIndex()
                if (slot == -1) {
                    TipDialog.create(mContext, true, getString(R.string.jig_quadrant_done_tip))
                    return
                }
                if (selectedIndices.isEmpty()) {
                    spinLocked = true
                    spinController.spin(spinBgView, slot, 5000)
                    EventLogger.logEvent("click_other", "click_other", "click_spin_play")
                } else if (AdManager.isRewardedLoaded()) {
                    EventLogger.logEvent("ads", "ad_other", "ad_click_spin_play")
                    // The spin starts only if onAdRewarded fired before onAdClosed. If the ad is
                    // closed early, only the buttons are refreshed.
                    var rewardEarned = false
                    AdManager.showRewarded(object : AdListener() {
                        override fun onAdRewarded(info: AdInfo?) {
                            super.onAdRewarded(info)
                            rewardEarned = true
                        }

                        override fun onAdClosed(info: AdInfo?) {
                            super.onAdClosed(info)
                            if (rewardEarned) {
                                spinLocked = true
                                spinController.spin(spinBgView, slot, 5000)
                                EventLogger.logEvent("click_other", "click_other", "click_spin_play")
                            }
                            refreshButtons()
                        }
                    })
                } else {
                    ImageUtils.showRemoveAdDialog(mContext)
                }
            }

        }
    }

    /**
     * Cleanup waits for the exit fade. After it, the real dismiss runs and then onEnd.
     */
    override fun dismiss() {
        playFadeAnimation(enter = false) {
            if (countDownTimer.isRunning()) countDownTimer.stop()
            spinView.recycleIcons()
            AdManager.removeListener(this)
            disposables.forEach { if (!it.isDisposed) it.dispose() }
            super.dismiss()
            onEnd?.invoke()
        }
    }

    /**
     * The isAdded check happens when the posted block runs, not when the reward arrives.
     */
    override fun onRewarded(info: AdInfo?) {
        mainHandler.post {
            if (isAdded) {
                refreshButtons()
            }
        }

    }

    /**
     * This repeats the dismiss cleanup for a view torn down without dismiss. The isDisposed check
     * makes a second pass harmless.
     */
    override fun onDestroyView() {
        if (countDownTimer.isRunning()) countDownTimer.stop()
        AdManager.removeListener(this)
        disposables.forEach { if (!it.isDisposed) it.dispose() }
        super.onDestroyView()
    }

    /**
     * The subclass captures IntArray as the Gson target type used in fetchLocalData.
     */
    class IntArrayTypeToken : TypeToken<IntArray>()


}
