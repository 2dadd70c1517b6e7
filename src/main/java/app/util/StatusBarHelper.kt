package app.util

import android.graphics.Color
import android.view.View
import android.view.Window

/**
 * Keeps the height of the status bar (or notch) that the home and guide screens measure once, and
 * pads the top bars of the other screens by it.
 */
object StatusBarHelper {
    private var height = 0

    @JvmStatic
    fun setHeight(h: Int) {
        height = h
    }

    @JvmStatic
    fun getStatusBarHeight(): Int = height

    /**
     * Sets the view's top padding to the height, keeping its other paddings, so a bar drawn under
     * the status bar keeps its content below it. Applying it again changes nothing.
     */
    @JvmStatic
    fun fitStatusBar(view: View) {
        view.setPadding(view.paddingLeft, height, view.paddingRight, view.paddingBottom)
    }

    /**
     * Lets the window draw under a transparent status bar.
     */
    @JvmStatic
    fun setupStatusBar(window: Window) {
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
