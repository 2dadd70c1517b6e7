package com.zaldelia.rxlife.mvp;

import java.lang.ref.WeakReference;

/**
 * Holds its view weakly, so a presenter that outlives its screen does not keep it alive.
 */
public abstract class BasePresenter<V extends LifecycleListener> implements AttachablePresenter<V> {

    private WeakReference<V> viewRef;

    @Override
    public void attachView(V view) {
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    /**
     * Null before attachView, after detachView, and once the view is collected.
     */
    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
