/*
 * Runs a jigsaw game on one custom view. loadPuzzle cuts the source image into piece bitmaps
 * inside an RxTask and fills the shared pieces list. onDraw then shows placed pieces over a dimmed
 * board, and shows pieces dropped in the wrong spot as floating pieces at their drop points. Every
 * draw and hit test rebuilds fitMatrix from the view size, the bound padding and the zoom
 * controller's transform copied into baseMatrix, so board coordinates and screen coordinates stay
 * in step. A touch first tries to pick up a floating piece and hand it to the listener as a drag;
 * otherwise it goes to the zoom controller and a long-press detector. The listener must be set
 * before loadPuzzle, because loading, placing and most animations report through it.
 */
package com.callevex.ai.puzzle.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.callevex.ai.puzzle.model.PatternBean;
import com.callevex.ai.puzzle.model.PuzzleData;
import com.callevex.ai.puzzle.utils.GridSplitter;
import com.callevex.ai.puzzle.utils.ImageUtils;
import com.callevex.ai.puzzle.utils.PieceGroupFinder;

import kotlin.jvm.functions.Function0;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.ObservableEmitter;

import com.zaldelia.rxlife.rx.RxTask;

import app.util.BitmapHelper;
import app.util.FileUtil;
import app.util.MatrixUtil;
import app.util.ScreenUtil;

import app.zoom.TransformListenerAdapter;
import app.zoom.ZoomController;

public class PuzzleView extends View {
    /**
     * Together with highlight, chooses the target overlay alpha in animateOverlayAlpha: highlight
     * gives 255, otherwise dim gives 80, and neither gives 0.
     */
    public boolean dim;
    public boolean highlight;
    /**
     * When false, releaseSelectedPiece does nothing.
     */
    public boolean hintEnabled;
    /**
     * Touch handling runs only while this and touchEnabled are both true; it is cleared while
     * zoom, reset and return animations run, and set again when they finish.
     */
    public boolean interactive;
    public boolean touchEnabled;
    private boolean animating;
    private boolean groupHighlighted;
    private boolean loaded;
    private boolean ready;
    private final int maxAlpha;
    /**
     * Opacity for floating pieces in drawMovingPieces, which skips them when it is 0 or below; it
     * starts at maxAlpha.
     */
    private int alpha;
    /**
     * Receives the flash animator's value, which runs 0 to 200 and back.
     */
    private int animOffset;
    /**
     * Scratch bitmap sized to the widest and tallest piece, so any single piece fits when
     * drawItemHolders tints it.
     */
    private Bitmap itemBitmap;
    /**
     * Full-board layer that drawItemHolders rebuilds each frame for the flashing pieces.
     */
    private Bitmap maskBitmap;
    /**
     * Board image scaled to the loaded target width; its size defines the board coordinate space
     * for every matrix.
     */
    private Bitmap sourceBitmap;
    /**
     * Draws into maskBitmap.
     */
    private Canvas bufferCanvas;
    /**
     * Draws into itemBitmap.
     */
    private Canvas tempCanvas;
    private DrawFilter drawFilter;
    private Handler handler;
    /**
     * Floating pieces: piece index to drop point in board coordinates. Insertion order is draw
     * order, so the last entry is drawn on top.
     */
    private LinkedHashMap illegalMap;
    private List<ItemHolder> itemHolders;
    /**
     * PuzzleData in index order, so pieces.get(i).index is i, as built in loadPuzzle.
     */
    private List pieces;
    /**
     * Lists of piece indices, one list per region, from GridSplitter.
     */
    private List<List<Integer>> quadrants;
    /**
     * Indices of the long-press group, stored with key equal to value.
     */
    private Map groupIndices;
    /**
     * Placed pieces, key equal to value; kept in step with each PuzzleData.isMerge flag.
     */
    private Map mergedMap;
    /**
     * Pieces flying back during returnIllegalPieces: index to {x, y, shrink factor} in screen
     * coordinates.
     */
    private Map movingPositions;
    private PieceGroupFinder mergeHelper;
    private PuzzleListener listener;
    private ValueAnimator alphaAnimator;
    private ZoomController touchHelper;
    private Disposable subscription;
    /**
     * Zoom level for the finish animation; 0 or less means reset the zoom instead.
     */
    private float doneScale;
    /**
     * Last scale and offsets reported by the zoom controller; clampDuration uses them to size
     * reset animations.
     */
    private float offsetX;
    private float offsetY;
    private float scale;
    private final float shadowRadius;
    private int dimColor;
    private int gridCount;
    /**
     * Opacity of the full source image drawn beneath the pieces.
     */
    private int overlayAlpha;
    private int quadrantColor;
    /**
     * Region whose pieces are shown as a silhouette and offered by getAvailablePieces; -1 means
     * none.
     */
    private int quadrantIndex;
    /**
     * baseMatrix holds a copy of the zoom controller's transform, and fitMatrix maps board
     * coordinates to the screen. tempMatrix is shared scratch that every user overwrites first.
     */
    private final Matrix baseMatrix;
    private final Matrix fitMatrix;
    private final Matrix tempMatrix;
    private final Paint drawPaint;
    private final Paint maskPaint;
    private final PorterDuffXfermode srcInXfermode;
    /**
     * Insets of the view; only top and bottom shape the fit area and the centre used for zoom
     * targets.
     */
    private final Rect boundPadding;
    private GestureDetector gestureDetector;
    /**
     * Piece currently being dragged or placed, or -1.
     */
    private int selectedIndex;

    /**
     * Animatable flash opacity for one piece. Each change redraws the owning view, and
     * drawItemHolders reads alpha.
     */
    public static class ItemHolder {
        private int index;
        private float alpha = 1f;

        private PuzzleView view;

        public ItemHolder(PuzzleView view, int index) {
            this.view = view;
            this.index = index;
        }

        @Keep
        public void setAlpha(float alpha) {
            this.alpha = alpha;
            view.redraw();
        }
    }

    /**
     * value is the piece count of a square grid, and its square root is the side; Grid_16 is 4 by
     * 4.
     */
    public enum PuzzleType {
        Grid_4(4), Grid_9(9), Grid_16(16), Grid_36(36), Grid_64(64), Grid_100(100), Grid_144(144), Grid_225(225), Grid_400(400);
        public int value = 0;

        PuzzleType(int v) {
            this.value = v;
        }
    }

    /**
     * handler, touchHelper and gestureDetector are not built here but in initView, which
     * loadPuzzle calls. Methods that use them need loadPuzzle first.
     */
    public PuzzleView(Context baseContext, @Nullable AttributeSet attrs) {
        super(baseContext, attrs);
        maxAlpha = 255;
        alpha = maxAlpha;
        // Turns on anti-aliasing and bitmap filtering for every draw on a canvas this filter is
        // set on.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        baseMatrix = new Matrix();
        fitMatrix = new Matrix();
        tempMatrix = new Matrix();
        boundPadding = new Rect();
        shadowRadius = 2f;
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scale = 1f;
        offsetX = 0f;
        offsetY = 0f;
        pieces = new ArrayList();
        mergedMap = new LinkedHashMap();
        illegalMap = new LinkedHashMap();
        ready = false;
        animating = false;
        loaded = false;
        hintEnabled = false;
        highlight = false;
        dim = false;
        interactive = false;
        touchEnabled = true;
        selectedIndex = -1;
        animOffset = 200;
        overlayAlpha = 0;
        doneScale = 0.0f;
        movingPositions = new HashMap();
        itemHolders = new ArrayList();
        // Alpha 0x22 in this colour is what makes the board rectangle in onDraw a light dim, not
        // an opaque fill.
        dimColor = Color.parseColor("#22000000");
        quadrantColor = Color.parseColor("#494846");
        groupHighlighted = false;
        groupIndices = new HashMap();
        quadrants = new ArrayList();
        quadrantIndex = -1;
        srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Finds the first placed piece whose on-screen slot box contains the point and asks
     * mergeHelper for its connected group. The group is faded only when it has more than three
     * pieces. The loop stops at the first hit, even when that group is too small.
     */
    private void checkMergeGroup(float x, float y) {
        groupHighlighted = false;
        groupIndices.clear();
        if (mergeHelper == null) return;

        List<PuzzleData> neighbors;
        for (PuzzleData cur : (List<PuzzleData>) pieces) {
            if (!cur.isMerge) continue;
            if (isPointInPiece(cur.index, x, y)) {
                neighbors = mergeHelper.findGroup(cur);
                if (neighbors.size() > 3) {
                    groupHighlighted = true;
                    for (PuzzleData pd : neighbors) {
                        groupIndices.put(pd.index, pd.index);
                    }
                    redraw();
                }

                break;
            }
        }
    }

    /**
     * Passed as the end callback of every returning piece. Each animation removes its own entry
     * from movingPositions before calling this, so only the last one to finish sees an empty map.
     * That call clears the floating pieces and re-enables input. It returns null only to satisfy
     * Function0's return type.
     */
    private Object finishCheck(Function0 callback) {
        if (movingPositions.isEmpty()) {
            illegalMap.clear();
            redraw();
            interactive = true;
            if (callback != null)
                callback.invoke();
            listener.onIllegalChanged(false);
        }
        return null;
    }

    private static void invokeCallback(Function0 callback) {
        if (callback != null)
            callback.invoke();
    }

    /**
     * Has no null check; its only caller checks callback before posting it.
     */
    private static void invokeSafely(Function0 callback) {
        callback.invoke();
    }

    /**
     * Stops the flash animation as soon as the selection is cleared, so the offset no longer
     * changes without a selected piece.
     */
    private void onOffsetAnimUpdate(ValueAnimator animator) {
        if (selectedIndex != -1) {
            animOffset = (Integer) animator.getAnimatedValue();
            redraw();
        } else {
            if (animator.isStarted())
                animator.cancel();
        }
    }

    /**
     * Matrix entry 0 is used in this class as the uniform board scale, and entries 2 and 5 as the
     * x and y translation. The scale reported here is the combined fit-and-zoom scale.
     */
    private void updateBaseMatrix() {
        touchHelper.copyMatrix(baseMatrix);
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float matrixValue1 = MatrixUtil.getMatrixValue(fitMatrix, 0);
        listener.onScaleChanged(matrixValue1);
        redraw();
    }

    // Fits the source into the view above the bottom padding, then applies the user transform.
    private void computeFitMatrix(int width, int height, Matrix matrix) {
        // The 10dp is passed as endScale to fitMatrixTo, which takes it off the target width and
        // height. This leaves a small margin around the board.
        float padding = ScreenUtil.dpToPx(10.0f);
        fitMatrixTo(fitMatrix, getWidth(), (getHeight() - (boundPadding.top + boundPadding.bottom)), width, height, padding);
        // (top + bottom) / 2 + (top - bottom) / 2 reduces to top. With top 100 and bottom 300 this
        // gives 200 - 100 = 100, so the board is moved down into the padded area.
        fitMatrix.postTranslate(0.0f, (boundPadding.top + boundPadding.bottom) / 2.0f + (boundPadding.top - boundPadding.bottom) / 2.0f);
        // postConcat applies the user's zoom and pan after the fit, in screen space.
        fitMatrix.postConcat(matrix);
    }

    /**
     * Returns the vector from the touch point to the floating piece's on-screen centre. A centre
     * at (300, 500) and a touch at (280, 520) give (20, -20), so a drag can keep the grab point.
     */
    private float[] computeTouchOffset(float x, float y, PointF illegalCenter, PuzzleData puzzleData) {
        float[] curPointF = {puzzleData.sourceSize.x + puzzleData.center[0], (puzzleData.sourceSize.y + puzzleData.center[1])};
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float matrixValue1 = MatrixUtil.getMatrixValue(fitMatrix, 2);
        float matrixValue2 = MatrixUtil.getMatrixValue(fitMatrix, 5);
        buildPieceMatrix(tempMatrix, curPointF[0], curPointF[1], illegalCenter, matrixValue, matrixValue1, matrixValue2);
        tempMatrix.mapPoints(curPointF);
        float[] memberList = {x, y};
        return new float[]{curPointF[0] - memberList[0], curPointF[1] - memberList[1]};
    }

    /**
     * Runs 0 to 200 to 0 in 400 ms for three runs in total (repeat count 2), about 1.2 s. The
     * animating flag stays true until the end, and the caller's listener is added before the one
     * that clears it.
     */
    private void startFlashAnimation(AnimatorListenerAdapter listener) {
        animating = true;
        ValueAnimator animator = ValueAnimator.ofInt(0, 200, 0);
        animator.setDuration(400);
        animator.setRepeatCount(2);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(listener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
            }
        });
        animator.addUpdateListener(this::onOffsetAnimUpdate);
        animator.start();
    }

    /**
     * Draws the region's unplaced pieces with a glow. The SRC_IN rectangle then keeps only pixels
     * already drawn and recolours them with quadrantColor, so the region's open slots appear as a
     * coloured silhouette. This runs first in onDraw, before anything else is on the layer.
     */
    private void drawQuadrant(Canvas canvas) {
        if (quadrantIndex <= -1 || quadrants.isEmpty() || pieces.isEmpty())
            return;

        drawPaint.setAlpha(255);
        List<Integer> q = quadrants.get(quadrantIndex);
        int sc = canvas.save();
        drawPaint.setShadowLayer(shadowRadius, 0, 0, quadrantColor);
        for (int index : q) {
            PuzzleData curPuzzleData = (PuzzleData) pieces.get(index);
            if (curPuzzleData.isMerge)
                continue;

            canvas.drawBitmap(curPuzzleData.bitmap, curPuzzleData.sourceSize.x, curPuzzleData.sourceSize.y, drawPaint);
        }
        drawPaint.clearShadowLayer();
        drawPaint.setXfermode(srcInXfermode);
        drawPaint.setColor(quadrantColor);
        canvas.drawRect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), drawPaint);
        canvas.restoreToCount(sc);
        // drawPaint is shared by all draw helpers, so its xfermode and colour must be reset here.
        drawPaint.setXfermode(null);
        drawPaint.setColor(Color.WHITE);
    }

    /**
     * For each flashing piece, the piece is drawn into itemBitmap, and a SRC_IN white rectangle
     * then turns its shape white at the holder's opacity. The result is copied into maskBitmap at
     * the piece's board position, and the whole layer is drawn once at the end.
     */
    private void drawItemHolders(Canvas canvas) {
        bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for (ItemHolder sh: itemHolders) {
            // Holders whose animation has reached 0 are skipped, so finished flashes cost nothing.
            if (sh.alpha > 0.001f) {
                PuzzleData pData = (PuzzleData) pieces.get(sh.index);
                drawPaint.setXfermode(null);
                drawPaint.setAlpha(maxAlpha);
                // itemBitmap is shared and may be larger than this piece, so it must be cleared
                // first or a bigger previous piece would show through.
                tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                tempCanvas.drawBitmap(pData.bitmap, 0, 0, drawPaint);
                drawPaint.setXfermode(srcInXfermode);
                drawPaint.setColor(Color.WHITE);
                // setColor also resets alpha to the colour's own 255, so the holder's alpha must
                // be set after it, not before.
                drawPaint.setAlpha((int) (sh.alpha * maxAlpha));
                tempCanvas.drawRect(0, 0, pData.bitmap.getWidth(), pData.bitmap.getHeight(), drawPaint);
                bufferCanvas.drawBitmap(itemBitmap, pData.sourceSize.x, pData.sourceSize.y, null);
            }
        }
        canvas.drawBitmap(maskBitmap, 0, 0, null);
        drawPaint.setAlpha(maxAlpha);
        drawPaint.setXfermode(null);
    }

    private void drawMergedPieces(Canvas canvas) {
        for (PuzzleData piece : (List<PuzzleData>) pieces) {
            if (!piece.isMerge) continue;
            // Pieces in the long-press group are drawn at 80 of 255 so the group stands out as
            // faded.
            drawPaint.setAlpha((groupHighlighted && groupIndices.containsKey(piece.index)) ? 80 : 255);
            canvas.drawBitmap(piece.bitmap, piece.sourceSize.x, piece.sourceSize.y, drawPaint);
        }
        drawPaint.setAlpha(maxAlpha);
    }

    /**
     * Runs after onDraw restores the canvas, so everything here is in screen coordinates. While
     * any piece is flying back, only those pieces are drawn and floating pieces are skipped.
     */
    private void drawMovingPieces(Canvas canvas) {
        if (!movingPositions.isEmpty()) {
            computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
            float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
            drawPaint.setAlpha(maxAlpha);
            for (Iterator drawEnabled = movingPositions.keySet().iterator(); drawEnabled.hasNext(); ) {
                int index = (int) drawEnabled.next();
                PuzzleData pData = (PuzzleData) pieces.get(index);
                float[] dynamicXY = (float[]) movingPositions.get(index);
                if (pData != null && dynamicXY != null) {
                    // The shrink factor, which goes from 1 to 0, is multiplied by the board scale.
                    // For s 0.5, scale 2, centre (40, 30) and position (500, 800), the matrix
                    // scales by 1.0 and translates by (460, 770), putting the piece's centre on
                    // the animated point.
                    float scacle = dynamicXY[2] * matrixValue;
                    tempMatrix.setScale(scacle, scacle);
                    tempMatrix.postTranslate(dynamicXY[0] - scacle * pData.center[0], dynamicXY[1] - scacle * pData.center[1]);
                    canvas.drawBitmap(pData.bitmap, tempMatrix, drawPaint);
                }
            }
            return;
        }
        if (alpha <= 0 || illegalMap.isEmpty())
            return;

        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float matrixValue1 = MatrixUtil.getMatrixValue(fitMatrix, 2);
        float matrixValue2 = MatrixUtil.getMatrixValue(fitMatrix, 5);
        drawPaint.setAlpha(alpha);
        for (int index : (Set<Integer>) illegalMap.keySet()) {
            PuzzleData curPuzzleData = (PuzzleData) pieces.get(index);
            PointF curPointF = (PointF) illegalMap.get(index);
            if (curPuzzleData == null || curPointF == null)
                continue;

            // buildPieceMatrix sends the piece's board centre to its drop point and then to the
            // screen, so points becomes the on-screen drop position.
            float[] points = {curPuzzleData.sourceSize.x + curPuzzleData.center[0], curPuzzleData.sourceSize.y + curPuzzleData.center[1]};
            buildPieceMatrix(tempMatrix, points[0], points[1], curPointF, matrixValue, matrixValue1, matrixValue2);
            tempMatrix.mapPoints(points);
            // The box is ordered {left, right, top, bottom}, as isRectVisible expects; pieces with
            // no corner inside the view are not drawn.
            float[] rect = {
                    points[0] - curPuzzleData.bitmap.getWidth() * matrixValue / 2.0F,
                    points[0] + curPuzzleData.bitmap.getWidth() * matrixValue / 2.0F,
                    points[1] - curPuzzleData.bitmap.getHeight() * matrixValue / 2.0F,
                    points[1] + curPuzzleData.bitmap.getHeight() * matrixValue / 2.0F};
            if (isRectVisible(rect)) {
                tempMatrix.setScale(matrixValue, matrixValue);
                tempMatrix.postTranslate(points[0] - matrixValue * curPuzzleData.center[0], points[1] - matrixValue * curPuzzleData.center[1]);
                canvas.drawBitmap(curPuzzleData.bitmap, tempMatrix, drawPaint);
            }
        }
        drawPaint.setAlpha(maxAlpha);
    }

    /**
     * Layers, in order: region silhouette, dimming rectangle, optional full image overlay, placed
     * pieces and flash layer, all in board space. Floating or returning pieces follow in screen
     * space. Nothing is drawn until loading has set ready and the source bitmap is usable.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ready && BitmapHelper.isUsable(sourceBitmap)) {
            canvas.setDrawFilter(drawFilter);
            computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
            int save = canvas.save();
            canvas.setMatrix(fitMatrix);
            drawQuadrant(canvas);
            drawPaint.setColor(dimColor);
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, sourceBitmap.getWidth() * 1.0f, sourceBitmap.getHeight() * 1.0f, drawPaint);
            // Resets the colour to opaque white so the overlay and pieces are not tinted by
            // dimColor.
            drawPaint.setColor(Color.WHITE);

            if (overlayAlpha > 0) {
                drawPaint.setAlpha(overlayAlpha);
                canvas.drawBitmap(sourceBitmap, 0f, 0f, drawPaint);
            }
            drawMergedPieces(canvas);
            drawItemHolders(canvas);
            canvas.restoreToCount(save);
            drawMovingPieces(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // setBound does nothing until initView has created the zoom controller.
        setBound(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Group highlight is cleared on every finger lift, even when touch handling is off.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clearGroupHighlight();
        }
        if (interactive && touchEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A floating piece under the finger wins over zooming. It is taken out of
                // illegalMap and handed to the listener as a drag. Returning false on ACTION_DOWN
                // means this view gets no further events from that gesture.
                int illegalIndex = findIllegalIndexAt(event.getX(), event.getY());
                if (illegalIndex != -1) {
                    PointF illegalCenter = (PointF) illegalMap.remove(illegalIndex);
                    listener.onIllegalChanged(illegalMap.size() > 0);
                    PuzzleData puzzleData = (PuzzleData) pieces.get(illegalIndex);
                    if (puzzleData != null && illegalCenter != null) {
                        float[] offset = computeTouchOffset(event.getX(), event.getY(), illegalCenter, puzzleData);
                        groupHighlighted = false;
                        redraw();
                        listener.onPieceDragStart(event.getX(), event.getY(), offset[0], offset[1], illegalIndex, puzzleData);
                    }
                    return false;
                }
                // An immediate group check runs only at zoom 1 with one finger; at other zoom
                // levels only a long press triggers it.
                if (scale == 1.0f && event.getPointerCount() == 1) {
                    checkMergeGroup(event.getX(), event.getY());
                }
            }
            touchHelper.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the on-screen centre of a floating piece, using the same mapping as
     * drawMovingPieces.
     */
    private float[] getPieceCenter(PuzzleData puzzleData, PointF illegalCenter) {
        float[] rPointF = {puzzleData.sourceSize.x + puzzleData.center[0], (puzzleData.sourceSize.y + puzzleData.center[1])};
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float matrixValue1 = MatrixUtil.getMatrixValue(fitMatrix, 2);
        float matrixValue2 = MatrixUtil.getMatrixValue(fitMatrix, 5);
        buildPieceMatrix(tempMatrix, rPointF[0], rPointF[1], illegalCenter, matrixValue, matrixValue1, matrixValue2);
        tempMatrix.mapPoints(rPointF);
        return rPointF;
    }

    /**
     * Tests against the bitmap's bounding box at the piece's correct board slot on screen, not
     * against its shape. The edges are excluded, and a negative index, an empty list or a null
     * piece all give false.
     */
    private boolean isPointInPiece(int changedX, float x, float y) {
        if (changedX < 0) return false;
        if (pieces.isEmpty()) return false;
        PuzzleData px = (PuzzleData) pieces.get(changedX);
        if (px == null) return false;
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float initScale = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float[] curPointF = {px.sourceSize.x + px.center[0], (px.sourceSize.y + px.center[1])};
        fitMatrix.mapPoints(curPointF);
        float[] rect = {
                curPointF[0] - initScale * px.bitmap.getWidth() / 2.0F,
                curPointF[0] + initScale * px.bitmap.getWidth() / 2.0F,
                curPointF[1] - initScale * px.bitmap.getHeight() / 2.0F,
                curPointF[1] + initScale * px.bitmap.getHeight() / 2.0F};
        return x > rect[0] && x < rect[1] && y > rect[2] && y < rect[3];
    }

    private void onFocusFinished() {
        interactive = true;
        listener.onFocusFinished();
    }

    private int findIllegalIndexAt(float x, float y) {
        if (pieces.isEmpty()) return -1;
        Integer[] keys = new Integer[illegalMap.size()];
        illegalMap.keySet().toArray(keys);
        // Walks from newest to oldest entry, matching draw order, so the piece drawn on top is the
        // one picked up.
        for (int i = keys.length - 1; i > -1; i--) {
            PuzzleData px = (PuzzleData) pieces.get(keys[i]);
            PointF uP = (PointF) illegalMap.get(keys[i]);
            if (px == null || uP == null) continue;
            float[] curPointF = {px.sourceSize.x + px.center[0], (px.sourceSize.y + px.center[1])};
            computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
            float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
            float matrixValue1 = MatrixUtil.getMatrixValue(fitMatrix, 2);
            float matrixValue2 = MatrixUtil.getMatrixValue(fitMatrix, 5);
            buildPieceMatrix(tempMatrix, curPointF[0], curPointF[1], uP, matrixValue, matrixValue1, matrixValue2);
            tempMatrix.mapPoints(curPointF);

            float[] rect = {
                    curPointF[0] - matrixValue * px.bitmap.getWidth() / 2.0F,
                    curPointF[0] + matrixValue * px.bitmap.getWidth() / 2.0F,
                    curPointF[1] - matrixValue * px.bitmap.getHeight() / 2.0F,
                    curPointF[1] + matrixValue * px.bitmap.getHeight() / 2.0F};

            if (x > rect[0] && x < rect[1] && y > rect[2] && y < rect[3])
                return keys[i];
        }
        return -1;
    }

    /**
     * Stores the drop point in board coordinates, so floating pieces follow later zoom and pan. An
     * existing key is updated in place and keeps its draw order, because re-putting a key does not
     * reorder a LinkedHashMap.
     */
    private void moveIllegalPoint(int index, float x, float y) {
        if (index < 0)
            return;

        PointF value;
        if (illegalMap.containsKey(index)) {
            value = (PointF) illegalMap.get(index);
        } else {
            value = new PointF();
            illegalMap.put(index, value);
        }
        if (value != null)
            mapPointToSource(value, x, y);
    }

    /**
     * Sets both records of a placed piece, the isMerge flag and mergedMap, which isComplete and
     * the drawing code each read.
     */
    private void markMerged(int index) {
        ((PuzzleData) pieces.get(index)).isMerge = true;
        mergedMap.put(index, index);
    }

    /**
     * Builds a piece from four atlas rectangles looked up by the names in item.lt, item.rt,
     * item.lb and item.rb. They are placed around (xCenter, yCenter) so that, in order, the
     * bottom-right, bottom-left, top-right and top-left corner of each touches that point. A name
     * missing from the map gives null and a NullPointerException.
     */
    private void drawMaskPiece(Canvas canvas, Bitmap bitmap, PatternBean.PieceCutItem item, Map map, Paint paint) {
        PatternBean.MaskComponentRect lt0 = (PatternBean.MaskComponentRect) map.get(item.lt);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, lt0.x, lt0.y, item.xCenter - lt0.w, item.yCenter - lt0.h, lt0.w, lt0.h, paint);
        PatternBean.MaskComponentRect rt1 = (PatternBean.MaskComponentRect) map.get(item.rt);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, rt1.x, rt1.y, item.xCenter, item.yCenter - rt1.h, rt1.w, rt1.h, paint);
        PatternBean.MaskComponentRect lb2 = (PatternBean.MaskComponentRect) map.get(item.lb);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, lb2.x, lb2.y, item.xCenter - lb2.w, item.yCenter, lb2.w, lb2.h, paint);
        PatternBean.MaskComponentRect rb3 = (PatternBean.MaskComponentRect) map.get(item.rb);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, rb3.x, rb3.y, item.xCenter, item.yCenter, rb3.w, rb3.h, paint);
    }

    /**
     * Same layout as drawMaskPiece, but reads SplitComponentRect entries from the split atlas.
     */
    private void drawSplitPiece(Canvas canvas, Bitmap bitmap, PatternBean.PieceCutItem item, Map map, Paint paint) {
        PatternBean.SplitComponentRect lt0 = (PatternBean.SplitComponentRect) map.get(item.lt);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, lt0.x, lt0.y, item.xCenter - lt0.w, item.yCenter - lt0.h, lt0.w, lt0.h, paint);
        PatternBean.SplitComponentRect rt1 = (PatternBean.SplitComponentRect) map.get(item.rt);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, rt1.x, rt1.y, item.xCenter, item.yCenter - rt1.h, rt1.w, rt1.h, paint);
        PatternBean.SplitComponentRect lb2 = (PatternBean.SplitComponentRect) map.get(item.lb);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, lb2.x, lb2.y, item.xCenter - lb2.w, item.yCenter, lb2.w, lb2.h, paint);
        PatternBean.SplitComponentRect rb3 = (PatternBean.SplitComponentRect) map.get(item.rb);
        ImageUtils.INSTANCE.drawBitmapRegion(canvas, bitmap, rb3.x, rb3.y, item.xCenter, item.yCenter, rb3.w, rb3.h, paint);
    }

    /**
     * Waits 400 ms after the last placement before the finish zoom.
     */
    private void scheduleNextCheck() {
        handler.postDelayed(this::playDoneAnim, 400);
    }

    /**
     * Sizes a reset animation by how far the view is zoomed or panned: max((scale - 1) * 60,
     * |offsetX| * 4, |offsetY| * 4), capped at the given duration. Scale 3 with offsets 50 and -20
     * gives max(120, 200, 80) = 200 ms, and no zoom or pan gives 0.
     */
    private long clampDuration(long duration) {
        return (long) Math.min(Math.max((scale - 1.0f) * 60, Math.max((int) (Math.abs(offsetX) * 4f), (int) (Math.abs(offsetY) * 4f))), duration);
    }

    private void flashThen(Function0 callback) {
        // Input is enabled again before the flash, so the player can act while it runs.
        interactive = true;
        startFlashAnimation(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
    }

    private boolean isPointInView(float[] point) {
        return point[0] > 0 && point[0] < getWidth() && point[1] > 0 && point[1] < getHeight();
    }


    /**
     * An index past the end, a missing piece or a centre at or below zero just runs the callback.
     * Otherwise the piece's slot centre is mapped to the screen through fitMatrix and back through
     * the inverse of baseMatrix, which gives the point in the zoom controller's untransformed
     * space. The controller then pans at the current scale, in 380 ms, so that point lands at the
     * centre of the padded area.
     */
    public void animateToPiece(int puzzleIndex, Function0 callback) {
        if (puzzleIndex >= pieces.size()) {
            if (callback != null) callback.invoke();
            return;
        }
        PuzzleData piece = (PuzzleData) pieces.get(puzzleIndex);
        if (piece == null || piece.center[0] <= 0 || piece.center[1] <= 0) {
            if (callback != null) callback.invoke();
            return;
        }
        interactive = false;
        float cx = getWidth() / 2.0f;
        // Centre of the padded area: height 2000, top 200 and bottom 600 give 1200 / 2 + 200 =
        // 800.
        float cy = (getHeight() - boundPadding.top - boundPadding.bottom) / 2.0f + boundPadding.top;
        float[] cP = new float[]{piece.sourceSize.x + piece.center[0], piece.sourceSize.y + piece.center[1]};
        // The live zoom transform must be copied before computeFitMatrix so the mapping matches
        // what is on screen.
        touchHelper.copyMatrix(baseMatrix);
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        fitMatrix.mapPoints(cP);
        baseMatrix.invert(tempMatrix);
        tempMatrix.mapPoints(cP);
        touchHelper.animateZoomTo(scale, cP[0], cP[1], cx, cy, 380, 0, () -> flashThen(callback));
    }


    public void clearGroupHighlight() {
        if (groupHighlighted) {
            groupHighlighted = false;
            redraw();
        }
    }

    private void initView() {
        // A hardware layer gives the CLEAR and SRC_IN draws in onDraw their own layer to act on.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        drawPaint.setFilterBitmap(true);
        handler = new Handler(Looper.getMainLooper());
        // Both the running and the settled transform feed setTransform, so the board redraws and
        // reports its scale on every zoom step.
        touchHelper = new ZoomController(new TransformListenerAdapter() {
            @Override
            public boolean onMatrixChanged(float newScale, float x, float y) {
                setTransform(newScale, x, y);
                return false;
            }

            @Override
            public boolean onMatrixSettled(float newScale, float x, float y) {
                setTransform(newScale, x, y);
                return false;
            }
        });
        touchHelper.setElastic(false);
        touchHelper.setStrictMinScale(false);
        touchHelper.setDamping(1f);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (e.getPointerCount() == 1) {
                    checkMergeGroup(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                PuzzleView.this.clearGroupHighlight();
                return super.onSingleTapUp(e);
            }
        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Only the four corners of a {left, right, top, bottom} box are tested. A piece that covers
     * the whole view with every corner outside it counts as not visible.
     */
    private boolean isRectVisible(float[] rect) {
        return isPointInView(new float[]{rect[0], rect[2]}) || isPointInView(new float[]{rect[0], rect[3]}) || isPointInView(new float[]{rect[1], rect[2]}) || isPointInView(new float[]{rect[1], rect[3]});
    }

    /**
     * Cuts the board into piece bitmaps in two passes over parallel lists indexed by piece. First
     * each piece's shape is drawn from the split atlas, and the board region is drawn over it with
     * SRC_IN so only the shape takes image pixels. Then the mask atlas is drawn on top in normal
     * mode. The board bitmap and both atlases are recycled, so the caller must not use bitmap
     * afterwards.
     */
    private List loadPieces(PatternBean patternBean, Bitmap bitmap, String maskAssetPath, String splitAssetPath) throws IOException {
        Bitmap splitBitmap;
        try (InputStream in = getContext().getAssets().open(splitAssetPath)) {
            splitBitmap = BitmapFactory.decodeStream(in);
        }
        Map<String, Object> splitComponentRectMap = new HashMap();
        for (PatternBean.SplitComponentRect rect : patternBean.splitComponentRectList) {
            splitComponentRectMap.put(rect.name, rect);
        }
        List<Bitmap> bList = new ArrayList<>();
        List<Canvas> cList = new ArrayList<>();
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setFilterBitmap(true);
        for (int i = 0; i < patternBean.sourceSizeList.size(); i++) {
            PatternBean.SourceSize sourceSize = patternBean.sourceSizeList.get(i);
            PatternBean.PieceCutItem cutItem = patternBean.pieceCutItemList.get(i);
            Bitmap bb = Bitmap.createBitmap(sourceSize.w, sourceSize.h, Bitmap.Config.ARGB_8888);
            Canvas cc = new Canvas(bb);
            cList.add(cc);
            int saveCount;
            drawPaint.setXfermode(null);
            saveCount = cc.save();
            drawSplitPiece(cc, splitBitmap, cutItem, splitComponentRectMap, drawPaint);
            drawPaint.setXfermode(porterDuffXfermode);
            // Stops if the board bitmap has been recycled, returning fewer bitmaps than there are
            // pattern entries.
            if (bitmap.isRecycled()) break;
            // Copies the board region at (sourceSize.x, sourceSize.y) with the piece's width and
            // height into the piece bitmap at (0, 0).
            ImageUtils.INSTANCE.drawBitmapRegion(cc, bitmap, sourceSize.x, sourceSize.y, 0, 0, sourceSize.w, sourceSize.h, drawPaint);
            cc.restoreToCount(saveCount);
            drawPaint.setXfermode(null);
            bList.add(bb);
        }
        bitmap.recycle();
        splitBitmap.recycle();
        Map<String, Object> maskComponentRectMap = new HashMap();
        for (PatternBean.MaskComponentRect rect1 : patternBean.maskComponentRectList) {
            maskComponentRectMap.put(rect1.name, rect1);
        }
        Bitmap maskBitmap;
        try (InputStream in = getContext().getAssets().open(maskAssetPath)) {
            maskBitmap = BitmapFactory.decodeStream(in);
        }
        for (int i = 0; i < cList.size(); i++) {
            PatternBean.PieceCutItem cutItem = patternBean.pieceCutItemList.get(i);
            drawMaskPiece(cList.get(i), maskBitmap, cutItem, maskComponentRectMap, drawPaint);
        }
        cList.clear();
        maskBitmap.recycle();
        return bList;
    }

    /**
     * count is the piece count of a square grid. The RxTask reads the pattern, builds the pieces
     * and emits them, and onLoaded installs them. The passed sourceBitmap is recycled during
     * loading, so ownership moves to this view.
     */
    public void loadPuzzle(final int count, final int quadrantCount, final Map mergedIndices, final Bitmap sourceBitmap, final float sizeRatio) {
        gridCount = count;
        initView();
        new RxTask() {
            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }

            @Override
            public void onNext(Object result) {
                onLoaded((List) result);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                subscription = disposable;
            }

            @Override
            public void subscribe(ObservableEmitter emitter) {
                super.subscribe(emitter);
                // Screens up to 1080 pixels wide use a different set of pattern assets. paths[0]
                // is the JSON pattern, paths[1] the mask atlas and paths[2] the split atlas.
                boolean isLowRatio = ScreenUtil.getScreenWidth() <= 1080;
                String[] paths = ImageUtils.INSTANCE.getPatternFilePaths(gridCount, isLowRatio);
                String str = FileUtil.readAssetText(PuzzleView.this.getContext(), paths[0]);
                PatternBean bean = new Gson().fromJson(str, PatternBean.class);
                try {
                    Matrix m1 = new Matrix();
                    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p1.setFilterBitmap(true);
                    // The board width is the shorter screen side times sizeRatio, never more than
                    // the pattern width. A 1080 by 2340 screen with ratio 0.9 and pattern width
                    // 1200 gives 972, a scale of 0.81, and for a pattern height of 1500 a board
                    // height of 1215.
                    int targetWidth = Math.min(Math.round(Math.min(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight()) * sizeRatio), bean.largeSourceRect.w);
                    float scaledWidth = targetWidth * 1.0f;
                    int screenlargeRectH = Math.round(bean.largeSourceRect.h * scaledWidth / bean.largeSourceRect.w);
                    float pieceScale = scaledWidth / bean.largeSourceRect.w;

                    // Pieces are cut at the pattern's full size; the source image is stretched to
                    // it on each axis separately.
                    Bitmap bitmap = Bitmap.createBitmap(bean.largeSourceRect.w, bean.largeSourceRect.h, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    m1.setScale(1.0f * canvas.getWidth() / sourceBitmap.getWidth(), 1.0f * canvas.getHeight() / sourceBitmap.getHeight());
                    canvas.setDrawFilter(drawFilter);
                    canvas.drawBitmap(sourceBitmap, m1, p1);

                    List listAfterLoadPieces = loadPieces(bean, bitmap, paths[1], paths[2]);
                    // Pieces and the pattern geometry are shrunk together, so each sourceSize and
                    // centre matches the smaller bitmaps.
                    if (targetWidth != bean.largeSourceRect.w) {
                        for (int i = 0; i < listAfterLoadPieces.size(); i++) {
                            Bitmap pb = (Bitmap) listAfterLoadPieces.get(i);
                            Bitmap pb1 = Bitmap.createScaledBitmap(pb, Math.round(pb.getWidth() * pieceScale), Math.round(pb.getHeight() * pieceScale), true);
                            pb.recycle();
                            listAfterLoadPieces.set(i, pb1);
                        }
                        ImageUtils.INSTANCE.scalePattern(bean, pieceScale);
                    }

                    // A second, target-sized copy of the source becomes the board image. The field
                    // must be named through PuzzleView.this because the parameter shadows it.
                    Bitmap sourceZoomBitmap = Bitmap.createBitmap(targetWidth, screenlargeRectH, Bitmap.Config.RGB_565);
                    canvas = new Canvas(sourceZoomBitmap);
                    m1.setScale(1.0F * sourceZoomBitmap.getWidth() / sourceBitmap.getWidth(), 1.0F * sourceZoomBitmap.getHeight() / sourceBitmap.getHeight());
                    canvas.setDrawFilter(drawFilter);
                    canvas.drawBitmap(sourceBitmap, m1, p1);
                    sourceBitmap.recycle();
                    PuzzleView.this.sourceBitmap = sourceZoomBitmap;
                    PuzzleView.this.maskBitmap = Bitmap.createBitmap(sourceZoomBitmap.getWidth(), sourceZoomBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                    PuzzleView.this.bufferCanvas = new Canvas(PuzzleView.this.maskBitmap);
                    List puzzles = new ArrayList(listAfterLoadPieces.size());
                    int maxBitmapWidth = 0;
                    int maxBitmapHeight = 0;
                    for (int i = 0; i < listAfterLoadPieces.size(); i++) {
                        PuzzleData puzzleData = new PuzzleData();
                        puzzleData.sourceSize = bean.sourceSizeList.get(i);
                        PatternBean.PieceCutItem cutItem = bean.pieceCutItemList.get(i);
                        puzzleData.index = i;
                        puzzleData.bitmap = (Bitmap) listAfterLoadPieces.get(i);
                        puzzleData.center = new float[]{cutItem.xCenter, cutItem.yCenter};
                        puzzleData.isMerge = mergedIndices.containsKey(i);
                        puzzles.add(puzzleData);
                        if (maxBitmapWidth < puzzleData.bitmap.getWidth()) maxBitmapWidth = puzzleData.bitmap.getWidth();
                        if (maxBitmapHeight < puzzleData.bitmap.getHeight()) maxBitmapHeight = puzzleData.bitmap.getHeight();
                    }
                    // Sized to the largest piece on each axis, so drawItemHolders can reuse one
                    // scratch bitmap for every piece.
                    PuzzleView.this.itemBitmap = Bitmap.createBitmap(maxBitmapWidth, maxBitmapHeight, Bitmap.Config.ARGB_4444);
                    PuzzleView.this.tempCanvas = new Canvas(PuzzleView.this.itemBitmap);
                    if (!emitter.isDisposed())
                        emitter.onNext(puzzles);
                } catch (IOException ignored) {
                }

                if (!emitter.isDisposed())
                    emitter.onComplete();
            }

            // Installs the pieces on the subscriber side. It builds the group finder for the grid
            // side, records the saved placements, fills pieces and the regions, and enables
            // drawing and touch. It then reports the starting progress and the available pieces,
            // and finally runs the first matrix update, which reports the scale and redraws.
            public void onLoaded(List puzzles) {
                super.onNext(puzzles);

                int side = (int) Math.sqrt(gridCount);
                mergeHelper = new PieceGroupFinder(side, puzzles);

                for (Object key : mergedIndices.keySet()) {
                    mergedMap.put(key, key);
                }

                pieces.clear();
                pieces.addAll(puzzles);

                PuzzleView.this.initQuadrants(count, quadrantCount);

                ready = true;
                PuzzleView.this.interactive = true;

                // With no pieces this is 0f / 0, which gives NaN rather than an exception.
                listener.onProgressChanged(1.0f * mergedMap.size() / pieces.size(), pieces.size(), mergedMap.size());
                listener.onAvailableUpdated(PuzzleView.this.getAvailablePieces(false));

                updateBaseMatrix();
            }
        };
    }

    private void initQuadrants(int count, int quadrantCount) {
        // With one region or fewer, quadrants keeps its previous contents, which are empty for a
        // fresh view.
        if (quadrantCount > 1) {
            List<List<Integer>> parts = GridSplitter.splitGrid((int) Math.sqrt(count), quadrantCount);
            quadrants.clear();
            quadrants.addAll(parts);
        }
    }

    private void resetSelected() {
        if (selectedIndex != -1) {
            animateToPiece(selectedIndex, null);
        }
    }

    /**
     * Zooms back to the default over a time sized by clampDuration, then re-enables input and
     * reports onFocusFinished.
     */
    private void scheduleFocusAfterDelay() {
        long duration = clampDuration(600);
        touchHelper.animateResetZoom(duration, 0L, this::onFocusFinished);
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Place the selected piece if the release point lies in its correct slot box. On success it is
     * marked placed, flashed with its placed neighbours and reported, and the finish zoom is
     * scheduled if that was the last piece. On a miss it becomes a floating piece at the release
     * point. With no selection the miss branch still reports a rejection, but moveIllegalPoint
     * ignores the -1.
     */
    public void onPieceReleased(float x, float y) {
        if (isPointInPiece(selectedIndex, x, y))   {
            markMerged(selectedIndex);
            highlightNeighbors(selectedIndex);
            listener.onProgressChanged(1.0f * mergedMap.size() / pieces.size(), pieces.size(), mergedMap.size());
            if (isComplete()) scheduleNextCheck();
        }  else {
            listener.onTouchRejected();
            moveIllegalPoint(selectedIndex, x, y);
            listener.onIllegalChanged(illegalMap.size() > 0);
            redraw();
        }

        if (!isComplete()) listener.onPieceRestored();
        interactive = true;
    }

    /**
     * Inverts only the scale and translation: board x = (screen x - tx) / scale. With tx 50 and
     * scale 2, screen 850 gives board 400, which is the value buildPieceMatrix later turns back
     * into 850.
     */
    private void mapPointToSource(PointF target, float x, float y) {
        float[] newXY = {x, y};
        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float scale = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float x0 = MatrixUtil.getMatrixValue(fitMatrix, 2);
        float y0 = MatrixUtil.getMatrixValue(fitMatrix, 5);
        tempMatrix.setTranslate(-x0, -y0);
        tempMatrix.postScale(1f / scale, 1f / scale);
        tempMatrix.mapPoints(newXY);
        target.x = newXY[0];
        target.y = newXY[1];
    }

    public boolean isComplete() {
        // True only when every piece has an entry in mergedMap; an empty list is never complete.
        return pieces.size() > 0 && pieces.size() == mergedMap.size();
    }

    public void removeIllegal(int index) {
        illegalMap.remove(index);
        listener.onIllegalChanged(illegalMap.size() > 0);
        redraw();
    }

    public boolean hasIllegalPieces() {
        return illegalMap.size() > 0;
    }

    public int getIllegalCount() {
        return illegalMap.size();
    }

    /**
     * A region index past the end, or no regions at all, gives false.
     */
    public boolean isQuadrantMerged(int index) {
        if (quadrants.isEmpty() || index >= quadrants.size()) {
            return false;
        }
        for (int i : quadrants.get(index)) {
            if (!((PuzzleData) pieces.get(i)).isMerge) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the oldest floating piece, the first in insertion order.
     */
    public PuzzleData getFirstIllegalData() {
        if (!illegalMap.isEmpty()) {
            Integer[] keys = new Integer[illegalMap.size()];
            illegalMap.keySet().toArray(keys);
            return (PuzzleData) pieces.get(keys[0]);
        }
        return null;
    }

    public float[] getFirstIllegalGCenter() {
        if (!illegalMap.isEmpty()) {
            Integer[] keys = new Integer[illegalMap.size()];
            illegalMap.keySet().toArray(keys);
            PuzzleData curPuzzleData = (PuzzleData) pieces.get(keys[0]);
            PointF curPointF = (PointF) illegalMap.get(keys[0]);
            if(curPuzzleData == null || curPointF == null)
                return null;
            return getPieceCenter(curPuzzleData, curPointF);
        }
        return null;
    }

    /**
     * Flies every floating piece from its screen position to a point 30 px below the padded bottom
     * at the view's right edge, shrinking it to nothing. The pieces stay in illegalMap until
     * finishCheck clears them after the last one lands. With no floating pieces nothing starts,
     * and callback is not run.
     */
    public void returnIllegalPieces(Function0 callback) {
        interactive = false;
        movingPositions.clear();
        float[] targetPoint = {getWidth(), getHeight() - boundPadding.bottom + 30};
        for (int curIndex : (Set<Integer>) illegalMap.keySet()) {
            float[] curPointF = getPieceCenter((PuzzleData) pieces.get(curIndex), (PointF) illegalMap.get(curIndex));
            animatePieceTo(curIndex, curPointF, targetPoint, () -> finishCheck(callback));
        }
    }

    /**
     * Places every piece at once, clears floating pieces, reports full progress and schedules the
     * finish zoom. Input stays off.
     */
    public void markAllMerged() {
        interactive = false;
        illegalMap.clear();
        for (PuzzleData cData : (List<PuzzleData>) pieces) {
            if (!mergedMap.containsKey(cData.index))
                mergedMap.put(cData.index, cData.index);
            cData.isMerge = true;
        }
        redraw();
        listener.onProgressChanged(1.0f * mergedMap.size() / pieces.size(), pieces.size(), mergedMap.size());
        scheduleNextCheck();
    }

    private void onResetAnimEnd() {
        listener.onAnimationFinished(true, true);
    }

    private void onDoneAnimEnd() {
        listener.onAnimationFinished(true, true);
    }

    /**
     * Resets the zoom over a clampDuration time, then runs callback, which may be null.
     */
    public void runAfterDelay(Function0 callback) {
        long duration = clampDuration(600);
        touchHelper.animateResetZoom(duration, 0L, () -> invokeCallback(callback));
    }

    public void animateOverlayAlpha(Function0 callback) {
        // Already at the target opacity: only the callback runs, 300 ms later on the main thread.
        if (highlight && overlayAlpha == 255 || (!highlight && !dim && overlayAlpha == 0) || (!highlight && dim && overlayAlpha == 80)) {
            if (callback != null)
                handler.postDelayed(() -> invokeSafely(callback), 300);
            return;
        }
        if (alphaAnimator != null) {
            // cancel() also runs the old animator's end listener. That listener sets overlayAlpha
            // to its own target and runs its callback, so the new animation starts from that
            // value.
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        int targetLight = highlight ? 255 : (dim ? 80 : 0);
        alphaAnimator = ValueAnimator.ofInt(overlayAlpha, targetLight);
        alphaAnimator.setDuration(200);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                alphaAnimator = null;
                overlayAlpha = targetLight;
                redraw();
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
        alphaAnimator.addUpdateListener(this::updateOverlayAlpha);
        alphaAnimator.start();
    }

    private void updateOverlayAlpha(ValueAnimator animation) {
        overlayAlpha = (int) animation.getAnimatedValue();
        redraw();
    }

    /**
     * Unplaces every piece and reports zero progress. 400 ms later it resets the zoom, which
     * re-enables input and reports onFocusFinished.
     */
    public void resetPuzzle() {
        interactive = false;
        illegalMap.clear();
        mergedMap.clear();
        for (PuzzleData curData : (List<PuzzleData>) pieces) {
            curData.isMerge = false;
        }
        redraw();
        listener.onProgressChanged(1.0f * mergedMap.size() / pieces.size(), pieces.size(), mergedMap.size());
        handler.postDelayed(this::scheduleFocusAfterDelay, 400);
    }

    // Flashes the released piece together with its already merged neighbours.
    private void highlightNeighbors(int releasedX) {
        itemHolders.clear();
        Map itemMap = new HashMap();
        // row is the grid side and x the released piece's column. A piece is added only when it is
        // placed, and the column checks stop a left or right step from wrapping onto another row.
        int row = (int) Math.sqrt(gridCount);
        int x = releasedX % row;
        itemMap.put(releasedX, releasedX);
        // Worked on a 4 by 4 grid with piece 5 released. Above is 1, with 0 and 2 beside it; below
        // is 9, with 8 and 10; right is 6, with 2 and 10; left is 4, with 0 and 8. A diagonal is
        // reached only through a placed side neighbour.
        int index1 = releasedX - row;
        if (index1 > -1 && mergedMap.containsKey(index1)) {
            itemMap.put(index1, index1);
            int x0 = index1 % row;
            if (x0 - 1 > -1 && mergedMap.containsKey(index1 - 1))
                itemMap.put(index1 - 1, index1 - 1);
            if (x0 + 1 < row && mergedMap.containsKey(index1 + 1))
                itemMap.put(index1 + 1, index1 + 1);
        }
        index1 = releasedX + row;
        if (index1 < gridCount && mergedMap.containsKey(index1)) {
            itemMap.put(index1, index1);
            int x0 = index1 % row;
            if (x0 - 1 > -1 && mergedMap.containsKey(index1 - 1))
                itemMap.put(index1 - 1, index1 - 1);
            if (x0 + 1 < row && mergedMap.containsKey(index1 + 1))
                itemMap.put(index1 + 1, index1 + 1);
        }
        if (x + 1 < row) {
            int index = releasedX + 1;
            if (mergedMap.containsKey(index)) {
                itemMap.put(index, index);
                int index0 = index - row;
                if (index0 > -1 && mergedMap.containsKey(index0) && !itemMap.containsKey(index0))
                    itemMap.put(index0, index0);
                index0 = index + row;
                if (index0 < gridCount && mergedMap.containsKey(index0) && !itemMap.containsKey(index0))
                    itemMap.put(index0, index0);
            }
        }
        if (x - 1 > -1) {
            int index = releasedX - 1;
            if (mergedMap.containsKey(index)) {
                itemMap.put(index, index);
                int xx = index - row;
                if (xx > -1 && mergedMap.containsKey(xx) && !itemMap.containsKey(xx))
                    itemMap.put(xx, xx);
                xx = index + row;
                if (xx < gridCount && mergedMap.containsKey(xx) && !itemMap.containsKey(xx))
                    itemMap.put(xx, xx);
            }
        }
        for (int ix : (Set<Integer>) itemMap.keySet()) {
            ItemHolder itemHolder = new ItemHolder(this, ix);
            // Starting at 0 makes each flash fade in to 0.65 and back out over one second.
            itemHolder.alpha = 0;
            itemHolders.add(itemHolder);
        }
        List<Animator> items = new ArrayList<>();
        for (ItemHolder sh : itemHolders) {
            items.add(ObjectAnimator.ofFloat(sh, "alpha", sh.alpha, 0.65f, 0));
        }
        AnimatorSet newAnimatorSet = new AnimatorSet();
        newAnimatorSet.playTogether(items);
        newAnimatorSet.setDuration(1000L);
        newAnimatorSet.start();
    }

    /**
     * The {x, y, shrink} slot is created on the first animation frame, so a piece with no frame
     * yet is not drawn and not counted.
     */
    private void updateMovingPiece(int index, ValueAnimator valueAnimator) {
        if (!movingPositions.containsKey(index)) {
            movingPositions.put(index, new float[3]);
        }
        ((float[]) movingPositions.get(index))[0] = (Float) valueAnimator.getAnimatedValue("x");
        ((float[]) movingPositions.get(index))[1] = (Float) valueAnimator.getAnimatedValue("y");
        ((float[]) movingPositions.get(index))[2] = (Float) valueAnimator.getAnimatedValue("s");
        // postInvalidate is used here instead of invalidate, so it works even if called off the
        // main thread.
        postInvalidate();
    }

    private void animatePieceTo(int index, float[] curPointF, float[] targetPoint, Function0 callback) {
        double distance = Math.sqrt(Math.pow(curPointF[0] - targetPoint[0], 2.0) + Math.pow(curPointF[1] - targetPoint[1], 2.0));
        // Duration grows with distance relative to view height. Travelling 1000 px in a 2000 px
        // tall view takes 1000 * 1200 / 2000 = 600 ms.
        long duration = (long) (distance * 1200 / getHeight());
        PropertyValuesHolder xPropertyValuesHolder = PropertyValuesHolder.ofFloat("x", curPointF[0], targetPoint[0]);
        PropertyValuesHolder yPropertyValuesHolder = PropertyValuesHolder.ofFloat("y", curPointF[1], targetPoint[1]);
        PropertyValuesHolder sPropertyValuesHolder = PropertyValuesHolder.ofFloat("s", 1.0f, 0.0f);
        ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(xPropertyValuesHolder, yPropertyValuesHolder, sPropertyValuesHolder).setDuration(duration);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(anim -> updateMovingPiece(index, anim));
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The entry is removed before the callback so finishCheck can tell whether this
                // was the last moving piece. callback must not be null.
                movingPositions.remove(index);
                callback.invoke();
            }
        });
        va.start();
    }

    private void fitMatrixTo(Matrix outMatrix, int targetWidth, int targetHeight, int sourceWidth, int sourceHeight, float endScale) {
        // Centres the source in the target, then scales about the target centre by
        // MatrixUtil.computeFitScale for the target shrunk by endScale. A 972 by 1215 board in a
        // 1080 by 1800 target is first moved by (54, 292.5).
        outMatrix.setTranslate((targetWidth - sourceWidth) / 2.0F, (targetHeight - sourceHeight) / 2.0F);
        float transScale = MatrixUtil.computeFitScale(targetWidth - endScale, targetHeight - endScale, sourceWidth, sourceHeight);
        outMatrix.postScale(transScale, transScale, targetWidth / 2.0F, targetHeight / 2.0F);
    }

    private void setTransform(float scale, float offsetX, float offsetY) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        updateBaseMatrix();
    }

    // Moves a piece from its source position to the given offset, then scales and translates it into view space.
    private void buildPieceMatrix(Matrix matrix, float pieceX, float pieceY, PointF offset, float pieceScale, float translateX, float translateY) {
        // Sends (pieceX, pieceY) to the offset point in board space, then applies the fit's scale
        // and translation. With pieceX 120, offset 400, scale 2 and translation 50, x goes 120 to
        // 400 to 800 to 850.
        matrix.setTranslate(-pieceX + offset.x, -pieceY + offset.y);
        matrix.postScale(pieceScale, pieceScale);
        matrix.postTranslate(translateX, translateY);
    }

    private void playDoneAnim() {
        // A positive doneScale zooms to it in 250 ms with the board centre placed at the centre of
        // the padded area, using the same mapping as animateToPiece. Otherwise the zoom resets.
        // Both paths report the animation as finished.
        if (doneScale > 0f) {
            float fx = getWidth() / 2.0f;
            float fy = (getHeight() - boundPadding.top - boundPadding.bottom) / 2.0f + boundPadding.top;
            float[] newXY = new float[]{sourceBitmap.getWidth() / 2.0f, sourceBitmap.getHeight() / 2.0f};
            touchHelper.copyMatrix(baseMatrix);
            computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
            fitMatrix.mapPoints(newXY);
            baseMatrix.invert(tempMatrix);
            tempMatrix.mapPoints(newXY);
            touchHelper.animateZoomTo(doneScale, newXY[0], newXY[1], fx, fy, 250, 0, this::onDoneAnimEnd);
        } else {
            long duration = clampDuration(600);
            touchHelper.animateResetZoom(duration, 0L, this::onResetAnimEnd);
        }
    }

    public float[] getFragmentCenter() {
        return getPieceCenterOnScreen(selectedIndex);
    }

    public float[] getPieceCenterOnScreen(int index) {
        // Returns {0, 0} when nothing is selected, nothing is loaded or the piece is missing.
        if (index == -1 || pieces.isEmpty()) return new float[2];
        PuzzleData curPuzzleData = (PuzzleData) pieces.get(index);
        if (curPuzzleData == null) {
            return new float[2];
        }

        computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
        float[] curPointF = new float[]{curPuzzleData.sourceSize.x + curPuzzleData.center[0], curPuzzleData.sourceSize.y + curPuzzleData.center[1]};
        // Gives the centre of the piece's correct slot, not where a floating copy sits.
        fitMatrix.mapPoints(curPointF);
        return curPointF;
    }

    public float[] getPieceCenterAt(float x, float y) {
        // Returns the slot centre of the first piece, in index order, whose slot box contains the
        // point, or null if there is none.
        for (PuzzleData puzzle : (List<PuzzleData>) pieces) {
            computeFitMatrix(sourceBitmap.getWidth(), sourceBitmap.getHeight(), baseMatrix);
            float matrixValue = MatrixUtil.getMatrixValue(fitMatrix, 0);
            float[] rect = {puzzle.sourceSize.x + puzzle.center[0], (puzzle.sourceSize.y + puzzle.center[1])};
            fitMatrix.mapPoints(rect);

            float[] xy = {
                    rect[0] - puzzle.bitmap.getWidth() * matrixValue / 2.0F,
                    rect[0] + puzzle.bitmap.getWidth() * matrixValue / 2.0F,
                    rect[1] - puzzle.bitmap.getHeight() * matrixValue / 2.0F,
                    rect[1] + puzzle.bitmap.getHeight() * matrixValue / 2.0F};

            if (x > xy[0] && x < xy[1] && y > xy[2] && y < xy[3])
                return getPieceCenterOnScreen(puzzle.index);
        }
        return null;
    }

    public float getCurScale() {
        return this.scale;
    }

    public void releaseResources() {
        // After this, pieces is empty and onDraw stops drawing once the source bitmap is no longer
        // usable.
        BitmapHelper.recycleAll(sourceBitmap, maskBitmap, itemBitmap);
        for (PuzzleData p : (List<PuzzleData>) pieces) {
            BitmapHelper.recycleAll(p.bitmap);
        }
        quadrants.clear();
        pieces.clear();
    }

    public void endSelection() {
        // onPieceDeselected is reported only when the piece being released ended up placed and the
        // puzzle is not yet finished.
        int releasedIndex = mergedMap.containsKey(selectedIndex) ? selectedIndex : -1;
        selectedIndex = -1;
        redraw();
        if (releasedIndex != -1 && !isComplete())
            listener.onPieceDeselected();
    }

    public void setMovePointPosition(int index) {
        this.selectedIndex = index;

        // Starting a selection ends any group highlight.
        if (index != -1 && groupHighlighted) {
            groupHighlighted = false;
            redraw();
        }
    }

    public void releaseSelectedPiece() {
        // With hints on, reports the click on the selected piece and pans the view to that piece's
        // slot.
        if (hintEnabled && selectedIndex != -1) {
            listener.onPieceClicked(selectedIndex);
            resetSelected();
        }
    }

    public void setPuzzlePlayListener(PuzzleListener renderListener) {
        this.listener = renderListener;
    }

    public void setQuadrantColor(int color) {
        quadrantColor = color;
        if (quadrantIndex != -1) {
            redraw();
        }
    }

    public void setQuadrantIndex(int index) {
        quadrantIndex = index;
        redraw();
    }

    /**
     * Needs the zoom controller that loadPuzzle creates.
     */
    public void setTouchScale(float min, float max) {
        touchHelper.setScaleRange(min, max);
    }

    public void setTouchEnable(boolean enable) {
        touchEnabled = enable;
    }

    public void setDoneScale(float scale) {
        doneScale = scale;
    }

    public int getCount() {
        return pieces.size();
    }

    public float getProgress() {
        // This is NaN when no pieces are loaded.
        return 1.0f * mergedMap.size() / pieces.size();
    }

    public boolean isTouchOnSelected(float x, float y) {
        return selectedIndex < 0 ? false : isPointInPiece(selectedIndex, x, y);
    }

    public Map<Integer, Integer> getMergeMap() {
        // Returns the live map, so changes made by a caller change this view's state.
        return mergedMap;
    }

    /**
     * Offers pieces that are not placed, not floating and not selected, drawn from the current
     * region if one is set. With keepEdgesOnly, only pieces in the first or last row or column of
     * a side of sqrt(gridCount) are kept. The result is shuffled when there is more than one.
     */
    public List<PuzzleData> getAvailablePieces(boolean keepEdgesOnly) {
        List<PuzzleData> candidates = new ArrayList();
        int row = (int) Math.sqrt(gridCount);
        if (quadrantIndex == -1 || quadrants.isEmpty()) {
            for (PuzzleData candidate : (List<PuzzleData>) pieces) {
                if (!candidate.isMerge && !illegalMap.containsKey(candidate.index) && candidate.index != selectedIndex)
                    if (!keepEdgesOnly || (candidate.sourceSize.xIndex == 0 || candidate.sourceSize.xIndex == (row - 1))
                            || (candidate.sourceSize.yIndex == 0 || candidate.sourceSize.yIndex == (row - 1))) {
                        candidates.add(candidate);
                    }
            }
        } else {
            for (int curIndex : quadrants.get(quadrantIndex)) {
                PuzzleData candidate = (PuzzleData) pieces.get(curIndex);
                if (!candidate.isMerge && !illegalMap.containsKey(candidate.index) && candidate.index != selectedIndex)
                    if (!keepEdgesOnly || (candidate.sourceSize.xIndex == 0 || candidate.sourceSize.xIndex == (row - 1))
                            || (candidate.sourceSize.yIndex == 0 || candidate.sourceSize.yIndex == (row - 1))) {
                        candidates.add(candidate);
                    }
            }
        }
        if (candidates.size() > 1)
            Collections.shuffle(candidates);
        return candidates;
    }

    public float[] getPlayViewInfo() {
        // Brings fitMatrix up to date, which also reports the scale and redraws. It returns the
        // board's on-screen {centreX, centreY, width, height}.
        updateBaseMatrix();
        float bitmapScale = MatrixUtil.getMatrixValue(fitMatrix, 0);
        float x = MatrixUtil.getMatrixValue(fitMatrix, 2);
        float y = MatrixUtil.getMatrixValue(fitMatrix, 5);

        float cPointX = sourceBitmap.getWidth() * bitmapScale / 2 + x;
        float cPointY = sourceBitmap.getHeight() * bitmapScale / 2 + y;
        return new float[]{cPointX, cPointY, sourceBitmap.getWidth() * bitmapScale, sourceBitmap.getHeight() * bitmapScale};
    }

    public void setBound(int left, int top, int right, int bottom) {
        if (touchHelper == null) return;
        touchHelper.setContentRect(left, top, right, bottom);
    }


    public void setBoundPadding(int left, int top, int right, int bottom) {
        // Fit and zoom targets read the padding on every draw, so a redraw is enough to apply it.
        boundPadding.set(left, top, right, bottom);
        redraw();
    }

    public void destroy() {
        // Frees the bitmaps first, then disposes any unfinished load so its result is not
        // delivered afterwards.
        releaseResources();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public int[] getItemSize() {
        if (BitmapHelper.isUsable(itemBitmap)) {
            return new int[]{itemBitmap.getWidth(), itemBitmap.getHeight()};
        }
        // Before loading, a 30dp square is returned in place of the largest piece size.
        return new int[]{(int) ScreenUtil.dpToPx(30), (int) ScreenUtil.dpToPx(30)};
    }

    /**
     * Callbacks through which this view reports drags, placements, floating pieces, progress, zoom
     * scale and the end of animations.
     */
    public interface PuzzleListener {
        void onPieceClicked(int puzzleIndex);

        void onIllegalChanged(boolean isIllegal);

        void onProgressChanged(float progress, int totalCount, int mergedCount);

        void onScaleChanged(float scale);

        void onAvailableUpdated(List<PuzzleData> availablePieces);

        void onAnimationFinished(boolean isSuccess, boolean hasResetView);

        void onPieceRestored();

        void onTouchRejected();

        void onFocusFinished();

        void onPieceDeselected();

        void onPieceDragStart(float x, float y, float offsetX, float offsetY, int index, PuzzleData data);
    }
}
