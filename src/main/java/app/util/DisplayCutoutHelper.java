package app.util;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    /**
     * Takes effect only once the params are applied to a window.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
