/*
 * Lifecycle-aware callback with one no-argument notification, onFragmentAction.
 */
package com.callevex.ai.puzzle.ui.fragment;

import com.zaldelia.rxlife.mvp.LifecycleListener;

public interface OnFragmentActionListener extends LifecycleListener {

    void onFragmentAction();
}
