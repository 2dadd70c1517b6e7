// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.loaders;

import android.content.Context;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.h_2;

import app.ads.unity.core.AdLoadCallback;
import app.ads.unity.core.AdRequest;
import app.ads.unity.model.AdModel;

/** Loads one rewarded ad; the stand-in always has one. */
public class SecondaryAdLoader {
    public SecondaryAdLoader(Context context, AdModel model, AdRequest request, c_2 errorHandler, h_2 listener) {
    }

    /** Loads, then tells the callback, if there is one. */
    public void load(AdLoadCallback callback) {
        if (callback != null) callback.onAdLoaded();
    }
}
