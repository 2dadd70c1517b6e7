package com.zaldelia.rxlife.mvp;

/**
 * The presenter of screens that need none of their own.
 */
public class TemplatePresenter extends BasePresenter<LifecycleListener> {
}
