package animation;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener with empty bodies, so callers override only the callbacks they need.
 * It is Java so that Kotlin callers may override with either Animation or Animation?.
 */
public interface AnimationListener extends Animation.AnimationListener {
    @Override
    default void onAnimationStart(Animation animation) {
    }

    @Override
    default void onAnimationEnd(Animation animation) {
    }

    @Override
    default void onAnimationRepeat(Animation animation) {
    }
}
