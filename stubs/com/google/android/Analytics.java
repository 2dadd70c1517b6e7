// Stand-in for the vendor's analytics entry point (not served; not a Google class despite its
// package): only the members the app calls. Events go to the Firebase Analytics stand-in.
package com.google.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {
    private static Analytics instance;

    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    /** Logs that the app started. */
    public void initEvent() {
        FirebaseAnalytics.getInstance(context).logEvent("app_start", new Bundle());
    }
}
