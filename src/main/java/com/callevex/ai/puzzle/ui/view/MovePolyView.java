/*
 * Draws one puzzle piece bitmap through a single matrix. The matrix scales the bitmap about its
 * pivot, then translates that pivot to a target point, which lets the piece follow touches and
 * animate between positions. setPuzzleData supplies the bitmap, pivot and offset, and
 * applyTransform is the one place the matrix is rebuilt after construction; touches, layout
 * changes, setScale and animation frames all go through it. Three animations move the piece to a
 * point, send it back while restoring scale, or drop it onto a target, and each reports its end
 * through MovePolyListener, which must be set before it ends.
 */
package com.callevex.ai.puzzle.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.callevex.ai.puzzle.model.PuzzleData;

import kotlin.jvm.functions.Function0;

/**
 * 可自由拖动并带动画的多边形拼图视图
 */
public class MovePolyView extends View {

    /**
     * Size cached at layout; a width of 0 means not laid out yet, which defers matrix updates.
     */
    private int height = 0;
    private int width;
    private Bitmap bitmap;
    private Paint paint;

    /**
     * Pivot of the piece in bitmap coordinates, from PuzzleData.center; scaling happens about this
     * point and translation places it on screen.
     */
    private float centerX;
    private float centerY;

    /**
     * Base scale; animations add a delta to it without changing this field, and only setScale
     * assigns it.
     */
    private float scale = 1f;

    /**
     * Last pivot target, without the offset, kept so that layout changes and setScale can redraw
     * at the same place; frames applied during a touch leave it unchanged.
     */
    private float posX;
    private float posY;
    /**
     * Fixed shift added to the pivot target in most transforms; moveTo and drop frames pass 0
     * because their start points already include it.
     */
    private float offsetX;
    private float offsetY;

    private Matrix matrix;
    private MovePolyListener listener;

    /**
     * touching is set by any touch event and cleared only when animateBackAndComplete starts;
     * animating covers only the moveTo animation.
     */
    private boolean touching = false;
    private boolean animating = false;

    public MovePolyView(Context context) {
        super(context);
        initMatrix();
    }

    public MovePolyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initMatrix();
    }

    public MovePolyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMatrix();
    }


    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
    }

    private void drawBitmap(Canvas canvas, Paint mPaint) {
        // Skips a null or recycled bitmap, since drawing a recycled bitmap throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, mPaint);
        }
    }

    private void initMatrix() {
        matrix = new Matrix();
        initPaint();
    }


    /**
     * x, y is the pivot's on-screen start point, and the animated deltas grow from 0 toward the
     * target difference; offsets are 0 because the start point already includes them.
     */
    private void applyMoveFrame(float x, float y, ValueAnimator animation) {
        float offsetX = (float) animation.getAnimatedValue("x");
        float offsetY = (float) animation.getAnimatedValue("y");
        applyTransform(false, scale, x + offsetX, y + offsetY, 0, 0f, false);
        postInvalidate();
    }


    /**
     * Moves from x, y by the animated deltas and scales from s by the animated scale delta, using
     * the stored offsets. If a touch has begun since the animation started, position stays at the
     * touch point and only the scale keeps animating.
     */
    private void applyMoveScaleFrame(float x, float y, float s, ValueAnimator animation) {
        float offsetX = (float) animation.getAnimatedValue("x");
        float offsetY = (float) animation.getAnimatedValue("y");
        float offsetScale = (float) animation.getAnimatedValue("scale");
        boolean touch = touching;
        applyTransform(false, s + offsetScale, touch ? posX : (x + offsetX), touch ? posY : (y + offsetY), this.offsetX, this.offsetY, touch);
        postInvalidate();
    }

    /**
     * Like the move frame, but also adds the animated scale delta to the base scale.
     */
    private void applyScaleFrame(float x, float y, ValueAnimator animation) {
        float offsetX = (float) animation.getAnimatedValue("x");
        float offsetY = (float) animation.getAnimatedValue("y");
        applyTransform(false, scale + (float) animation.getAnimatedValue("scale"), x + offsetX, y + offsetY, 0, 0f, false);
        postInvalidate();
    }

    /**
     * 应用矩阵变换，平移+缩放+偏移
     */
    private void applyTransform(boolean invalidate, float scaleValue, float x, float y, float offsetX, float offsetY, boolean touch) {
        // Frames applied during a touch leave posX and posY where the finger put them.
        if (!touch) {
            posX = x;
            posY = y;
        }
        // Before layout the matrix is left alone and only the position is stored; onLayout applies
        // it once the size is known.
        if (width > 0) {
            matrix.setScale(scaleValue, scaleValue, centerX, centerY);
            // Example: with pivot (50, 40), x 200, y 300 and offset (10, 0), the scale keeps the
            // pivot at (50, 40) and a translation of (160, 260) moves it to (210, 300).
            float toX = -centerX + x + offsetX;
            float toY = -centerY + y + offsetY;
            matrix.postTranslate(toX, toY);
            if (invalidate) {
                invalidate();
            }
        }
    }

    /**
     * 将当前块移动到指定目标点
     *
     * @param x  目标X
     * @param y  目标Y
     * @param du 动画时长
     */
    public void moveTo(float x, float y, long du) {
        // Starts from the pivot's drawn point, which already includes scale and offset, and
        // animates each delta from 0 to target minus start, so the pivot ends exactly at x, y; for
        // example, from (120, 80) to (300, 80), x runs from 0 to 180.
        float[] center1 = getCenterPoint();
        float cx = center1[0];
        float cy = center1[1];
        //移动动画
        ValueAnimator moveAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("x", x - cx),
                PropertyValuesHolder.ofFloat("y", y - cy)
        ).setDuration(du);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.addUpdateListener(animation -> applyMoveFrame(cx, cy, animation));
        moveAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Needs a listener set through setOnMovePolyListener, which receives the target
                // point when the animation ends.
                listener.onMoved(x, y);
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }
        });
        moveAnimator.start();
    }


    /**
     * Maps the bitmap pivot through the current matrix, giving where the pivot is drawn in view
     * coordinates: the x, y plus offset passed to the last transform.
     */
    public float[] getCenterPoint() {
        float[] center = new float[]{centerX, centerY};
        matrix.mapPoints(center);
        return center;
    }

    public int getCurHeight() {
        return height;
    }

    public int getCurWidth() {
        return width;
    }

    /**
     * 绑定拼图块数据并完成初始布局
     *
     * @param data       拼图块数据
     * @param x          初始X
     * @param y          初始Y
     * @param offsetX    X偏移
     * @param offsetY    Y偏移
     */
    public void setPuzzleData(PuzzleData data, float x, float y, float offsetX, float offsetY) {
        // If the view is not laid out yet, only the position is stored here and onLayout applies
        // it later.
        bitmap = data.bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        float[] center = data.center;
        centerX = center[0];
        centerY = center[1];
        applyTransform(true, scale, x, y, offsetX, offsetY, false);
    }

    //移动动画是否执行中
    public boolean isAnimating() {
        return animating;
    }

    public void setScale(float s, boolean isShortTime) {
        scale = s;
        // Without isShortTime the new scale only shows on the next transform, such as a touch or a
        // size change.
        if (isShortTime) {
            applyTransform(true, s, posX, posY, offsetX, offsetY, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBitmap(canvas, paint);
    }


    @Override
    protected void onLayout(boolean isOld, int left, int top, int right, int bottom) {
        super.onLayout(isOld, left, top, right, bottom);
        // Reapplies the stored position only when the size changes; this is also how a position
        // set before the first layout takes effect.
        if ((width != getWidth()) || (height != getHeight())) {
            width = getWidth();
            height = getHeight();
            applyTransform(false, scale, posX, posY, offsetX, offsetY, false);
        }
    }

    /**
     * 记录触摸位置并跟手
     *
     * @param event 事件
     * @return 是否消费
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action, including up, moves the pivot to the finger point plus the offset
        // and marks the view as touched; returning true keeps later move and up events coming to
        // this view.
        touching = true;
        applyTransform(true, scale, event.getX(), event.getY(), offsetX, offsetY, false);
        return true;
    }

    /**
     * 动画回到原始位置并重置
     *
     * @param x1      目标X
     * @param y1      目标Y
     * @param x2      当前X
     * @param y2      当前Y
     * @param s       起始缩放
     * @param backRun 完成回调
     */
    public void animateBackAndComplete(float x1, float y1, float x2, float y2, float s, Function0 backRun) {
        // Clears touching first, so frames drive the position again unless a new touch arrives
        // within the 160 ms.
        touching = false;
        // The position delta runs from 0 to x1 - x2 and the scale delta from 0 to scale - s, so
        // the pivot moves from x2 to x1 and the scale from s back to the base scale; with x2 at
        // 100 and x1 at 300, the last frame places it at 300.
        ValueAnimator backAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("x", x1 - x2),
                PropertyValuesHolder.ofFloat("y", y1 - y2),
                PropertyValuesHolder.ofFloat("scale", scale - s)
        ).setDuration(160);
        backAnimator.addUpdateListener(animation -> applyMoveScaleFrame(x2, y2, s, animation));
        backAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onReset needs a set listener; backRun, if given, runs after it.
                listener.onReset();
                if (backRun != null) {
                    backRun.invoke();
                }
            }
        });
        backAnimator.start();
    }

    /**
     * 动画落到目标位置并通知完成
     *
     * @param x1 当前X
     * @param y1 当前Y
     * @param x2 目标X
     * @param y2 目标Y
     * @param s  目标缩放
     */
    public void animateDropTo(float x1, float y1, float x2, float y2, float s) {
        // The start point is shifted by the offset and frames pass a 0 offset, so the pivot moves
        // from x1 plus offset straight to x2; with x1 100, offset 20 and x2 400, the delta runs
        // from 0 to 280, and the scale goes from base to s without changing the base.
        x1 += offsetX;
        y1 += offsetY;

        ValueAnimator backAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("x", x2 - x1),
                PropertyValuesHolder.ofFloat("y", y2 - y1),
                PropertyValuesHolder.ofFloat("scale", s - scale)
        ).setDuration(160);
        float finalX = x1;
        float finalY = y1;
        backAnimator.addUpdateListener(animation -> applyScaleFrame(finalX, finalY, animation));
        backAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onDropped is posted to the view's message queue, so it runs after the animator's
                // end callback has returned rather than inside it.
                post(() -> listener.onDropped());
            }
        });
        backAnimator.start();
    }

    public void setOnMovePolyListener(MovePolyListener listener) {
        this.listener = listener;
    }

    public void setOnTrajectoryListener(TrajectoryListener listener) {

    }


    //轨迹监听
    public interface TrajectoryListener {
    }


    public interface MovePolyListener {
        void onMoved(float x, float y);

        void onReset();

        void onDropped();
    }
}
