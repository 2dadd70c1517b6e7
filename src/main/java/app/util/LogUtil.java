package app.util;

import android.util.Log;

import java.util.Arrays;

public abstract class LogUtil {
    /**
     * Logging is on until setEnabled(false) is called.
     */
    private static boolean enabled = true;

    /**
     * Messages are joined with Arrays.toString: ("a", 1) logs "[a, 1]" after a dashed prefix and
     * the tag.
     */
    public static void logError(String tag, Object... messages) {
        if (enabled) {
            Log.e(tag, new StringBuilder().append("------------").append(tag).append("  ").append(Arrays.toString(messages)).toString());
        }
    }

    public static void logInfo(String tag, Object... messages) {
        if (enabled) {
            Log.i(tag, new StringBuilder().append("------------").append(tag).append("  ").append(Arrays.toString(messages)).toString());
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

}
