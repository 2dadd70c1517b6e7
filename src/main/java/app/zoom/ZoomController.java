/*
 * Turns raw touch events into a uniform scale-plus-translation matrix and reports each change to a
 * TransformListener. onTouchEvent sends one-finger moves to dragging and two-finger moves to
 * pinching. Both kinds of move pass their translation through applyTranslation, which either damps
 * movement past the bounds or clamps it back, using computeOverscroll to measure how far the
 * matrix lies outside the allowed range. When fingers lift, elastic overscroll is undone by
 * ValueAnimators, as is a scale below minScale when strictMinScale is set; these animators rebuild
 * the matrix each frame from values captured at their start. Drags, corrections and animateZoomTo
 * frames notify onMatrixChanged, while pinch frames and plain reset-zoom frames notify
 * onMatrixSettled.
 */
package app.zoom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.util.MatrixUtil;
import app.util.ScaleUtil;

/**
 * 本类是缩放控制器，负责内容的缩放与平移
 */
public class ZoomController {

    /** ========================== 接口定义区 ========================== **/

    /** 缩放动画结束回调接口 */
    public interface AnimationEndListener{
        /**
         * Called from onAnimationEnd of the animators started by animateCorrection, animateZoomTo
         * and animateResetZoom, after their last frame.
         */
        void onFinished();
    }

    /** 缩放控制器状态变化监听接口 */
    public interface TransformListener {

        /** 手指按下，或双指变单指时剩余的手指 */
        boolean onTouchStart(float x, float y);

        /** 平移或平移动画帧后矩阵变化 */
        boolean onMatrixChanged(float scale, float transX, float transY);

        /** 双指缩放或缩放复位动画帧后矩阵变化 */
        boolean onMatrixSettled(float scale, float transX, float transY);

        /** 手指抬起，或第二根手指按下 */
        boolean onTouchEnd(float x, float y);
    }

    /** ========================== 变量定义区 ========================== **/

    private final TransformListener listener; //缩放控制器监听接口

    //矩阵
    private Matrix matrix;

    //最小缩放倍数
    private float minScale;

    //最大缩放倍数
    private float maxScale;

    //内容宽度
    private float contentWidth = Float.MAX_VALUE;

    //内容高度
    private float contentHeight = Float.MAX_VALUE;

    //基础 X
    private float baseX;

    //基础 Y
    private float baseY;

    //间隔 X
    private float marginX;

    //间隔 Y
    private float marginY;

    //阻尼系数
    private float damping = 1.0f;

    //正在执行动画中
    private boolean animating = false;

    //回弹效果
    private boolean elastic = false;

    //双指缩放时允许低于最小缩放比，抬起一指后回弹
    private boolean strictMinScale = false;

    //水平页面尺寸，大于 0 时代替内容宽度用于边界计算和复位
    private int pageColumns = 0;

    //垂直页面尺寸
    private int pageRows = 0;

    //触碰产生的缩放，平移锁定
    private boolean moveLocked = false;

    //可缩放
    private boolean scalable = true;

    /**
     * Finger spacing from the previous pinch frame after damping; continuePinch divides the new
     * spacing by it to get the per-frame scale factor, then overwrites it.
     */
    private double pinchDistance;

    /**
     * Last single-finger position; dragMove translates by the difference from it, and onPointerUp
     * resets it to the remaining finger so the next drag frame does not jump.
     */
    private float touchX;

    private float touchY;

    /**
     * Midpoint of the two fingers at the previous pinch frame; its change pans the content during
     * a pinch, and it is the pivot for postScale.
     */
    private float focusX;

    private float focusY;

    /** ========================== 构造器区 ========================== **/

    public ZoomController(TransformListener listener) {
        this.listener = listener;
        // Float.MIN_VALUE is the smallest positive float and Float.MAX_VALUE the largest, so
        // scaling is effectively unbounded until setScaleRange is called.
        this.minScale = Float.MIN_VALUE;
        this.maxScale = Float.MAX_VALUE;
        // Starts as identity; every write in this class keeps it a uniform scale plus translation,
        // which is why only MSCALE_X is ever read back as the scale.
        this.matrix = new Matrix();
    }

    /** ========================== 私有方法定义区 ========================== **/

    /** 分发缩放事件 */
    private void notifyScaled(){
        dispatchScaled();
    }

    /** 分发移动事件，单独的移动事件 */
    private void notifyMoved(){
        dispatchMoved();
    }

    /**
     * 手指按下
     * @param event 动作
     */
    private void onActionDown(MotionEvent event) {
        this.touchX = event.getX();
        this.touchY = event.getY();
        this.listener.onTouchStart(this.touchX, this.touchY);
    }

    /**
     * 抬起
     * @param event 动作事件
     */
    private void endDrag(MotionEvent event) {
        // event.getX() reads pointer index 0, so when called from startPinch it reports the first
        // finger, not the one just added.
        this.listener.onTouchEnd(event.getX(), event.getY());
    }

    /**
     * 移动
     * @param event 动作事件
     */
    private void dragMove(MotionEvent event) {
        // The delta is taken against the previous MOVE position, not the DOWN position, so touchX
        // and touchY must be updated after each applied step.
        float deltaX = event.getX() - this.touchX;
        float deltaY = event.getY() - this.touchY;
        applyTranslation(deltaX, deltaY);
        this.touchX = event.getX();
        this.touchY = event.getY();
        // Drag frames report through onMatrixChanged, while pinch frames report through
        // onMatrixSettled.
        this.notifyMoved();
    }

    /** 手指离开 */
    private void handleUp(MotionEvent event) {
        // Skipped while a snapBack animation runs, so two animators do not rewrite the matrix
        // together; this correction passes no callback and leaves animating false.
        if (!this.animating && this.elastic) {
            float[] overscroll = computeOverscroll();
            float overscrollX = overscroll[0];
            float overscrollY = overscroll[1];
            if (overscrollX != 0 || overscrollY != 0) {
                animateCorrection(overscrollX, overscrollY, null);
            }
        }
        endDrag(event);
    }

    /**
     * 做页面复位动画
     * @param deltaX 差值 X
     * @param deltaY 差值 Y
     * @param onEnd 动画结束后的回调
     */
    private void animateCorrection(float deltaX, float deltaY, AnimationEndListener onEnd) {
        // Scale and translation are captured once, and each frame rebuilds the matrix from them
        // plus the animated offset, so frames never accumulate and the last frame lands exactly at
        // start plus delta.
        final float startScale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
        final float baseX = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
        final float baseY = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);

        // With one value per holder, x and y animate up to deltaX and deltaY over 160 ms.
        ValueAnimator translateAnim = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("x", deltaX),
                PropertyValuesHolder.ofFloat("y", deltaY))
                .setDuration(160);

        // 设置减速插值器
        translateAnim.setInterpolator(new DecelerateInterpolator());

        // 添加动画更新监听器
        translateAnim.addUpdateListener(animation -> applyCorrectionFrame(startScale,baseX,baseY,animation));

        // 添加动画结束监听器
        translateAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (onEnd != null) onEnd.onFinished();
            }
        });

        translateAnim.start();
    }

    /**
     * 计算双指距离
     * @param event 动作事件
     */
    private double fingerSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so only the first two fingers count toward the spacing.
        double x = event.getX(1) - event.getX(0);
        double y = event.getY(1) - event.getY(0);
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /** 页面回弹 */
    private void snapBack() {
        // Stays true until onSnapBackEnd or onCorrectionEnd clears it, or is cleared at once when
        // nothing needs fixing; handleUp checks it.
        this.animating = true;
        float currentScale = MatrixUtil.getMatrixValue(matrix, Matrix.MSCALE_X);
        float[] overscroll = computeOverscroll();
        float overX = overscroll[0];
        float overY = overscroll[1];

        // A too-small scale takes priority, because the reset zoom moves both scale and
        // translation. Example: minScale 1 and scale 0.8 after a strict pinch start the reset even
        // if the content is also off its bounds.
        if (currentScale < minScale) {
            animateResetZoom(160, 0, this::onSnapBackEnd);
        } else if (overX != 0 || overY != 0) {
            animateCorrection(overX, overY, this::onCorrectionEnd);
        } else {
            this.animating = false;
        }
    }

    /**
     * 页面边缘阻尼阻力，使拖动到边缘时有阻尼感
     * @param deltaX 移动的距离 X，不是 2 个点之间的距离
     * @param deltaY 移动的距离 Y，不是 2 个点之间的距离
     */
    private void applyTranslation(float deltaX, float deltaY) {
        // With elastic set, movement past a bound is allowed but slowed; without it the content is
        // pushed back inside after every move.
        if (this.elastic) {
            // Overscroll is measured before this move, so damping depends on how far out the
            // content already is, and the factor applies whichever way the drag goes.
            float[] overscrollNow = computeOverscroll();
            float overscrollX = overscrollNow[0];
            float overscrollY = overscrollNow[1];

            // 有效的拖动
            float effectiveDeltaX = deltaX;
            float effectiveDeltaY = deltaY;

            // 拖动已经超出边缘，施加阻尼阻力
            if (overscrollX != 0) {
                // 计算阻力比例，超出越远，阻力越大
                float dragRatioX = Math.abs(overscrollX) > contentWidth / 2 ? 1 : Math.abs(overscrollX) * 2 / contentWidth;
                // Example: contentWidth 1000 and overscroll 250 give ratio 0.5 and resistance
                // 0.25, so a 20 px drag moves 5 px. Past 500 the ratio caps at 1 and this axis
                // stops moving. While contentWidth is still Float.MAX_VALUE the factor stays about
                // 1.
                float dampingCoefficientX = resistance(dragRatioX);
                effectiveDeltaX = deltaX * dampingCoefficientX;
            }
            if (overscrollY != 0) {
                // 同上处理垂直方向的拖动
                float dragRatioY = Math.abs(overscrollY) > contentHeight / 2 ? 1 : Math.abs(overscrollY) * 2 / contentHeight;
                float dampingCoefficientY = resistance(dragRatioY);
                effectiveDeltaY = deltaY * dampingCoefficientY;
            }

            matrix.postTranslate(effectiveDeltaX, effectiveDeltaY);
        } else {
            // Translate first, then measure and undo the excess, so the result is the move clamped
            // to the range. Example: with a range of -1000..0, transX -980 and a drag of -50 give
            // -1030, overscroll +30, ending at -1000.
            matrix.postTranslate(deltaX, deltaY);
            // 无回弹时直接把超出的部分移回边界内
            float[] overscrollNow = computeOverscroll();
            float overscrollX = overscrollNow[0];
            float overscrollY = overscrollNow[1];
            matrix.postTranslate(overscrollX, overscrollY);
        }
    }

    /**
     * 双指按下
     * @param event 动作事件
     */
    private void startPinch(MotionEvent event) {
        // Only the change from one to two pointers starts a pinch; a third finger is ignored here
        // and in MOVE handling.
        if (event.getPointerCount() == 2) {
            // The listener is told the drag ended before pinching starts, matching onTouchEnd's
            // role for a second finger down.
            endDrag(event);
            // Baseline spacing and midpoint are set here, before the first two-finger MOVE, so
            // that continuePinch measures its first frame from this event.
            this.pinchDistance = fingerSpacing(event);
            this.focusX = (event.getX(0) + event.getX(1)) / 2;
            this.focusY = (event.getY(0) + event.getY(1)) / 2;
        }
    }

    /**
     * 双指移动
     * @param event 动作事件
     */
    private void continuePinch(MotionEvent event) {
        double distance = fingerSpacing(event);
        // Equals the previous spacing plus damping times the change. Example: damping 0.5,
        // previous 200 and now 240 give 220 and a factor of 1.1; damping 1 uses the raw spacing,
        // and 0 gives factor 1.
        double adjustedDistance = distance - (distance - this.pinchDistance) * (1 - this.damping);
        float scaleFactor = (float) (adjustedDistance / this.pinchDistance);
        // Storing the damped value, not the raw one, means the next frame's factor is measured
        // from where the damped scale already is.
        this.pinchDistance = adjustedDistance;

        float rawFocusX = (event.getX(0) + event.getX(1)) / 2;
        float rawFocusY = (event.getY(0) + event.getY(1)) / 2;
        // Moving the midpoint pans the content under the same elastic or clamping rules as a
        // one-finger drag, before any scaling.
        applyTranslation(rawFocusX - this.focusX, rawFocusY - this.focusY);
        this.focusX = rawFocusX;
        this.focusY = rawFocusY;

        if (this.scalable) {
            float currentScale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
            float targetScale = currentScale * scaleFactor;
            // With strictMinScale set, Float.MIN_VALUE replaces minScale as the lower limit, so a
            // pinch can go below minScale until onPointerUp calls snapBack. The result is applied
            // as a relative factor, not as an absolute scale.
            float clampedFactor = ScaleUtil.clampScale(currentScale, targetScale,
                    this.strictMinScale ? Float.MIN_VALUE : this.minScale, this.maxScale);
            // postScale about the current midpoint keeps the screen point between the fingers
            // fixed while scaling.
            matrix.postScale(clampedFactor, clampedFactor, this.focusX, this.focusY);
        }
        // Sent even when scalable is false and after the pan, so one callback per frame covers
        // both.
        this.dispatchScaled();
    }

    /**
     * 一指抬起，双指变成一指
     * @param event 动作事件
     */
    private void onPointerUp(MotionEvent event) {
        // During ACTION_POINTER_UP the lifting finger is still counted, so 2 means one finger will
        // remain; lifting one of three fingers does nothing here.
        if (event.getPointerCount() == 2) {
            if (this.strictMinScale) {
                snapBack();
            }

            // getActionIndex is the finger going up, so the other index is the one still down; its
            // position becomes the new drag origin.
            int remainingPointerIndex = event.getActionIndex() == 0 ? 1 : 0;
            this.touchX = event.getX(remainingPointerIndex);
            this.touchY = event.getY(remainingPointerIndex);
            // The listener sees the remaining finger as a fresh touch start.
            listener.onTouchStart(touchX, touchY);
        }
    }

    /**
     * 让拖动感觉到阻尼
     * @param ratio 比率
     * @return 结果
     */
    private float resistance(float ratio) {
        // Quadratic falloff: ratio 0 gives 1, 0.5 gives 0.25, and 1 gives 0.
        return (float) Math.pow(1 - ratio, 2);
    }

    /** 计算内容超出边界时需要移回的距离 */
    private float[] computeOverscroll() {
        // Translation is measured relative to baseX and baseY; the returned values are the offsets
        // that would bring it back into range, zero on an axis already inside.
        float curScale = MatrixUtil.getMatrixValue(matrix, Matrix.MSCALE_X);
        float currX = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X) - this.baseX;
        float currY = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y) - this.baseY;
        //是否使用页面尺寸计算
        boolean condition = pageColumns > 0;

        //放大后水平可滚动的范围
        float scaledX;

        //放大后垂直可滚动的范围
        float scaledY;

        // When pageColumns is positive, page sizes replace contentWidth and contentHeight. The
        // scrollable span grows with the scale above minScale and is zero at or below it.
        if (condition) {
            scaledX = pageColumns * (curScale < this.minScale ? 0 : curScale - this.minScale);
            scaledY = pageRows * (curScale < this.minScale ? 0 : curScale - this.minScale);
        } else {
            // Example: contentWidth 1000, minScale 1 and scale 2 give scaledX 1000, so currX may
            // range from -1000 to 0, widened by marginX on each side only when the scale is above
            // minScale.
            scaledX = contentWidth * (curScale < this.minScale ? 0 : curScale - this.minScale);
            scaledY = contentHeight * (curScale < this.minScale ? 0 : curScale - this.minScale);
        }

        //放大后的水平边距
        float baseZeroX = (curScale <= this.minScale ? 0 : marginX);

        //放大后的垂直边距
        float baseZeroY = (curScale <= this.minScale ? 0 : marginY);

        //水平需要移回的距离
        float deltaX = 0;

        //垂直需要移回的距离
        float deltaY = 0;

        //左移
        if (currX > 0 + baseZeroX) {
            // Content shifted too far right is moved left to the margin. Example: margin 0 and
            // currX 100 give -100.
            deltaX = -currX + baseZeroX;

        //右移
        } else if (currX < -scaledX - baseZeroX) {
            // Content shifted too far left is moved right. Example: scaledX 1000, margin 0 and
            // currX -1200 give +200.
            deltaX = -scaledX - currX - baseZeroX;
        }

        //上移
        if (currY > 0 + baseZeroY) {
            // The same rules apply vertically with scaledY and marginY.
            deltaY = -currY + baseZeroY;

        //下移
        } else if (currY < -scaledY - baseZeroY) {
            deltaY = -scaledY - currY - baseZeroY;
        }
        // Index 0 is the X correction and index 1 the Y correction.
        return new float[]{deltaX, deltaY};
    }

    /** 缩放复位动画结束后的回调 */
    private void onSnapBackEnd() {
        // Clearing the flag lets handleUp start elastic corrections again.
        this.animating = false;
    }

    /** 矫正动画结束后的回调 */
    private void onCorrectionEnd() {
        this.animating = false;
    }

    /**
     * 缩放+平移帧回调
     * @param corner 要移动的内容点
     * @param fromTranslateX 开始时的 X 偏移
     * @param fromTranslateY 开始时的 Y 偏移
     * @param fromScale 开始时的缩放
     * @param animation 动画
     */
    private void applyFlingFrame(float[] corner, float fromTranslateX, float fromTranslateY,
                                 float fromScale, ValueAnimator animation) {
        // scale runs up to the total scale change, and x and y run up to the screen distance the
        // content point must travel.
        float scaleProgress = (Float) animation.getAnimatedValue("scale");
        float flingToX = (Float) animation.getAnimatedValue("x");
        float flingToY = (Float) animation.getAnimatedValue("y");

        float targetScale = fromScale + scaleProgress;
        // Subtracting corner times progress cancels the added scale's effect on the content point,
        // which then maps to fromScale*corner + fromTranslate + flingTo. That is its starting
        // screen position plus the animated offset, so it slides straight to (toX, toY) while
        // scaling.
        float targetTranslateX = fromTranslateX + flingToX - corner[0] * scaleProgress;
        float targetTranslateY = fromTranslateY + flingToY - corner[1] * scaleProgress;

        // 一次性设置，确保按位移锚点缩放
        setScaleAndTranslate(targetScale, targetTranslateX, targetTranslateY);

        // 刷新监听，保持平移
        notifyMoved();
    }

    /**
     * 缩放回到最小值帧回调
     * @param startScale 开始的缩放比
     * @param startLeft 开始的左间距
     * @param startTop 开始的顶间距
     * @param animation 动画执行
     */
    private void applyZoomFrame(float startScale, float startLeft, float startTop, ValueAnimator animation) {
        // On the last frame the scale reaches minScale, and since x reaches startLeft the
        // translation becomes baseX (likewise baseY).
        float val = (Float) animation.getAnimatedValue("scale");
        float x = (Float) animation.getAnimatedValue("x");
        float y = (Float) animation.getAnimatedValue("y");
        // Goes through applyScaleAndNotify, so plain reset frames report via onMatrixSettled.
        applyScaleAndNotify(startScale + val, startLeft - x + this.baseX, startTop - y + this.baseY);
    }

    /**
     * 执行矫正帧回调
     * @param startScale 开始的缩放比
     * @param left 开始的左间距
     * @param top 开始的顶间距
     * @param animation 动画执行
     */
    private void applyCorrectionFrame(float startScale, float left, float top, ValueAnimator animation) {
        float x = (Float) animation.getAnimatedValue("x");
        float y = (Float) animation.getAnimatedValue("y");
        matrix.setScale(startScale, startScale);
        matrix.postTranslate(left + x, top + y);
        // Correction frames keep the captured scale and report through onMatrixChanged.
        notifyMoved();
    }

    /** 分发缩放事件 */
    private void dispatchScaled() {
        // Values are read back from the matrix, so listeners get absolute scale and translation,
        // not deltas.
        float scale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
        float transX = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
        float transY = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);
        //分发事件
        this.listener.onMatrixSettled(scale, transX, transY);
    }

    /** 分发移动事件 */
    private void dispatchMoved() {
        // The same values as dispatchScaled go through onMatrixChanged instead; the boolean
        // results of both listener calls are ignored.
        float scale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
        float transX = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
        float transY = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);
        this.listener.onMatrixChanged(scale, transX, transY);
    }

    /**
     * 设置缩放矩阵
     * @param scale 缩放
     * @param transX 偏移 X
     * @param transY 偏移 Y
     */
    private void applyScaleAndNotify(float scale, float transX, float transY) {
        // setScale replaces the whole matrix before translating, so any previous translation is
        // discarded.
        this.matrix.setScale(scale, scale);
        this.matrix.postTranslate(transX, transY);
        this.notifyScaled();
    }

    /** ========================== 公共方法定义区 ========================== **/

    /**
     * 设置内容的四边位置
     * @param contentLeft 内容左边
     * @param contentTop 内容顶边
     * @param contentRight 内容右边
     * @param contentBottom 内容底边
     */
    public void setContentRect(float contentLeft, float contentTop, float contentRight, float contentBottom) {
        // These sizes set the scrollable span in computeOverscroll, divide the overscroll in
        // applyTranslation, and give the target centre of the paged reset zoom.
        this.contentWidth = contentRight - contentLeft;
        this.contentHeight = contentBottom - contentTop;
    }

    /** 把当前缩放和偏移复制到目标矩阵 */
    public void copyMatrix(Matrix target) {
        // Only the uniform scale and translation are copied; setScale clears whatever the target
        // held before.
        float scale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
        float transX = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
        float transY = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);
        target.setScale(scale, scale);
        target.postTranslate(transX, transY);
    }

    /**
     * 是否允许回弹效果
     * @param elastic 布尔值
     */
    public void setElastic(boolean elastic) {
        // When false, applyTranslation clamps at every move and handleUp starts no correction
        // animation.
        this.elastic = elastic;
    }

    /**
     * 双指缩放时允许低于最小缩放比，抬起一指后回弹
     * @param strictMinScale 布尔值
     */
    public void setStrictMinScale(boolean strictMinScale) {
        // Affects only pinches: the lower clamp drops to Float.MIN_VALUE, and onPointerUp calls
        // snapBack when two fingers become one.
        this.strictMinScale = strictMinScale;
    }

    /**
     * 设置缩放范围
     * @param minScale 最小缩放比例
     * @param maxScale 最大缩放比例
     */
    public void setScaleRange(float minScale, float maxScale) {
        // minScale is also the reset-zoom target and the scale above which the scrollable span and
        // margins begin.
        this.maxScale = maxScale;
        this.minScale = minScale;
    }

    /** 设置阻尼值 */
    public void setDamping(float damping) {
        // Applied to pinch spacing only: 1 scales with the fingers exactly, smaller values slow
        // scaling, and 0 stops it.
        this.damping = damping;
    }

    /**
     * 以动画缩放到指定比例，同时把内容点 (fromX, fromY) 移到视图点 (toX, toY)
     * @param scale 目标缩放比例
     * @param fromX 内容点 X
     * @param fromY 内容点 Y
     * @param toX 目标位置 X
     * @param toY 目标位置 Y
     * @param duration 动画时长，毫秒
     * @param startDelay 开始延迟，毫秒
     * @param onEnd 动画结束回调
     */
    public void animateZoomTo(float scale, float fromX, float fromY, float toX, float toY,
                              long duration, long startDelay, AnimationEndListener onEnd) {
        // Scale and translation are captured once, so every frame is computed from the same start.
        float currScale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);

        // A target below minScale lowers minScale for good, which also shifts later overscroll
        // bounds and resets.
        float curLeft = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
        float curTop = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);

        // 确保最小缩放不大于目标缩放
        if (scale < minScale) minScale = scale;

        float[] cornerDown = { fromX, fromY };
        float[] currPoint = new float[2];
        // mapPoints gives the content point's current screen position, and delta is how far it
        // must travel on screen.
        this.matrix.mapPoints(currPoint, cornerDown);
        float[] delta = {toX - currPoint[0], toY - currPoint[1]};

        // 缩放 + 平移帧动画
        ValueAnimator flingAnim = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("x", delta[0]),
                PropertyValuesHolder.ofFloat("y", delta[1]),
                PropertyValuesHolder.ofFloat("scale", scale - currScale)
        ).setDuration(duration);

        // Linear, so scale and travel progress together; onEnd runs after the last frame.
        flingAnim.setInterpolator(new LinearInterpolator());
        flingAnim.setStartDelay(startDelay);
        // cornerDown and the captured start values are shared by every frame.
        flingAnim.addUpdateListener(animation -> applyFlingFrame(cornerDown, curLeft, curTop, currScale, animation));
        flingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (onEnd != null) onEnd.onFinished();
            }
        });

        flingAnim.start();
    }

    /**
     * On Touch 事件，业务调用必须调用本类，以妥善处理各种缩放事件
     * @param event 动作事件
     */
    public void onTouchEvent(MotionEvent event) {
        // The masked action is used so that pointer-down and pointer-up events for any finger
        // index are recognised.
        int count = event.getPointerCount();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startPinch(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                //锁定处理中
                if (this.moveLocked) return;

                // Only one- and two-finger moves are handled; with three or more fingers the
                // matrix is left unchanged.
                if (count == 1) {
                    dragMove(event);
                } else if (count == 2) {
                    continuePinch(event);
                }
                break;
            // When the last finger lifts, an elastic correction may start, and then onTouchEnd is
            // raised.
            case MotionEvent.ACTION_UP:
                handleUp(event);
                break;
        }
    }

    /**
     * 缩放回到最小值
     * @param duration 动画时长，毫秒
     * @param startDelay 开始延迟，毫秒
     * @param onEnd 动画结束回调，可为空
     */
    public void animateResetZoom(long duration, long startDelay, AnimationEndListener onEnd) {
        // A positive pageColumns selects the paged reset; otherwise the plain reset runs.
        int condition = this.pageColumns > 0 ? 1 : 2;
        // 多图模式
        switch (condition) {
            // The paged reset scales to minScale while moving the page-grid centre to the centre
            // of the content rectangle, using animateZoomTo's anchored frames.
            case 1 ->
                this.animateZoomTo(
                        this.minScale, this.pageColumns / 2f, this.pageRows / 2f,
                        this.contentWidth / 2, this.contentHeight / 2, duration, startDelay,
                        onEnd);
            case 2 -> {
                // x and y animate up to the starting translation so that applyZoomFrame can
                // subtract them and end at baseX and baseY. The scale interpolates separately, so
                // no content point is held fixed.
                float fromScale = MatrixUtil.getMatrixValue(this.matrix, Matrix.MSCALE_X);
                float fromLeft = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_X);
                float fromTop = MatrixUtil.getMatrixValue(this.matrix, Matrix.MTRANS_Y);

                // 缩放 + 平移帧动画
                ValueAnimator scaleAnim = ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofFloat("x", fromLeft),
                        PropertyValuesHolder.ofFloat("y", fromTop),
                        PropertyValuesHolder.ofFloat("scale", this.minScale - fromScale)
                ).setDuration(duration);

                scaleAnim.setInterpolator(new DecelerateInterpolator());
                scaleAnim.setStartDelay(startDelay);

                // 添加动画更新监听器
                scaleAnim.addUpdateListener(animation -> applyZoomFrame(fromScale, fromLeft, fromTop, animation));
                // 添加动画结束监听器
                scaleAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // onEnd may be null; snapBack passes onSnapBackEnd here to clear
                        // animating.
                        if (onEnd != null) onEnd.onFinished();
                    }
                });
                scaleAnim.start();
            }
        }
    }

    /**
     * 设置缩放矩阵
     * @param scale 缩放
     * @param transX 偏移 X
     * @param transY 偏移 Y
     */
    public void setScaleAndTranslate(float scale, float transX, float transY) {
        // Raises no listener callback, unlike applyScaleAndNotify; applyFlingFrame calls
        // notifyMoved itself afterward.
        this.matrix.setScale(scale, scale);
        this.matrix.postTranslate(transX, transY);
    }
}
