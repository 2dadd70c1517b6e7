/*
 * Plain view that can draw a color-tinted resource drawable as its background. Attribute values
 * are applied in the constructor. The color setters then use the stored resource id to decide
 * whether to tint through one lasting TintedStateDrawable or to fall back to a solid color.
 */
package com.zaldelia.lib.ui.view.multiview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.zaldelia.lib.ui.R;

import app.drawable.TintedStateDrawable;

/**
 * 可用资源图加颜色作为背景的视图
 */
public class MultiView extends View {
    private TintedStateDrawable backgroundDrawable;
    /**
     * Stays 0 unless set from the resId attribute or by the two-argument setter.
     */
    private int resId = 0;

    public MultiView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public MultiView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public MultiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
     * Combined setter; later one-argument calls keep using this drawableId.
     */
    public void setBackgroundColor(int drawableId, int color) {
        this.resId = drawableId;
        setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        if (resId != 0) {
            if (backgroundDrawable == null) {
                // Null only before the first tinted call; the instance is kept even if resId later
                // returns to 0.
                backgroundDrawable =
                        new TintedStateDrawable(getContext().getResources().getDrawable(resId));
                backgroundDrawable.setActiveColor(color);
            } else {
                backgroundDrawable.addStateWithColor(
                        getContext().getResources().getDrawable(resId), color);
            }
            setBackground(backgroundDrawable);
        } else {
            // Solid color path; any earlier TintedStateDrawable stays in the field for reuse.
            super.setBackgroundColor(color);
        }
    }
}
