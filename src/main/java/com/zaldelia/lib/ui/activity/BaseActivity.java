/*
 * Base screen on AppCompatActivity that runs a fixed chain of overridable hooks in onCreate:
 * optional enter transition, an early-finish check, argument parsing, layout inflation, view
 * setup, listener wiring, data setup and loading. Every hook does nothing by default, so a
 * subclass overrides only the steps it needs. Clicks reach onSafeClick only after a throttle
 * check, and finish applies an optional exit transition.
 */
package com.zaldelia.lib.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ThrottleUtil;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * getClass is resolved at run time, so this holds the concrete subclass name rather than
     * BaseActivity.
     */
    protected final String className = getClass().getName();

    /**
     * Assigned in onCreate before any hook runs, so it stays null until then.
     */
    protected Context activity;

    /**
     * 获取进场动画
     *
     * @return {enterAnim, exitAnim}
     */
    protected int[] getEnterAnimation() {
        // -1 marks "no animation"; callers check both slots before calling
        // overridePendingTransition.
        return new int[]{-1, -1};
    }

    /**
     * 获取出场动画
     *
     * @return {enterAnim, exitAnim}
     */
    protected int[] getExitAnimation() {
        return new int[]{-1, -1};
    }

    @Override
    public void finish() {
        super.finish();
        int[] animations = getExitAnimation();
        // If only one slot differs from -1, both values are still passed on, so the other slot's
        // -1 goes through as well.
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
    }

    /**
     * 是否需要关闭该页面
     *
     * @return boolean
     */
    protected boolean shouldFinish() {
        return false;
    }

    /**
     * 获取该页面的布局ID
     *
     * @return Layout ID
     */
    protected int getLayoutId() {
        // onCreate passes this straight to setContentView, so subclasses are expected to return a
        // real layout resource.
        return 0;
    }

    /**
     * 解析参数
     *
     * @param bundle savedInstanceState
     */
    protected void parseArguments(Bundle bundle) {
    }

    /**
     * 初始化 View
     */
    protected void initViews() {
    }

    /**
     * 初始化 Listener
     */
    protected void setListeners() {
    }

    /**
     * 初始化 Data
     *
     * @param savedInstanceState Bundle
     */
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * 加载数据
     */
    protected void loadData() {
    }

    /**
     * 处理点击事件
     */
    protected void onSafeClick(View v) {}

    @Override
    public void onClick(View v) {
        // onSafeClick runs only when ThrottleUtil.checkInterval returns false for this view's id
        // with an interval of 500. Views must register this activity as their listener for it to
        // fire.
        if (!ThrottleUtil.checkInterval(v.getId(), 500)) {
            this.onSafeClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter transition is applied before super.onCreate and before any content exists.
        int[] animations = getEnterAnimation();
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
        super.onCreate(savedInstanceState);
        activity = this;
        if (shouldFinish()) {
            finish();
            // Returning here skips every later hook, so no layout is set on a screen that is
            // closing.
            return;
        }
        // The hook receives savedInstanceState, which is null on a first launch, not the Intent's
        // extras.
        parseArguments(savedInstanceState);
        // The layout is set before initViews so that view lookups there find their views.
        setContentView(getLayoutId());
        initViews();
        setListeners();
        initData(savedInstanceState);
        loadData();
    }
}
