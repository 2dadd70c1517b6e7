/*
 * Progress hook for views; the default setProgress and the helper's static setProgress both do
 * nothing.
 */
package com.zaldelia.lib.ui.view.fabutton;

public interface ProgressFabButton {
    /**
     * 外部改变进度值
     */
    default void setProgress(float progress) {
    }

    abstract class ProgressHelper {
        public static void setProgress(ProgressFabButton progressFabButton, float progress) {

        }
    }
}
