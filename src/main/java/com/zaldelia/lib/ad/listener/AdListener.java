package com.zaldelia.lib.ad.listener;

import com.zaldelia.lib.ad.model.AdInfo;

/**
 * Callbacks of one ad, as the lib dispatches them. Every method is empty, so a listener overrides
 * only the events it needs and may call super. Parameters carry no nullness annotation, so Kotlin
 * overrides may take AdInfo or AdInfo?.
 */
public abstract class AdListener {

    /** A load of a full-screen ad is requested. */
    public void onAdRequest(AdInfo adInfo) {
    }

    /** A load of a banner or interstitial starts. */
    public void onAdLoading(AdInfo adInfo) {
    }

    public void onAdLoaded(AdInfo adInfo) {
    }

    public void onAdLoadFailed(AdInfo adInfo, Exception e) {
    }

    public void onAdDisplayed(AdInfo adInfo) {
    }

    public void onAdImpression(AdInfo adInfo) {
    }

    public void onAdDisplayFailed(AdInfo adInfo, Exception e) {
    }

    public void onAdClicked(AdInfo adInfo) {
    }

    /** The user earned the reward of a rewarded ad; it comes before onAdHidden and onAdClosed. */
    public void onAdRewarded(AdInfo adInfo) {
    }

    public void onAdHidden(AdInfo adInfo) {
    }

    public void onAdClosed(AdInfo adInfo) {
    }

    public void onAdRevenuePaid(AdInfo adInfo) {
    }

    public void onAdExpanded(AdInfo adInfo) {
    }

    public void onAdCollapsed(AdInfo adInfo) {
    }
}
