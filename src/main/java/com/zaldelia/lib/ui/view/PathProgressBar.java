/*
 * View that scales and centres a caller-supplied Path to fit inside itself and draws it in two
 * layers. The whole path is drawn in gray, then the first progress-percent of its length in
 * pathColor, with an optional centred "N%" label. setPath can only transform the path once layout
 * has produced non-empty bounds, so onLayout recomputes the bounds and reapplies the stored path.
 * Size-related setters such as setStrokeWidth should be called before layout for the fit to
 * account for them.
 */
package com.zaldelia.lib.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PathProgressBar extends View {

    private float progress;

    private Paint strokePaint;

    private Paint textPaint;

    private float textSize;

    private int textColor;

    private float strokeWidth;

    private int pathColor;

    private float textHeight;

    private boolean hideText = false;

    private Path backgroundPath;

    private float textWidth;

    private Path path;

    private Path segmentPath;

    private PathMeasure pathMeasure;

    private RectF bounds;

    /**
     * Only the inflation constructor exists, and init must create the paints and paths before any
     * setter touches them.
     */
    public PathProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bounds = new RectF();
        segmentPath = new Path();
        strokePaint = new Paint();
        backgroundPath = new Path();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // This height uses the paint's default text size, and setTextSize recomputes it.
        textHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Written as !(progress >= 0f) so that NaN is rejected too. pathMeasure stays null until
        // setPath runs with laid-out bounds.
        if (!(progress >= 0f) || pathMeasure == null) {
            return;
        }
        // A single paint is shared by both layers, so its colour is switched for each layer on
        // every draw.
        strokePaint.setColor(Color.GRAY);
        canvas.drawPath(backgroundPath, strokePaint);
        segmentPath.reset();
        // Example: progress 25 on a path 400 long extracts the segment from 0 to 100. reset first
        // so segments from earlier frames do not accumulate.
        pathMeasure.getSegment(0f, (progress / 100f) * pathMeasure.getLength(), segmentPath, true);
        strokePaint.setColor(pathColor);
        canvas.drawPath(segmentPath, strokePaint);
        if (!hideText) {
            // The cast truncates, so 99.9 shows as "99%".
            String percentText = ((int) progress) + "%";
            textWidth = textPaint.measureText(percentText, 0, percentText.length());
            // The x value centres the measured width. The baseline sits half the text height below
            // the middle, roughly centring the glyphs vertically.
            canvas.drawText(percentText, getWidth() / 2 - textWidth / 2f, getHeight() / 2 + textHeight / 2f, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The stroke width is inset on every side so the stroke is not clipped. Example: 200x100
        // with stroke 4 gives 4,4,196,96, which is 192x92.
        bounds.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        // The stored path is re-fitted so that it follows the new size.
        if (this.path != null) setPath(path);
    }

    public void setHideText(boolean hideText) {
        this.hideText = hideText;
        postInvalidate();
    }

    public void setPath(Path path) {
        this.path = path;
        // Before layout the bounds are empty, so the path is only stored and onLayout applies it
        // later.
        if (!bounds.isEmpty()) {
            pathMeasure = new PathMeasure();
            RectF pathBounds = new RectF();
            this.path.computeBounds(pathBounds, false);
            Matrix matrix = new Matrix();
            // The path's centre is translated to the view centre, then scaled about that centre.
            // Example: a 50x20 path in 192x92 bounds gives ratios 3.84 and 4.6. The smaller one,
            // 3.84, keeps the aspect ratio and fits both axes.
            matrix.setTranslate(-pathBounds.centerX() + getWidth() / 2, -pathBounds.centerY() + getHeight() / 2);
            float scaleXRatio = bounds.width() / pathBounds.width();
            float scaleYRatio = bounds.height() / pathBounds.height();
            float min = Math.min(scaleXRatio, scaleYRatio);
            matrix.postScale(min, min, getWidth() / 2, getHeight() / 2);
            Path middlePath = new Path();
            this.path.transform(matrix, middlePath);
            backgroundPath.set(middlePath);
            // forceClosed is false, so the measured length follows the open path without a closing
            // edge.
            pathMeasure.setPath(middlePath, false);
        }
    }

    public void setPathColor(int progressColor) {
        this.pathColor = progressColor;
        strokePaint.setColor(progressColor);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate can be called from any thread and schedules the redraw on the UI thread.
        postInvalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // strokeWidth also sets the layout inset, so a later change only takes effect at the next
        // layout.
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textPaint.setColor(textColor);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        this.textPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The height is refreshed to match the new size, because onDraw uses it to place the
        // label.
        textHeight = Math.abs(fontMetrics.ascent) + fontMetrics.descent;
    }
}
