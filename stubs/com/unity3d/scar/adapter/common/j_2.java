// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package com.unity3d.scar.adapter.common;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import app.ads.unity.core.AdRequest;

/**
 * The adapters' base: a is the signals source, b the loaded ads by placement, d the error
 * handler. The load methods do nothing here; each adapter overrides the set for its request type.
 */
public abstract class j_2 {
    protected Object a;
    protected final Map<String, Object> b = new HashMap<>();
    protected final c_2 d;

    public j_2(c_2 errorHandler) {
        d = errorHandler;
    }

    public void c(Context context, x3.c_2 adUnit, g_2 listener) {
    }

    public void e(Context context, x3.c_2 adUnit, h_2 listener) {
    }

    public void f(Context context, RelativeLayout layout, x3.c_2 adUnit, int width, int height, f_2 listener) {
    }

    public void c(Context context, AdRequest request, g_2 listener) {
    }

    public void e(Context context, AdRequest request, h_2 listener) {
    }

    public void f(Context context, RelativeLayout layout, AdRequest request, int width, int height, f_2 listener) {
    }
}
