/*
 * Gives a view a press effect: touch down shrinks it about its centre to downScale and release or
 * cancel grows it back, using two 20 ms fill-after scale animations built once per view.
 */
package app.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

public abstract class ScaleTouchEffect {
    private static ScaleAnimation createScaleAnimation(float downScale, float upScale) {
        ScaleAnimation downScaleAnim = new ScaleAnimation(downScale, upScale, downScale, upScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        downScaleAnim.setInterpolator(new LinearInterpolator());
        downScaleAnim.setDuration(20L);
        downScaleAnim.setFillAfter(true);
        return downScaleAnim;
    }

    private static boolean onTouch(View v, ScaleAnimation downAnim, ScaleAnimation upAnim, View view, MotionEvent event) {
        int action = event.getAction();
        // Masking drops the pointer index; 0 is down, 1 up and 3 cancel.
        int evType = action & MotionEvent.ACTION_MASK;
        switch (evType) {
            case 0:
                // Clearing first stops an unfinished animation, so a quick tap starts the next one
                // from its own start scale.
                v.clearAnimation();
                v.startAnimation(downAnim);
                break;
            case 1:
            case 3:
                v.clearAnimation();
                v.startAnimation(upAnim);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    public static void attachTouchScale(View applyView, float downScale) {
        if (applyView != null) {
            final ScaleAnimation downAnim = createScaleAnimation(1, downScale);
            final ScaleAnimation upAnim = createScaleAnimation(downScale, 1);
            applyView.setOnTouchListener((view, event) -> onTouch(applyView, downAnim, upAnim, view, event));
        }
    }
}
