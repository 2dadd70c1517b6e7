package com.zaldelia.rxlife.rxbus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The process-wide event bus: screens post [RxBusEvent]s and the screens that show the same data listen for
 * them. Delivery is synchronous, on the posting thread.
 */
class RxBus private constructor() {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun <T> toObservable(eventType: Class<T>): Observable<T> = bus.ofType(eventType)

    companion object {
        private val INSTANCE = RxBus()

        @JvmStatic
        fun getInstance(): RxBus = INSTANCE
    }
}
