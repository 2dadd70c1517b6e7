/*
 * Loads three kinds of ads through the adapter base class. Each takes a QueryInfo looked up by the
 * ad unit's c() key in a store that is shared with the b_2 built in the constructor. Each load
 * method builds its a4 loader and hands its start to k_2.a as a Runnable. Loaders from c and e are
 * recorded in b under the same key once their load callback fires. f starts its loader with no
 * callback and records nothing.
 */
package ads.unity.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

import b4.b_2;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.e_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.k_2;

import y3.g_2;

public class UnityScarAdapter extends j_2
        implements e_2 {

    private g_2 queryInfos;

    /**
     * queryInfos is created before b_2 so that both use the same store instance.
     */
    public UnityScarAdapter(c_2 adapter) {
        super(adapter);
        queryInfos = new g_2();
        a = new b_2(queryInfos);
    }

    @Override
    public void c(final Context context, final x3.c_2 adUnit, final com.unity3d.scar.adapter.common.g_2 adsListener) {
        // The store's result is cast to QueryInfo; any other type throws ClassCastException here,
        // before any load starts.
        final a4.e_2 loader = new a4.e_2(context, (QueryInfo) queryInfos.a(adUnit.c()), adUnit, d, adsListener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                loader.b(new x3.b_2() {
                    @Override
                    public void onAdLoaded() {
                        b.put(adUnit.c(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void e(final Context context, final x3.c_2 adUnit, final h_2 adsListener) {
        final a4.g_2 loader = new a4.g_2(context, (QueryInfo) queryInfos.a(adUnit.c()), adUnit, d, adsListener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                loader.b(new x3.b_2() {
                    @Override
                    public void onAdLoaded() {
                        b.put(adUnit.c(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void f(Context context, RelativeLayout relativeLayout, x3.c_2 adUnit, int width, int height, f_2 adsListener) {
        final a4.c_2 loader = new a4.c_2(context, (QueryInfo) queryInfos.a(adUnit.c()), relativeLayout, adUnit, width, height, d, adsListener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                loader.b(null);
            }
        });
    }
}
