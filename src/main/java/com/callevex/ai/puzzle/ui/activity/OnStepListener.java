/*
 * Lifecycle-aware callback with a single no-argument notification, onStep.
 */
package com.callevex.ai.puzzle.ui.activity;

import com.zaldelia.rxlife.mvp.LifecycleListener;

/**
 * 步骤监听器接口
 */
public interface OnStepListener extends LifecycleListener {

    void onStep();
}
