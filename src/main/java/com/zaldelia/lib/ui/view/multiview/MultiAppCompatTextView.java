/*
 * Text view that can show a drawable resource tinted with a color as its background. The XML
 * attributes are read once in the constructor. Every color change then passes through the
 * overridden setBackgroundColor, where the stored resource id picks between a tinted drawable and
 * a solid color.
 */
package com.zaldelia.lib.ui.view.multiview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.zaldelia.lib.ui.R;

import app.drawable.TintedStateDrawable;

/**
 * 可用资源图加颜色作为背景的视图
 */
public class MultiAppCompatTextView extends AppCompatTextView {
    private TintedStateDrawable backgroundDrawable;
    /**
     * Resource used for tinted backgrounds; 0 means none and also selects the plain color path.
     */
    private int resId = 0;

    public MultiAppCompatTextView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public MultiAppCompatTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public MultiAppCompatTextView(Context context, @Nullable AttributeSet attrs,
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
            if (typedArray.hasValue(R.styleable.MultiLayout_normalColor)) {
                setBackgroundColor(typedArray.getColor(R.styleable.MultiLayout_normalColor, -1));
            } else if (resId != 0) {
                setBackgroundResource(resId);
            }
            typedArray.recycle();
        }
    }

    /**
     * Stores the resource before delegating, so a drawableId of 0 makes the color a plain
     * background.
     */
    public void setBackgroundColor(int drawableId, int color) {
        this.resId = drawableId;
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        if (resId != 0) {
            // The first tinted call builds the drawable and sets its active color. Each later call
            // passes a freshly loaded copy of the current resource, with the new color, to
            // addStateWithColor.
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
