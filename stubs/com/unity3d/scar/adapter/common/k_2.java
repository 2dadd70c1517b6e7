// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

public final class k_2 {
    private k_2() {
    }

    /** Runs the work on the main thread. */
    public static void a(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
