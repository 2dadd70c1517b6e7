// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): only the members the app calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);

    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);
}
