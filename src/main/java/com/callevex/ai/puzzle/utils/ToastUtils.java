/*
 * Shows a centered toast: above Android 10 the standard text toast, and on Android 10 and below a
 * toast built from the view_toast layout. The second path keeps its last toast in a static field
 * and cancels it before showing the next one.
 */
package com.callevex.ai.puzzle.utils;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.callevex.ai.puzzle.R;

/**
 * Android 10及以下使用自定义布局的toast
 */
public abstract class ToastUtils {
    private static Toast currentToast;

    public static void show(Context context, String content, int duration) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Toast toast = Toast.makeText(context, content, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            showCompat(context, content, duration);
        }
    }

    private static void showCompat(Context context, String content, int duration) {
        // Inflating with a null parent means the layout parameters of the root element are not
        // applied.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_toast, null);
        TextView contentTv = rootView.findViewById(R.id.tv_content);
        contentTv.setText(content);
        if (currentToast != null) {
            currentToast.cancel();
        }
        // The toast is created on the application context, while the layout above is inflated with
        // the caller's context.
        currentToast = new Toast(context.getApplicationContext());
        currentToast.setDuration(duration);
        currentToast.setView(rootView);
        currentToast.setGravity(Gravity.CENTER, 0, 0);
        currentToast.show();
    }
}
