package app.util;

import android.content.Context;

public abstract class ScreenUtil {
    private static Context context;
    private static boolean largeScreen;

    public static float dpToPx(float dpValue) {
        // Adds 0.5 so a later int cast rounds to nearest: 3 dp at density 1.5 gives 5.0, cast to
        // 5.
        return (dpValue * getDensity()) + 0.5f;
    }

    public static float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Must run before any other method here; context is null until then.
     */
    public static void init(Context context) {
        ScreenUtil.context = context.getApplicationContext();
        // 15 is SCREENLAYOUT_SIZE_MASK; 3 and above means large or xlarge.
        largeScreen = (ScreenUtil.context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }
}
