package com.zaldelia.rxlife.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import mvp.AttachablePresenter;

import lifecycle.LifecycleListener;

import m4.q_2;

import app.util.ThrottleUtil;

/**
 * 持有Presenter的基础Activity
 */
public abstract class RxBaseActivity<P extends AttachablePresenter> extends RxAppCompatActivity
        implements LifecycleListener, View.OnClickListener {

    protected AttachablePresenter presenter;
    protected Context activity;


    /**
     * Streams bound this way end when the activity is destroyed.
     */
    @Override
    public q_2 bindUntilDestroy() {
        return bindUntilEvent(ActivityEvent.DESTROY);
    }

    /**
     * Views are looked up by id, so call this only after setContentView.
     */
    protected void setOnClickListeners(int... ids) {
        for (int id : ids) {
            this.findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * 转场动画，-1 表示不设置
     */
    protected int[] getExitAnimation() {
        return new int[]{-1, -1};
    }

    protected int[] getEnterAnimation() {
        return new int[]{-1, -1};
    }

    protected boolean shouldFinishOnCreate() {
        return false;
    }

    protected abstract int getLayoutId();

    protected void onContentViewSet(Bundle savedInstanceState) {

    }

    protected abstract AttachablePresenter createPresenter();

    @Override
    public void finish() {
        // The transition is set after super.finish() so it applies to this closing activity.
        super.finish();
        int[] animations = getExitAnimation();
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
    }

    protected void initViews() {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void afterInit() {

    }

    protected void initListeners() {
    }

    protected void onViewClick(View v) {

    }

    @Override
    public void onClick(View v) {
        if (!ThrottleUtil.checkInterval(v.getId(), 500)) {
            onViewClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter transition is set before super.onCreate.
        int[] animations = getEnterAnimation();
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
        super.onCreate(savedInstanceState);
        activity = this;
        // Finishing here skips the layout and presenter, so presenter stays null.
        if (shouldFinishOnCreate()) {
            finish();
        } else {
            // Content view first, then presenter, views, listeners, data, and afterInit last.
            // createPresenter must not return null, because attachView is called on it at once.
            setContentView(getLayoutId());
            onContentViewSet(savedInstanceState);
            presenter = createPresenter();
            presenter.attachView(this);
            initViews();
            initListeners();
            initData(savedInstanceState);
            afterInit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the activity finished from onCreate.
        if (presenter != null) {
            presenter.detachView();
        }
    }

}
