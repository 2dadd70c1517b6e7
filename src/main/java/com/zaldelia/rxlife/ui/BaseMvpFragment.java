package com.zaldelia.rxlife.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;
import com.zaldelia.rxlife.mvp.AttachablePresenter;
import com.zaldelia.rxlife.mvp.LifecycleListener;

import app.util.ThrottleUtil;

/**
 * 持有Presenter的基础Fragment. The layout is inflated from getLayoutId once and kept for the
 * fragment's life: a pager that detaches and re-attaches the fragment gets the same view back, so
 * the subclasses' lazily looked-up views stay valid. Once the view first exists the presenter is
 * created and attached, then initViews, initListeners, loadData and afterInit run in that order.
 * The presenter is detached when the fragment is destroyed.
 */
public abstract class BaseMvpFragment<P extends AttachablePresenter> extends RxFragment
        implements LifecycleListener, View.OnClickListener {

    protected P presenter;
    private Handler mainHandler;
    private View contentView;
    private boolean initialized;

    protected abstract int getLayoutId();

    protected abstract P createPresenter();

    /**
     * The hooks run once for the kept view, so streams bound this way end with the fragment.
     */
    @Override
    public <T> LifecycleTransformer<T> bindUntilDestroy() {
        return bindUntilEvent(FragmentEvent.DESTROY);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(getLayoutId(), container, false);
        } else if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initialized) {
            return;
        }
        initialized = true;
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
        initViews();
        initListeners();
        loadData();
        afterInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * The inflated layout; null before the first onCreateView.
     */
    public View getContentView() {
        return contentView;
    }

    public View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * A Handler on the main looper.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Views are looked up by id, so call this from initViews or later.
     */
    protected void setOnClickListeners(int... ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * A second click on the same view within 500 ms is dropped.
     */
    @Override
    public void onClick(View v) {
        if (v != null && !ThrottleUtil.checkInterval(v.getId(), 500)) {
            onViewClick(v);
        }
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void loadData() {
    }

    protected void afterInit() {
    }

    protected void onViewClick(View v) {
    }
}
