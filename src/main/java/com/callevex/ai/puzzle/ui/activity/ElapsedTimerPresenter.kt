/*
 * Counts elapsed time in 100 ms ticks observed on the main thread and reports the running total to
 * the attached OnTimeListener. stop and release both dispose the tick subscription and leave
 * elapsedTime at its last value.
 */
package com.callevex.ai.puzzle.ui.activity

import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import com.zaldelia.rxlife.mvp.BasePresenter
import io.reactivex.Observable as RxObservable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ElapsedTimerPresenter : BasePresenter<OnTimeListener>() {

    private var timerDisposable: Disposable? = null
    var elapsedTime: Long = 0
        private set

    fun start() {
        timerDisposable = RxObservable.interval(100, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The value counts ticks rather than wall-clock time: after five ticks it reads
                // 500.
                elapsedTime += 100
                getView()?.onTimeElapsed(elapsedTime)
            }
    }

    fun stop() {
        release()
    }

    fun release() {
        if (timerDisposable != null && !timerDisposable!!.isDisposed) {
            timerDisposable?.dispose()
            // Clearing the field lets release run again without touching a stale subscription.
            timerDisposable = null
        }
    }


}
