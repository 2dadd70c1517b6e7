/*
 * FragmentActivity-based screen with the same onCreate hook chain as the AppCompatActivity base:
 * enter transition, early finish, argument parsing, layout, views, listeners, data setup, then
 * loading. Hooks are empty by default. Clicks pass through a throttle before reaching onSafeClick,
 * and finish applies an optional exit transition.
 */
package com.zaldelia.lib.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.util.ThrottleUtil;

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Holds the run-time subclass name, because getClass is dynamic.
     */
    protected final String className = this.getClass().getName();
    /**
     * Set to this in onCreate before the hooks, so it is null before onCreate.
     */
    protected Context activity;

    /**
     * 获取进场动画
     */
    protected int[] getEnterAnimation() {
        // A pair {enter, exit}. The value -1 in both slots means no transition is overridden.
        return new int[]{-1, -1};
    }

    /**
     * 获取出场动画
     */
    protected int[] getExitAnimation() {
        return new int[]{-1, -1};
    }

    @Override
    public void finish() {
        super.finish();
        int[] animations = getExitAnimation();
        // One non -1 slot is enough to trigger the call, and both values are passed unchanged.
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
    }

    /**
     * 是否需要关闭
     */
    protected boolean shouldFinish() {
        return false;
    }

    /**
     * 获取布局ID
     */
    protected int getLayoutId() {
        // setContentView is always called with this value, so subclasses should return a valid
        // layout id.
        return 0;
    }

    /**
     * 获取参数
     */
    protected void parseArguments(Bundle savedInstanceState) {
    }

    /**
     * 初始化View
     */
    protected void initViews() {
    }

    /**
     * 初始化监听
     */
    protected void setListeners() {
    }

    /**
     * 初始化Data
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
    protected void onSafeClick(View v){}

    @Override
    public void onClick(View v) {
        // ThrottleUtil decides with the view id and 500. A false result means the click is let
        // through to onSafeClick.
        if (!ThrottleUtil.checkInterval(v.getId(), 500)) {
            this.onSafeClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate so the transition is in place before the screen is
        // created.
        int[] animations = getEnterAnimation();
        if (animations[0] != -1 || animations[1] != -1) {
            overridePendingTransition(animations[0], animations[1]);
        }
        super.onCreate(savedInstanceState);
        activity = this;
        if (shouldFinish()) {
            finish();
            // Skips parsing, layout and data setup entirely once finishing.
            return;
        }
        parseArguments(savedInstanceState);
        // Content must exist before initViews looks up its views.
        setContentView(getLayoutId());
        initViews();
        setListeners();
        initData(savedInstanceState);
        loadData();
    }
}
