// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): only the members the app calls.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner: a load always fills, a little later on the main thread, and shows a plain placeholder
 * strip. While auto refresh runs, the banner loads again every REFRESH_MILLIS.
 */
public class MaxAdView extends FrameLayout {
    static final long REFRESH_MILLIS = 30000;

    private final String adUnitId;
    private final StandInAd ad;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private TextView placeholder;

    private final Runnable loaded = new Runnable() {
        @Override public void run() {
            if (placeholder == null) {
                placeholder = new TextView(getContext());
                placeholder.setText("Ad banner");
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.rgb(96, 125, 139));
                placeholder.setGravity(Gravity.CENTER);
                addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            loadAd();
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.ad = new StandInAd(adUnitId, MaxAdFormat.BANNER);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        handler.removeCallbacks(loaded);
        handler.postDelayed(loaded, FullscreenAd.LOAD_MILLIS);
    }

    public void startAutoRefresh() {
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        handler.removeCallbacks(refresh);
    }
}
