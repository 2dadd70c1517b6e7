// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): only the members the app calls.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends FullscreenAd {

    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, context, MaxAdFormat.APP_OPEN);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /** Shown over the resumed activity. */
    public void showAd() {
        show(null, "App open ad");
    }
}
