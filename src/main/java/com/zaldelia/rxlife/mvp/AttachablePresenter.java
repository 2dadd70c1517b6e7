package com.zaldelia.rxlife.mvp;

/**
 * The presenter contract: the screen attaches itself when it is created and detaches when it is
 * destroyed.
 */
public interface AttachablePresenter<V extends LifecycleListener> {

    void attachView(V view);

    void detachView();
}
