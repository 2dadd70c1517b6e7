/*
 * Supplies no-op touch start and end callbacks that return false, so subclasses implement only the
 * two matrix callbacks.
 */
package app.zoom;

/** 触摸回调的默认实现，业务层可直接继承此类 */
public abstract class TransformListenerAdapter implements ZoomController.TransformListener {

    /** 手指按下，或双指变单指时剩余的手指 */
    @Override
    public boolean onTouchStart(float x, float y) {
        return false;
    }

    /** 手指抬起，或第二根手指按下 */
    @Override
    public boolean onTouchEnd(float x, float y) {
        return false;
    }
}
