/*
 * Sets up ad loading for three ad kinds from one bid response. The constructor builds an AdModel
 * from the response and wraps it into the inherited field a. Each load method creates its loader
 * on the calling thread, then hands k_2.a a Runnable that starts the load. The two full-screen
 * loaders are put into the inherited b under the request's key only after their callback fires.
 * Banner loaders are never put there.
 */
package app.ads.unity;

import android.content.Context;
import android.widget.RelativeLayout;

import app.ads.unity.core.AdLoadCallback;
import app.ads.unity.core.AdRequest;
import app.ads.unity.loaders.BannerAdLoader;
import app.ads.unity.loaders.PrimaryAdLoader;
import app.ads.unity.loaders.SecondaryAdLoader;
import app.ads.unity.model.AdModel;
import app.ads.unity.settings.AdSettings;
import app.ads.unity.wrapper.AdModelWrapper;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.e_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.k_2;

public class ScarAdapter extends j_2 implements e_2 {

    /**
     * Shared by every loader this adapter creates, so all of them read the settings built from the
     * same bid response.
     */
    private AdModel adModel;

    public ScarAdapter(c_2 scarAdMetadata, String bidResponse) {
        super(scarAdMetadata);
        adModel = new AdModel(new AdSettings(bidResponse));
        a = new AdModelWrapper(adModel);
    }

    /**
     * Loads an ad and stores its loader under the request's key once loaded.
     */
    @Override
    public void c(final Context context,
                  final AdRequest request,
                  final g_2 listener) {
        // The loader is final and built outside the Runnable so that the callback below can store
        // this exact instance.
        final PrimaryAdLoader adLoader = new PrimaryAdLoader(context, adModel, request, d, listener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                adLoader.load(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // Runs only when the loader calls onAdLoaded, so a load that never reaches
                        // it leaves nothing under the key. ScarAdapter.this is needed because
                        // plain this is the anonymous callback.
                        ScarAdapter.this.b.put(request.getKey(), adLoader);
                    }
                });
            }
        });
    }

    /**
     * Loads an ad and stores its loader under the request's key once loaded.
     */
    @Override
    public void e(final Context context,
                  final AdRequest request,
                  final h_2 listener) {
        final SecondaryAdLoader adLoader = new SecondaryAdLoader(context, adModel, request, d, listener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                adLoader.load(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // Same registration as in c, but the stored loader is a SecondaryAdLoader.
                        ScarAdapter.this.b.put(request.getKey(), adLoader);
                    }
                });
            }
        });
    }

    /**
     * Loads a banner ad into the given layout.
     */
    @Override
    public void f(final Context context,
                  final RelativeLayout layout,
                  final AdRequest request,
                  int width,
                  int height,
                  final f_2 listener) {

        // banner ads do not need a load callback
        final BannerAdLoader adLoader = new BannerAdLoader(context, layout, adModel, request, width, height, d, listener);
        k_2.a(new Runnable() {
            @Override
            public void run() {
                // With a null callback nothing puts this loader into b.
                adLoader.load(null);
            }
        });
    }
}
