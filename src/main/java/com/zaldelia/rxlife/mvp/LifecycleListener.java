package com.zaldelia.rxlife.mvp;

import com.trello.rxlifecycle3.LifecycleTransformer;

/**
 * The view side of MVP, implemented by the activities and fragments. Presenters hold it and bind
 * their streams to the screen's lifecycle through it.
 */
public interface LifecycleListener {

    /**
     * Streams composed with this end when the screen is destroyed.
     */
    <T> LifecycleTransformer<T> bindUntilDestroy();

    /**
     * Streams composed with this end at the lifecycle event that matches the one they started in.
     */
    <T> LifecycleTransformer<T> bindToLifecycle();
}
