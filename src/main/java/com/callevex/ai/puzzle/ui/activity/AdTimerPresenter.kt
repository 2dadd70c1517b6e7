/*
 * Runs two independent repeating RxJava timers for an OnActionListener view: the inter timer calls
 * onActionCancelled and the coin timer calls onActionPerformed on each tick. Each period is a
 * remote integer in seconds (default 240), and a value of -1 leaves that timer unscheduled.
 * restartTimer and pauseTimer drive the inter timer, startTimer and stopTimer drive the coin
 * timer, and release disposes both. When a view is attached at scheduling time, the timer is
 * composed with its bindUntilDestroy transformer, and ticks pass through RxSchedulers.ioToMain.
 */
package com.callevex.ai.puzzle.ui.activity

import com.callevex.ai.puzzle.utils.ImageUtils
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.rx.RxSchedulers
import java.util.concurrent.TimeUnit
import com.zaldelia.rxlife.mvp.BasePresenter
import io.reactivex.Observable as RxObservable

class AdTimerPresenter : BasePresenter<OnActionListener>() {

    private var interTimer: Disposable? = null
    private var coinTimer: Disposable? = null

    // 重新开启定时Inter
    fun restartTimer() {
        // A live timer must be disposed first, because scheduleInterTimer only builds a new timer
        // when the field is null or already disposed; otherwise the old schedule would keep
        // running.
        if (interTimer?.isDisposed == false) {
            interTimer?.dispose()
        }
        scheduleInterTimer()
    }


    private fun scheduleInterTimer() {
        // When ImageUtils.shouldHideBannerAd returns true, no inter timer is created at all.
        if (ImageUtils.shouldHideBannerAd()) {
            return
        }
        if (interTimer == null || interTimer!!.isDisposed) {
            // interval waits one full period before its first tick, so the default 240 gives ticks
            // at 240 s, 480 s and so on.
            val time = ImageUtils.getRemoteInt("InterGameWait", 240).toLong()
            if (time == -1L) {
                interTimer?.dispose()
                return
            }
            // If getView() is null here, the source is not bound to the view, and it only stops
            // through pauseTimer, restartTimer or release.
            interTimer = RxObservable.interval(time, TimeUnit.SECONDS)
                .let { source ->
                    getView()?.let {
                        source.compose(it.bindUntilDestroy())
                    } ?: source
                }
                .compose(RxSchedulers.ioToMain())
                .subscribe {
                    getView()?.onActionCancelled()
                }
        }
    }

    fun resumeTimer() {
    }

    fun release() {
        if(interTimer != null && !interTimer!!.isDisposed){
            interTimer?.dispose()
        }
        if(coinTimer != null && !coinTimer!!.isDisposed){
            coinTimer?.dispose()
        }
    }

    fun pauseTimer() {
        if(interTimer != null && !interTimer!!.isDisposed){
            interTimer?.dispose()
        }
    }

    fun startTimer() {
        // This guard makes repeated startTimer calls harmless while the coin timer is running.
        if (coinTimer != null && !coinTimer!!.isDisposed) {
            return
        }
        val time = ImageUtils.getRemoteInt("GameCoinWait", 240).toLong()
        if (time == -1L) {
            coinTimer?.dispose()
            return
        }
        coinTimer = RxObservable.interval(time, TimeUnit.SECONDS)
            .let { source ->
                getView()?.let {
                    source.compose(it.bindUntilDestroy())
                } ?: source
            }
            .compose(RxSchedulers.ioToMain())
            .subscribe {
                getView()?.onActionPerformed()
            }
    }

    fun stopTimer() {
        if (coinTimer != null && !coinTimer!!.isDisposed) {
            coinTimer?.dispose()
        }
    }

}
