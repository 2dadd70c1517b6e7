/*
 * Despite its name, it is a presenter: an empty BasePresenter subclass that also implements
 * AttachablePresenter of LifecycleListener.
 */
package com.callevex.ai.puzzle.ui.fragment;

import com.zaldelia.rxlife.mvp.AttachablePresenter;
import com.zaldelia.rxlife.mvp.BasePresenter;
import com.zaldelia.rxlife.mvp.LifecycleListener;

public final class DiscoverClassifyViewModel extends BasePresenter<LifecycleListener> implements AttachablePresenter<LifecycleListener> {
}
