/*
 * Fires onFragmentAction on the attached view at a repeating remote-configured interval while the
 * timer is active. resume sets active and restarts the countdown, and pause clears active and
 * cancels it. reset cancels any running interval and schedules a new one, so nothing runs until
 * resume has been called. A remote value of -1 disables the timer, and the default is 240 seconds.
 */
package com.callevex.ai.puzzle.ui.fragment

import com.callevex.ai.puzzle.utils.ImageUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.zaldelia.rxlife.mvp.AttachablePresenter
import com.zaldelia.rxlife.mvp.BasePresenter
import com.zaldelia.rxlife.rx.RxSchedulers
import java.util.concurrent.TimeUnit

class InterstitialTimer : BasePresenter<OnFragmentActionListener>(), AttachablePresenter<OnFragmentActionListener> {
    private var disposable: Disposable? = null
    private var active: Boolean = false

    private fun scheduleInterstitial() {
        // Does nothing unless resume() has run and pause() has not since.
        if (!active) return
        // When shouldHideBannerAd returns true, no interval is scheduled at all.
        if (ImageUtils.shouldHideBannerAd()) {
            return
        }
        // reset disposes first, so this check only stops a second schedule that happens without a
        // reset.
        if (disposable?.isDisposed == false) return // Avoid duplicate subscriptions

        val seconds = ImageUtils.getRemoteInt("InterDiscoverWait", 240).toLong()
        if (seconds == -1L) {
            disposable?.dispose()
            return
        }
        // The first tick comes after one full period and then repeats every period; with the
        // default, ticks fall at 240 s, 480 s and so on.
        var observable: Observable<Long> = Observable.interval(seconds, TimeUnit.SECONDS)
        // The destroy binding is added only when a view is attached at scheduling time.
        if (view != null) {
            val listener = view as OnFragmentActionListener
            observable = observable.compose(listener.bindUntilDestroy())
        }
        // ioToMain delivers each tick so the view callback runs on the main thread.
        disposable = observable.compose(RxSchedulers.ioToMain()).subscribe {
            // Re-checked per tick so a tick already in flight after pause() shows nothing.
            if (active) {
                (view as OnFragmentActionListener?)?.onFragmentAction()
            }
        }
    }

    fun pause() {
        active = false
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

    /**
     * Disposing before rescheduling makes the countdown start over from zero rather than continue.
     */
    fun reset() {
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
        scheduleInterstitial()
    }

    fun resume() {
        active = true
        reset()
    }
}
