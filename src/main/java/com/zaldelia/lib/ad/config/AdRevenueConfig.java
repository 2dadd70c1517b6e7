package com.zaldelia.lib.ad.config;

import android.app.Activity;
import android.content.Context;

/**
 * The glue between the host app and the ad lib: the host sets provider at start, before
 * AdManager.init, and the lib asks it which formats to create, which activity shows them and
 * whether analytics may log.
 */
public final class AdRevenueConfig {

    public static Provider provider;

    private AdRevenueConfig() {
    }

    /**
     * Ad revenue goes to Adjust only when this is true. The app ships no Adjust set-up, so it is
     * off.
     */
    public static boolean isAdjustEnabled() {
        return false;
    }

    public interface Provider {
        boolean isOpenAppEnabled();

        boolean isBannerEnabled();

        boolean isInterstitialEnabled();

        boolean isRewardedEnabled();

        boolean isAnalyticsEnabled();

        /** The activity in front, which full-screen ads are shown over; null when none is. */
        Activity getCurrentActivity();

        Context getContext();
    }
}
