/*
 * Relative layout that takes a tinted resource drawable or a plain color as its background.
 * Construction applies the MultiLayout attributes and sets resId before any color, so the color
 * call can see it. Later color changes share the single TintedStateDrawable kept in a field.
 */
package com.zaldelia.lib.ui.view.multiview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.zaldelia.lib.ui.R;

import app.drawable.TintedStateDrawable;

/**
 * 可用资源图加颜色作为背景的视图
 */
public class MultiRelativeLayout extends RelativeLayout {
    private TintedStateDrawable backgroundDrawable;
    private int resId = 0;

    public MultiRelativeLayout(Context context) {
        super(context);
        applyAttributes(null);
    }

    public MultiRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public MultiRelativeLayout(Context context, @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, R.styleable.MultiLayout);
            // Must be read before the color attribute, because setBackgroundColor below checks
            // resId to choose the tinted path.
            if (typedArray.hasValue(R.styleable.MultiLayout_resId)) {
                resId = typedArray.getResourceId(R.styleable.MultiLayout_resId, 0);
            }
            if (typedArray.hasValue(R.styleable.MultiLayout_normalColor)) {
                setBackgroundColor(typedArray.getColor(R.styleable.MultiLayout_normalColor, -1));
            } else if (resId != 0) {
                // With no color attribute the resource is shown as it is, and backgroundDrawable
                // stays null.
                setBackgroundResource(resId);
            }
            typedArray.recycle();
        }
    }

    public void setBackgroundColor(int drawableId, int color) {
        this.resId = drawableId;
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Example: with resId set and the color red, the result is a TintedStateDrawable; with
        // resId 0 and red, the result is a solid red background.
        if (resId != 0) {
            if (backgroundDrawable == null) {
                backgroundDrawable =
                        new TintedStateDrawable(getContext().getResources().getDrawable(resId));
                backgroundDrawable.setActiveColor(color);
            } else {
                // If resId is changed through the two-argument overload after creation, this loads
                // the new resource rather than the one the drawable was built from.
                backgroundDrawable.addStateWithColor(
                        getContext().getResources().getDrawable(resId), color);
            }
            setBackground(backgroundDrawable);
        } else {
            super.setBackgroundColor(color);
        }
    }
}
