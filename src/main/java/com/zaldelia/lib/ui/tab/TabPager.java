/*
 * ViewPager whose swiping can be turned off with setIsScroll. When it is off, both touch callbacks
 * return false without reaching ViewPager, so drags never change the page while children still
 * receive touches.
 */
package com.zaldelia.lib.ui.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TabPager extends ViewPager {

    /**
     * Starts true, so paging behaves normally until it is disabled.
     */
    private boolean isScrollEnabled = true;

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the superclass never sees the event while scrolling is off.
        return isScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollEnabled && super.onTouchEvent(ev);
    }

    public void setIsScroll(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
    }
}
