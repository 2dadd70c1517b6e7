// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package a4;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.query.QueryInfo;

/** Loads one banner ad; the stand-in always has one. */
public class c_2 {
    public c_2(Context context, QueryInfo queryInfo, RelativeLayout layout, x3.c_2 adUnit, int width, int height, com.unity3d.scar.adapter.common.c_2 errorHandler, com.unity3d.scar.adapter.common.f_2 listener) {
    }

    /** Loads, then tells the callback, if there is one. */
    public void b(x3.b_2 callback) {
        if (callback != null) callback.onAdLoaded();
    }
}
