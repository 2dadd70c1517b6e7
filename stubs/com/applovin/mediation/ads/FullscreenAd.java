// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): what its interstitial,
// rewarded and app-open ads share.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * A load always fills, a little later on the main thread. A shown ad covers the activity with a
 * plain placeholder that plays for PLAY_MILLIS and then closes; a tap closes it sooner. Callbacks
 * come as from a network: displayed, then (played to the end) completed, then hidden.
 */
abstract class FullscreenAd {
    static final long LOAD_MILLIS = 500;
    static final long PLAY_MILLIS = 5000;

    final String adUnitId;
    final Context context;
    final StandInAd ad;
    final Handler handler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    private boolean loading;
    private boolean ready;
    private FrameLayout placeholder;

    FullscreenAd(String adUnitId, Context context, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.context = context.getApplicationContext();
        this.ad = new StandInAd(adUnitId, format);
        AppLovinSdk.getInstance(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        if (loading || ready || placeholder != null) return;
        loading = true;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                loading = false;
                ready = true;
                if (listener != null) listener.onAdLoaded(ad);
            }
        }, LOAD_MILLIS);
    }

    public boolean isReady() {
        return ready;
    }

    void show(Activity activity, String text) {
        if (activity == null) activity = AppLovinSdk.getInstance(context).getResumedActivity();
        if (!ready || activity == null) {
            if (listener != null) listener.onAdDisplayFailed(ad, StandInAd.error(ready ? "no activity" : "ad not ready"));
            return;
        }
        ready = false;
        placeholder = new FrameLayout(activity);
        placeholder.setBackgroundColor(Color.rgb(38, 50, 56));
        placeholder.setClickable(true);
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        placeholder.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(placeholder,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Runnable played = new Runnable() {
            @Override public void run() {
                onPlayedToEnd();
                close();
            }
        };
        placeholder.setOnClickListener(v -> {
            handler.removeCallbacks(played);
            close();
        });
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdDisplayed(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
                onStarted();
            }
        });
        handler.postDelayed(played, PLAY_MILLIS);
    }

    void onStarted() {
    }

    void onPlayedToEnd() {
    }

    private void close() {
        if (placeholder == null) return;
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        if (parent != null) parent.removeView(placeholder);
        placeholder = null;
        if (listener != null) listener.onAdHidden(ad);
    }
}
