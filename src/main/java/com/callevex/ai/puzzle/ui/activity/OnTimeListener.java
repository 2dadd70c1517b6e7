/*
 * Lifecycle-aware callback receiving one long value through onTimeElapsed.
 */
package com.callevex.ai.puzzle.ui.activity;

import com.zaldelia.rxlife.mvp.LifecycleListener;

public interface OnTimeListener extends LifecycleListener {

    void onTimeElapsed(long i);
}
