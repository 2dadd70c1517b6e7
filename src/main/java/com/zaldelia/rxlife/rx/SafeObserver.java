package com.zaldelia.rxlife.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer whose methods all do nothing, so subclasses override only what they need. Errors are
 * printed, never rethrown.
 */
public class SafeObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
}
