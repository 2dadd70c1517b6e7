/*
 * Draws a square grid of columns by columns cells; in each cell whose state is not positive it
 * draws a filled rectangle in the background color and then the held bitmap, scaled into a slot
 * inset by gap. setImageBitmap supplies the cell states and the bitmap, refresh asks for a redraw,
 * and onDraw draws nothing until the bitmap is usable. The state list is read row-major with a
 * stride of 4, so entry 5 is row 1, column 1, and an empty list shows every cell.
 */
package com.callevex.ai.puzzle.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import app.util.BitmapHelper;

public class PuzzleGridView extends View {

    public PuzzleGridView(Context context) {
        super(context);
        initPaint();
    }

    public PuzzleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PuzzleGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private int columns = 4;
    private int bgColor = Color.RED;
    private int gap = 20;
    private Paint paint;
    private List<Integer> cellStates;

    private void initPaint() {
        paint = new Paint();
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Passes the held bitmap to BitmapHelper.recycleAll but keeps the field pointing to it, so
     * onDraw then draws only if BitmapHelper.isUsable still accepts it.
     */
    public void recycleBitmap()
    {
        BitmapHelper.recycleAll(bitmap);
    }

    /**
     * 刷新显示
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!BitmapHelper.isUsable(bitmap))return;
        int width = getWidth();
        int height = getHeight();
        int min = Math.min(width, height);
        // Background cells divide the shorter side with no gaps, so a 500 by 600 view with 4
        // columns gets 125-pixel squares.
        int range = min / columns;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < columns; j++) {
                if (cellStates.isEmpty() || cellStates.get(i * 4 + j) <= 0)
                    canvas.drawRect(j * range, i * range, (j + 1) * range, (i + 1) * range, paint);
            }
        }
        //绘制图片
        int drawWidth = Math.min(width - (columns + 1) * gap, height - (columns + 1) * gap);
        // Image slots leave gap pixels before, between and after the cells: with 500 by 600, 4
        // columns and gap 20, drawWidth is min(400, 500) = 400 and itemWidth is 100.
        int itemWidth = drawWidth / columns;
        int bitmapWidth = bitmap.getWidth();
        // The scale comes from the bitmap width alone and is applied to both axes, so a
        // 200-pixel-wide bitmap is drawn at 0.5 and keeps its aspect ratio.
        float fraction = ((float) itemWidth) / bitmapWidth;
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < columns; j++) {
                if (cellStates.isEmpty() || cellStates.get(i * 4 + j) <= 0) {
                    int spacing = gap;
                    // setScale replaces the whole matrix, so the previous cell's translation does
                    // not carry over; the cell at row 1, column 2 then lands at (20 + 2 * 120, 20
                    // + 1 * 120) = (260, 140).
                    matrix.setScale(fraction, fraction);
                    matrix.postTranslate(spacing + j * (itemWidth + spacing), spacing + i * (itemWidth + spacing));
                    canvas.drawBitmap(bitmap, matrix, null);
                }
            }
        }
    }

    /**
     * The paint changes at once, but the new color shows only after the next refresh or
     * invalidate.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        paint.setColor(bgColor);
    }

    /**
     * The list is stored as given, so later changes to it appear on the next redraw.
     */
    public void setImageBitmap(List<Integer> cellStates, Bitmap bitmap) {
        this.cellStates = cellStates;
        // The held bitmap goes to recycleAll before it is replaced, unless the current bitmap is
        // passed again.
        if (this.bitmap != bitmap) BitmapHelper.recycleAll(this.bitmap);
        this.bitmap = bitmap;
    }
}
