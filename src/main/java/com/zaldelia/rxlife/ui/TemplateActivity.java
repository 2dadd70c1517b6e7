/*
 * Base activity that fixes its presenter to a new TemplatePresenter; subclasses still supply the
 * layout.
 */
package com.zaldelia.rxlife.ui;

import com.zaldelia.rxlife.mvp.LifecycleListener;

import com.zaldelia.rxlife.mvp.TemplatePresenter;

public abstract class TemplateActivity extends RxBaseActivity<TemplatePresenter> implements LifecycleListener {
    @Override
    protected TemplatePresenter createPresenter() {
        return new TemplatePresenter();
    }
}
