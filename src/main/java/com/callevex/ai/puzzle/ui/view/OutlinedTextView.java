/*
 * Text view that paints its text twice. The first pass is a centered fill-and-stroke pass using
 * the outline color and stroke width read from the OutLined attributes. The normal text drawing
 * then goes on top, leaving a border around the glyphs.
 */
package com.callevex.ai.puzzle.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.callevex.ai.puzzle.R;

public class OutlinedTextView extends AppCompatTextView {

    private float strokeWidth;
    private int outlineColor;

    public OutlinedTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public OutlinedTextView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Without attributes the stroke width stays 0 and the color stays 0, which is fully
        // transparent, so the outline pass draws nothing visible.
        if (attrs == null) return;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OutLined);
        strokeWidth = typedArray.getDimension(R.styleable.OutLined_strokeWidth, 0f);
        outlineColor = typedArray.getColor(R.styleable.OutLined_outlineColor, Color.BLACK);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        if (TextUtils.isEmpty(text)) {
            super.onDraw(canvas);
            return;
        }
        // getPaint returns the view's own text paint, so these changes carry into the regular draw
        // below.
        Paint testPaint = getPaint();
        testPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        testPaint.setStrokeWidth(strokeWidth);
        testPaint.setColor(outlineColor);
        float textW = testPaint.measureText(text);
        // The whole string is drawn on one line, centered on the view width at the first baseline,
        // without regard to gravity or padding.
        canvas.drawText(text, 0, text.length(), getWidth() / 2f - textW / 2f, getBaseline(), testPaint);
        // Only the style is restored; super.onDraw then draws the normal text over the outline
        // with the same paint object.
        testPaint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }
}
