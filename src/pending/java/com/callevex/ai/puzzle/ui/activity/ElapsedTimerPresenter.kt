package com.callevex.ai.puzzle.ui.activity

import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import mvp.BasePresenter
import reactive.RxObservable
import mainthread.MainSchedulers
import background.IoSchedulers

class ElapsedTimerPresenter : BasePresenter<OnTimeListener>() {

    private var timerDisposable: Disposable? = null
    var elapsedTime: Long = 0
        private set

    fun startTimer() {
        timerDisposable = RxObservable.interval(100, TimeUnit.MILLISECONDS)
            .subscribeOn(IoSchedulers.get())
            .observeOn(MainSchedulers.get())
            .subscribe {
                elapsedTime += 100
                getView()?.onTimeElapsed(elapsedTime)
            }
    }

    fun stop() {
        disposeTimer()
    }

    fun disposeTimer() {
        if (timerDisposable != null && !timerDisposable!!.isDisposed) {
            timerDisposable?.dispose()
            timerDisposable = null
        }
    }


}
