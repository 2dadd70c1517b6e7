package animation

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Guards the dialogs' enter and exit view animations against re-entry, and gives the one curve
 * those animations share.
 */
object AnimUtils {
    private val interpolator = DecelerateInterpolator()

    /**
     * True while the view's animation has started and not yet ended.
     */
    @JvmStatic
    fun isAnimating(view: View?): Boolean {
        val animation = view?.animation ?: return false
        return animation.hasStarted() && !animation.hasEnded()
    }

    /**
     * Clears the view's animation; true if one was running.
     */
    @JvmStatic
    fun cancelAnimation(view: View?): Boolean {
        val running = isAnimating(view)
        view?.clearAnimation()
        return running
    }

    @JvmStatic
    fun getInterpolator(): Interpolator = interpolator
}
