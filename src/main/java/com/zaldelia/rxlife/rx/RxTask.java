package com.zaldelia.rxlife.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * A background job that starts itself when it is constructed: subscribe runs on the io pool, and
 * what it emits reaches onNext on the main thread.
 */
public abstract class RxTask<T> extends SafeObserver<T> implements ObservableOnSubscribe<T> {

    public RxTask() {
        Observable.create(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);
    }

    @Override
    public void subscribe(ObservableEmitter<T> emitter) {
    }
}
