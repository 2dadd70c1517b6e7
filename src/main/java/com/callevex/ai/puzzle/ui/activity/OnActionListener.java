/*
 * Lifecycle-aware callback reporting whether an action was performed or cancelled.
 */
package com.callevex.ai.puzzle.ui.activity;

import com.zaldelia.rxlife.mvp.LifecycleListener;

public interface OnActionListener extends LifecycleListener {

    void onActionPerformed();

    void onActionCancelled();
}
