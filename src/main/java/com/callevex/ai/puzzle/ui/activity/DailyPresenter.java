/*
 * Adds nothing to BasePresenter; implementing AttachablePresenter lets it fill the presenter bound
 * of JigRxBaseActivity.
 */
package com.callevex.ai.puzzle.ui.activity;

import com.zaldelia.rxlife.mvp.AttachablePresenter;
import com.zaldelia.rxlife.mvp.BasePresenter;
import com.zaldelia.rxlife.mvp.LifecycleListener;

public final class DailyPresenter extends BasePresenter<LifecycleListener> implements AttachablePresenter<LifecycleListener> {
}
