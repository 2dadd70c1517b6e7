/*
 * Image view whose background can be a drawable resource tinted with a color, set from XML or from
 * code. The constructors read the MultiLayout attributes once. After that, both setBackgroundColor
 * overloads go through the one-argument version, which uses the stored resource id to choose
 * between a TintedStateDrawable and a plain color background.
 */
package com.zaldelia.lib.ui.view.multiview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zaldelia.lib.ui.R;

import app.drawable.TintedStateDrawable;

/**
 * 可用资源图加颜色作为背景的视图
 */
public class MultiAppCompatImageView extends AppCompatImageView {
    /**
     * Created on the first colored call made with a nonzero resId, then reused, so later colors
     * are added to this same object.
     */
    private TintedStateDrawable backgroundDrawable;
    private int resId = 0;

    public MultiAppCompatImageView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public MultiAppCompatImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public MultiAppCompatImageView(Context context, @Nullable AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, R.styleable.MultiLayout);
            if (typedArray.hasValue(R.styleable.MultiLayout_resId)) {
                resId = typedArray.getResourceId(R.styleable.MultiLayout_resId, 0);
            }
            // A color takes precedence over a bare resource: with both attributes the resource is
            // tinted with that color, while with only the resource it is set untinted.
            if (typedArray.hasValue(R.styleable.MultiLayout_normalColor)) {
                setBackgroundColor(typedArray.getColor(R.styleable.MultiLayout_normalColor, -1));
            } else if (resId != 0) {
                setBackgroundResource(resId);
            }
            // Recycled only after the branches above, which still read from it.
            typedArray.recycle();
        }
    }

    public void setBackgroundColor(int drawableId, int color) {
        this.resId = drawableId;
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Zero means no resource, so the call falls back to the platform's solid color background.
        if (resId != 0) {
            if (backgroundDrawable == null) {
                backgroundDrawable =
                        new TintedStateDrawable(getContext().getResources().getDrawable(resId));
                backgroundDrawable.setActiveColor(color);
            } else {
                backgroundDrawable.addStateWithColor(
                        getContext().getResources().getDrawable(resId), color);
            }
            setBackground(backgroundDrawable);
        } else {
            super.setBackgroundColor(color);
        }
    }
}
