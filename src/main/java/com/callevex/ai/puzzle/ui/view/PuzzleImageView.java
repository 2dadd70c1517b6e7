/*
 * Draws one base bitmap fitted and centered in the view, then draws on top of it every piece in
 * the list whose isMerge flag is set, at that piece's source offset. Both drawings share
 * contentMatrix, which maps bitmap pixels to view pixels, so piece offsets are in bitmap
 * coordinates. fitContent rebuilds the matrix when a bitmap is set, on each layout and at the
 * start of every onDraw, so it follows the current view size. Callers fill the piece list through
 * getData and call refresh to redraw.
 */
package com.callevex.ai.puzzle.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.callevex.ai.puzzle.model.PatternBean;
import com.callevex.ai.puzzle.model.PuzzleData;

import java.util.ArrayList;
import java.util.List;

import app.util.BitmapHelper;
import app.util.MatrixUtil;

/**
 * 支持显示合并后的拼块
 */
public class PuzzleImageView extends View {
    private final Matrix scaleMatrix = new Matrix();
    //图片缩放的Matrix
    private final Matrix contentMatrix = new Matrix();
    private Bitmap bitmap;
    private final Paint fillPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawFilter drawFilter= new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);
    private List<PuzzleData> pieces = new ArrayList<>();

    public PuzzleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Translates the content so its center meets the container center, then scales by the fit
     * scale about that same center, so the result stays centered; a 500 by 500 bitmap in a 1000 by
     * 800 view is first moved by (250, 150). The inset is subtracted from both container sides
     * before the fit scale is computed.
     */
    private void fitMatrix(
            Matrix matrix,
            int containerWidth,
            int containerHeight,
            int contentWidth,
            int contentHeight,
            float inset) {
        matrix.setTranslate(
                (containerWidth - contentWidth) / 2.0f,
                (containerHeight - contentHeight) / 2.0f);
        float fitScale =
                MatrixUtil.computeFitScale(
                        containerWidth - inset,
                        containerHeight - inset,
                        contentWidth,
                        contentHeight);
        matrix.postScale(
                fitScale, fitScale, containerWidth / 2.0f, containerHeight / 2.0f);
    }

    private void updateLayout() {
        if (BitmapHelper.isUsable(bitmap)) {
            fitContent(bitmap.getWidth(), bitmap.getHeight(), scaleMatrix);
            refresh();
        }
    }

    /**
     * Rebuilds contentMatrix from the view's current width and height with no inset.
     */
    private void fitContent(int contentWidth, int contentHeight, Matrix matrix) {
        fitMatrix(contentMatrix, getWidth(), getHeight(), contentWidth, contentHeight, 0.f);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateLayout();
    }

    /**
     * 刷新显示
     */
    public void refresh() {
        invalidate();
    }
    /**
     * Returns the live list itself, so pieces that a caller adds or flags are drawn after the next
     * refresh.
     */
    public List<PuzzleData> getData() {
        return pieces;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!BitmapHelper.isUsable(bitmap))return;
        // Turns on anti-aliasing and bitmap filtering for everything drawn through the scaled
        // matrix.
        canvas.setDrawFilter(drawFilter);
        fitContent( bitmap.getWidth(),  bitmap.getHeight(), scaleMatrix);
        // The canvas state is saved before setMatrix replaces its transform, and restoreToCount
        // puts the earlier transform back once both layers are drawn.
        int saveCount = canvas.save();
        canvas.setMatrix(contentMatrix);
        //绘制底图
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        //绘制合并的拼块
        drawMergedPieces(canvas);
        canvas.restoreToCount(saveCount);
    }
    private void drawMergedPieces(Canvas canvas)
    {
        for (PuzzleData puzzleData : pieces) {
            if (puzzleData.isMerge) {
                Bitmap pieceBitmap = puzzleData.bitmap;
                PatternBean.SourceSize sourceSize = puzzleData.sourceSize;
                // Piece bitmaps are drawn unscaled at sourceSize x and y, so contentMatrix scales
                // and positions them together with the base bitmap.
                canvas.drawBitmap(pieceBitmap, sourceSize.x, sourceSize.y, bitmapPaint);
            }
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateLayout();
    }
}
