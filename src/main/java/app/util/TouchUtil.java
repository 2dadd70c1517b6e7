package app.util;

import android.graphics.RectF;
import android.view.View;

public abstract class TouchUtil {

    /**
     * Raw pixels, not scaled by screen density.
     */
    private static float TOUCH_SLOP = 10F;

    public static boolean isNear(float x1, float y1, float x2, float y2) {
        return Math.abs(x2 - x1) < TOUCH_SLOP && Math.abs(y2 - y1) < TOUCH_SLOP;
    }

    public static boolean isMostlyVerticalSwipe(float x1, float y1, float x2, float y2) {
        return ((float) Math.sqrt((Math.pow(x1 - x2, 2.0d) + Math.pow(y1 - y2, 2.0d))) > TOUCH_SLOP) && ((Math.abs(y2 - y1) > Math.abs(x2 - x1) ? 1 : (Math.abs(y2 - y1) == Math.abs(x2 - x1) ? 0 : -1)) > 0);
    }

    public static boolean isVerticalSwipe(float x1, float y1, float x2, float y2) {
        return Math.abs(y2 - y1) > TOUCH_SLOP && Math.abs(y2 - y1) > Math.abs(x2 - x1);
    }

    /**
     * x and y must be window coordinates, since the rectangle comes from getLocationInWindow.
     */
    public static boolean isTouchInside(View view, float x, float y) {
        int[] location = new int[2];
        RectF rect = new RectF();
        view.getLocationInWindow(location);
        rect.left = location[0];
        rect.top = location[1];
        rect.right = location[0] + view.getWidth();
        rect.bottom = location[1] + view.getHeight();
        // A GONE or disabled view never counts as hit; an INVISIBLE one still can.
        return rect.contains(x, y) && view.getVisibility() != View.GONE && view.isEnabled();
    }

}
